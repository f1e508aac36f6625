/*
 * Solving takes the root entries and returns a SolverResult over values of type V.
 */
package unnamed;

import java.util.Set;

/**
 * An interprocedural analysis run from a set of root entries.
 */
public interface Analysis<V> {
    SolverResult<V> solve(Set<TypeEntry> roots);
}
