/*
 * Pairs an owner type and a name with the set of types that name may hold; the set is stored as
 * passed, and values() returns that same set.
 */
package unnamed;

import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARType;

/** A name of an owner type with the types it may hold. */
public final class Mapping {
    public final ARType owner;
    public final String name;
    public final Set<ARType> values;

    public Mapping(ARType owner, String name, Set<ARType> values) {
        this.owner = owner;
        this.name = name;
        this.values = values;
    }

    public final Set<ARType> values() {
        return values;
    }
}
