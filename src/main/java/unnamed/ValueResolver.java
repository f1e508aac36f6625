package unnamed;

import java.util.Set;

/**
 * Retrieves values of objects from a {@link unnamed.CallContext} during analysis.
 *
 * @param <V> The abstract concrete type of the values resolved {@link #resolve(unnamed.CfgNode,
 *            unnamed.CallContext)}
 */
public interface ValueResolver<V> {
    /**
     * Resolves the values of a CFG node in the given call context
     *
     * @param node        CFG node whose values are resolved
     * @param callContext The call context
     * @return The resolved values
     */
    default Set<V> resolve(
            final CfgNode node,
            final CallContext<V> callContext
    ) {
        // Identifiers resolve through the context, and attributes through resolveDefault without
        // reading the context. Any other node kind throws UnsupportedOperationException, so
        // callers may pass only identifiers or attributes.
        if (node instanceof Identifier)
            return resolveNode((Identifier) node, callContext);
        if (!(node instanceof Attribute))
            throw new UnsupportedOperationException();

        return resolveDefault();
    }

    /**
     * Resolves an identifier by looking up it's value in the call context.
     *
     * @param cfgNode A CFG node with values. E.g. an {@link unnamed.Identifier}
     * @return All the values in all the call contexts.
     */
    Set<V> resolveNode(Identifier cfgNode, CallContext<V> context);


    /**
     * Resolves an attribute using the fallback. Nodes that are neither identifiers nor attributes are not supported.
     *
     * @return result of transformation
     */
    Set<V> resolveDefault();
}
