/*
 * Base of call sites. It gives each site a listener that records resolved targets, and it tells
 * sites that are statements of their own from sites nested inside another statement.
 */
package unnamed;

/**
 * A node that may invoke a scope: a call, or an import that enters a module.
 */
public abstract class CallKey extends CfgNode {

    /** Receives the scopes that this call site resolves to. */
    public interface Listener {
        void visit(CallKey call, ScopeNode target);
    }

    /** Records each resolved target on the calling scope. */
    public final Listener getListener() {
        // The target is recorded on the scope that contains the call site, call.getScope(), not on
        // the target scope.
        return (call, target) -> call.getScope().recordCallSite(call, target);
    }

    /** True for a call or import that is a statement of its own, false when nested in another. */
    public final boolean isInline() {
        // A node with no owner statement also counts as a statement of its own.
        return ownerStatement == null || ownerStatement == this;
    }
}
