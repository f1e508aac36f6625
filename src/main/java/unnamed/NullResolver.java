/*
 * Resolver with no data: isEmpty and contains both answer false, and the iterators, getFirst,
 * getSecond and lookup all return null, so callers must handle null results.
 */
package unnamed;

import java.util.Iterator;

final class NullResolver implements Resolver {

    @Override
    public final boolean isEmpty(Key key) {
        return false;
    }

    @Override
    public final boolean contains(Key key, Value value) {
        return false;
    }

    @Override
    public final Iterator<EntryA> iterateA(Key key) {
        return null;
    }

    @Override
    public final Iterator<EntryB> iterateB(Key key) {
        return null;
    }

    @Override
    public final FirstResult getFirst(Key key) {
        return null;
    }

    @Override
    public final SecondResult getSecond(Key key) {
        return null;
    }

    @Override
    public final LookupResult lookup(Key key) {
        return null;
    }
}
