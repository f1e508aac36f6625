/*
 * Interns placeholder types by name in a static map, so every lookup of a name gives the same
 * parentless type until the map is cleared.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.HashMap;
import java.util.Map;

/** A type referred to by name before it is known; one per name until clearRefTypes. */
public final class RefType extends ARType {
    private static final Map<String, RefType> REF_TYPES = new HashMap<>();

    private RefType(String name) {
        super(null, name);
    }

    public static RefType of(String name) {
        synchronized (REF_TYPES) {
            return REF_TYPES.computeIfAbsent(name, RefType::new);
        }
    }

    public static void clearRefTypes() {
        synchronized (REF_TYPES) {
            REF_TYPES.clear();
        }
    }
}
