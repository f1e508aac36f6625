package unnamed;

import com.google.common.base.Strings;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Worklist based interprocedural solver that resolves call sites and propagates call contexts between callers and
 * callees while building the call graph.
 */
public class CallGraphBuilder2<V> implements Analysis<V> {

    /**
     * Set at the start of each solve call from the JVM launch arguments, so it is unset until
     * solve runs.
     */
    private SolverRecorder<V> recorder;
  private final Logger log;
  private final SolverState<V> pairState;
    private final LanguageAnalysis<V> transferFactory;
    /**
     * One transfer per CFG node, built on first visit and reused for every context in which that
     * node is processed.
     */
    private final Map<CfgNode, Transfer<CallContext<V>>> transfers = new HashMap<>();

  private final Predicate<ProgressState> terminationPredicate;
  private final ProgressState progress;

    private final ScopeResolver<V> invocationTransfer;
    private WorkList<V> worklist;
    private final CallResolver<V> callSiteResolver;
    private final InterproceduralListener listener;

    public CallGraphBuilder2(Consumer<String> sink, LanguageAnalysis<V> transferFactory,
                             Predicate<ProgressState> terminationPredicate,
                             CallResolver<V> callSiteResolver,
                             InterproceduralListener listener) {
    this.log = new Logger(sink);
        this.transferFactory = transferFactory;
        this.terminationPredicate = terminationPredicate;
        this.listener = listener;
    this.pairState = new SolverState<>(this.transferFactory);
    new Registry();
        this.progress = new ProgressState();
        NodeSupport.initialize();
        this.callSiteResolver = callSiteResolver;
        this.invocationTransfer = new InvocationResultTransfer();
    }

    /**
     * Runs the interprocedural analysis starting from the given entries.
     *
     * @param typeEnvironment Entries whose scopes seed the analysis
     * @return - Input to output type environment mapping for each statement
     */
    @Override
    public final SolverResult<V> solve(Set<TypeEntry> typeEnvironment) {
        // initialize the analysis
    Map<ScopeNode, CallContext<V>> callerContext = typeEnvironment.stream().collect(
        Collectors.toMap(TypeEntry::getNode, entry -> transferFactory.getInitialValue())
    );
    // Collectors.toMap above throws IllegalStateException if two entries share a node. Each solve
    // gets a fresh worklist, while pairState and transfers carry over between calls.
    this.worklist = new WorkList<>();

        // seed analysis and run
        boolean debugging = false;
        // Full tracing is switched on only when the JVM was started with -Xdebug or a JDWP agent;
        // otherwise a recorder that does nothing is used.
        for (final var arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if ("-Xdebug".equals(arg) || arg.startsWith("-agentlib:jdwp")) {
        debugging = true;
                break;
            }
        }
        if (debugging) {
            final var debugRecorder = new DebugRecorder<V>();
            debugRecorder.traceSteps = true;
            debugRecorder.traceStates = true;
            debugRecorder.traceQueue = true;
            debugRecorder.traceEnqueue = true;
            debugRecorder.traceFinish = true;
            this.recorder = debugRecorder;
        } else {
            this.recorder = new NoOpRecorder<>();
        }
        // Each root is both enqueued and recorded through recordState, so findForId returns a
        // state when the pair is polled.
        typeEnvironment.forEach(entry -> {
      final var p = new Pair<>(entry.getNode().getCfgRoot().getId(), callerContext.get(entry.getNode()));
            enqueue(p);
      recordState(callerContext.get(entry.getNode()), p);
        });
        // Ends when the queue drains, when the termination predicate holds, or on interrupt. The
        // predicate is tested before each step, so it sees only completed steps.
        while (!worklist.queue.isEmpty()) {
            if (terminationPredicate.test(progress)) {
            log.log("INFO", "Stopping call graph construction due to termination predicate.");
                break;
            }
      // isInterrupted leaves the interrupt flag set. The recorder is finished before throwing so
      // its trace is closed.
      if (Thread.currentThread().isInterrupted()) {
                recorder.finish();
        throw new RuntimeException("Interprocedural solver was interrupted");
            }
            // -- Get the state
      final var p = worklist.queue.poll();
      // A pair is (CFG node id, context the scope was entered with). The context only keys the
      // pair; the state transformed is the merged one recorded for it.
      final var statement = CfgNode.fromId(p.first);
      final var inState = p.second;
            // --- Transform the abstract state ---
      final var stateBeforeExecutingStatement = pairState.findForId(p);
      assert stateBeforeExecutingStatement != null;
      final var outState = transfers.computeIfAbsent(statement, this::createTransfer).transform(stateBeforeExecutingStatement);
      progress.steps++;
      progress.reachedTypes.add(statement.getScope());

      recorder.recordStep(statement, inState, outState, worklist.queue.size());
            var canSkip = false;
      // Every call site is registered in its scope, even one with no targets. Targets are resolved
      // against a copy, so resolution cannot change outState.
      if (statement instanceof CallKey call) {
        call.getScope().callSites.sites.putIfAbsent(call, new HashSet<>());
                final var mergedOutState = outState.copy();
                var targets = resolveCallTargets(call, mergedOutState);
                targets.stream().filter(it -> it instanceof CallableScope)
                        .filter(callerContext::containsKey)
                        .filter(transferFactory::isIncluded)
                        .forEach(callerContext::remove);

                // True only when some callee was entered or its recorded result reused. Successors
                // are then reached through return propagation instead of directly. A call with no
                // targets behaves like an ordinary statement.
                canSkip = targets.isEmpty() ? false : processCallTargets(mergedOutState, call, p, targets);
            }

            // --- Only execute the below call only if encountered call resolved --------
      if (!canSkip) {
        propagateToSuccessors(inState, outState, statement.getOutputs());
            }
            // --- Create the function call binding ---
            // An exit node has either no successors or exactly one StubNode2; anything else is a
            // malformed graph. An exit binds to its callers each time it is processed: it is only
            // queued when its state grew, and a later, larger exit state binds again.
            if (statement instanceof ExitNode) {
                final var successors = statement.getOutputs();
                if (!successors.isEmpty()) {
                    final var stub = successors.iterator().next();
                    if (successors.size() != 1 || !(stub instanceof StubNode2)) {
                        throw new IllegalStateException("Exit node should not be connected to anything but a StubNode");
                    }
                }
                recordResults(statement.getScope(), outState);
                applyInvocation(inState, outState, statement.getScope());
            }
        }
        recorder.finish();
        return SolverResult.create(pairState, transferFactory::getInitialValue);
    }

    /**
     * Adds, per scope and name, the values seen at this scope's exit; entries only grow across
     * contexts. Names are the function's own names plus declared names for which isUniquelyDefined
     * holds.
     */
    private void recordResults(final ScopeNode scope, final CallContext<V> outputState) {
        final var targetVariables = new HashSet<String>();
        if (scope instanceof FunctionDecl)
            targetVariables.addAll(((FunctionDecl) scope).params);

        for (final var name : scope.getDeclaredNames()) {
            if (isUniquelyDefined(scope, name))
                targetVariables.add(name);
        }

        for (final var name : targetVariables) {
            final var result = outputState.valuesOf(scope, name);
            pairState.resultsByNode.putIfAbsent(scope, new HashMap<>());
            pairState.resultsByNode.get(scope).putIfAbsent(name, new HashSet<>());
            pairState.resultsByNode.get(scope).get(name).addAll(result);
        }
    }

    private Transfer<CallContext<V>> createTransfer(CfgNode statement) {
        return transferFactory.computeTransfer(statement, invocationTransfer);
    }

    /**
     * Every request is recorded, but a pair already queued is not added twice, so repeated
     * propagation to one pair costs one step.
     */
    private void enqueue(Pair<Integer, CallContext<V>> state) {
    recorder.recordEnqueue(new Pair<>(state.first, state.second));
    if (!worklist.queue.contains(state))
            worklist.queue.add(state);
    }

  /**
   * Keeps a pair's recorded state monotone: the new state is merged with the earlier one, so a
   * smaller later state never drops values. The pair is also added to pending under its node id,
   * where applyInvocation finds the callers at a call site.
   */
  private void recordState(CallContext<V> in, Pair<Integer, CallContext<V>> source) {
    CallContext<V> inCopy = in.copy();
    final Integer sourceId = pairState.valueIds.getId(source.second);
    if (sourceId != null && pairState.ids.containsKey(new Pair<>(source.first, sourceId))) {
      // We have already propagated to the statement previously, use the output of the statement to propagate
            inCopy.merge(pairState.findForId(source));
        }
    // Record the output state of the statement for this input state
    final int inId = pairState.valueIds.getOrCreateId(source.second);
    final int outId = pairState.valueIds.getOrCreateId(inCopy);
    pairState.ids.put(new Pair<>(source.first, inId), outId);
    pairState.pending.putIfAbsent(source.first, new HashSet<>());
    pairState.pending.get(source.first).add(source);
    final int recordedInId = pairState.valueIds.getOrCreateId(source.second);
    final int recordedOutId = pairState.valueIds.getOrCreateId(inCopy);
    pairState.recordedIds.put(new Pair<>(source.first, recordedInId), recordedOutId);
    }

    /**
     * Successor pairs keep the incoming context as key. The carried state is this output merged
     * with what the successor already holds. A successor is relinked only when that changes its
     * state (or it was never recorded), whether it is reached by a forward or a back edge.
     */
    private void propagateToSuccessors(
            CallContext<V> incomingState,
            CallContext<V> outputState,
            Collection<CfgNode> successors
    ) {
        for (CfgNode ns : successors) {
      Pair<Integer, CallContext<V>> newPair = new Pair<>(ns.getId(), incomingState);
      CallContext<V> newValue = outputState.copy();
      newValue.merge(pairState.findOrDefault(newPair, transferFactory.getInitialValue()));

            if (!newValue.equals(pairState.findForId(newPair))) {
        recordState(newValue, newPair);
        enqueue(newPair);
      }
        }
    }

    /**
     * Perform invocation of a function, and record the out of function call context
     *
     * @param inState  - Input context of the calling statement/expr
     * @param outState - Output context of the calling statement/expr
     * @param callee   - Called scope
     */
    private void applyInvocation(
            CallContext<V> inState,
            CallContext<V> outState,
            ScopeNode callee
    ) {
        // Names among the callee's own labels are left out of this pull-up; withoutLabels drops
        // them.
        final var newState = outState.copy();

        // Pull up variables
        outState.labelsOf(callee).stream().map(Names::of).filter(it ->
                        callee.labels.stream().map(VariableName2::getName).noneMatch(it::equals))
                .filter(it -> isUniquelyDefined(callee, it))
                .forEach(it -> {
                    newState.resetMapping(callee, it);
                });

        // -- Apply the argument bindings from each invocation, using the invocation out state which represents args --
        for (final var callSite : callee.getTypeEntry().callers) {
      // The pairs recordState recorded at a call site are its callers. A call site with none
      // breaks that invariant and stops the solve.
      var callerStates = pairState.pending.getOrDefault(callSite.getId(), new HashSet<>());
      if (callerStates == null || callerStates.isEmpty()) {
                System.err.println("missing caller pairs for invocation:  " + callSite.describe());
                throw new IllegalStateException();
            }
            // -- Apply the transfer that the function declaration itself does on the arguments --
      boolean isModuleImport = callSite instanceof ExprNode && callee instanceof BlockNode;
      var pairs = new HashSet<>(callerStates.stream()
          .filter(it -> isModuleImport || applyCallEffects(pairState.findForId(it), callSite, callee).equals(inState))
          .toList());

            // -- Use the successors of the calling node --
            var nextNodes = callSite.getOutputs();

            // -- Run the transfer, then apply argument- parameter bindings, choosing to restore either parameters or arguments--
            var adjustedOutState = newState.copy();
            // Transfer and bindings run on a copy per call site, so one call site's adjustments do
            // not reach the next.
            transferFactory.apply(adjustedOutState, callSite, callee);
            var returnValues = collectReturnValues(callee, adjustedOutState);
            var adjustedIn = withoutLabels(callee, adjustedOutState);
            pairs.forEach((pair) -> {
                for (final var successor : nextNodes) {
                    propagateReturn(adjustedIn, pair, successor, returnValues);
                }
            });
        }
        // -- Record the output state of the scope for this input state --
    final var e = callee.getTypeEntry();
    // Records the exit state for this entry context; both states are projected to the entry scope
    // and stored as interned ids.
    final var entryScope = e.getNode();
    final var projectedIn = transferFactory.adjust(entryScope, inState);
    final var projectedOut = transferFactory.adjust(entryScope, newState);
    final int projectedInId = pairState.valueIds.getOrCreateId(projectedIn);
    final int projectedOutId = pairState.valueIds.getOrCreateId(projectedOut);
    pairState.contextIds.put(new Pair<>(e, projectedInId), projectedOutId);
    }

    /**
     * Union of the callee's label values in the given context; empty when the callee has no
     * labels.
     */
    private static Set collectReturnValues(ScopeNode callee, CallContext callContext) {
        Set r = new HashSet();
        for (VariableName2 label : callee.labels) {
            r.addAll(callContext.valuesOf(callee, label.getName()));
        }
        return r;
    }

    /**
     * Works on a copy; the passed context is left unchanged.
     */
    private static CallContext withoutLabels(ScopeNode callee, CallContext adjustedCallContext) {
        CallContext adjustedOutState = adjustedCallContext.copy();

        for (VariableName2 label : callee.labels) {
            adjustedOutState.resetMapping(callee, label.getName());
        }

        return adjustedOutState;
    }

    private void propagateReturn(
            CallContext<V> callContext,
            Pair<Integer, CallContext<V>> state,
            CfgNode after,
            Set<V> returnValues
    ) {
        // Return values are stored under the synthetic name only when after is an assignment whose
        // right side is the call node state.first.
        CallContext<V> newState = callContext.copy();

        // Track the return value of statement which calls functions
        if (isInvocationResultOf(CfgNode.fromId(state.first), after))
            newState.addMapping(after.getScope(), invocationResultName(state.first), returnValues);

        // Make the pair from the data flow block propagation
        Pair<Integer, CallContext<V>> newPair = new Pair<>(after.getId(), state.second);
        // The successor also absorbs the caller's recorded state at the call node, keeping
        // caller-local values across the call.
        newState.merge(pairState.findOrDefault(state, transferFactory.getInitialValue()));
        // As for successors: the return site is relinked only when its merged state changes.
        newState.merge(pairState.findOrDefault(newPair, transferFactory.getInitialValue()));

        if (!newState.equals(pairState.findForId(newPair))) {
            recordState(newState, newPair);
            enqueue(newPair);
        }
    }

    /**
     * Must match the name InvocationResultTransfer reads; call node id 42 gives
     * "__ws_invocation_result_42".
     */
    static String invocationResultName(Integer id) {
        return "__ws_invocation_result_" + id;
    }

    /**
     * Identity test: true only when stmt is a BinaryNode whose right operand is this exact node
     * object.
     */
    private static boolean isInvocationResultOf(CfgNode name, CfgNode stmt) {
    if (stmt instanceof BinaryNode)
      return ((BinaryNode) stmt).right == name;
    return false;
    }

  /**
   * False once a descendant scope lists the name and resolves its declaration to the given scope;
   * true when no descendant does.
   */
  private static boolean isUniquelyDefined(ScopeNode scope, String name) {
    for (ScopeNode n : scope.getDescendants()) {
            for (String v : n.getVariableNames()) {
                if (name.equals(v) && scope.equals(CollectionUtil.findDeclaring(n, v)))
                    return false;
            }
        }

        return true;
    }

  private void notifyListener(CallKey call, ScopeNode scope) {
    listener.onInterproceduralEdge(call, scope);
    }

  /**
   * Returns true when at least one included target was entered or resumed. Here p.second is the
   * caller's context. Excluded targets still reach the listener.
   */
  private boolean processCallTargets(CallContext<V> mergedOutState, CallKey call, Pair<Integer, CallContext<V>> p,
      List<ScopeNode> targets) {
    boolean res = false;
        for (final var calledScope : targets) {
            // -- Add an interprocedural edge --
      notifyListener(call, calledScope);
            if (!transferFactory.isIncluded(calledScope)) {
                continue;
            }
            // Optional targets are always entered anew. Imports are looked up by the initial
            // value, so a module is analysed once whatever the importer's state. Other calls are
            // looked up by the entry state their arguments produce.
            final var alreadyCalledScope = calledScope instanceof OptionalNode ?
                    Boolean.FALSE : call instanceof ExprNode ? pairState
                            .hasEntry(new Pair<>(calledScope.getTypeEntry(), transferFactory.getInitialValue())) :
                            pairState.hasEntry(new Pair<>(calledScope.getTypeEntry(), applyCallEffects(mergedOutState.copy(), call, calledScope)));
            if (alreadyCalledScope) {
                CallContext<V> calleeOutState = applyCallEffects(mergedOutState, call, calledScope);
        Pair<TypeEntry, CallContext<V>> calleePair = new Pair<>(calledScope.getTypeEntry(), calleeOutState);
        CallContext<V> resumedOutState;
        if (call instanceof ExprNode) {
          resumedOutState = pairState.findForNode(new Pair<>(calledScope.getTypeEntry(), transferFactory.getInitialValue()));
          resumedOutState.merge(calleePair.second);
        } else {
          resumedOutState = pairState.findForNode(calleePair);
        }
        // The copy keeps the transfer below from changing the recorded result.
        resumedOutState = resumedOutState.copy();

        transferFactory.apply(resumedOutState, call, calledScope);
        var returnValues = collectReturnValues(calledScope, resumedOutState);

        // In the out state handle the return args of the current statement
        var adjustedIn = withoutLabels(calledScope, resumedOutState);
        for (final var successor : call.getOutputs()) {
          propagateReturn(adjustedIn, new Pair<>(call.getId(), p.second), successor, returnValues);
            }
        res = true;
            } else {
                // Enqueue the entry node of the called scope
                CallContext<V> calleeOutState = applyCallEffects(mergedOutState.copy(), call, calledScope);
                var calleeEntry = new Pair<>(calledScope.getCfgRoot().getId(), calleeOutState);
                // Imports are keyed by the initial value, though the linked state still carries
                // the call's effects.
                if (call instanceof ExprNode) {
                    calleeEntry = new Pair<>(calledScope.getCfgRoot().getId(), transferFactory.getInitialValue());
        }
        // Prevent unnecessary loops
        if (!calleeOutState.equals(pairState.findForId(calleeEntry))) {
                    recordState(calleeOutState, calleeEntry);
          enqueue(calleeEntry);
          res = true;
        }
            }
        }
    return res;
    }

    /**
     * Targets are deduplicated and sorted by node id so processing order is repeatable. Any
     * failure, including an unsupported call kind, is logged and yields no targets, so the call
     * falls through to its successors.
     */
    private List<ScopeNode> resolveCallTargets(CallKey call, CallContext<V> outState) {
        try {
            Set<ScopeNode> targets;
            if (call instanceof Call) {
                var raw = callSiteResolver.resolveCalls((Call) call, outState);
                // Exit nodes are never call targets.
                targets = new HashSet<>(raw.stream().filter(it -> !(it instanceof ExitNode)).toList());
      } else if (call instanceof ExprNode) {
        targets = resolveImport(call);
            } else {
                throw new UnsupportedOperationException();
            }
            final var resolvedUniques = new LinkedList<>(targets);
            resolvedUniques.sort(Comparator.comparingInt(CfgNode::getId));
            return resolvedUniques;
        } catch (final Exception e) {
            log.error("Call-site resolution failed for %s", call.describe(), e);
            return new LinkedList<>();
        }
    }

    /**
     * A blank path, a file missing on disk or NullPathException all yield no module.
     */
    private Set<ScopeNode> resolveImport(CallKey call) {
        try {
            final var imported = (ExprNode) call;
            final String fileName = imported.getPath();
      if (Strings.isNullOrEmpty(fileName) || !Files.exists(Paths.get(fileName))) {
                log.log("WARN", "Imported file is corrupted %s", fileName);
                return Collections.emptySet();
            }
            if (imported instanceof BranchNode) {
                return Collections.singleton(transferFactory.getModule(imported.getPath()));
            }
            return Collections.singleton(transferFactory.getModule(fileName));
        } catch (NullPathException ex) {
            log.error("Can't parse import node " + call.describe());
            return Collections.emptySet();
        }
    }

    /**
     * A BlockNode callee gets the caller state itself, not a copy. Otherwise, on a copy, plain
     * calls bind arguments to parameters and field aliases are pulled up.
     */
    private CallContext<V> applyCallEffects(CallContext<V> callerState, CallKey call,
                                            ScopeNode calledDecl) {
        if (calledDecl instanceof BlockNode)
            return callerState;
        final var calleeState = callerState.copy();
        if (call instanceof Call) {
            // map argument from the caller callStates to parameter values
            final var argSets = collectArgumentSets(callerState, call, calledDecl);
            final var params = transferFactory.bindArguments((FunctionDecl) calledDecl, (Call) call, argSets);
            params.forEach(param -> calleeState.addMapping(param.node, param.name, param.values));
        }

        // pull up field aliases
        propagateFieldAliases(calledDecl, calleeState);
        return calleeState;
    }

    private static void propagateFieldAliases(ScopeNode calledDecl, CallContext<?> calleeState) {
        if (calledDecl instanceof FunctionDecl function) {
            List<String> usedLabels = calledDecl.usedLabels.stream().map(VariableName2::getName).collect(Collectors.toList());
            // Keys and names are snapshotted first because resetMapping inside the loop may change the
            // collections being iterated.
            for (final var key : new HashSet<>(calleeState.keys())) {
        calleeState.namesOf(key).stream().filter(it -> !usedLabels.contains(it))
                        .collect(Collectors.toSet()).forEach(it -> {
                    if (CallGraphBuilder2.isUniquelyDefined(function, it)) {
                        // Only the function's own names: a name of an enclosing scope that it does
                        // not use may still be used by what it calls.
                        var ref = CollectionUtil.findDeclaring(function, it);
                        if (ref == function)
              calleeState.resetMapping(ref, it);
                    }
                });
            }
        }
    }

    /**
     * For a method directly in a class, non-empty receiver values go to index 0: args [a],[b]
     * become [recv],[a],[b]. The list returned by collectArgumentValues must therefore be mutable.
     */
    private List<Set<V>> collectArgumentSets(CallContext<V> callerState, CallKey call, ScopeNode calledDecl) {
        final var argSets = transferFactory.collectArgumentValues(call, callerState);
        if (isMethod(calledDecl)) {
            final var receiverValues = transferFactory.collectReceiverValues((Call) call, calledDecl, callerState);
            if (receiverValues != null && !receiverValues.isEmpty())
                argSets.add(0, receiverValues);
        }
        return argSets;
    }

    private static boolean isMethod(ScopeNode calledDecl) {
        return calledDecl instanceof FunctionDecl && ((FunctionDecl) calledDecl).getScope() instanceof ClassScope;
    }
}
