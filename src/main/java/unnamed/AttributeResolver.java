package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Resolves a name in three stages, each tried only if the earlier ones found nothing. First comes
 * the field in the defining scope's context, then the scope and class hierarchy, then every module
 * by name.
 */
public final class AttributeResolver implements ValueResolver<ScopeNode> {
    private final Set<BlockNode> modules;


    public AttributeResolver(final Set<BlockNode> modules) {
        this.modules = modules;
    }

    @Override
    public final Set<ScopeNode> resolveDefault() {
        return Collections.emptySet();
    }

    @Override
    public final Set<ScopeNode> resolveNode(final Identifier identifier, final CallContext<ScopeNode> context) {
        ScopeNode node = identifier.getScope();
        // Value of the name in its defining scope
        final ScopeNode scope = CollectionUtil.findDeclaring(node, identifier.name);
        // If no defining scope exists, a new set is used, because later stages add to it.
        Set<ScopeNode> nodes = scope == null ? new HashSet<>() : context.valuesOf(scope, identifier.name);
        // Otherwise search the scope hierarchy
        if (nodes.isEmpty()) {
            nodes.addAll(findInHierarchy(identifier));
        }
        // Otherwise search the modules
        if (nodes.isEmpty()) {
            Set<ScopeNode> moduleNodes = modules.stream()
                    .map(m -> m.findNodesByName(identifier.name))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            nodes.addAll(moduleNodes);
        }
        return nodes;
    }

    /**
     * Walks outwards from the identifier's scope. It stops at the first scope with a match, at the
     * defining scope found by CollectionUtil.findDeclaring, or once getParent yields null.
     */
    private static Set<ScopeNode> findInHierarchy(Identifier identifier) {
        Set<ScopeNode> nodes;
        ScopeNode parent = identifier.getScope();
        final ScopeNode lookup = CollectionUtil.findDeclaring(parent, identifier.name);
        nodes = new HashSet<>();
        while (!isResolved(nodes, parent)) {
            // Find local definitions
            nodes = parent.getLinkedNodes()
                .stream()
                .filter(n -> n.getName().equals(identifier.name))
                .collect(Collectors.toSet());
            // A class scope with no local match also searches every base class, and the results of
            // all base classes are unioned.
            if (parent instanceof ClassScope && !isResolved(nodes, parent)) {
                // Find inherited definitions
                final ClassScope classScope = (ClassScope) parent;
                Stream<Set<ScopeNode>> superclassNodes = classScope.getBaseClasses()
                    .stream()
                    .map(s -> s.findNodesByName(identifier.name));
                Set<ScopeNode> collect = superclassNodes.reduce(new HashSet<ScopeNode>(), Sets::union);
                nodes.addAll(collect);
            }
            if (parent != lookup) {
                parent = parent.getParent();
            }
            else {
                // Reaching the defining scope without a match ends the walk there instead of
                // continuing outwards.
                if (nodes.isEmpty()) {
                    return nodes;
                }
            }
        }
        return nodes;
    }

    /**
     * Resolved once something is found or the walk has gone past the outermost scope.
     */
    private static boolean isResolved(final Set<ScopeNode> nodes, final ScopeNode parent) {
        return !nodes.isEmpty() || parent == null;
    }
}
