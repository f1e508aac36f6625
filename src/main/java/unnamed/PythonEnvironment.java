/*
 * Picks the Python parser's working directory from one global switch: the sources' directory when
 * enabled is set, otherwise null, which means the current directory.
 */
package unnamed;

/**
 * Chooses the directory the Python parser runs in, which is where it looks for imported modules.
 */
public final class PythonEnvironment {
    public static boolean enabled;

    private PythonEnvironment() {
    }

    /** The sources' directory when enabled, else the current directory (null). */
    public static String resolve(final String pythonCommand, final String sourcesDir) {
        return enabled ? sourcesDir : null;
    }
}
