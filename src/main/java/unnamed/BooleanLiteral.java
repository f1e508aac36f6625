/*
 * Wraps a boolean literal value in the generic attribute type through the superclass constructor.
 */
package unnamed;

/**
 * Attribute holding a boolean literal.
 */
public final class BooleanLiteral extends Attribute<Boolean> {
    BooleanLiteral() {
    }

    public BooleanLiteral(final boolean value) {
        super(value);
    }
}
