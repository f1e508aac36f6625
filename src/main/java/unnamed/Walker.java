/*
 * Builds a WALA graph of the nodes reachable from a root: Traversal lists them, all are added
 * before any edge so both ends exist, then the successor function is applied again for edges, so
 * it must return the same successors each time.
 */
package unnamed;

import com.ibm.wala.util.graph.impl.SlowSparseNumberedGraph;

import java.util.List;
import java.util.function.Function;

/**
 * The graph of the nodes reachable from a root through a successor function, for WALA's dominance.
 */
final class Walker extends SlowSparseNumberedGraph<CfgNode> {

    static Walker of(final CfgNode root, final Function<CfgNode, Iterable<CfgNode>> successors) {
        final Walker graph = new Walker();
        final List<CfgNode> nodes = Traversal.of(successors).run(root);
        nodes.forEach(graph::addNode);
        for (final CfgNode node : nodes) {
            successors.apply(node).forEach(successor -> graph.addEdge(node, successor));
        }
        return graph;
    }
}
