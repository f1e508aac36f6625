/*
 * Holds the analysis state as a mapping table from scope node to name to target nodes, with
 * copy-on-write forking, a lazily cached hash and JSON-like serialization. copy and clone hand out
 * ForkedState children that share this table. Every write path, and getMapping, first detaches the
 * live children so they keep the contents from before the change, then marks the hash dirty.
 * addMapping and mergeSets also drop OptionalNode entries whose delegate is already present in the
 * same set.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AnalysisState2 extends AnalysisState<ScopeNode> {
    /**
     * Starts true because no hash has been computed yet; each write path sets it again so hashCode
     * recomputes from the table.
     */
    boolean hashDirty = true;
    /**
     * Weak references, so forks no longer referenced elsewhere can be collected; the list is
     * replaced after each invalidation.
     */
    private List<WeakReference<ForkedState>> forks = new LinkedList<>();
    int cachedHash;

    final Map<ScopeNode, Map<String, Set<ScopeNode>>> getMappingTable() {
        return this.mappings;
    }

    @Override
    public final Set<ScopeNode> getTargets(final ScopeNode key, final String mapping) {
        final Set<ScopeNode> targets = super.getTargets(key, mapping);
        // Callers get a new set, so changing the result never alters the stored targets.
        final HashSet<ScopeNode> copy = new HashSet<>(targets);
        targets.forEach(target -> {
            if (target instanceof ExitNode) {
                throw null;
            }
        });
        return copy;
    }

    @Override
    public void addMapping(final ScopeNode key, final String mapping, final Set<ScopeNode> set) {
        // An empty set returns before any fork invalidation or hash change, so it leaves the state
        // and its forks untouched.
        if (set.isEmpty()) {
            return;
        }
        // Forks must be detached before the write, since they copy whatever the shared table holds
        // at that moment.
        this.invalidateForks();
        this.hashDirty = true;
        super.addMapping(key, mapping, set);
        // Uses the superclass getTargets, because this class's override returns a copy and pruning
        // that copy would be lost.
        pruneSubsumed(super.getTargets(key, mapping));
    }

    /**
     * Removes each OptionalNode whose delegate is in the set, either directly or after unwrapping
     * the members; e.g. {A, Optional(A)} becomes {A}. The optionals are gathered into a separate
     * set first, so removal never happens while iterating the set being changed.
     */
    private static void pruneSubsumed(final Set<ScopeNode> set) {
        final Set<OptionalNode> optionals = collectOptionals(set);
        final Set<ScopeNode> unwrapped = TypeObject.unwrapAll(set);
        for (final OptionalNode optional : optionals) {
            if (set.contains(optional.getDelegate()) || unwrapped.contains(optional.getDelegate())) {
                set.remove(optional);
            }
        }
    }

    private static Set<OptionalNode> collectOptionals(final Set<ScopeNode> set) {
        return set.stream().filter(node -> node instanceof OptionalNode).map(node -> ((OptionalNode) node))
                .collect(Collectors.toSet());
    }

    @Override
    public void copyFrom(final AnalysisState<ScopeNode> other) {
        this.invalidateForks();
        this.hashDirty = true;
        super.copyFrom(other);
        // Gives every name a new HashSet with the same targets, so later in-place edits go to
        // these new sets and not to the ones that were there before.
        for (final ScopeNode key : this.mappings.keySet()) {
            final Map<String, Set<ScopeNode>> targetMap = this.mappings.get(key);
            for (final String mapping : targetMap.keySet()) {
                final Set<ScopeNode> set = targetMap.get(mapping);
                final Set<ScopeNode> copy = new HashSet<>();
                for (final ScopeNode target : set) {
                    if (target instanceof ExitNode) {
                        throw null;
                    }
                    copy.add(target);
                }
                targetMap.put(mapping, copy);
            }
        }
    }

    @Override
    public int hashCode() {
        // Recomputed only after a write path has marked it dirty; otherwise the value from the
        // last computation is returned.
        if (this.hashDirty) {
            this.cachedHash = this.mappings.hashCode();
            this.hashDirty = false;
        }
        return this.cachedHash;
    }

    private void invalidateForks() {
        // Each still-live fork takes a private copy of the current table; cleared references are
        // skipped.
        for (final WeakReference<ForkedState> f : this.forks) {
            final ForkedState forked = f.get();
            if (forked != null) {
                forked.detachFromParent();
            }
        }
        // A fresh list, so forks already detached here are not detached again by a later write.
        this.forks = new LinkedList<>();
    }

    @Override
    public final void mergeSets(final Set<ScopeNode> parent, final Set<ScopeNode> values) {
        parent.addAll(values);
        pruneSubsumed(parent);
    }

    private AnalysisState2 fork() {
        final ForkedState forked = new ForkedState(this);
        this.forks.add(new WeakReference<>(forked));
        return forked;
    }

    @Override
    public void putMapping(final ScopeNode scopeValues, final String identifier, final Set<ScopeNode> cfgNodes) {
        this.invalidateForks();
        this.hashDirty = true;
        super.putMapping(scopeValues, identifier, cfgNodes);
    }

    @Override
    public Map<String, Set<ScopeNode>> getMapping(final ScopeNode scopeValues) {
        // An absent key returns null with no side effects; a present key counts as a write,
        // because the caller may change the returned map in place.
        if (!this.mappings.containsKey(scopeValues)) {
            return null;
        }
        this.invalidateForks();
        this.hashDirty = true;
        return super.getMapping(scopeValues);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AnalysisState2)) {
            return false;
        }

        final AnalysisState2 state = (AnalysisState2) obj;
        // Equality, like hashCode, depends only on the mapping table.
        return this.mappings.equals(state.mappings);

    }

    @Override
    public String toString() {
        return "TypeAnalysisState{" + "mappings=" + this.mappings + '}';
    }

    /**
     * Serialize the analysis state.
     *
     * @return a string that represents the data contained in this analysis state
     */
    public final String serialize() {
        // Builds an array with one object per scope; e.g. one scope S whose name x maps to a and b
        // gives [{"Scope":S,"Mapping":{"x":[a,b]}}], where S, a and b stand for each node's toJson
        // output.
        final StringBuilder serialized = new StringBuilder();
        serialized.append("[");
        for (final Map.Entry<ScopeNode, Map<String, Set<ScopeNode>>> scopeEntry : this.mappings.entrySet()) {
            appendEntry(serialized, scopeEntry);
        }
        if (!this.mappings.isEmpty()) {
            // Drops the comma left by the last appendEntry; an empty table gives [].
            serialized.deleteCharAt(serialized.length() - 1);
        }
        serialized.append("]");
        return serialized.toString();
    }

    private static void appendEntry(final StringBuilder serialized,
            final Map.Entry<ScopeNode, Map<String, Set<ScopeNode>>> scopeEntry) {
        serialized.append("{\"Scope\":");
        serialized.append(scopeEntry.getKey().toJson());
        serialized.append(",\"Mapping\":{");
        for (final Map.Entry<String, Set<ScopeNode>> mapping : scopeEntry.getValue().entrySet()) {
            serialized.append("\"");
            serialized.append(mapping.getKey());
            serialized.append("\":[");
            for (final ScopeNode mappingValue : mapping.getValue()) {
                serialized.append(mappingValue.toJson());
                serialized.append(",");
            }
            // Same trailing-comma removal, here for the target list and below for the name map.
            if (!mapping.getValue().isEmpty()) {
                serialized.deleteCharAt(serialized.length() - 1);
            }
            serialized.append("],");
        }
        if (!scopeEntry.getValue().isEmpty()) {
            serialized.deleteCharAt(serialized.length() - 1);
        }
        serialized.append("}},");
    }

    public Set<ScopeNode> expandScope(final ScopeNode typeObject) {
        // Expands each target of the node through ScopeExpander and unions the results.
        return this.getTargets(typeObject).stream().map(ScopeExpander::expand).flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    public final Set<ScopeNode> expandAll(final Set<ScopeNode> set) {
        return set.stream().map(this::expandScope).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Override
    public final AnalysisState copy() {
        // copy and clone both return a fork that shares this table until either side writes.
        return this.fork();
    }

    @Override
    public Object clone() {
        return this.fork();
    }
}
