package unnamed;

/**
 * Receiver of information regarding the resolution of call sites during an interprocedural analysis.
 */
public interface InterproceduralListener {
    /**
     * Callback that receives edges from the callSite of a call to all the ScopeNode decls it resolved to.
     *
     * @param callSite   The call site node
     * @param resolution One of the resolutions of the callSite
     */
    void onInterproceduralEdge(CallKey callSite, ScopeNode resolution);

}
