package unnamed;

import java.util.function.Consumer;

/**
 * Builds the transfer function of an AST node from the state updates of an {@link AssignmentVisitor}.
 **/
public final class AnalysisRunner {

    /**
     * Builds the transfer function for the given AST node.
     * @param cfgNode the AST node to analyze
     * @param analysis Influences the model computed for an assignment.
     * @param resolver ScopeResolver used for calls on the right-hand side of assignments
     * @return A transfer function, representing the analysis for the given AST.
     */
    public static Transfer<CallContext<ScopeNode>> analyze(final CfgNode cfgNode, final LanguageAnalysis<ScopeNode> analysis,
            final ScopeResolver<ScopeNode> resolver) {
        // The visitor runs once per node, and the resulting update is reused on every application.
        final Consumer<AnalysisState2> update = (Consumer<AnalysisState2>) cfgNode.accept(new AssignmentVisitor(analysis, resolver), null);
        return state -> {
            // The update writes to a copy, not to the state passed in. The cast requires an
            // AnalysisState2 (or fork) from copy().
            final AnalysisState2 copiedState = (AnalysisState2) state.copy();
            update.accept(copiedState);
            return copiedState;
        };
    }

}
