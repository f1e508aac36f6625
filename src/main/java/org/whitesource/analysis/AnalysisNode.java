/*
 * Gives every node of an analysed graph a process-wide id and keeps the graph's edges and per-node
 * analysis data on the node itself. Each constructor call registers the new node in one static
 * list, so the id is the node's index there and get maps an id back to the node. Successors,
 * transformer and result are plain mutable fields, set by whoever builds and runs the analysis.
 */
package org.whitesource.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A node of an analysed graph: an id it can be looked up by, its successors, its transformer and its result. */
public abstract class AnalysisNode {
    /**
     * Indexed by id, and nodes are only ever appended, so an id stays valid for the life of the
     * class.
     */
    private static final List<AnalysisNode> NODES = new ArrayList<>();

    private final int id;
    private final List<AnalysisNode> successors = new ArrayList<>();
    private Transformer transformer;
    private AnalysisState result;

    protected AnalysisNode() {
        synchronized (NODES) {
            // Reading the size and adding under one lock keeps ids dense and unique across
            // threads: the first node gets 0, the next 1.
            id = NODES.size();
            NODES.add(this);
        }
    }

    /**
     * The node created with this id.
     */
    public static AnalysisNode get(int id) {
        synchronized (NODES) {
            return NODES.get(id);
        }
    }

    public final int getId() {
        return id;
    }

    public final List<AnalysisNode> getSuccessors() {
        return Collections.unmodifiableList(successors);
    }

    /**
     * Replaces the successors with the given nodes.
     */
    public final void setSuccessors(AnalysisNode... nodes) {
        successors.clear();
        successors.addAll(Arrays.asList(nodes));
    }

    public final Transformer getTransformer() {
        return transformer;
    }

    public final void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    /**
     * The state this node holds once the analysis is done, joined over every context, or null.
     */
    public final AnalysisState getResult() {
        return result;
    }

    public final void setResult(AnalysisState result) {
        this.result = result;
    }
}
