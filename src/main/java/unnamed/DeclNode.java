/*
 * Adds nothing to BinaryNode except its own visitor overload.
 */
package unnamed;

/**
 * A default assignment, such as a parameter's default value: it applies only while the name has no
 * value.
 */
public final class DeclNode extends BinaryNode {

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> vis, final R arg) {
        return vis.visit(this, arg);
    }
}
