// Small working replacement for the transpiler package that the code imports, handing the work
// to Babel (see stubs/transpile.js).
package com.whitesource.transpiler;

import com.google.debugging.sourcemap.SourceMapConsumerV3;
import com.google.debugging.sourcemap.SourceMapParseException;
import com.google.debugging.sourcemap.proto.Mapping.OriginalMapping;

/** Maps positions in a transpiled file back to the original through Babel's v3 source map. */
public final class TranspileMapping {
    private final SourceMapConsumerV3 sourceMap = new SourceMapConsumerV3();

    public TranspileMapping(String sourceMapJson) throws SourceMapParseException {
        sourceMap.parse(sourceMapJson);
    }

    /**
     * Takes and returns 1-based lines and columns, as the source map consumer does.
     *
     * @throws IllegalArgumentException when nothing maps to the position
     */
    public Position getSourcePosition(Position transpiled) {
        OriginalMapping original = sourceMap.getMappingForLine(transpiled.getLine(), transpiled.getColumn());
        if (original == null) {
            throw new IllegalArgumentException("No source mapping for " + transpiled);
        }
        return new Position(original.getLineNumber(), original.getColumnPosition());
    }
}
