/*
 * Unchecked failure to parse a file, with a message and a cause.
 */
package unnamed;

public class ParseException extends RuntimeException {
    public ParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
