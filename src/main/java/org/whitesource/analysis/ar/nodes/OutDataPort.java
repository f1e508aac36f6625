/*
 * Holds an immutable snapshot of a value set; each setData replaces it, and it starts empty.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Set;

/** An output of a node: the types its value may hold. */
public final class OutDataPort {
    private Set<ARType> data = Set.of();

    public final Set<ARType> getData() {
        return data;
    }

    public final void setData(Set<? extends ARType> data) {
        this.data = Set.copyOf(data);
    }
}
