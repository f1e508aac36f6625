/*
 * Copy-on-write child of an AnalysisState2. It starts by sharing the parent's mapping table and a
 * clean cached hash, and takes a private copy the first time it is written to, asked for a
 * mapping, or detached by the parent ahead of a parent write.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ForkedState extends AnalysisState2 {
    private final AnalysisState2 parent;
    private boolean copied = false;

    ForkedState(final AnalysisState2 parent) {
        this.mappings = parent.getMappingTable();
        this.parent = parent;
        // A clean parent hash matches the shared table, so it is reused instead of recomputed.
        if (!parent.hashDirty) {
            this.cachedHash = parent.cachedHash;
            this.hashDirty = false;
        }
    }

    @Override
    public final void addMapping(final ScopeNode node, final String name, final Set<ScopeNode> targets) {
        this.ensureCopied();
        super.addMapping(node, name, targets);
    }

    @Override
    public final void copyFrom(final AnalysisState<ScopeNode> other) {
        this.ensureCopied();
        super.copyFrom(other);
    }

    @Override
    public final void putMapping(final ScopeNode key, final String mapping, final Set<ScopeNode> set) {
        this.ensureCopied();
        super.putMapping(key, mapping, set);
    }

    /**
     * getMapping counts as a write because the returned map can be changed in place.
     */
    @Override
    public final Map<String, Set<ScopeNode>> getMapping(final ScopeNode key) {
        this.ensureCopied();
        return super.getMapping(key);
    }

    /**
     * Copies the parent's mappings into this state so that future operations on the parent do not affect this state.
     */
    public final void detachFromParent() {
        // Copies from the parent's table with new outer entries, new inner maps and new target
        // sets, while the nodes themselves stay shared; the fresh AnalysisState2 only provides the
        // new outer table.
        final AnalysisState2 newState = new AnalysisState2();
        for (final Map.Entry<ScopeNode, Map<String, Set<ScopeNode>>> entry : this.parent.getMappingTable().entrySet()) {
            final Map<String, Set<ScopeNode>> targetMap = new HashMap<>();
            newState.getMappingTable().put(entry.getKey(), targetMap);
            for (final Map.Entry<String, Set<ScopeNode>> mappingEntry : entry.getValue().entrySet()) {
                targetMap.put(mappingEntry.getKey(), new HashSet<>(mappingEntry.getValue()));
            }
        }
        this.mappings = newState.getMappingTable();
        // Marks the copy so ensureCopied does not copy again.
        this.copied = true;
    }

    private void ensureCopied() {
        if (!this.copied) {
            this.detachFromParent();
        }
    }
}
