package org.whitesource.analysis;

/** The transfer function of a node: the state after the node from the state before it. */
@FunctionalInterface
public interface Transformer {

    /**
     * The state after the node; the input itself is left unchanged.
     */
    AnalysisState transform(AnalysisState input);
}
