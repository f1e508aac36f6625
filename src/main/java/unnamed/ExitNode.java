package unnamed;

/**
 * Marks the node where a scope's flow ends; the solver returns to the callers there.
 */
public interface ExitNode {
}
