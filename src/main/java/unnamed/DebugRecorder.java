/*
 * Counts solver steps and prints the chosen details to standard error, each kind switched on by
 * its own flag. All flags start false, so by default it only counts.
 */
package unnamed;

/**
 * Recorder that traces the solve to standard error, as far as its switches say.
 */
final class DebugRecorder<V> implements SolverRecorder<V> {
    boolean traceSteps;
    boolean traceStates;
    boolean traceQueue;
    boolean traceEnqueue;
    boolean traceFinish;
    private int steps;

    @Override
    public void recordStep(final CfgNode statement, final CallContext<V> in, final CallContext<V> out, final int queueSize) {
        // Counted even when nothing is printed, so finish can report the total.
        steps++;
        if (traceSteps) System.err.println("step " + steps + ": " + statement.describe());
        if (traceStates) System.err.println("  in:  " + in + "\n  out: " + out);
        if (traceQueue) System.err.println("  queued: " + queueSize);
    }

    @Override
    public void recordEnqueue(final Pair<Integer, CallContext<V>> item) {
        // item.first is a node id, which CfgNode.fromId resolves back to its node.
        if (traceEnqueue) System.err.println("  enqueue " + CfgNode.fromId(item.first).describe());
    }

    @Override
    public void finish() {
        if (traceFinish) System.err.println("finished after " + steps + " steps");
    }
}
