/*
 * Parse failure classified as a syntax error, carrying the file path as its message.
 */
package unnamed;

public final class FileParseException extends ParseException {
    public FileParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
