package unnamed;

import java.util.Set;

/**
 * Associate assignments with values.
 */
public interface ScopeResolver<V> {
    /**
     * May return null; the assignment visitor then makes no update for that assignment.
     */
    Set<V> resolve(BinaryNode assignment, CallContext<V> state);
}
