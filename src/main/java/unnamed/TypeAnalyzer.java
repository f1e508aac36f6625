/*
 * Supplies the type-analysis hooks of LanguageAnalysis over ScopeNode values: AnalysisState2 as
 * the initial state, transfer functions built by AnalysisRunner, receiver values and state updates
 * for calls, and the narrowing of a state to what a scope can reach. Constructor calls of the
 * class named WSCollection use a ClassScope kept per call site in wsCollections.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Performs type analysis on a set of modules.
 */
public abstract class TypeAnalyzer extends LanguageAnalysis<ScopeNode> {
    private AnalysisRunner analysisHelper;
    /**
     * Per call site, the ClassScope used as the instance of a WSCollection constructor call;
     * filled on first use by createWsCollection.
     */
    private final Map<CallKey, ClassScope> wsCollections;
    private AttributeResolver cachedResolver;

    public TypeAnalyzer(final Options options, final FileParser parser) {
        super(options, parser);
        new AnalysisRunner();
        this.wsCollections = new HashMap<>();
    }

    @Override
    public final ValueResolver<ScopeNode> getResolver() {
        // Built from the modules on first request and reused afterwards.
        if (cachedResolver == null) cachedResolver = new AttributeResolver(getModules());
        return cachedResolver;
    }

    @Override
    public final Transfer<CallContext<ScopeNode>> computeTransfer(final CfgNode node,
            final ScopeResolver<ScopeNode> assignmentResolver) {
        getModules();
        return AnalysisRunner.analyze(node, this, assignmentResolver);
    }

    @Override
    public final Set<ScopeNode> collectReceiverValues(final Call call, final ScopeNode target,
            final CallContext<ScopeNode> state) {
        // A constructor yields its own scope as the value.
        if (target instanceof FunctionDecl && ((FunctionDecl) target).constructor) {
            // A constructor's receiver value is its own scope.
            return Collections.singleton(target.getScope());
        } else if (target instanceof FunctionDecl && ((FunctionDecl) target).getScope() instanceof ClassScope) {
            final Identifier calleeExpr = (Identifier) call.callee;
            CfgNode valueExpr = call;
            BinaryNode memberAssignment = null;
            // Walk back along single-input nodes to the assignment of the callee's name
            while (true) {
                if (valueExpr instanceof BinaryNode && ((BinaryNode) valueExpr).left instanceof Identifier
                        && ((Identifier) ((BinaryNode) valueExpr).left).name.equals(calleeExpr.name)) {
                    memberAssignment = ((BinaryNode) valueExpr);
                    break;
                } else {
                    final Collection<CfgNode> inputs = valueExpr.getInputs();
                    if (inputs.size() == 1 && (valueExpr == call || !(valueExpr instanceof CallKey))) {
                        valueExpr = inputs.iterator().next();
                    } else {
                        break;
                    }
                }
            }
            Identifier thisExpr = null;
            // For an assignment such as f = o.m, the receiver values are those of o; the cast
            // requires the accessed object to be an Identifier.
            if (memberAssignment != null
                    && (thisExpr = memberAssignment.right instanceof PropertyAccess
                            ? (Identifier) ((PropertyAccess) memberAssignment.right).object : null) != null) {
                return getResolver().resolveNode(thisExpr, state);
            } else {
                // Without such an assignment, the receiver is the method's class.
                return Collections.singleton((ClassScope) target.getScope());
            }
        }
        return Collections.emptySet();
    }

    @Override
    public final void apply(final CallContext<ScopeNode> state, final CallKey callSite, final ScopeNode callee) {
        if (callee instanceof FunctionDecl && ((FunctionDecl) callee).constructor) {
            ScopeNode instance = callee.getScope();
            // For WSCollection, the constructor's own scope is replaced by the class kept for this
            // call site.
            if ("WSCollection"
                    .equals(callee.findEnclosingClass().getName())
) instance = wsCollections.computeIfAbsent(callSite,
                        this::createWsCollection);
            final String name = callee.labels
                    .iterator().next().getName();
            // Reset before the add, so after the call the constructor's first label maps only to
            // this instance.
            state.resetMapping(callee, name);
            state.addMapping(callee, name, Collections.singleton(instance));
        }
    }

    private ClassScope createWsCollection(final CallKey call) {
        final Identifier id = new Identifier("WSCollection");
        final ClassScope cls = (ClassScope) this.loadModule(
                ((ClassScope) this.getResolver()
                        .resolveNode(id, getInitialValue()).iterator()
                        .next())
                        .describe())
                .findNodeByName("WSCollection");
        // Stamps the call site on the class found in the loaded module.
        cls.callKey = call;
        return cls;
    }

    @Override
    public AnalysisState<ScopeNode> getInitialValue() {
        return new AnalysisState2();
    }

    @Override
    public final AnalysisState<ScopeNode> adjust(final ScopeNode scopeNode, final CallContext<ScopeNode> state) {
        // Works on a copy, so the given state is left unchanged.
        final AnalysisState<ScopeNode> adjusted = (AnalysisState<ScopeNode>) state.copy();
        final AnalysisState2 typeState = (AnalysisState2) adjusted;
        final Set<ScopeNode> initial = Sets.newHashSet(scopeNode);
        initial.addAll(scopeNode.getLinkedNodes());
        final Set<ScopeNode> fixpoint = new HashSet<>(initial);
        Set<ScopeNode> delta = new HashSet<>(initial);
        // Keep expanding until no new nodes are reached
        for (boolean changed = true; changed; changed = fixpoint.addAll(delta)) {
            final Set<ScopeNode> expanded = typeState.expandAll(delta);
            delta = expanded;
            expanded.addAll(expanded.stream().filter(node -> node instanceof ClassScope)
                    .map(node -> ((ClassScope) node).getBaseClasses())
                    .flatMap(Collection::stream).collect(Collectors.toSet()));
            delta.addAll(TypeObject.unwrapAll(delta));
        }
        // The reached set is passed to replaceAll on the copy.
        adjusted.replaceAll(fixpoint);
        return adjusted;
    }
}
