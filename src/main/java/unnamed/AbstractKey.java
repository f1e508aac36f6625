package unnamed;

/**
 * Base of keys that identify a pair of source locations.
 */
public abstract class AbstractKey {
}
