/*
 * Marks the end of a type's body; its only successor is the type's stub.
 */
package org.whitesource.analysis.ar.nodes;

/** The exit node of a type, after the last invocation of its body. */
public final class ARTypeExit extends AbstractRepresentationNode {

    ARTypeExit(ARType type) {
        super(type);
    }

    public final ARType getType() {
        return getParent();
    }
}
