/*
 * Holds the builder's pending (node id, context state) pairs in a deque, usable as queue or stack.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;

import org.whitesource.analysis.AnalysisState;

/** The call graph builder's queue of node ids to analyse, each with its context. */
final class Worklist {
    final Deque<NodeState<Integer, AnalysisState>> items = new ArrayDeque<>();
}
