/*
 * Wraps a name so it can be compared by value and printed as itself.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Objects;

/** A name read in a body; equal names give equal values. */
public class VariableName {
    private final String name;

    public VariableName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check keeps a plain name from equalling a MemberExpression with the same
        // object name.
        if (o == null || getClass() != o.getClass()) return false;
        return name.equals(((VariableName) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
