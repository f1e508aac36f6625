/*
 * Folds the store's snapshots into one result per node and hands each result to its AnalysisNode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;

/** Writes each analysed node's result: the join of its recorded states over every context it was reached in. */
final class ResultWriter {

    private ResultWriter() {
    }

    static void write(StateStore store, Supplier<AnalysisState> emptyState) {
        Map<Integer, AnalysisState> results = new HashMap<>();
        // Starts each node from a fresh emptyState and joins in every snapshot of it, e.g. node 7
        // seen in two contexts with state ids 3 and 5 gets the empty state joined with states 3
        // and 5; stored states are untouched since get hands out copies.
        store.snapshots.forEach((key, stateId) ->
                results.computeIfAbsent(key.node, id -> emptyState.get()).join(store.stateIds.get(stateId)));
        results.forEach((id, result) -> AnalysisNode.get(id).setResult(result));
    }
}
