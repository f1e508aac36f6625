/*
 * Holds a literal in a public mutable field; rendering uses String.valueOf, so an unset value
 * prints as null.
 */
package unnamed;

/**
 * A literal value. The analysis gives it no values of its own (see ValueResolver.resolve).
 */
public class Attribute<T> extends ScopeNode {
    public T value;

    public Attribute() {
    }

    public Attribute(final T value) {
        this.value = value;
    }

    @Override
    public final <R, P> R accept(final NodeVisitor<R, P> v, final P arg) {
        return v.visit(this, arg);
    }

    @Override
    public final String renderSource() {
        return String.valueOf(value);
    }
}
