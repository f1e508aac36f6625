/*
 * Wraps a scope node; subclasses decide through isRequired whether it is required.
 */
package unnamed;

/**
 * A value that counts as a call target only when required.
 */
public abstract class OptionalNode extends DelegatingNode {

    protected OptionalNode(final ScopeNode node) {
        super(node);
    }

    public abstract boolean isRequired();
}
