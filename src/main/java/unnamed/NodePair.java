/*
 * A directed edge between two CFG nodes with value equality over both ends, so equal pairs
 * collapse in sets and match as map keys; Objects.equals and Objects.hash keep null ends from
 * throwing.
 */
package unnamed;

import java.util.Objects;

/**
 * Data pair
 */
final class NodePair {
    final CfgNode from;
    final CfgNode to;

    public NodePair(CfgNode from, CfgNode to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodePair nodePair = (NodePair) o;

        return Objects.equals(from, nodePair.from) && Objects.equals(to, nodePair.to);
    }

    @Override
    public final int hashCode() {

        return Objects.hash(from, to);
    }
}
