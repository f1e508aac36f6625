/*
 * Sits after a type's exit and leads back to its entry.
 */
package org.whitesource.analysis.ar.nodes;

/** The node that closes a type's body, leading from the exit back to the entry. */
public final class StubNode extends AbstractRepresentationNode {

    StubNode(ARType type) {
        super(type);
    }
}
