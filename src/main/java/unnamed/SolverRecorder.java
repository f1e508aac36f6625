/*
 * Callbacks a solve reports to: each step, each enqueued (integer, context) pair, and its end.
 */
package unnamed;

/**
 * Receives the steps of a solve, for tracing.
 */
interface SolverRecorder<V> {
    void recordStep(CfgNode statement, CallContext<V> in, CallContext<V> out, int queueSize);

    void recordEnqueue(Pair<Integer, CallContext<V>> item);

    void finish();
}
