/*
 * The value is held as a Float, boxed from the float constructor argument.
 */
package unnamed;

/**
 * Attribute holding a floating-point literal.
 */
public final class NumberLiteral extends Attribute<Float> {
    NumberLiteral() {
    }

    public NumberLiteral(final float value) {
        super(value);
    }
}
