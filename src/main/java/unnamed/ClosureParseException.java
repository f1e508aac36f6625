/*
 * Unchecked exception carrying the set of Closure errors for a failed parse. toString shows them,
 * and no message is passed to the superclass.
 */
package unnamed;

import java.util.Set;

public final class ClosureParseException extends RuntimeException {

    private Set<String> compilerErrors;
    public ClosureParseException(Set<String> errors) {
        compilerErrors = errors;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("ClosureParseFailure{");
        sb.append("compilerErrors=").append(compilerErrors);
        sb.append('}');
        return sb.toString();
    }
}
