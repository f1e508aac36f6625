package unnamed;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Represents data used to compute the current progress of an IP analysis.
 */
public final class ProgressState {
    /**
     * Scopes that have been reached.
     */
    final Set<ScopeNode> reachedTypes;
    /**
     * All the statements explored by the solver, including visiting previously visited ones.
     */
    int steps = 0;

    public ProgressState() {
        this.reachedTypes = new HashSet<>();
    }

    /**
     * Equality and hash cover both mutable fields, which the solver changes on every step, so an
     * instance must not sit in a hash-based collection while a solve runs.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final var that = (ProgressState) o;
        return steps == that.steps && Objects.equals(reachedTypes, that.reachedTypes);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(reachedTypes, steps);
    }

    @Override
    public final String toString() {
        return "ProgressState{" +
                "reachedTypes=" + reachedTypes +
                ", steps=" + steps +
                '}';
    }
}
