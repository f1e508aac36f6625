/*
 * Global, mutable holder for the FileSupplier; until it is set, it supplies an empty list.
 */
package unnamed;

import java.util.Collections;

/**
 * The Python project's source files, set by the start before an analysis.
 */
public final class SourceFiles {
    public static FileSupplier files = Collections::emptyList;

    private SourceFiles() {
    }
}
