/*
 * Bundles a solve's final SolverState with the supplier of the analysis' initial CallContext; the
 * private constructor leaves create as the only way to build one.
 */
package unnamed;

import java.util.function.Supplier;

/**
 * What a solve leaves behind: the solver's tables and the analysis' initial value.
 */
public final class SolverResult<V> {
    public final SolverState<V> state;
    public final Supplier<CallContext<V>> initialValue;

    private SolverResult(final SolverState<V> state, final Supplier<CallContext<V>> initialValue) {
        this.state = state;
        this.initialValue = initialValue;
    }

    public static <V> SolverResult<V> create(final SolverState<V> state, final Supplier<CallContext<V>> initialValue) {
        return new SolverResult<>(state, initialValue);
    }
}
