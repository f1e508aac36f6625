/*
 * A SolverRecorder whose methods all do nothing, for runs that want neither tracing nor step
 * counting.
 */
package unnamed;

/**
 * Recorder that keeps nothing.
 */
final class NoOpRecorder<V> implements SolverRecorder<V> {
    @Override
    public void recordStep(final CfgNode statement, final CallContext<V> in, final CallContext<V> out, final int queueSize) {
    }

    @Override
    public void recordEnqueue(final Pair<Integer, CallContext<V>> item) {
    }

    @Override
    public void finish() {
    }
}
