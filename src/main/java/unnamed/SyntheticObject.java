/*
 * A scope node with no source counterpart; accept dispatches to the visitor's SyntheticObject
 * overload.
 */
package unnamed;

/**
 * An object the analysis makes up where the code names none, such as an unknown module.exports.
 */
public final class SyntheticObject extends ScopeNode {

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }
}
