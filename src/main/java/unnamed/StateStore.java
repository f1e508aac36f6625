/*
 * Keeps every state the call graph builder computes, interned in StateIds so each distinct state
 * is stored once and addressed by a small integer id. The maps then key on ids instead of states:
 * (node, context) to the node's state, node to the contexts it was reached in, snapshots for
 * ResultWriter, and callee entry plus trimmed type state to the callee's return state. Lookups
 * take full states and intern them first, so even a query adds its context state to StateIds.
 * States leave the store only as copies.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/** The states the call graph builder has computed, keyed by node and context through interned state ids. */
final class StateStore {
    final StateIds stateIds = new StateIds();
    /** (node id, context id) to the id of the state the node is analysed with; read by stateOf. */
    final Map<NodeState<Integer, Integer>, Integer> indexedStates = new HashMap<>();
    /** Every context each node id has been reached in. */
    final Map<Integer, Set<NodeState<Integer, AnalysisState>>> nodeStates = new HashMap<>();
    /** (node id, context id) to state id, as ResultWriter writes them out. */
    final Map<NodeState<Integer, Integer>, Integer> snapshots = new HashMap<>();
    /** (callee entry, id of its type state on entry) to the id of its type state on return. */
    final Map<NodeState<ARTypeEntry, Integer>, Integer> entryIndex = new HashMap<>();
    final TypeStates typeStates;

    StateStore(AnalysisContext context) {
        typeStates = new TypeStates(context);
    }

    /**
     * A copy of the node's state in its context, or null.
     */
    AnalysisState stateOf(NodeState<Integer, AnalysisState> ns) {
        return stateOr(ns, null);
    }

    AnalysisState stateOr(NodeState<Integer, AnalysisState> ns, AnalysisState fallback) {
        // Interns the context before the lookup, so a first query on a node in a fresh context
        // stores that context under the next id and returns the fallback.
        Integer id = indexedStates.get(new NodeState<>(ns.node, stateIds.indexOf(ns.state)));
        return id == null ? fallback : stateIds.get(id);
    }

    boolean hasState(NodeState<Integer, AnalysisState> ns) {
        return indexedStates.containsKey(new NodeState<>(ns.node, stateIds.indexOf(ns.state)));
    }

    /**
     * Whether the callee's return state is stored for this entry state.
     */
    boolean hasStored(NodeState<ARTypeEntry, AnalysisState> ns) {
        return entryIndex.containsKey(entryKey(ns));
    }

    /**
     * A copy of the callee's stored return state.
     */
    AnalysisState storedState(NodeState<ARTypeEntry, AnalysisState> ns) {
        // Call only after hasStored gave true for the same entry and state: for a missing key get
        // returns null, which cannot unbox to int.
        return stateIds.get(entryIndex.get(entryKey(ns)));
    }

    private NodeState<ARTypeEntry, Integer> entryKey(NodeState<ARTypeEntry, AnalysisState> ns) {
        // Trims the state to what the entry's type can see before interning, so callers whose
        // states differ only in other methods' locals get one key and reuse one stored return
        // state.
        return new NodeState<>(ns.node, stateIds.indexOf(typeStates.typeState(ns.node.getType(), ns.state)));
    }

    /** Interned states: equal states get one id, and each is stored as a copy. */
    static final class StateIds {
        private final List<AnalysisState> states = new ArrayList<>();
        private final Map<AnalysisState, Integer> ids = new HashMap<>();

        int indexOf(AnalysisState state) {
            Integer id = ids.get(state);
            if (id == null) {
                // Stores a clone, so later changes to the caller's object alter neither the stored
                // state nor its hash key; ids run densely from 0 because each new id is the list
                // size.
                AnalysisState copy = state.clone();
                id = states.size();
                states.add(copy);
                ids.put(copy, id);
            }
            return id;
        }

        /**
         * A copy of the state with this id, free for the caller to change.
         */
        AnalysisState get(int id) {
            return states.get(id).clone();
        }
    }

    /**
     * The part of a state a type's analysis can read or change: the mappings of every owner except the
     * methods that neither enclose the type nor are nested in it, whose locals it cannot name. Calls in
     * different callers' states then share the callee's stored return state; the caller's own mappings
     * come back from the call site.
     */
    static final class TypeStates {
        private final AnalysisContext context;

        TypeStates(AnalysisContext context) {
            this.context = context;
        }

        AnalysisState typeState(ARType type, AnalysisState state) {
            TypeAnalysisState full = (TypeAnalysisState) state;
            TypeAnalysisState part = (TypeAnalysisState) context.emptyState();
            for (ARType owner : full.getOwners()) {
                // Non-method owners always stay; a method stays only on the type's own parent
                // chain, e.g. for method n nested in method m of file F, the mappings of F, m and
                // n are kept and those of a sibling method g are dropped.
                if (!(owner instanceof ARMethod) || encloses(owner, type) || encloses(type, owner)) {
                    full.getMappings(owner).forEach(mapping -> part.addMapping(owner, mapping.name, mapping.values));
                }
            }
            return part;
        }

        private static boolean encloses(ARType outer, ARType inner) {
            // The walk starts at inner itself, so every type encloses itself.
            for (ARType type = inner; type != null; type = type.getParent()) {
                if (type.equals(outer)) return true;
            }
            return false;
        }
    }
}
