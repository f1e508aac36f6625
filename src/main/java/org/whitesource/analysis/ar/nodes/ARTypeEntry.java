/*
 * Marks where a type's body starts and keeps the invocations recorded as calling the type, each
 * once and in the order they were added; getCallers gives a read-only view of that set.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The entry node of a type, which records the invocations linked to the type as callers. */
public final class ARTypeEntry extends AbstractRepresentationNode {
    private final Set<ARInvocation> callers = new LinkedHashSet<>();

    ARTypeEntry(ARType type) {
        super(type);
    }

    public final ARType getType() {
        return getParent();
    }

    public final void addCaller(ARInvocation invocation) {
        callers.add(invocation);
    }

    public final Set<ARInvocation> getCallers() {
        return Collections.unmodifiableSet(callers);
    }
}
