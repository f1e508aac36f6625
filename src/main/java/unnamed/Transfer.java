/*
 * Maps the state before a statement to the state after it.
 */
package unnamed;

/**
 * Transfer function of a statement: the state after it, from the state before it.
 */
@FunctionalInterface
public interface Transfer<T> {
    T transform(T in);
}
