/*
 * Binds a name in a scope node to a set of values. The set is stored as it was passed.
 */
package unnamed;

import java.util.Set;

public final class Binding<V> {
    public final ScopeNode node;
    public final String name;
    public final Set<V> values;


    public Binding(final ScopeNode node, final String name, final Set<V> values) {
        this.node = node;
        this.name = name;
        this.values = values;
    }
}
