/*
 * Keeps, for each owner type, a multimap from names to the types they may hold, and implements
 * copying and joining for the analysis. Additions skip empty value sets and removals drop an owner
 * whose multimap empties, so equals and hashCode compare contents only. Readers get copies:
 * resolveMapping, getMappings and getOwners never hand out the live structures.
 */
package org.whitesource.analysis.types.analysis;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARType;
import unnamed.Mapping;

/** State of the type analysis: for each owner type, the types each of its names may hold. */
public final class TypeAnalysisState implements AnalysisState {
    // Owners with no mapping left are removed, so equal contents give equal states.
    private final Map<ARType, SetMultimap<String, ARType>> mappings = new HashMap<>();

    public final void addMapping(ARType owner, String name, Collection<? extends ARType> values) {
        // Empty value collections add nothing, so no empty owner entry is ever created here.
        if (!values.isEmpty()) {
            mappings.computeIfAbsent(owner, o -> HashMultimap.create()).putAll(name, values);
        }
    }

    public final void removeMappings(ARType owner, String name, Collection<? extends ARType> values) {
        SetMultimap<String, ARType> names = mappings.get(owner);
        // There is nothing to remove for an owner with no mappings.
        if (names == null) {
            return;
        }
        // Values the name does not hold are ignored; removing {A} from x holding {A, B} leaves x
        // holding {B}.
        values.forEach(value -> names.remove(name, value));
        if (names.isEmpty()) {
            mappings.remove(owner);
        }
    }

    /**
     * A copy of the types the owner's name may hold, empty when it has none.
     */
    public final Set<ARType> resolveMapping(ARType owner, String name) {
        SetMultimap<String, ARType> names = mappings.get(owner);
        return names == null ? Set.of() : Set.copyOf(names.get(name));
    }

    /**
     * A copy of the owner's mappings, one per name, so the state may change while they are read.
     */
    public final List<Mapping> getMappings(ARType owner) {
        // A throwaway empty multimap stands in for an unknown owner, giving an empty list without
        // touching the map.
        SetMultimap<String, ARType> names = mappings.getOrDefault(owner, HashMultimap.create());
        return names.asMap().entrySet().stream()
                .map(entry -> new Mapping(owner, entry.getKey(), Set.copyOf(entry.getValue())))
                .collect(Collectors.toList());
    }

    public final Set<ARType> getOwners() {
        return Set.copyOf(mappings.keySet());
    }

    @Override
    public final TypeAnalysisState clone() {
        TypeAnalysisState copy = new TypeAnalysisState();
        // Each owner's multimap is copied, so changes to the copy never reach this state; the
        // types themselves are shared.
        mappings.forEach((owner, names) -> copy.mappings.put(owner, HashMultimap.create(names)));
        return copy;
    }

    /**
     * Unions per owner and name: joining x holding A into x holding B gives x holding A and B. The
     * cast means the other state must be a TypeAnalysisState.
     */
    @Override
    public final void join(AnalysisState other) {
        ((TypeAnalysisState) other).mappings.forEach((owner, names) ->
                mappings.computeIfAbsent(owner, o -> HashMultimap.create()).putAll(names));
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || o instanceof TypeAnalysisState && mappings.equals(((TypeAnalysisState) o).mappings);
    }

    @Override
    public final int hashCode() {
        return mappings.hashCode();
    }

    @Override
    public final String toString() {
        return mappings.toString();
    }
}
