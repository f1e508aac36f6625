/*
 * Collects the types linked as callees, each one once, in the order they were first added.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARType;

/** The call graph built so far: the types linked as callees; callers and call sites are kept on the nodes. */
public final class CallGraph {
    public final Set<ARType> targets = new LinkedHashSet<>();
}
