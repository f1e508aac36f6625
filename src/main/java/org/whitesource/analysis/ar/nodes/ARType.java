/*
 * Holds the structure of one type of the AR: its nested types and invocations, its name, and a
 * small control-flow graph for its body. Each appended invocation is spliced in just before the
 * exit, so the body runs in the order invocations were created. Callees linked during analysis are
 * kept per invocation. The scope and name queries read only direct children, while getDescendants
 * walks the whole tree.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import org.whitesource.analysis.AnalysisNode;

/** A type of the AR (file, class, method, or a value standing for one), whose body cycles from entry through its invocations, exit and stub back to entry. */
public abstract class ARType extends AbstractRepresentationNode {
    /**
     * Shared by every type: all results go through one variable named return, and the list is
     * immutable so no type can change it.
     */
    private static final List<VariableName> RESULT = List.of(new VariableName("return"));

    /**
     * Package-private so ARClass in this package can scan it; holds nested types and invocations
     * in the order they were created.
     */
    final List<AbstractRepresentationNode> children = new ArrayList<>();
    private final String name;
    /**
     * Linked-hash multimap: one invocation may map to several callees, each at most once, kept in
     * insertion order.
     */
    private final SetMultimap<ARInvocation, ARType> callSites = LinkedHashMultimap.create();
    private final ARTypeEntry entry;
    private final ARTypeExit exit;
    private final StubNode stub;
    /**
     * The node the next appended invocation is chained after; it starts at the entry.
     */
    private AnalysisNode last;

    /**
     * Registers the type as a child of its parent, if it has one.
     */
    protected ARType(ARType parent, String name) {
        super(parent);
        this.name = name;
        // A file, like the detached types built with a null parent, has no parent to register
        // with.
        if (parent != null) {
            parent.children.add(this);
        }
        entry = new ARTypeEntry(this);
        exit = new ARTypeExit(this);
        stub = new StubNode(this);
        // With no invocations yet, the entry leads straight to the exit.
        entry.setSuccessors(exit);
        exit.setSuccessors(stub);
        stub.setSuccessors(entry);
        last = entry;
    }

    final void append(ARInvocation invocation) {
        children.add(invocation);
        // Replaces the previous last node's only successor, the exit, with the invocation, which
        // then points at the exit; after appending a and then b the chain is entry, a, b, exit.
        last.setSuccessors(invocation);
        invocation.setSuccessors(exit);
        last = invocation;
    }

    public final String getName() {
        return name;
    }

    /**
     * Not final: BoundedMethod and LazyARFile return another type's entry so calls reach that
     * body.
     */
    public ARTypeEntry getEntry() {
        return entry;
    }

    public ARTypeExit getExit() {
        return exit;
    }

    /**
     * The node the analysis of the body starts from: the entry.
     */
    public final ARTypeEntry getAnalysisRoot() {
        // Goes through getEntry, so for an overriding type the analysis starts in the body it
        // stands for.
        return getEntry();
    }

    /**
     * The node closing the body's cycle, where a call returns once the body is stable.
     */
    public final StubNode getStubNode() {
        return stub;
    }

    /**
     * The single variable holding the type's result, such as a call's return value.
     */
    public final List<VariableName> getOutData() {
        return RESULT;
    }

    /**
     * The names the type declares: those of its nested types.
     */
    public Set<String> getScope() {
        Set<String> scope = new LinkedHashSet<>();
        // Only direct children that are types count, not invocations, and duplicate names
        // collapse.
        children.stream().filter(child -> child instanceof ARType).forEach(child -> scope.add(((ARType) child).getName()));
        return scope;
    }

    /**
     * The names its own invocations read: call targets and arguments.
     */
    public final Set<String> getNamesUsedInType() {
        Set<String> names = new LinkedHashSet<>();
        for (AbstractRepresentationNode child : children) {
            // Imports and other invocations add no names, and a MemberExpression target adds only
            // its object name.
            if (child instanceof MethodInvocation) {
                MethodInvocation call = (MethodInvocation) child;
                names.add(call.getTarget().getName());
                call.getArguments().forEach(argument -> names.add(argument.getName()));
            }
        }
        return names;
    }

    /**
     * The nested types and invocations, at any depth.
     */
    public final List<AbstractRepresentationNode> getDescendants() {
        List<AbstractRepresentationNode> descendants = new ArrayList<>();
        for (AbstractRepresentationNode child : children) {
            descendants.add(child);
            // Pre-order walk: a nested type comes before its own descendants.
            if (child instanceof ARType) {
                descendants.addAll(((ARType) child).getDescendants());
            }
        }
        return descendants;
    }

    public final void addCallSite(ARInvocation invocation, ARType callee) {
        callSites.put(invocation, callee);
    }

    /**
     * The callees linked to each invocation in the body.
     */
    public final SetMultimap<ARInvocation, ARType> getCallSites() {
        // A read-only view that still reflects later addCallSite calls.
        return Multimaps.unmodifiableSetMultimap(callSites);
    }

    @Override
    public String toCode() {
        return name;
    }
}
