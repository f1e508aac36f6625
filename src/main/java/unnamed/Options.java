package unnamed;

/**
 * Language-specific configuration options; none are defined yet.
 */
public final class Options {
}
