/*
 * Gathers a scope and its linked nodes into an ordered set: linked nodes first in their own order,
 * then the value itself, listed once even if it is also linked.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Expands a value to the scopes that come with it: itself and the scopes declared in it.
 */
final class ScopeExpander {
    private ScopeExpander() {
    }

    static Set<ScopeNode> expand(final ScopeNode value) {
        final Set<ScopeNode> scopes = new LinkedHashSet<>(value.getLinkedNodes());
        scopes.add(value);
        return scopes;
    }
}
