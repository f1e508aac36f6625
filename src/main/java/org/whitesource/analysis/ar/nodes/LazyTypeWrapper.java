/*
 * Wraps a type as a fresh parentless type with the same name that stays unready until setReady;
 * the nested cache keeps one wrapper per pair of type and invocation.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stands for a type at one invocation until the analysis context lets it resolve. */
public final class LazyTypeWrapper extends ARType implements LazyType {
    private boolean ready;

    private LazyTypeWrapper(ARType type) {
        super(null, type.getName());
    }

    @Override
    public final boolean isReady() {
        return ready;
    }

    public final void setReady() {
        ready = true;
    }

    /** The wrappers of one run, one per type and invocation, so readiness persists across visits. */
    public static final class LazyTypeWrapperCache {
        private final Map<List<AbstractRepresentationNode>, LazyTypeWrapper> wrappers = new HashMap<>();

        public final LazyTypeWrapper getOrCreate(ARType type, ARInvocation invocation) {
            // The key is a two-element list, which compares by its elements, so the same type at
            // the same invocation returns the earlier wrapper and its readiness.
            return wrappers.computeIfAbsent(List.of(type, invocation), key -> new LazyTypeWrapper(type));
        }
    }
}
