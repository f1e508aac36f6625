/*
 * Maps each call key to the set of scopes recorded under it, and merges all those sets into one
 * caller set.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Data container for collected connecting call sites among callers/callees
 */
public final class CallSites {
    public Map<CallKey, Set<ScopeNode>> sites;

    public CallSites() {
        this.sites = new HashMap<>();
    }

    public final Set<ScopeNode> allCallers() {
        // Starts from an empty HashSet and folds with Guava union views; with no keys the seed
        // itself comes back.
        return sites.values().stream().reduce(new HashSet<ScopeNode>(), Sets::union);
    }

    @Override
    public final String toString() {
        return "CallSites{" +
                "callsites=" + sites +
                '}';
    }
}
