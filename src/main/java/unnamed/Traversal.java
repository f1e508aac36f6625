/*
 * Lists the nodes reachable from a start in depth-first preorder, using an explicit stack instead
 * of recursion, and reports each edge it meets to a replaceable edgeConsumer.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Depth-first walk over a successor function, in preorder; each node is listed once and every edge
 * met is handed to edgeConsumer.
 */
final class Traversal<T> {
    /**
     * Does nothing until a caller assigns a consumer, which must happen before run to see any
     * edges.
     */
    public BiConsumer<T, T> edgeConsumer = (source, target) -> {
    };
    private final Function<T, ? extends Iterable<? extends T>> successors;

    private Traversal(final Function<T, ? extends Iterable<? extends T>> successors) {
        this.successors = successors;
    }

    static <T> Traversal<T> of(final Function<T, ? extends Iterable<? extends T>> successors) {
        return new Traversal<>(successors);
    }

    /** The nodes reachable from start, start first. */
    List<T> run(final T start) {
        final List<T> order = new ArrayList<>();
        final Set<T> seen = new HashSet<>();
        final Deque<T> stack = new ArrayDeque<>();
        stack.push(start);
        while (!stack.isEmpty()) {
            final T node = stack.pop();
            // The seen check happens on pop, not push, so a node may sit on the stack more than
            // once but is listed and expanded once; its edges are reported once, including edges
            // to nodes already seen.
            if (!seen.add(node)) {
                continue;
            }
            order.add(node);
            final List<T> next = new ArrayList<>();
            for (final T successor : successors.apply(node)) {
                edgeConsumer.accept(node, successor);
                next.add(successor);
            }
            // Pushing in reverse makes the first successor pop first, as recursion would: A to [B,
            // C] and B to [C] gives A, B, C.
            for (int i = next.size() - 1; i >= 0; i--) {
                stack.push(next.get(i));
            }
        }
        return order;
    }
}
