package unnamed;

/**
 * Attribute holding the None literal.
 */
public final class NoneLiteral extends Attribute<Object> {
}
