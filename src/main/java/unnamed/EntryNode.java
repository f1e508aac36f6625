/*
 * Marks a scope's exit and is bound to that scope at construction; toString reads the scope's
 * name, so the scope must be set.
 */
package unnamed;

/**
 * The last node of a scope's flow, placed by ScopeNode.build: the scope's exit.
 */
public final class EntryNode extends CfgNode implements ExitNode {

    EntryNode(final ScopeNode scope) {
        setScope(scope);
    }

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

    @Override
    public String toString() {
        return "EntryNode of " + getScope().getName();
    }
}
