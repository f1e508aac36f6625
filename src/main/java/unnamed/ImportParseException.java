/*
 * A ParseException subtype for failures to load an import, keeping the underlying cause that is
 * passed to its constructor.
 */
package unnamed;

/** Thrown when the file of an import cannot be had as an AR file. */
public final class ImportParseException extends ParseException {
    public ImportParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
