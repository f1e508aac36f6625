/*
 * Converts a VariableName2 back into its plain name string through getName.
 */
package unnamed;

/**
 * Turns the names of a state back into strings.
 */
final class Names {
    private Names() {
    }

    static String of(final VariableName2 name) {
        return name.getName();
    }
}
