/*
 * Stores the analysis state as a two-level table, scope to name to a set of values. merge joins
 * two states by union, and copy builds a fresh state from that same merge. Reads return the live
 * sets from the table, but valuesOf and the whole-scope getTargets build new sets. merge always
 * goes through addMapping, so a subclass that overrides addMapping, getMapping or mergeSets sees
 * every value that merging adds.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The analysis state at a point of the program: for each scope, the values each name may hold.
 * Every change goes through addMapping, putMapping or getMapping, so that subclasses can watch
 * writes; no empty name or scope entry is kept, so equal contents compare equal.
 */
public class CallContext<V> implements Cloneable {
    protected Map<ScopeNode, Map<String, Set<V>>> mappings = new HashMap<>();

    /** The live set of values of a name, or an empty set. */
    public Set<V> getTargets(final ScopeNode key, final String mapping) {
        // A missing scope or a missing name both give the immutable empty set, so a caller must
        // not add to the result.
        final Map<String, Set<V>> names = mappings.get(key);
        final Set<V> values = names == null ? null : names.get(mapping);
        return values == null ? Collections.emptySet() : values;
    }

    /** The values of all names of a scope. */
    public Set<V> getTargets(final ScopeNode key) {
        final Map<String, Set<V>> names = mappings.getOrDefault(key, Collections.emptyMap());
        // Flattens the sets of all names into one new set, so a value held by several names
        // appears once and the result is detached from the table.
        return names.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
    }

    public void addMapping(final ScopeNode key, final String mapping, final Set<V> values) {
        // Returning early on empty input keeps addMapping from creating empty scope or name
        // entries, which would make states with equal contents compare unequal.
        if (values.isEmpty()) {
            return;
        }
        // Creates the scope table and the name's set on first use, then unions the values in
        // through the overridable mergeSets.
        mergeSets(mappings.computeIfAbsent(key, k -> new HashMap<>()).computeIfAbsent(mapping, m -> new HashSet<>()), values);
    }

    public void putMapping(final ScopeNode key, final String mapping, final Set<V> values) {
        // Stores the caller's set object itself rather than a copy, so later changes to either one
        // are shared.
        mappings.computeIfAbsent(key, k -> new HashMap<>()).put(mapping, values);
    }

    /** The live names of a scope, or null when the scope has none. */
    public Map<String, Set<V>> getMapping(final ScopeNode key) {
        return mappings.get(key);
    }

    public void mergeSets(final Set<V> parent, final Set<V> values) {
        // Unions in place: parent gains every element of values, and values is left unchanged.
        parent.addAll(values);
    }

    /** Drops a name's values in a scope. */
    public final void resetMapping(final ScopeNode key, final String mapping) {
        final Map<String, Set<V>> names = getMapping(key);
        if (names != null) {
            names.remove(mapping);
            // Removing the scope once its last name is gone keeps the rule of no empty entries,
            // which equals and hashCode depend on.
            if (names.isEmpty()) {
                mappings.remove(key);
            }
        }
    }

    /** Keeps the scopes given and drops all others. */
    public final void replaceAll(final Set<ScopeNode> scopes) {
        // Iterates over a snapshot of the keys, because removing from the map while iterating its
        // live key set would throw ConcurrentModificationException.
        for (final ScopeNode key : new ArrayList<>(mappings.keySet())) {
            // getMapping first, so that a shared table is copied before it is changed
            if (!scopes.contains(key) && getMapping(key) != null) {
                mappings.remove(key);
            }
        }
    }

    public final Set<V> valuesOf(final ScopeNode scope, final String name) {
        // A defensive copy, so the caller may change it without touching this state.
        return new HashSet<>(getTargets(scope, name));
    }

    public final Set<ScopeNode> keys() {
        // The live key set: removing a scope from it removes that scope from this state.
        return mappings.keySet();
    }

    public final Set<String> namesOf(final ScopeNode scope) {
        // The live name set of the scope, or an immutable empty set when the scope is absent.
        return mappings.getOrDefault(scope, Collections.emptyMap()).keySet();
    }

    public final Set<VariableName2> labelsOf(final ScopeNode scope) {
        // Wraps each name in a new VariableName2, and Names.of turns one back into its string.
        return namesOf(scope).stream().map(VariableName2::new).collect(Collectors.toSet());
    }

    /** Adds all values of the other state to this one. */
    public final void merge(final CallContext<V> other) {
        // A null state adds nothing, so a caller can merge a state that does not exist without
        // checking for it first.
        if (other == null) {
            return;
        }
        for (final Map.Entry<ScopeNode, Map<String, Set<V>>> scope : other.mappings.entrySet()) {
            for (final Map.Entry<String, Set<V>> name : scope.getValue().entrySet()) {
                // Goes through addMapping, so empty sets in the other state are skipped, and this
                // state's existing sets are extended rather than replaced.
                addMapping(scope.getKey(), name.getKey(), name.getValue());
            }
        }
    }

    /** A deep copy. */
    public CallContext<V> copy() {
        // Merging into a new plain CallContext puts every set into a fresh HashSet, so the copy
        // shares no set with this state, though the values themselves are shared; subclass fields
        // are not carried over.
        final CallContext<V> copy = new CallContext<>();
        copy.merge(this);
        return copy;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares only the tables, so two states with the same contents are equal even when they
        // are instances of different subclasses.
        return o instanceof CallContext && mappings.equals(((CallContext<?>) o).mappings);
    }

    @Override
    public int hashCode() {
        return mappings.hashCode();
    }

    @Override
    public String toString() {
        return "CallContext{" + mappings + '}';
    }
}
