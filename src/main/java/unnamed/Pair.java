/*
 * Holds two values as an immutable value object, compared part by part with null-safe equality so
 * it can serve as a map or set key.
 */
package unnamed;

import java.util.Objects;

/**
 * Immutable pair, equal when both parts are equal.
 */
public final class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        final Pair<?, ?> that = (Pair<?, ?>) o;
        // Either part may be null: Objects.equals treats two nulls as equal, so (null, 1) equals
        // (null, 1).
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
