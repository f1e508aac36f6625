/*
 * Runs whole JavaScript projects through the shared analyse helper and checks the reported edges,
 * each written as "file:line caller -> file callee", where the line is the call's line in the
 * source file and the caller is a module or module:function. Most tests write small projects into
 * a temporary directory, several reusing greet.js and its shout function, then assert that the
 * expected edges are among those reported. Others check the log for a warning and that a parse
 * failure names its file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.PythonAnalysisTest.analyse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The JavaScript job from the start, through Babel, Closure, the converter and the solver. */
final class JavaScriptAnalysisTest {
    /**
     * Collects the messages the analysis logs, for tests that assert on warnings; JUnit gives each
     * test a new instance and therefore an empty list.
     */
    private final List<String> log = new ArrayList<>();

    private static void writeGreet(final Path project) throws IOException {
        // Three lines exporting shout, which returns its argument; the other files import it as
        // './greet'.
        Files.write(project.resolve("greet.js"), List.of("export function shout(s) {", "  return s;", "}"));
    }

    @Test
    void reportsTheSampleCallsWithTheOriginalLines() throws IOException {
        final List<String> edges = analyse(Language.JavaScript, Path.of("src/test/resources/samples/js/index.js"), log);

        assertEquals(Set.of(
                "index.js:1 index -> util.js util",
                "index.js:2 index -> node_modules/leftpad/index.js index",
                "index.js:3 index -> helper.js helper",
                "index.js:4 index -> view.jsx view",
                "index.js:13 index -> index.js index:main",
                "view.jsx:1 view -> helper.js helper",
                "index.js:7 index:main -> util.js util:run",
                "index.js:8 index:main -> helper.js helper:helper",
                "index.js:9 index:main -> node_modules/leftpad/index.js index:leftpad",
                "index.js:10 index:main -> view.jsx view:View",
                "util.js:2 util:run -> util.js util:inner",
                "view.jsx:4 view:View -> helper.js helper:helper"), Set.copyOf(edges));
    }

    @Test
    void unresolvedImportIsAWarningAndOtherExportFormsResolve(@TempDir final Path project) throws IOException {
        // './lib' and './other' resolve to files in the project while 'fs' matches none and should
        // only produce a warning; ns.a() goes through a namespace import and other.b() through
        // module.exports.
        final Path index = Files.write(project.resolve("index.js"), List.of(
                "import * as ns from './lib';",
                "import { a, c } from './lib';",
                "const other = require('./other');",
                "const fs = require('fs');",
                "function main() {",
                "  ns.a();",
                "  other.b();",
                "  fs.readFileSync('x');",
                "}",
                "main();"));
        Files.write(project.resolve("lib.js"), List.of("export function a() {", "  return 1;", "}", "export const c = 2;"));
        Files.write(project.resolve("other.js"), List.of("function b() {", "  return 2;", "}", "module.exports.b = b;"));

        final List<String> edges = analyse(Language.JavaScript, index, log);

        assertTrue(edges.containsAll(List.of(
                // each spec of one import is on the import's line
                "index.js:2 index -> lib.js lib",
                "index.js:10 index -> index.js index:main",
                "index.js:6 index:main -> lib.js lib:a",
                "index.js:7 index:main -> other.js other:b")), edges::toString);
        // No edge may carry an unknown line, which the edge text would show as ":?".
        assertTrue(edges.stream().noneMatch(e -> e.contains(":? ")), edges::toString);
        assertTrue(log.stream().anyMatch(m -> m.startsWith("[WARN] Imported file is corrupted")), log::toString);
    }

    /**
     * The while loop feeds shout's result back into n, so the solve must reach a fixed point; the
     * 30-second timeout fails the test if it never does.
     */
    @Test
    @Timeout(30)
    void callsInsideLoopsAreReportedAndTheSolveEnds(@TempDir final Path project) throws IOException {
        writeGreet(project);
        final Path loop = Files.write(project.resolve("loop.js"), List.of(
                "import { shout } from './greet';",
                "function count(n) {",
                "  while (n > 0) {",
                "    n = shout(n);",
                "  }",
                "}",
                "count(3);"));

        assertTrue(analyse(Language.JavaScript, loop, log).containsAll(List.of(
                "loop.js:7 loop -> loop.js loop:count",
                "loop.js:4 loop:count -> greet.js greet:shout")));
    }

    @Test
    void syntaxErrorEndsInFileParseExceptionNamingTheFile(@TempDir final Path project) throws IOException {
        final Path broken = Files.write(project.resolve("broken.js"), List.of("function broken( {", "  return 1;", "}"));

        // The missing parenthesis must surface as FileParseException whose message is exactly the
        // file's path.
        final FileParseException e = assertThrows(FileParseException.class,
                () -> FileParser.getInstance(Language.JavaScript).parseFile(broken.toString()));
        assertEquals(broken.toString(), e.getMessage());
        // Closure's own parse errors end the same way, and the shared parser still takes the next file.
        final Path field = Files.write(project.resolve("field.js"), List.of("class A {", "  #x = 1;", "}"));
        assertThrows(FileParseException.class, () -> FileParser.getInstance(Language.JavaScript).parseFile(field.toString()));
        writeGreet(project);
        assertEquals("shout", FileParser.getInstance(Language.JavaScript).parseFile(project.resolve("greet.js").toString())
                .getChildren().get(0).getName());
    }

    @Test
    void bareReturnAndDeclarationsWithNoOrSeveralInitializersConvert(@TempDir final Path project) throws IOException {
        writeGreet(project);
        final Path declarations = Files.write(project.resolve("declarations.js"), List.of(
                "import { shout } from './greet';",
                "function f(n) {",
                "  if (n) {",
                "    return;",
                "  }",
                "  let x;",
                "  let a = shout, b = f;",
                "  x = a;",
                "  x(n);",
                "  b(0);",
                "}",
                "f(1);"));

        assertTrue(analyse(Language.JavaScript, declarations, log).containsAll(List.of(
                "declarations.js:12 declarations -> declarations.js declarations:f",
                "declarations.js:9 declarations:f -> greet.js greet:shout",
                "declarations.js:10 declarations:f -> declarations.js declarations:f")));
    }

    @Test
    void jsxPropThatIsACallBesideChildrenGivesItsEdge(@TempDir final Path project) throws IOException {
        writeGreet(project);
        // The call sits in a JSX attribute of an element that also has text children, and
        // button.jsx is found from the import './button', which has no extension.
        Files.write(project.resolve("button.jsx"), List.of(
                "import { shout } from './greet';",
                "export function Button() {",
                "  return <button label={shout('x')}>ok</button>;",
                "}"));
        final Path main = Files.write(project.resolve("main.js"), List.of("import { Button } from './button';", "Button();"));

        assertTrue(analyse(Language.JavaScript, main, log).containsAll(List.of(
                "main.js:2 main -> button.jsx button:Button",
                "button.jsx:3 button:Button -> greet.js greet:shout")));
    }

    @Test
    void objectLiteralWithTwoCallsGivesBoth(@TempDir final Path project) throws IOException {
        writeGreet(project);
        // The literal spans two lines, so each shout call keeps its own line, 4 and 5, giving two
        // distinct edges.
        final Path literal = Files.write(project.resolve("literal.js"), List.of(
                "import { shout } from './greet';",
                "function f() {",
                "  const o = {",
                "    a: shout(1),",
                "    b: shout(2) };",
                "  return o;",
                "}",
                "f();"));

        assertTrue(analyse(Language.JavaScript, literal, log).containsAll(List.of(
                "literal.js:4 literal:f -> greet.js greet:shout",
                "literal.js:5 literal:f -> greet.js greet:shout")));
    }

    @Test
    void callsInsideATemplateLiteralGiveTheirEdges(@TempDir final Path project) throws IOException {
        writeGreet(project);
        // Only the call inside the first ${} placeholder makes an edge; the second holds plain
        // arithmetic.
        final Path template = Files.write(project.resolve("template.js"), List.of(
                "import { shout } from './greet';",
                "function f(x) { return `a ${shout(x)} b ${x + 1}`; }",
                "f(1);"));

        assertTrue(analyse(Language.JavaScript, template, log).contains("template.js:2 template:f -> greet.js greet:shout"));
    }
}
