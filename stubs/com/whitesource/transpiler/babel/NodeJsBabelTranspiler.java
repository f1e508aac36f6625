// Small working replacement for the transpiler package that the code imports, handing the work
// to Babel (see stubs/transpile.js).
package com.whitesource.transpiler.babel;

import com.google.debugging.sourcemap.SourceMapParseException;
import com.whitesource.transpiler.TranspileMapping;
import com.whitesource.transpiler.Transpiler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs `node stubs/transpile.js <file> <tmpdir> <presets>`, with stubs/ taken relative to the working
 * directory (the project root) unless the system property transpiler.stubs names another folder.
 */
public class NodeJsBabelTranspiler implements Transpiler {

    @Override
    public Result transpile(Path file, BabelConfiguration configuration) throws IOException {
        Path script = Paths.get(System.getProperty("transpiler.stubs", "stubs"), "transpile.js").toAbsolutePath();
        if (!Files.isRegularFile(script)) {
            throw new IOException("No " + script + ": start from the project root or set -Dtranspiler.stubs");
        }
        Path outDir = Files.createTempDirectory("transpiled");
        Path out = outDir.resolve(file.getFileName().toString());
        Path map = outDir.resolve(out.getFileName() + ".map");
        // Files registered later are deleted first, so the folder goes last.
        for (Path p : new Path[] {outDir, out, map}) {
            p.toFile().deleteOnExit();
        }

        Process process = new ProcessBuilder("node", script.toString(), file.toAbsolutePath().toString(),
                outDir.toString(), configuration.getPresetsJson())
                .redirectErrorStream(true)
                .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            if (process.waitFor() != 0) {
                throw new IOException("Babel failed on " + file + ": " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted transpiling " + file, e);
        }

        try {
            return new Result(out, new TranspileMapping(Files.readString(map)));
        } catch (SourceMapParseException e) {
            throw new IOException("Bad source map for " + file, e);
        }
    }
}
