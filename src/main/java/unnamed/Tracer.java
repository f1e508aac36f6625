/*
 * Callbacks the call graph builder makes as it queues nodes, analyses a node from input to output
 * state and sees its call stack, ending with finish.
 */
package unnamed;

import java.util.List;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;

/** Observes the steps of the call graph builder. */
interface Tracer {

    void recordEnqueue(NodeState<Integer, AnalysisState> item);

    void recordStep(AnalysisNode node, AnalysisState input, AnalysisState output, int worklistSize);

    void recordStack(List<NodeState<Integer, AnalysisState>> callStack);

    /**
     * Completes the trace; called once, when the builder stops.
     */
    void finish();
}
