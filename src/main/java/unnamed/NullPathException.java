/*
 * Thrown by parsePath when it receives a null path.
 */
package unnamed;

public final class NullPathException extends RuntimeException {
    public NullPathException(String message) {
        super(message);
    }
}
