/*
 * A priority queue of (node id, context) work items, ordered by WorkListComparator. toString lists
 * the size, then each item's node description and depth, found through CfgNode.fromId.
 */
package unnamed;

import java.util.PriorityQueue;

public final class WorkList<V> {
    PriorityQueue<Pair<Integer,CallContext<V>>> queue;

    public WorkList() {
        queue = new PriorityQueue<>(new WorkListComparator<>());
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WorkList size:").append(queue.size());
        // PriorityQueue iteration does not follow priority order, so this listing is not the order
        // in which items are polled.
        for (Pair<Integer,CallContext<V>> workItem: queue) {
            CfgNode n = CfgNode.fromId(workItem.first);
            builder.append("\n\t").append(n.describe()).append("\t").append(n.getDepth());
        }
        return builder.toString();
    }
}
