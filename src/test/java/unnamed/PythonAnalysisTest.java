/*
 * Runs the whole Python analysis from Main.run, with the real parser script and solver, over the
 * bundled sample and over small projects written into a per-test temp folder. Each test resets the
 * Python parser first, builds its options through analyse and checks the returned edge strings, a
 * thrown FileParseException or the logged warnings. The cases cover the full edge set of the
 * sample, syntax errors in another project file, missing imports, class inheritance, argument
 * passing, returned functions, package submodules, and termination on recursion and circular
 * imports.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Python job from the start, through the real parser script and solver. */
final class PythonAnalysisTest {
    private final List<String> log = new ArrayList<>();
    /**
     * JUnit injects a new empty folder before each test; write puts the project files in it, and
     * the folder is absolute, so paths in error messages compare as absolute.
     */
    @TempDir
    Path project;

    @BeforeEach
    void freshParser() {
        FileParser.resetForLanguage(Language.Python);
    }

    /**
     * Package-visible and static, and it takes the language as an argument, so other tests in the
     * package can reuse it; the root file is made absolute before being handed to Main.run, and
     * the returned list is the edge strings.
     */
    static List<String> analyse(final Language language, final Path rootFile, final List<String> log) throws IOException {
        final AnalysisOptions options = new AnalysisOptions();
        options.language = language;
        options.rootFile = rootFile.toAbsolutePath().toFile();
        options.logger = log::add;
        return Main.run(options);
    }

    /**
     * Each vararg becomes one line of the file; with no lines it writes an empty file, which is
     * how app/__init__.py is made.
     */
    private Path write(final String name, final String... lines) throws IOException {
        return Files.write(project.resolve(name), List.of(lines));
    }

    @Test
    void reportsTheSampleCalls() throws IOException {
        final List<String> edges = analyse(Language.Python, Path.of("src/test/resources/samples/python/app.py"), log);

        assertEquals(Set.of(
                "app.py:1 app -> util.py util",
                "app.py:2 app -> shapes.py shapes",
                "app.py:16 app -> app.py app:run",
                "app.py:10 app:run -> shapes.py shapes:Circle:__init__",
                "app.py:11 app:run -> shapes.py shapes:Circle:area",
                "app.py:12 app:run -> app.py app:greet",
                "app.py:13 app:run -> shapes.py shapes:describe",
                "app.py:6 app:greet -> util.py util:shout",
                "shapes.py:11 shapes:Circle:area -> shapes.py shapes:square",
                "shapes.py:19 shapes:describe -> shapes.py shapes:Circle:area"), Set.copyOf(edges));
    }

    @Test
    void syntaxErrorEndsInFileParseExceptionNamingTheFile() throws IOException {
        // app.py never imports broken.py, yet its syntax error still fails the run, so the
        // analysis parses the other .py files of the project folder as well.
        final Path app = write("app.py", "def f():", "    return 1", "f()");
        final Path broken = write("broken.py", "def g(:", "    pass");

        final FileParseException e = assertThrows(FileParseException.class, () -> analyse(Language.Python, app, log));
        // The message is exactly the broken file's absolute path.
        assertEquals(broken.toString(), e.getMessage());
    }

    @Test
    void missingImportIsAWarningAndTheRestIsAnalysed() throws IOException {
        final Path app = write("app.py", "import missing_module", "def f():", "    return 1", "f()");

        assertEquals(List.of("app.py:4 app -> app.py app:f"), analyse(Language.Python, app, log));
        assertTrue(log.stream().anyMatch(m -> m.startsWith("[WARN] Imported file is corrupted")), log::toString);
    }

    @Test
    void followsInheritanceArgumentsAndReturnValues() throws IOException {
        final Path rules = write("rules.py",
                "class Base:",
                "    def __init__(self):",
                "        self.cb = None",
                "    def hello(self):",
                "        return self.cb()",
                "class Child(Base):",
                "    def __init__(self, cb):",
                "        self.cb = cb",
                "class Plain(Base):",
                "    def own(self): return self.hello()",
                "def target():",
                "    return 1",
                "def other():",
                "    return 2",
                "def factory():",
                "    return other",
                "def run(cb=None):",
                "    return cb()",
                "def forward(*args):",
                "    return run(*args)",
                "Child(target).hello()",
                "Plain().own()",
                "run(cb=target)",
                "forward(other)",
                "f = factory()",
                "f()",
                "import app.util",
                "app.util.build(1)",
                "class Alone:",
                "    def go(self): return 1",
                "class Error(Exception):",
                "    def describe(self): return 1",
                "Alone().go()",
                "Error('x').describe()");
        // Created before its files because Files.write does not create missing parent folders; the
        // empty __init__.py marks app as a package.
        Files.createDirectory(project.resolve("app"));
        write("app/__init__.py");
        write("app/util.py", "def build(n):", "    return n");

        final List<String> edges = analyse(Language.Python, rules, log);

        assertTrue(edges.containsAll(List.of(
                // a method found on the base class, with self the subclass instance that holds cb
                "rules.py:21 rules -> rules.py rules:Base:hello",
                "rules.py:5 rules:Base:hello -> rules.py rules:target",
                // an inherited constructor, and a method of the class that inherits it, on an instance of that class
                "rules.py:22 rules -> rules.py rules:Base:__init__",
                "rules.py:22 rules -> rules.py rules:Plain:own",
                "rules.py:10 rules:Plain:own -> rules.py rules:Base:hello",
                // classes with no constructor in the project, with no base and with a base from elsewhere
                "rules.py:33 rules -> rules.py rules:Alone:go",
                "rules.py:34 rules -> rules.py rules:Error:describe",
                // a keyword argument, and starred arguments passed on through *args
                "rules.py:18 rules:run -> rules.py rules:target",
                "rules.py:20 rules:forward -> rules.py rules:run",
                "rules.py:18 rules:run -> rules.py rules:other",
                // a function returned by a call
                "rules.py:26 rules -> rules.py rules:other",
                // a submodule reached through the package that "import app.util" binds
                "rules.py:28 rules -> app/util.py util:build")), edges::toString);
    }

    @Test
    @Timeout(30)
    void recursionAndCircularImportsEnd() throws IOException {
        // a imports b and b imports a, and fb calls itself, so both an import cycle and a
        // recursive call are in play.
        write("b.py", "import a", "def fb(n):", "    return fb(n)");
        final Path a = write("a.py", "import b", "b.fb(1)");

        final List<String> edges = analyse(Language.Python, a, log);

        // Import edges appear in both directions, along with fb's call to itself.
        assertTrue(edges.containsAll(List.of(
                "a.py:1 a -> b.py b",
                "b.py:1 b -> a.py a",
                "a.py:2 a -> b.py b:fb",
                "b.py:3 b:fb -> b.py b:fb")), edges::toString);
    }
}
