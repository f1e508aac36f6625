/*
 * Declares key-based lookups over opaque marker types: emptiness and membership checks, two entry
 * iterators and three single-result queries, all taking a Key.
 */
package unnamed;

import java.util.Iterator;

/**
 * Looks up entries by key.
 */
interface Resolver {
    interface Key {
    }

    interface Value {
    }

    interface EntryA {
    }

    interface EntryB {
    }

    interface FirstResult {
    }

    interface SecondResult {
    }

    interface LookupResult {
    }

    boolean isEmpty(Key key);

    boolean contains(Key key, Value value);

    Iterator<EntryA> iterateA(Key key);

    Iterator<EntryB> iterateB(Key key);

    FirstResult getFirst(Key key);

    SecondResult getSecond(Key key);

    LookupResult lookup(Key key);
}
