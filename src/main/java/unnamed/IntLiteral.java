package unnamed;

/**
 * Attribute holding an integer literal.
 */
public final class IntLiteral extends Attribute<Number> {
}
