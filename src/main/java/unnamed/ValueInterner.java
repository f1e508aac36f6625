/*
 * Gives CallContext values integer ids starting at 1 and maps both ways, using the contexts'
 * equals and hashCode. getOrCreateId stores a copy made by copy(), and getValue returns a further
 * copy instead of the stored one.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ValueInterner<V> {
    private Map<CallContext<V>, Integer> idByValue = new HashMap<>();
    private Map<Integer, CallContext<V>> valueById = new TreeMap<>();
    private AtomicInteger nextId = new AtomicInteger(1);


    public final CallContext<V> getValue(final Integer id) {
        final CallContext<V> value = valueById.get(id);
        if (value != null) {
            return value.copy();
        }
        return null;

    }

    public final Integer getId(final CallContext<V> source) {
        return idByValue.get(source);
    }

    public final Integer getOrCreateId(final CallContext<V> value) {
        // Is there already an id for this value?
        Integer id = getId(value);
        if (id == null) {
            // Ids only increase, so one removed from use is never handed out again.
            id = nextId.getAndIncrement();
            final CallContext<V> copy = value.copy();
            idByValue.put(copy, id);
            valueById.put(id, copy);
        }
        return id;
    }
}
