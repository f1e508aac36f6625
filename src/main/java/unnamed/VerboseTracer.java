/*
 * Prints chosen parts of the builder's trace to standard error through one PrintWriter; each show
 * flag, false by default, turns on one kind of line, and lines may stay buffered until finish
 * flushes them.
 */
package unnamed;

import java.io.PrintWriter;
import java.util.List;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;

/** A tracer that writes the parts of each step it is told to show to standard error, flushed on finish. */
final class VerboseTracer implements Tracer {
    boolean showNodes;
    boolean showInputStates;
    boolean showOutputStates;
    boolean showWorklistSize;
    boolean showEnqueued;
    boolean showCallStack;

    /**
     * Wraps System.err without autoflush, so finish has to be called or buffered lines can be
     * lost.
     */
    private final PrintWriter out = new PrintWriter(System.err);

    @Override
    public final void recordEnqueue(NodeState<Integer, AnalysisState> item) {
        // Looks up the queued node id through AnalysisNode.get to print the node itself.
        if (showEnqueued) out.println("enqueue " + AnalysisNode.get(item.node) + " in " + item.state);
    }

    @Override
    public final void recordStep(AnalysisNode node, AnalysisState input, AnalysisState output, int worklistSize) {
        if (showNodes) out.println("node " + node);
        if (showInputStates) out.println("  in  " + input);
        if (showOutputStates) out.println("  out " + output);
        if (showWorklistSize) out.println("  worklist " + worklistSize);
    }

    @Override
    public final void recordStack(List<NodeState<Integer, AnalysisState>> callStack) {
        if (showCallStack) out.println("call stack " + callStack);
    }

    @Override
    public final void finish() {
        out.flush();
    }
}
