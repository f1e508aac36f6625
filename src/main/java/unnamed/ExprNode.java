/*
 * Base of module imports: a call site that carries the imported module's name and its resolved
 * path.
 */
package unnamed;

/**
 * An import of a module; its path is null when the module could not be found.
 */
public class ExprNode extends CallKey {
    String moduleName;
    String path;

    ExprNode() {
    }

    public ExprNode(final String moduleName, final String path) {
        this.moduleName = moduleName;
        // path may be null; getPath returns it unchanged, and toString shows only the module name.
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

    @Override
    public String toString() {
        return "import " + moduleName;
    }
}
