/*
 * Adds to CallContext a way to overwrite a state in place with another state's per-scope tables.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The state of the type analysis: a CallContext that can also take over another state's contents.
 */
public abstract class AnalysisState<V> extends CallContext<V> {

    @Override
    public abstract AnalysisState<V> copy();

    /** Replaces this state's contents with a copy of the other's tables. */
    public void copyFrom(final AnalysisState<V> other) {
        mappings.clear();
        for (final Map.Entry<ScopeNode, Map<String, Set<V>>> entry : other.mappings.entrySet()) {
            // Each scope's table becomes a new map, but the value sets inside it are the other
            // state's own objects.
            mappings.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
    }
}
