/*
 * Builds a call graph for a project. The constructor creates the language analysis and wires it,
 * with the message sink, the termination predicate and a call-target resolver, into a
 * CallGraphBuilder2 solver. solve then starts that solver from the type entries of the given root
 * scopes. Each edge the solver reports goes through recordCallEdge, which records the caller on
 * the target's type entry and then passes the edge on to the call site's own listener.
 */
package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Analyzer {

    public final LanguageAnalysis<ScopeNode> analysis;
    private final Analysis<ScopeNode> solver;
    

    public Analyzer(final Language language, final String path, final Options config,
            final Consumer<String> messageSink, final FileParser loader,
            final Predicate<ProgressState> terminationPredicate, final Predicate<File> fileFilter) {
        analysis = LanguageAnalysis.create(language, path, config, loader, fileFilter);
        final CallGraphConfig<ScopeNode> callGraphConfig = new CallGraphConfig<>();
        callGraphConfig.messageSink = messageSink;
        callGraphConfig.transferFactory = analysis;
        callGraphConfig.terminationPredicate = terminationPredicate;
        final CallTargetResolver callSiteResolver = new CallTargetResolver(analysis.getResolver());
        callGraphConfig.callSiteResolver = callSiteResolver;
        callGraphConfig.listener = Analyzer::recordCallEdge;
        // The config object only gathers the settings, and its fields are handed to the builder
        // one by one.
        solver = new CallGraphBuilder2<>(callGraphConfig.messageSink, callGraphConfig.transferFactory,
                callGraphConfig.terminationPredicate, callGraphConfig.callSiteResolver, callGraphConfig.listener);
    }

    public final SolverResult<ScopeNode> solve(final Collection<ScopeNode> root) {
        // Collecting into a set means that root scopes with equal type entries seed the solver
        // only once.
        final Set<TypeEntry> rootTypes = root.stream().map(ScopeNode::getTypeEntry).collect(Collectors.toSet());
        return solver.solve(rootTypes);
    }
    private static void recordCallEdge(final CallKey callSite, final ScopeNode target) {
        // Skip type objects and ignored nodes
        if (target instanceof TypeObject || target instanceof IgnoredNode) {
            return;
        }
        else {
            // A target that is not an OptionalNode always passes. An OptionalNode passes only when
            // isRequired holds.
            if (!(target instanceof OptionalNode) || ((OptionalNode)target).isRequired()) {
                target.getTypeEntry().addCaller(callSite);
                // Notify the call site's listener
                callSite.getListener().visit(callSite, target);
            }
        }
    }
}
