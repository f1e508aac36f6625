package org.whitesource.analysis;

/** A state of the analysis at a node: it can be copied, and joined with another state of its kind. */
public interface AnalysisState {

    /**
     * An independent copy, equal to this state.
     */
    AnalysisState clone();

    /**
     * Adds everything the other state holds to this one.
     */
    void join(AnalysisState other);
}
