/*
 * Pairs a method with the type it is invoked on, as a method value that shares the original's
 * body. Parent, entry and exit are forwarded to the invoked method, so analysing the binding runs
 * that method's body. Equality and hashing use only the pair, so bindings made again on each visit
 * compare equal.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Objects;

/** A method bound to the type it is invoked on, such as a constructor bound to its class; its body is the method's. */
public final class BoundedMethod extends ARMethod {
    private final ARMethod invoked;
    private final ARType bounding;

    public BoundedMethod(ARMethod invoked, ARType bounding) {
        // The null parent keeps this out of any type's children; it still builds its own entry,
        // exit and stub, which the forwarding getters hide.
        super(null, invoked.getName(), invoked.isConstructor(), invoked.isStatic(),
                invoked.getParameters().toArray(new String[0]));
        this.invoked = invoked;
        this.bounding = bounding;
    }

    public final ARMethod getInvoked() {
        return invoked;
    }

    public final ARType getBounding() {
        return bounding;
    }

    @Override
    public final ARType getParent() {
        return invoked.getParent();
    }

    @Override
    public final ARTypeEntry getEntry() {
        return invoked.getEntry();
    }

    @Override
    public final ARTypeExit getExit() {
        return invoked.getExit();
    }

    @Override
    public final String toCode() {
        return bounding.toCode() + "." + invoked.toCode();
    }

    /**
     * Equal when both the method and the bound type are, so resolving a call again gives an equal value.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoundedMethod)) return false;
        BoundedMethod that = (BoundedMethod) o;
        return invoked.equals(that.invoked) && bounding.equals(that.bounding);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(invoked, bounding);
    }
}
