/*
 * Represents an instance as a fresh parentless type named after its class, identified by the class
 * and the invocation that built it.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Objects;

/** An instance of a class made at one construction site; equal for the same class and site. */
public final class TypeInstance extends ARType {
    private final ARType type;
    private final ARInvocation site;

    public TypeInstance(ARType type, ARInvocation site) {
        super(null, type.getName());
        this.type = type;
        this.site = site;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypeInstance)) return false;
        TypeInstance that = (TypeInstance) o;
        // Value equality means that analysing the same construction site again yields an instance
        // that equals and hashes like the earlier one.
        return type.equals(that.type) && site.equals(that.site);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(type, site);
    }

    @Override
    public final String toCode() {
        return type.toCode() + " made at " + site.toCode();
    }
}
