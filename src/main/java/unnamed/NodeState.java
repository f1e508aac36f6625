/*
 * A pair used as a key, with final fields; equality and hashing cover both parts, and nulls are
 * allowed. If the state is a mutable object, changing it after the pair is used as a key changes
 * the pair's hash.
 */
package unnamed;

import java.util.Objects;

/** A node, or its id, paired with a state: the context it is analysed under, or that state's id. */
final class NodeState<N, S> {
    final N node;
    final S state;

    NodeState(N node, S state) {
        this.node = node;
        this.state = state;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Because the class is final, this exact class check matches the same objects that
        // instanceof would.
        if (o == null || getClass() != o.getClass()) return false;
        NodeState<?, ?> that = (NodeState<?, ?>) o;
        return Objects.equals(node, that.node) && Objects.equals(state, that.state);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(node, state);
    }

    @Override
    public final String toString() {
        return node + " in " + state;
    }
}
