/*
 * Orders work items so that, within one scope and with equal contexts, a dominating node comes
 * first. In every other case, including when neither node dominates the other, items go by
 * ascending node id.
 */
package unnamed;

import java.util.Comparator;

final class WorkListComparator<V> implements Comparator<Pair<Integer,CallContext<V>>> {
    @Override
    public final int compare(Pair<Integer, CallContext<V>> left, Pair<Integer, CallContext<V>> right) {
    	CfgNode l = CfgNode.fromId(left.first);
        CallContext<V> leftState = left.second;
    	CfgNode r = CfgNode.fromId(right.first);
        CallContext<V> rightState = right.second;
        // Same scope and context? Order by dominance
        if (l.getScope() == r.getScope() && leftState.equals(rightState)) {
            ScopeNode scope = l.getScope();
            if (scope.dominates(l, r))
                return -1;
            if (scope.dominates(r, l))
                return 1;
        }
    	// Example: ids 4 and 9 in different scopes give a negative result, so 4 comes first. Equal
    	// ids compare as 0.
    	return Integer.compare(left.first, right.first);
    }
}
