/*
 * Models a call as an invocation that records its callee expression and argument names alongside
 * the in-ports that carry their values; toCode prints it as target(arg, ...).
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;
import java.util.stream.Collectors;

/** A call: the first in-ports hold the callee values (port 0) and the receiver, the last ones the arguments. */
public final class MethodInvocation extends ARInvocation {
    private final VariableName target;
    private final List<VariableName> arguments;

    public MethodInvocation(ARType parent, VariableName target, List<VariableName> arguments, InDataPort... inDataPorts) {
        super(parent, inDataPorts);
        this.target = target;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list are
        // not seen, and it rejects null arguments.
        this.arguments = List.copyOf(arguments);
    }

    /**
     * The callee expression, a name or a member of a named object.
     */
    public final VariableName getTarget() {
        return target;
    }

    public final List<VariableName> getArguments() {
        return arguments;
    }

    @Override
    public final String toCode() {
        return target + arguments.stream().map(VariableName::toString).collect(Collectors.joining(", ", "(", ")"));
    }
}
