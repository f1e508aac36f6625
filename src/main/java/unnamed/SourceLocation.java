/*
 * An immutable source position whose equality and hash both use line and column together, so equal
 * positions match as keys in hash-based collections; toString prints them as "line:column".
 */
package unnamed;

import java.util.Objects;

/**
 * A position in a source file: 1-based line, 0-based column.
 */
public final class SourceLocation {
    public final int line;
    public final int column;

    public SourceLocation(final int line, final int column) {
        this.line = line;
        this.column = column;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // A null argument fails instanceof, so it returns false.
        if (!(o instanceof SourceLocation)) return false;
        final SourceLocation that = (SourceLocation) o;
        return line == that.line && column == that.column;
    }

    @Override
    public int hashCode() {
        return Objects.hash(line, column);
    }

    @Override
    public String toString() {
        return line + ":" + column;
    }
}
