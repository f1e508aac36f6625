package unnamed;

/**
 * Marks scopes that, once called, are no longer taken as roots of their own.
 */
public interface CallableScope {
}
