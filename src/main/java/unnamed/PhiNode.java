/*
 * Marks a join point in a scope's flow; its package-private constructor binds the scope, and
 * accept dispatches to the visitor's PhiNode overload.
 */
package unnamed;

/**
 * Join point placed after a branch of a scope's flow.
 */
public final class PhiNode extends CfgNode {

    PhiNode(final ScopeNode scope) {
        setScope(scope);
    }

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

}
