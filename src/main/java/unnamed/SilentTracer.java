/*
 * Implements every Tracer callback as a no-op, so the builder can call them unconditionally while
 * nothing is stored or printed.
 */
package unnamed;

import java.util.List;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;

/** A tracer that records nothing. */
final class SilentTracer implements Tracer {

    @Override
    public final void recordEnqueue(NodeState<Integer, AnalysisState> item) {
    }

    @Override
    public final void recordStep(AnalysisNode node, AnalysisState input, AnalysisState output, int worklistSize) {
    }

    @Override
    public final void recordStack(List<NodeState<Integer, AnalysisState>> callStack) {
    }

    @Override
    public final void finish() {
    }
}
