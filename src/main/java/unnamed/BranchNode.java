package unnamed;

/**
 * An import of a whole module's namespace.
 */
public final class BranchNode extends ExprNode {

    BranchNode() {
    }

    public BranchNode(final String moduleName, final String path) {
        super(moduleName, path);
    }

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }
}
