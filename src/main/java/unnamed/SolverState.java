/*
 * Holds the solver's shared bookkeeping. valueIds interns CallContext values as integer ids. The
 * maps key results by a node id or type entry paired with such an id and point to the id of the
 * resulting context. Lookups never intern, so a context that was never given an id finds no
 * result. Type-entry lookups first pass the context through analysis.adjust for the entry's node.
 */
package unnamed;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SolverState<V> {

    // Analysis results, keyed by type entry and value id
    public final Map<Pair<TypeEntry, Integer>, Integer> contextIds = new HashMap<>();
    // Results keyed by CfgNode id and value id
    final Map<Pair<Integer, Integer>, Integer> ids = new HashMap<>();
    // For each results id we map the nodes which depend on that result
    final Multimap<Pair<Integer, Integer>, Integer> dependents = Multimaps.newSetMultimap(Maps.newHashMap(), () -> Sets.newHashSet());
    public final Map<ScopeNode, Map<String, Set<V>>> resultsByNode = new HashMap<>();
    // Interprocedural call context runs for each call site.
    final Map<Integer, Set<Pair<Integer, CallContext<V>>>> pending = new HashMap<>();
    // Written by the solver next to ids, with the same keys and values
    final Map<Pair<Integer, Integer>, Integer> recordedIds = new HashMap<>();
    /**
     * Shared by all lookups, so ids stay consistent across the maps.
     */
    public final ValueInterner<V> valueIds;
    final LanguageAnalysis<V> analysis;


    public SolverState(final LanguageAnalysis<V> analysis) {
        this.valueIds = new ValueInterner<>();
        this.analysis = analysis;
    }

    /**
     * Turns key.second into an id, looks up the pair (first, id) and returns a copy of the stored
     * context. Example: if a context has id 3 and the map holds (7, 3) → 5, the result is a copy
     * of context 5. It is null when the context or the pair is unknown.
     */
    private <T> CallContext<V> findValue(final Pair<T, CallContext<V>> key,
            final Map<Pair<T, Integer>, Integer> map) {
        final Integer idx = valueIds.getId(key.second);
        if (idx != null) {
            Integer cntx = map.get(new Pair<>(key.first, idx));
            if (cntx != null)
                return valueIds.getValue(cntx);
        }
        return null;
    }

    public final CallContext<V> findForNode(final Pair<TypeEntry, CallContext<V>> key) {
        return findValue(canonicalize(key), contextIds);
    }

    /**
     * Unlike findForNode, no adjust step is applied to node-id keys.
     */
    public final CallContext<V> findForId(final Pair<Integer, CallContext<V>> key) {
        return findValue(key, ids);
    }

    /**
     * When no result is found, defaultValue is returned as passed, without copying.
     */
    public final CallContext<V> findOrDefault(final Pair<Integer, CallContext<V>> key,
            final CallContext<V> defaultValue) {
        CallContext<V> result = findForId(key);
        if (result != null)
            return result;
        else
            return defaultValue;
    }

    /**
     * The type entry is kept, and the context is replaced by what adjust returns for the entry's
     * node.
     */
    private Pair<TypeEntry, CallContext<V>> canonicalize(final Pair<TypeEntry, CallContext<V>> key) {
        ScopeNode node = key.first.getNode();
        CallContext<V> value = analysis.adjust(node, key.second);
        return new Pair<>(key.first, value);
    }

    /**
     * Repeats the canonicalize step without building a pair. The result is false when the adjusted
     * context was never interned.
     */
    public final boolean hasEntry(final Pair<TypeEntry, CallContext<V>> key) {
        ScopeNode node = key.first.getNode();
        CallContext<V> value = analysis.adjust(node, key.second);
        Integer id = valueIds.getId(value);
        if (id != null)
            return contextIds.containsKey(new Pair<>(key.first, id));
        else
            return false;
    }

}
