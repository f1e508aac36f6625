/*
 * Checks the command-line start: Main.main with a language, a root file and an output path writes
 * one edge per line to that path, and Main.parseArguments returns null for argument lists it
 * cannot use.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start's arguments and output file. */
final class MainTest {
    private static final String APP = "src/test/resources/samples/python/app.py";

    @Test
    void writesTheEdgesToTheOutputPath(@TempDir final Path dir) throws Exception {
        // Reset first, so this run gets a fresh Python parser from FileParser.
        FileParser.resetForLanguage(Language.Python);
        final Path out = dir.resolve("edges.txt");

        Main.main(new String[] {"python", APP, out.toString()});

        // Ten lines, one per edge that PythonAnalysisTest.reportsTheSampleCalls lists for the same
        // sample, with the import of util first.
        assertEquals(10, Files.readAllLines(out).size());
        assertEquals("app.py:1 app -> util.py util", Files.readAllLines(out).get(0));
    }

    @Test
    void wrongArgumentsGiveNoOptions() {
        // Four rejected shapes: no root file, an unknown language, a root file that does not
        // exist, and a fourth argument beyond the output path.
        assertNull(Main.parseArguments(new String[] {"python"}));
        assertNull(Main.parseArguments(new String[] {"cobol", APP}));
        assertNull(Main.parseArguments(new String[] {"python", "no/such/file.py"}));
        assertNull(Main.parseArguments(new String[] {"python", APP, "out.txt", "extra"}));
    }
}
