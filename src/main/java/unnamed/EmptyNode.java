/*
 * Adds only visitor dispatch to ScopeNode, for the object that an empty literal creates.
 */
package unnamed;

/**
 * The object made by an empty object literal.
 */
public final class EmptyNode extends ScopeNode {

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }
}
