package unnamed;

/**
 * An object literal taken as a value of its own.
 */
public abstract class ObjectLiteral extends ScopeNode {
}
