package unnamed;

/**
 * Marks values that are never reported as call targets.
 */
public interface IgnoredNode {
}
