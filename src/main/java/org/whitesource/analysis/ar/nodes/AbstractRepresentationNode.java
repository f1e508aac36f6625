/*
 * Base of all AR nodes: ties each analysis node to its enclosing type and gives it a source-like
 * text that toString returns.
 */
package org.whitesource.analysis.ar.nodes;

import org.whitesource.analysis.AnalysisNode;

/** A node of the abstract representation (AR) of a program, inside the type that is its parent. */
public abstract class AbstractRepresentationNode extends AnalysisNode {
    private final ARType parent;

    protected AbstractRepresentationNode(ARType parent) {
        this.parent = parent;
    }

    /**
     * The enclosing type: for an entry, exit, stub or invocation, the type whose body holds it; null
     * for a file.
     */
    public ARType getParent() {
        return parent;
    }

    /**
     * A short source-like text for logs and traces.
     */
    public String toCode() {
        // Recurses through the parents' toCode, so a file, which has no parent, relies on ARType's
        // override that returns its name.
        return getClass().getSimpleName() + " of " + parent.toCode();
    }

    @Override
    public final String toString() {
        return toCode();
    }
}
