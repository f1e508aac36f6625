// Small working replacement for the transpiler package that the code imports, handing the work
// to Babel (see stubs/transpile.js).
package com.whitesource.transpiler;

/** A place in a file: line and column both 1-based. */
public final class Position {
    private final int line;
    private final int column;

    public Position(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return line + ":" + column;
    }
}
