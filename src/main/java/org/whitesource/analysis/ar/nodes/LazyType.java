/*
 * Marks types whose readiness is polled before they may be linked as callees.
 */
package org.whitesource.analysis.ar.nodes;

/** A type that stands for another until it is ready; until then it is never linked as a callee. */
public interface LazyType {

    boolean isReady();
}
