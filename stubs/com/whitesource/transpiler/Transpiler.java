// Small working replacement for the transpiler package that the code imports, handing the work
// to Babel (see stubs/transpile.js).
package com.whitesource.transpiler;

import com.whitesource.transpiler.babel.BabelConfiguration;

import java.io.IOException;
import java.nio.file.Path;

public interface Transpiler {

    /** Transpiles one file; a syntax error comes back as an IOException naming the file. */
    Result transpile(Path file, BabelConfiguration configuration) throws IOException;

    /** The transpiled file, in a temp folder under the original's name, and its mapping back. */
    final class Result {
        private final Path transpiledFile;
        private final TranspileMapping mapping;

        public Result(Path transpiledFile, TranspileMapping mapping) {
            this.transpiledFile = transpiledFile;
            this.mapping = mapping;
        }

        public Path getTranspiledFile() {
            return transpiledFile;
        }

        public TranspileMapping getMapping() {
            return mapping;
        }
    }
}
