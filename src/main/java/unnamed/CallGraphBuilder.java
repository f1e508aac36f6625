/*
 * Builds a call graph by running a worklist-driven interprocedural dataflow analysis over
 * abstract-representation nodes. solve seeds the worklist with entry nodes and their states. It
 * then repeatedly takes a (node id, input state) pair, applies the node's transformer, and either
 * passes the result to successors or, for invocations, resolves the possible callees and enters
 * one, reuses a stored result, or defers. Entering a callee pushes the call site onto callStack
 * and marks its stub pending; once the callee's stub reaches a fixed point, the return path pops
 * the stack and feeds the post-return state to the call site's successors. All states are kept in
 * StateStore, keyed by node and by the input state of the context being analysed.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;
import org.whitesource.analysis.ar.nodes.ARTypeExit;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.LazyARFile;
import org.whitesource.analysis.ar.nodes.LazyType;
import org.whitesource.analysis.ar.nodes.LazyTypeWrapper;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.RefType;
import org.whitesource.analysis.ar.nodes.StubNode;
import org.whitesource.analysis.ar.nodes.TypeInstance;
import org.whitesource.analysis.ar.nodes.VariableName;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

public class CallGraphBuilder {
	/**
	 * Receives diagnostics: early termination, failed target resolution, unparseable imports and
	 * constructors without a class.
	 */
	private final Consumer<String> logger;
	/**
	 * Call sites (invocation id plus the caller's input state) that have been entered but not yet
	 * returned from; on return, the top entry is matched against the callee's callers.
	 */
	private final Stack<NodeState<Integer, AnalysisState>> callStack = new Stack<>();
	/**
	 * Stub/state pairs of invocations whose callee was just entered; while a pair is here, its
	 * stub can't count as resolved in propagateToSuccessors.
	 */
	private final Set<NodeState<StubNode, AnalysisState>> pendingStubs = new HashSet<>();
	/**
	 * Stub/state pairs whose successor state was seen unchanged once; isStubResolved reads this
	 * set.
	 */
	private final Set<NodeState<StubNode, AnalysisState>> resolvedStubs = new HashSet<>();
	private final StateStore stateStore;
	private final AnalysisContext analysisContext;
	/**
	 * Supplies LazyTypeWrapper instances per type and invocation, both for classes the import
	 * resolver can't handle and for the constructor readiness check in dispatchToTargets.
	 */
	private final LazyTypeWrapper.LazyTypeWrapperCache typeWrapperCache;

	private Tracer tracer;
	private Worklist worklist;
	/**
	 * Tested against the growing call graph before each worklist step; a true result ends solve
	 * early, but results are still written.
	 */
	private Predicate<CallGraph> terminationPredicate;
	private CallGraph callGraph;

	public CallGraphBuilder(Consumer<String> logger, AnalysisContext analysisContext, Predicate<CallGraph> terminationPredicate) {
		this.logger = logger;
		this.analysisContext = analysisContext;
		this.terminationPredicate = terminationPredicate;

		stateStore = new StateStore(this.analysisContext);
		typeWrapperCache = new LazyTypeWrapper.LazyTypeWrapperCache();
		callGraph = new CallGraph();

		// These static registries are cleared so entries left by an earlier builder in the same
		// JVM don't carry over into this run.
		LazyARFile.cleanLazyARFileMapping();
		RefType.clearRefTypes();
	}

	/**
	 * Moves each mapping owned by the class onto the new instance by removing it from the owner
	 * and adding the same name and values to the instance.
	 */
	private static void transferMappings(TypeAnalysisState state, TypeInstance instance, ARClass owner) {
		for (Mapping mapping : state.getMappings(owner)) {
			state.removeMappings(owner, mapping.name, mapping.values());
			state.addMapping(instance, mapping.name, mapping.values());
		}
	}

	/**
	 * Argument ports are the last argCount in-data ports; earlier ports hold the callee and
	 * possibly a receiver. For example, 4 ports and 2 arguments give subList(2, 4). Non-method
	 * invocations yield an empty list.
	 */
	private static List<Set<ARType>> collectArgumentTypes(ARInvocation invocation) {
		List<InDataPort> dataPorts = new ArrayList<>(invocation.getInDataPorts());

		if (invocation instanceof MethodInvocation) {
			int argCount = ((MethodInvocation) invocation).getArguments().size();
			int totalPorts = dataPorts.size();
			List<InDataPort> argPorts = dataPorts.subList(totalPorts - argCount, totalPorts);
			return argPorts.stream()
					.map(port -> port.getConnection().getData())
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Records a call edge: adds the target to the graph, registers the invocation as a caller of
	 * the target's entry and as a call site of its parent. BoundedMethod chains are unwrapped to
	 * the invoked method first. No edge is made when the chain reaches a TypeInstance, a
	 * LazyTypeWrapper or a LazyType that isn't ready.
	 */
	private void linkCallee(ARInvocation invocation, ARType target) {
		ARType type = target;
		while (!(type instanceof TypeInstance) && !(type instanceof LazyTypeWrapper)) {
			if (type instanceof LazyType && !((LazyType) type).isReady()) return;
			if (type instanceof BoundedMethod) {
				type = ((BoundedMethod) type).getInvoked();
			} else {
				callGraph.targets.add(type);
				type.getEntry().addCaller(invocation);
				invocation.getParent().addCallSite(invocation, type);
				break;
			}
		}
	}

	/**
	 * Resolves the callee's single out-data variable in the state and writes those types to the
	 * invocation's out-data ports as the call's result.
	 */
	private static void applyExitMappings(ARTypeExit exit, ARInvocation invocation, TypeAnalysisState state) {
		ARType type = exit.getType();

		List<VariableName> outData = type.getOutData();
		assert outData.size() == 1;

		VariableName exitVar = outData.get(0);
		Set<ARType> resolved = Sets.newHashSet(state.resolveMapping(type, exitVar.getName()));

		// The mapping is cleared from the callee unless the callee is the invocation's own parent
		// (a recursive call), where removing it would erase the value the enclosing code still
		// holds.
		if (!exit.getType().equals(invocation.getParent())) {
			state.removeMappings(exit.getType(), exitVar.getName(), resolved);
		}

		// Constructors of a class named WSCollection (case-insensitive) get special handling: the
		// result is wrapped in a fresh TypeInstance tied to this invocation, and the class-level
		// mappings move onto it, so each construction site carries its own contents.
		boolean isWSCollectionConstructor = type instanceof ARMethod
				&& ((ARMethod) type).isConstructor()
				&& type.getParent().getName().equalsIgnoreCase("WSCollection");

		if (isWSCollectionConstructor) {
			ARMethod constructor = (ARMethod) type;
			assert resolved.size() == 1;
			ARType classType = resolved.iterator().next();

			TypeInstance instance = new TypeInstance(classType, invocation);
			assert constructor != null && constructor.isConstructor();
			transferMappings(state, instance, (ARClass) constructor.getParent());
			resolved = Sets.newHashSet(instance);
		}

		invocation.setOutDataPortsValues(resolved);
	}

	/**
	 * Runs the worklist until it empties, the termination predicate holds, or the thread is
	 * interrupted; interruption throws a RuntimeException after finishing the tracer.
	 */
	public final void solve(Set<ARTypeEntry> entries, Map<ARType, AnalysisState> entryStates) {
		worklist = new Worklist();
		// Verbose tracing is switched on when the JVM runs under a debugger
		boolean isDebugMode = false;
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if ("-Xdebug".equals(arg) || arg.startsWith("-agentlib:jdwp")) {
				isDebugMode = true;
				break;
			}
		}
		if (isDebugMode) {
			VerboseTracer verboseTracer = new VerboseTracer();
			verboseTracer.showNodes = true;
			verboseTracer.showInputStates = true;
			verboseTracer.showOutputStates = true;
			verboseTracer.showWorklistSize = true;
			verboseTracer.showEnqueued = true;
			verboseTracer.showCallStack = true;
			tracer = verboseTracer;
		} else {
			tracer = new SilentTracer();
		}

		// Each entry is seeded with its analysis root id and its state from entryStates. The state
		// is also recorded, so stateStore.stateOf finds it when the pair is taken off the
		// worklist.
		entries.forEach(entry -> {
			NodeState<Integer, AnalysisState> ns = new NodeState<>(entry.getType().getAnalysisRoot().getId(), entryStates.get(entry.getType()));
			enqueue(ns);
			AnalysisState state = entryStates.get(entry.getType());

			recordState(state, ns);
		});

		// Parents whose node transformers are installed; setup runs once per parent, the first
		// time one of its nodes is processed. ARClass parents are marked but not set up.
		Set<ARType> transformerSetup = new HashSet<>();
		boolean stopAnalysis;
		analysisContext.reset();

		while (!worklist.items.isEmpty()) {

			if (terminationPredicate.test(callGraph)) {
				logger.accept("Stopping call graph construction due to termination predicate.");
				stopAnalysis = true;
			} else if (Thread.currentThread().isInterrupted()) {
				tracer.finish();
				throw new RuntimeException("Interprocedural solver was interrupted");
			} else {
				stopAnalysis = false;
			}

			if (stopAnalysis) break;

			NodeState<Integer, AnalysisState> ns = worklist.items.poll();
			AbstractRepresentationNode node = (AbstractRepresentationNode) AnalysisNode.get(ns.node);
			AnalysisState input = ns.state;
			ARType parent = node.getParent();

			if (!transformerSetup.contains(parent)) {
				if (!(parent instanceof ARClass)) {
					setupTransformers(parent.getEntry());
				}
				transformerSetup.add(parent);
			}

			// The transformer runs on the merged state held in the store, not on ns.state; later
			// joins into a queued pair are therefore seen when it is processed.
			AnalysisState inState = stateStore.stateOf(ns);
			assert inState != null;

			Transformer transformer = node.getTransformer();
			assert transformer != null;

			AnalysisState outState = transformer.transform(inState);
			tracer.recordStep(node, input, outState, worklist.items.size());

			if (node instanceof ARInvocation) {
				ARInvocation invocation = (ARInvocation) node;
				// A clone is taken, so target resolution and argument mapping don't alter
				// outState.
				TypeAnalysisState typeOut = (TypeAnalysisState) outState.clone();
				List<ARType> possibleTargets = resolvePossibleTargets(invocation, typeOut, ns);

				// Wrappers the context now considers ready are flagged before the readiness
				// decision below.
				possibleTargets.stream()
						.filter(target -> target instanceof LazyTypeWrapper)
						.filter(t -> !((LazyTypeWrapper) t).isReady())
						.filter(lazyType -> analysisContext.isReadyFor(typeOut, invocation, lazyType))
						.forEach(t -> ((LazyTypeWrapper) t).setReady());

				// The callee is entered only if there is at least one target and this call's stub
				// is already resolved for the same input state; otherwise the state flows past the
				// call.
				boolean isReadyToEnterCallee = !possibleTargets.isEmpty()
						&& isStubResolved(invocation.getStubNode(), ns.state);

				if (isReadyToEnterCallee) {
					dispatchToTargets(typeOut, invocation, ns, possibleTargets);
					continue;
				}

				// Lazy targets become the call's output values, so downstream nodes see a
				// placeholder type instead of nothing.
				Set<ARType> lazyTypes = possibleTargets.stream()
						.filter(type -> type instanceof LazyType)
						.collect(Collectors.toSet());

				if (!lazyTypes.isEmpty()) {
					invocation.setOutDataPortsValues(lazyTypes);
				}

				propagateAll(typeOut, invocation, ns.state);
			} else {
				// For non-invocation nodes, outState is joined into each successor under the same
				// input state.
				propagateToSuccessors(input, node, outState, node.getSuccessors());
			}
		}

		tracer.finish();
		// Results are written on both a normal end and a predicate stop.
		ResultWriter.write(stateStore, analysisContext::emptyState);
	}

	/**
	 * Expands each type on in-data port 0 into callees. A wrapper passes through. A class the
	 * import resolver can't handle and whose wrapper isn't ready becomes that wrapper. A method or
	 * LazyARFile is kept as is, and a class becomes one BoundedMethod per constructor. Any context
	 * targets are added, and the union over all types is returned.
	 */
	private Set<ARType> resolveCalleeTypes(MethodInvocation invocation) {
		return invocation.getInDataPorts().get(0).getConnection().getData().stream()
				.map((Function<ARType, Set<ARType>>) type -> {
					Set<ARType> targets = new HashSet<>();

					if (type instanceof LazyTypeWrapper)
						return Collections.singleton(type);

					LazyTypeWrapper lazyType = typeWrapperCache.getOrCreate(type, invocation);

					if (type instanceof ARClass
							&& !analysisContext.importResolver().canResolve(type)
							&& !lazyType.isReady()) {
						return Collections.singleton(lazyType);
					}

					if (type instanceof ARMethod || type instanceof LazyARFile) {
						targets.add(type);
					} else if (type instanceof ARClass) {
						targets.addAll(constructorTargets((ARClass) type));
					}

					targets.addAll(analysisContext.targetsOf(type));
					return targets;
				})
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	/**
	 * The tracer sees every attempt, but a pair already waiting isn't added twice; its stored
	 * state was already merged by recordState, so the one queued entry processes the newest state.
	 */
	private void enqueue(NodeState<Integer, AnalysisState> ns) {
		tracer.recordEnqueue(ns);
		if (!worklist.items.contains(ns)) {
			worklist.items.addLast(ns);
			assert !worklist.items.isEmpty();
		}
	}

	/**
	 * Joins the new state with any state already stored for this (node, input state) pair,
	 * converts both states to ids through stateIds, and maps (node, input id) to the merged id in
	 * indexedStates and snapshots.
	 */
	private void recordState(AnalysisState state, NodeState<Integer, AnalysisState> ns) {
		AnalysisState mergedState = state.clone();

		if (stateStore.hasState(ns)) {
			AnalysisState previous = stateStore.stateOf(ns);
			mergedState.join(previous);
		}

		int inputId = stateStore.stateIds.indexOf(ns.state);
		int mergedId = stateStore.stateIds.indexOf(mergedState);
		stateStore.indexedStates.put(new NodeState<>(ns.node, inputId), mergedId);

		// nodeStates lists every input state reached per node id; the return path searches it for
		// the caller pair on top of callStack.
		stateStore.nodeStates.putIfAbsent(ns.node, new HashSet<>());
		stateStore.nodeStates.get(ns.node).add(ns);

		int snapKey = stateStore.stateIds.indexOf(ns.state);
		int snapValue = stateStore.stateIds.indexOf(mergedState);
		stateStore.snapshots.put(new NodeState<>(ns.node, snapKey), snapValue);
	}

	/**
	 * Walks from the entry's analysis root along the first successor of each node until it is back
	 * at the root, assigning each node its context transformer. The walk ends only if that chain
	 * returns to the root.
	 */
	private void setupTransformers(ARTypeEntry entry) {
		AnalysisNode entryNode = entry.getType().getAnalysisRoot();
		entryNode.setTransformer(analysisContext.transformerFor(entryNode));

		AnalysisNode current = entryNode.getSuccessors().iterator().next();
		while (current != entryNode) {
			current.setTransformer(analysisContext.transformerFor(current));
			current = current.getSuccessors().iterator().next();
		}
	}

	/**
	 * A class without constructors yields an empty set, so calling the class produces no
	 * constructor targets.
	 */
	private static Set<ARType> constructorTargets(ARClass targetClass) {
		Set<ARType> targets = new HashSet<>();
		for (ARMethod constructor : targetClass.getConstructors()) {
			targets.add(new BoundedMethod(constructor, targetClass));
		}
		return targets;
	}

	/**
	 * Each successor is keyed by the current input state, so states from different calling
	 * contexts stay apart while repeated visits in one context accumulate.
	 */
	private void propagateToSuccessors(AnalysisState input, AbstractRepresentationNode currentNode, AnalysisState outState, Collection<AnalysisNode> successors) {
		for (AnalysisNode successor : successors) {
			AnalysisState joinedState = outState.clone();
			NodeState<Integer, AnalysisState> targetNodeState = new NodeState<>(successor.getId(), input);

			AnalysisState previous = stateStore.stateOr(targetNodeState, analysisContext.emptyState());
			joinedState.join(previous);

			boolean isStubResolved = false;

			if (currentNode instanceof StubNode) {
				boolean isSameState = stateStore.hasState(targetNodeState)
						&& stateStore.stateOf(targetNodeState).equals(joinedState);

				AnalysisState currentState = targetNodeState.state;

				isStubResolved = isSameState
						&& !pendingStubs.contains(new NodeState<>((StubNode) currentNode, targetNodeState.state))
						&& isStubResolved((StubNode) currentNode, currentState);

				if (isSameState) {
					resolvedStubs.add(new NodeState<>((StubNode) currentNode, currentState));
				}
				pendingStubs.remove(new NodeState<>((StubNode) currentNode, currentState));
			}

			// Return path: the constructor hook runs first. The state is then cleaned of
			// callee-local names before it flows back to the caller.
			if (isStubResolved) {
				ARType ownerType = currentNode.getParent();
				ARTypeEntry ownerEntry = ownerType.getEntry();

				if (ownerEntry.getType() instanceof ARMethod && ((ARMethod) ownerEntry.getType()).isConstructor()) {
					analysisContext.onConstructor(joinedState, (ARMethod) ownerEntry.getType());
				}

				TypeAnalysisState postReturnState = ((TypeAnalysisState) joinedState).clone();

				if (ownerType instanceof ARMethod) {
					ARMethod method = (ARMethod) ownerType;
					for (String param : method.getParameters()) {
						// Only parameters no nested type captures from this method are removed, so
						// closures keep the values they reference.
						if (isNameLocal(method, param)) {
							postReturnState.removeMappings(method, param, postReturnState.resolveMapping(method, param));
						}
					}
				}

				// Out-data names are kept because applyExitMappings reads the return value from
				// them.
				if (ownerType != null && !(ownerType instanceof ARFile)) {
					ownerType.getScope().stream()
							.filter(name -> !ownerType.getOutData().contains(new VariableName(name)))
							.filter(name -> isNameLocal(ownerType, name))
							.forEach(name -> postReturnState.removeMappings(ownerType, name, postReturnState.resolveMapping(ownerType, name)));
				}

				for (ARInvocation invocation : ownerType.getEntry().getCallers()) {
					// putIfAbsent returns null when the caller invocation had no recorded states;
					// that caller is skipped, and an empty set is left behind.
					Set<NodeState<Integer, AnalysisState>> stored = stateStore.nodeStates.putIfAbsent(invocation.getId(), new HashSet<>());

					// With the call stack empty, no caller waits for this return (a circular import,
					// or a recursive entry).
					if (stored == null || callStack.isEmpty()) continue;

					// Only the caller whose recorded pair equals the top of callStack gets the
					// return. After one match the stack is popped and the loop ends.
					NodeState<Integer, AnalysisState> returnTarget = stored.stream()
							.filter(s -> s.node.equals(callStack.peek().node) && s.state.equals(callStack.peek().state))
							.findFirst()
							.orElse(null);

					if (returnTarget == null) continue;

					callStack.pop();
					tracer.recordStack(callStack);

					for (AnalysisNode succ : invocation.getSuccessors()) {
						propagateReturn(postReturnState, ownerType.getExit(), invocation, returnTarget, (AbstractRepresentationNode) succ);
					}
					break;
				}

				// The owner entry's state before and after the call are passed through
				// typeStates.typeState, and entryIndex links the id of the first to the id of the
				// second.
				NodeState<ARTypeEntry, AnalysisState> entryState = new NodeState<>(ownerEntry, input);
				ARType type = entryState.node.getType();

				AnalysisState originalState = stateStore.typeStates.typeState(type, entryState.state);
				AnalysisState updatedState = stateStore.typeStates.typeState(type, postReturnState);

				int origStateId = stateStore.stateIds.indexOf(originalState);
				int updatedStateId = stateStore.stateIds.indexOf(updatedState);

				stateStore.entryIndex.put(new NodeState<>(entryState.node, origStateId), updatedStateId);
			} else {
				// No fixed point yet, so the successor gets the joined state and is queued again.
				recordState(joinedState, targetNodeState);
				enqueue(targetNodeState);
			}
		}
	}

	/**
	 * The callee's result is joined with the state stored for the caller pair, then exit mappings
	 * are applied. The result is sent to the call-site successor under the caller's input state,
	 * so analysis resumes in the caller's context.
	 */
	private void propagateReturn(AnalysisState state, ARTypeExit exit, ARInvocation invocation, NodeState<Integer, AnalysisState> source, AbstractRepresentationNode target) {
		AnalysisState combinedState = state.clone();
		NodeState<Integer, AnalysisState> targetState = new NodeState<>(target.getId(), source.state);

		AnalysisState oldState = stateStore.stateOr(source, analysisContext.emptyState());
		combinedState.join(oldState);

		applyExitMappings(exit, invocation, (TypeAnalysisState) combinedState);

		recordState(combinedState, targetState);
		enqueue(targetState);
	}

	/**
	 * Returns false when any nested ARType uses the identifier and CollectionUtil.ownerOf resolves
	 * that use back to context, meaning a nested type captures it. A name with no such use, or a
	 * context with no descendants, counts as local.
	 */
	private static boolean isNameLocal(ARType context, String identifier) {
		List<ARType> descendantTypes = context.getDescendants().stream()
				.filter(node -> node instanceof ARType)
				.map(node -> (ARType) node)
				.collect(Collectors.toList());

		for (ARType type : descendantTypes) {
			for (String used : type.getNamesUsedInType()) {
				if (identifier.equals(used)) {
					ARType resolvedParent = CollectionUtil.ownerOf(type, used);
					if (context.equals(resolvedParent)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private boolean isStubResolved(StubNode stub, AnalysisState input) {
		return resolvedStubs.contains(new NodeState<>(stub, input));
	}

	/**
	 * First links every target into the call graph. It then enters at most one target and returns.
	 * Otherwise it applies stored results for the targets that have them, or lets the state flow
	 * past the call.
	 */
	private void dispatchToTargets(
			TypeAnalysisState typeState,
			ARInvocation invocation,
			NodeState<Integer, AnalysisState> ns,
			List<ARType> targets
	) {
		AnalysisState inState = ns.state;
		targets.forEach(target -> linkCallee(invocation, target));

		// Targets arrive sorted by node id, so findFirst picks the lowest-id target that is not a
		// wrapper and is ready (or is a constructor whose class wrapper is ready). That target
		// must also have no stored result and no state recorded at its root for the mapped state.
		Optional<ARType> readyTarget = targets.stream()
				.filter(type -> !(type instanceof LazyTypeWrapper))
				.filter(type -> {
					TypeAnalysisState mappedState = addArgumentMappings(typeState, invocation, type);
					if (!analysisContext.isReadyFor(typeState, invocation, type)) {
						if (!(type instanceof ARMethod && ((ARMethod) type).isConstructor())) {
							return false;
						}
						ARClass clazz = (ARClass) type.getParent();
						if (!typeWrapperCache.getOrCreate(clazz, invocation).isReady()) {
							return false;
						}
					}
					boolean canDispatch = canDispatchTo(mappedState, invocation, type);
					NodeState<Integer, AnalysisState> targetState;
					// Imports are always entered with the empty state, so an imported file is
					// analysed independently of the importer's state.
					if (invocation instanceof Import) {
						targetState = new NodeState<>(type.getAnalysisRoot().getId(), analysisContext.emptyState());
					} else {
						targetState = new NodeState<>(type.getAnalysisRoot().getId(), mappedState);
					}
					// the first target not yet analysed with this state gets entered
					return !canDispatch && !stateStore.hasState(targetState);
				})
				.findFirst();

		if (readyTarget.isPresent()) {
			ARType chosen = readyTarget.get();

			TypeAnalysisState clonedState = typeState.clone();
			// Bound constructors are unwrapped to the plain method before the arguments are mapped
			// and its root is seeded.
			while (chosen instanceof BoundedMethod) {
				chosen = ((BoundedMethod) chosen).getInvoked();
			}

			TypeAnalysisState updatedState = addArgumentMappings(clonedState, invocation, chosen);
			NodeState<Integer, AnalysisState> targetState = new NodeState<>(chosen.getAnalysisRoot().getId(), updatedState);
			if (invocation instanceof Import) {
				targetState = new NodeState<>(chosen.getAnalysisRoot().getId(), analysisContext.emptyState());
			}

			recordState(updatedState, targetState);
			enqueue(targetState);
			// Marking the stub pending and pushing the call site lets propagateToSuccessors route
			// the callee's eventual return back here.
			pendingStubs.add(new NodeState<>(invocation.getStubNode(), inState));
			callStack.push(new NodeState<>(invocation.getId(), ns.state));
			tracer.recordStack(callStack);
			return;
		}

		// No target needed entering: each ready target with a stored result feeds that result to
		// the call's successors as if it had just returned.
		boolean foundReturnableTarget = false;

		for (ARType type : targets) {
			boolean ready = analysisContext.isReadyFor(typeState, invocation, type);

			if (ready && canDispatchTo(typeState, invocation, type)) {
				TypeAnalysisState updatedState = addArgumentMappings(typeState, invocation, type);
				NodeState<ARTypeEntry, AnalysisState> typeNodeState = new NodeState<>(type.getEntry(), updatedState);
				TypeAnalysisState stored;
				if (invocation instanceof Import) {
					NodeState<ARTypeEntry, AnalysisState> nodeState = new NodeState<>(type.getEntry(), analysisContext.emptyState());
					stored = (TypeAnalysisState) stateStore.storedState(nodeState);
					stored.join(typeNodeState.state);
				} else {
					stored = (TypeAnalysisState) stateStore.storedState(typeNodeState);
				}

				TypeAnalysisState finalState = stored.clone();
				for (AnalysisNode succ : invocation.getSuccessors()) {
					NodeState<Integer, AnalysisState> returnSource = new NodeState<>(invocation.getId(), inState);
					propagateReturn(finalState, type.getExit(), invocation, returnSource, (AbstractRepresentationNode) succ);
				}
				foundReturnableTarget = true;
				continue;
			}

			// Targets that are not ready but lazy still expose a placeholder as the call's output.
			if (ready && type instanceof LazyTypeWrapper) {
				((LazyTypeWrapper) type).setReady();
			}

			if (type instanceof LazyType) {
				invocation.setOutDataPortsValues(Collections.singleton(type));
			}
		}

		// If no stored result was applied, the call's state passes to successors unchanged.
		if (!foundReturnableTarget) {
			propagateAll(typeState, invocation, inState);
		}
	}

	/**
	 * True when a result is already stored for the target's entry under the state it would be
	 * entered with; lazy types never qualify. For imports the key uses the empty state, matching
	 * how imports are entered.
	 */
	private boolean canDispatchTo(TypeAnalysisState mappedState, ARInvocation invocation, ARType target) {
		if (target instanceof LazyType) return false;
		if (invocation instanceof Import) {
			NodeState<ARTypeEntry, AnalysisState> targetState = new NodeState<>(target.getEntry(), analysisContext.emptyState());
			return stateStore.hasStored(targetState);
		}

		TypeAnalysisState next = addArgumentMappings(mappedState.clone(), invocation, target);
		NodeState<ARTypeEntry, AnalysisState> targetState = new NodeState<>(target.getEntry(), next);
		return stateStore.hasStored(targetState);
	}

	/**
	 * The same typeState is recorded at every successor under the given input state; recordState
	 * joins it with any earlier state there.
	 */
	private void propagateAll(TypeAnalysisState typeState, AbstractRepresentationNode node, AnalysisState inState) {
		for (AnalysisNode successor : node.getSuccessors()) {
			NodeState<Integer, AnalysisState> succState = new NodeState<>(successor.getId(), inState);
			recordState(typeState, succState);
			enqueue(succState);
		}
	}

	/**
	 * Method invocations resolve from their callee port, and imports through resolveImport. Any
	 * other invocation kind throws, and the catch turns that, like any resolution failure, into a
	 * logged empty list. Sorting by node id fixes the order that dispatchToTargets searches.
	 */
	private List<ARType> resolvePossibleTargets(ARInvocation invocation, AnalysisState typeState, NodeState<Integer, AnalysisState> currentState) {
		try {
			TypeAnalysisState state = (TypeAnalysisState) typeState;

			Set<ARType> resolved;
			if (invocation instanceof MethodInvocation) {
				resolved = resolveCalleeTypes((MethodInvocation) invocation);
			} else {
				if (!(invocation instanceof Import)) {
					throw new UnsupportedOperationException();
				}
				resolved = resolveImport(invocation, state, currentState);
			}

			List<ARType> sorted = new LinkedList<>(resolved);
			sorted.sort(Comparator.comparingInt(AnalysisNode::getId));
			return sorted;
		} catch (Exception e) {
			logger.accept("missing target in invokePossibleTargets " + e.getMessage() + "  ,Invocation:" + invocation.toCode());
			return new LinkedList<>();
		}
	}

	/**
	 * An import with an empty path or a file that isn't on disk yields no target. ImportAll and
	 * imports the resolver can handle map straight to the file node. Otherwise a LazyARFile is
	 * returned with callbacks: success links it as a callee, and failure enters it with the empty
	 * state if the resolver can resolve it in the current state.
	 */
	private Set<ARType> resolveImport(ARInvocation invocation, TypeAnalysisState state, NodeState<Integer, AnalysisState> currentState) {
		try {
			Import importNode = (Import) invocation;
			String path = importNode.getImportedFilepath();

			if (Strings.isNullOrEmpty(path) || !Files.exists(Paths.get(path))) {
				return Collections.emptySet();
			}

			if (importNode instanceof ImportAll) {
				return Collections.singleton(analysisContext.fileFor(importNode.getImportedFilepath()));
			}

			if (analysisContext.importResolver().canResolveImport(importNode)) {
				return Collections.singleton(analysisContext.fileFor(path));
			}

			Consumer<ARType> onSuccess = resolved -> linkCallee(importNode, resolved);
			Consumer<ARType> onFailure = resolved -> {
				if (analysisContext.importResolver().canResolveInState(state, importNode)) {
					dispatchToTargets(
							(TypeAnalysisState) analysisContext.emptyState(),
							importNode,
							currentState,
							Lists.newArrayList(resolved)
					);
				}
			};

			return Collections.singleton(new LazyARFile(Paths.get(path), analysisContext, onFailure, onSuccess, (Import) invocation));

		} catch (ImportParseException e) {
			logger.accept("Can't parse import node " + invocation.toCode());
			return Collections.emptySet();
		}
	}

	/**
	 * File targets get the state back unchanged and uncloned. For a call such as obj.m(a, b), the
	 * sets are [receivers, types of a, types of b]. The receiver set is prepended only when it is
	 * non-null and non-empty, and the context turns the sets into mappings added to a clone.
	 */
	private TypeAnalysisState addArgumentMappings(TypeAnalysisState typeState, ARInvocation invocation, ARType target) {
		if (target instanceof ARFile) {
			return typeState;
		}

		TypeAnalysisState mutatedState = typeState.clone();
		if (invocation instanceof MethodInvocation) {
			List<Set<ARType>> argumentSets = collectArgumentTypes(invocation);
			Set<ARType> receivers = resolveReceivers((MethodInvocation) invocation, target);
			if (receivers != null && !receivers.isEmpty()) {
				argumentSets.add(0, receivers);
			}

			analysisContext.mappingsFor((ARMethod) target, (MethodInvocation) invocation, argumentSets)
					.forEach(mapping -> mutatedState.addMapping(mapping.owner, mapping.name, mapping.values));
		}

		return mutatedState;
	}

	/**
	 * Constructors receive their own class, and instance member calls receive the data on in-data
	 * port 1. Any other target goes through resolveBoundedTargets, which may return null.
	 */
	private Set<ARType> resolveReceivers(MethodInvocation node, ARType target) {
		Set<ARType> concrete;
		if (target instanceof ARMethod && ((ARMethod) target).isConstructor()) {
			concrete = findConstructorClass(target);
		} else if (isInstanceMemberCall(node, target)) {
			concrete = node.getInDataPorts().get(1).getConnection().getData();
		} else {
			concrete = resolveBoundedTargets(node, target);
		}

		return concrete;
	}

	/**
	 * A constructor whose parent is not a class is logged and gets an empty receiver set.
	 */
	private Set<ARType> findConstructorClass(ARType target) {
		ARType parent = target.getParent();
		if (parent instanceof ARClass) {
			return Collections.singleton(parent);
		}
		logger.accept("Error can not fine Class of constructor: ARMethod" + target.toCode());
		return Sets.newHashSet();
	}

	/**
	 * Matches a non-static class method, not already bound, that is called through a member
	 * expression.
	 */
	private static boolean isInstanceMemberCall(MethodInvocation node, ARType target) {
		return target instanceof ARMethod
				&& ((ARMethod) target).isClassMethod()
				&& node.getTarget() instanceof MemberExpression
				&& !(target instanceof BoundedMethod)
				&& !((ARMethod) target).isStatic();
	}

	/**
	 * Collects the bounding types of this call's BoundedMethods that invoke the same method, plus
	 * the declaring parent for instance methods. It returns null for non-methods, and when nothing
	 * is bound and the method is not an instance method.
	 */
	private Set<ARType> resolveBoundedTargets(MethodInvocation node, ARType target) {
		if (!(target instanceof ARMethod)) return null;

		ARMethod raw = unwrapBounded((ARMethod) target);
		Set<BoundedMethod> bound = boundedMethodsFor(node, raw);

		if (bound.isEmpty() && (raw == null || !raw.isInstanceMethod())) {
			return null;
		}

		Set<ARType> results = bound.stream().map(BoundedMethod::getBounding).collect(Collectors.toSet());

		if (raw != null && raw.isInstanceMethod()) {
			results.add(raw.getParent());
		}
		return results;
	}

	/**
	 * Recomputes the call's callee types and keeps the BoundedMethods that wrap the given method.
	 */
	private Set<BoundedMethod> boundedMethodsFor(MethodInvocation invocation, ARMethod method) {
		return resolveCalleeTypes(invocation).stream()
				.filter(t -> t instanceof BoundedMethod)
				.map(t -> (BoundedMethod) t)
				.filter(bm -> bm.getInvoked().equals(method))
				.collect(Collectors.toSet());
	}

	/**
	 * Unwraps a single BoundedMethod level, unlike the loops in linkCallee and dispatchToTargets.
	 */
	private static ARMethod unwrapBounded(ARMethod method) {
		if (method instanceof BoundedMethod) {
			return ((BoundedMethod) method).getInvoked();
		}
		return method;
	}

}
