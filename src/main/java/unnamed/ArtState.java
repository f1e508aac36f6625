package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class ArtState {
    /**
     * Filled by TypeEntry.addCaller with the outputs of each recorded key.
     */
    Set<CfgNode> nodes;
    private ScopeNode owner;
    private TypeEntry entry;


    public ArtState() {
        this.nodes = new HashSet<>();
    }


}
