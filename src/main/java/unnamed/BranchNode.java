/*
 * Inherits ExprNode's fields and its accept method, so visitors reach it through the ExprNode
 * overload.
 */
package unnamed;

/**
 * An import of a whole module's namespace. Visitors take it as the import it is.
 */
public final class BranchNode extends ExprNode {

    BranchNode() {
    }

    public BranchNode(final String moduleName, final String path) {
        super(moduleName, path);
    }
}
