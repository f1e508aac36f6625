package unnamed;

/**
 * Attribute holding a bytes literal.
 */
public final class BytesLiteral extends Attribute<String> {
}
