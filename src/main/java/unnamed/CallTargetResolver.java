/*
 * Turns a call's callee identifier into the set of nodes the call can reach. The value resolver
 * finds what the name can denote. Each class found is then replaced by its __call__ and __new__
 * members and its constructors.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

public class CallTargetResolver implements CallResolver<ScopeNode> {
    private final ValueResolver<ScopeNode> resolver;

    public CallTargetResolver(final ValueResolver<ScopeNode> resolver) {
        this.resolver = resolver;
    }

    @Override
    public final Set<ScopeNode> resolveCalls(final Call call, final CallContext<ScopeNode> callContext) {
        // Only identifier callees are handled. With assertions off, any other callee fails at the
        // cast with ClassCastException.
        assert call.callee instanceof Identifier;
        final Identifier identifier = (Identifier) call.callee;
        Set<ScopeNode> nodes = resolver.resolveNode(identifier, callContext);
        Set<ScopeNode> targets = new HashSet<>();
        for (ScopeNode node : nodes) {
            // A class is not a target itself. Its __call__ and __new__ members and its constructors
            // take its place.
            if (node instanceof ClassScope) {
                ClassScope scope = (ClassScope) node;
                Set<ScopeNode> classTargets = scope.findNodesByName("__call__"); 
                classTargets = Sets.union(classTargets, scope.findNodesByName("__new__"));
                // A class that has none of these members adds no targets at all.
                classTargets = Sets.union(classTargets, scope.getConstructors());
                targets.addAll(classTargets);
            }
            else
                targets.add(node);
        }
        return targets;
    }
}
