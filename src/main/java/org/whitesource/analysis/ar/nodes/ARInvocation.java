/*
 * Base of the call-like nodes in a type's body. Constructing one appends it to the parent's chain
 * of successors, and its ports tie it into the data flow. In-ports are fixed at construction,
 * while out-ports are added later and all receive the same value set once the result is known.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A call-like node of a type's body: its in-ports supply its values and its out-ports carry its result. */
public abstract class ARInvocation extends AbstractRepresentationNode {
    private final List<InDataPort> inDataPorts;
    private final List<OutDataPort> outDataPorts = new ArrayList<>();

    /**
     * Appends the invocation to the parent's body.
     */
    protected ARInvocation(ARType parent, InDataPort... inDataPorts) {
        super(parent);
        // List.of copies the ports into an unmodifiable list and rejects a null port.
        this.inDataPorts = List.of(inDataPorts);
        parent.append(this);
    }

    public final List<InDataPort> getInDataPorts() {
        return inDataPorts;
    }

    /**
     * A new port carrying the result, for the in-ports of later nodes to connect to.
     */
    public final OutDataPort addOutDataPort() {
        OutDataPort port = new OutDataPort();
        outDataPorts.add(port);
        return port;
    }

    public final void setOutDataPortsValues(Set<ARType> values) {
        outDataPorts.forEach(port -> port.setData(values));
    }

    /**
     * The stub of the type whose body holds the invocation.
     */
    public final StubNode getStubNode() {
        return getParent().getStubNode();
    }
}
