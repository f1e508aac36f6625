/*
 * Links one scope to the call keys recorded for it and copies each key's output nodes into the
 * shared ArtState node set.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class TypeEntry {
    private ScopeNode node;
    public Set<CallKey> callers;
    private ArtState state;

    public TypeEntry(ScopeNode owner, ArtState context) {
        this.node = owner;
        this.state = context;
        callers = new HashSet<>();
    }

    public final ScopeNode getNode() {
        return node;
    }

    public final void addCaller(CallKey key) {
        callers.add(key);
        // Both are sets, so a repeated key or output adds nothing new.
        key.getOutputs().forEach(v->state.nodes.add(v));
    }

    @Override
    public final String toString() {
        return "ARTypeEntry{" +
                "type=" + node +
                '}';
    }
}
