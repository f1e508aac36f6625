/*
 * Drives the analysis through the calls a library user has besides Main.main: a solve halted by a
 * termination predicate, a per-edge listener on CallGraphBuilder2, a file filter handed to
 * Main.run, single-file parsing into a BlockNode, and the JSON serialization and copying of
 * AnalysisState2. Sample projects are found by paths relative to the working directory, so the
 * tests must run from the project root. Each test builds its parsers with FileParser.getInstance
 * and records logger output in the log field, which some tests compare exactly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The calls the code offers a library user beside the start. */
final class LibraryCallsTest {
    /**
     * Relative, so it resolves against the working directory; Analyzer gets it as the project root
     * string.
     */
    private static final Path JS = Path.of("src/test/resources/samples/js");
    /**
     * Made absolute because parseFileGivesTheBlockWithItsScopesAndStatements expects describe() to
     * return exactly the string the file was parsed from.
     */
    private static final Path SHAPES = Path.of("src/test/resources/samples/python/shapes.py").toAbsolutePath();
    /**
     * JUnit's default per-method lifecycle gives every test a new instance, so this list starts
     * empty in each test and exact comparisons of the log hold.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * Keeps the order of the scopes, so assertions on the result also check source order.
     */
    private static List<String> names(final List<? extends ScopeNode> scopes) {
        return scopes.stream().map(ScopeNode::getName).collect(Collectors.toList());
    }

    @Test
    void terminationPredicateStopsTheSolveWhichStillReturns() {
        final FileParser loader = FileParser.getInstance(Language.JavaScript);
        // The predicate becomes true once progress.steps reaches 3, so on this sample the solve is
        // cut short before it would finish on its own.
        final Analyzer analyzer = new Analyzer(Language.JavaScript, JS.toString(), new Options(), log::add, loader,
                progress -> progress.steps >= 3, null);

        final SolverResult<ScopeNode> result = analyzer.solve(List.of(loader.parseFile(JS.resolve("index.js").toString())));

        assertNotNull(result);
        // The exact match shows that stopping logs one INFO line and nothing else, while the
        // non-null result above shows solve still returns rather than throwing.
        assertEquals(List.of("[INFO] Stopping call graph construction due to termination predicate."), log);
    }

    @Test
    void listenerHearsEachEdgeOnce(@TempDir final Path project) throws IOException {
        // One declaration and one top-level call, so the only possible edge runs from the file
        // scope "single" to g.
        final Path single = Files.write(project.resolve("single.js"), List.of("function g() {}", "g();"));
        final FileParser loader = FileParser.getInstance(Language.JavaScript);
        final LanguageAnalysis<ScopeNode> analysis = LanguageAnalysis.create(Language.JavaScript, project.toString(), new Options(), loader, null);
        final List<String> heard = new ArrayList<>();

        // A predicate that is always false lets the solve run to the end; the listener turns each
        // (call, target) pair into "callerScope -> target" and the solve is seeded with the file
        // block's type entry.
        new CallGraphBuilder2<>(log::add, analysis, progress -> false, new CallTargetResolver(analysis.getResolver()),
                (call, target) -> heard.add(call.getScope().getName() + " -> " + target.getName()))
                .solve(Set.of(loader.parseFile(single.toString()).getTypeEntry()));

        // A list, not a set, so an edge reported again on a later pass would show up as a
        // duplicate and fail here.
        assertEquals(List.of("single -> g"), heard);
    }

    @Test
    void fileFilterStopsFollowingFunctionsWhoseCallsStillReachTheListener() throws Exception {
        final AnalysisOptions options = new AnalysisOptions();
        options.language = Language.JavaScript;
        options.rootFile = JS.resolve("index.js").toAbsolutePath().toFile();
        // Rejects util.js by its bare file name; every other file still passes.
        options.fileFilter = file -> !file.getName().equals("util.js");

        final List<String> edges = Main.run(options);

        // Edges read "file:line callerScope -> targetFile targetScope"; the call from index:main
        // into util:run is still reported although util.js is filtered.
        assertTrue(edges.contains("index.js:7 index:main -> util.js util:run"), edges::toString);
        // The call inside the filtered run is not followed, so run's own edge to inner is absent.
        assertFalse(edges.contains("util.js:2 util:run -> util.js util:inner"), edges::toString);
    }

    @Test
    void parseFileGivesTheBlockWithItsScopesAndStatements() {
        final BlockNode block = FileParser.getInstance(Language.Python).parseFile(SHAPES.toString());

        // The block describes itself by the path string it was parsed from.
        assertEquals(SHAPES.toString(), block.describe());
        // Top-level scopes come in source order, classes and functions mixed.
        assertEquals(List.of("Shape", "Circle", "square", "describe"), names(block.getChildren()));
        // Circle's first child is its __init__; the cast holds because that child is a
        // FunctionDecl with the constructor flag and parameter list checked below.
        final FunctionDecl init = (FunctionDecl) block.findNodeByName("Circle").getChildren().get(0);
        assertEquals("__init__", init.getName());
        assertTrue(init.constructor);
        assertEquals(List.of("self", "r"), init.params);
        // The control-flow list starts with a StubNode2 and ends with an EntryNode.
        assertTrue(block.cfg.get(0) instanceof StubNode2);
        assertTrue(block.cfg.get(block.cfg.size() - 1) instanceof EntryNode);
    }

    @Test
    void serializeGivesScopeAndMappingPerScope() {
        final BlockNode block = FileParser.getInstance(Language.Python).parseFile(SHAPES.toString());
        final AnalysisState2 state = new AnalysisState2();
        // Maps the name "square" in the module scope to the one function node of that name.
        state.addMapping(block, "square", Set.of(block.findNodeByName("square")));

        // The output is a JSON array with one object per scope that has mappings: a "Scope" object
        // carrying the scope's "Name" (the module name "shapes") and a "Mapping" object from each
        // name to an array of target objects.
        final JsonArray json = JsonParser.parseString(state.serialize()).getAsJsonArray();

        assertEquals(1, json.size());
        final JsonObject entry = json.get(0).getAsJsonObject();
        assertEquals("shapes", entry.getAsJsonObject("Scope").get("Name").getAsString());
        assertEquals("square", entry.getAsJsonObject("Mapping").getAsJsonArray("square").get(0)
                .getAsJsonObject().get("Name").getAsString());
    }

    @Test
    void stateCopiesAreIsolatedFromLaterWrites() {
        final BlockNode block = FileParser.getInstance(Language.Python).parseFile(SHAPES.toString());
        final ScopeNode square = block.findNodeByName("square");
        final AnalysisState2 state = new AnalysisState2();
        state.addMapping(block, "f", Set.of(square));
        // Copied before the second write, so each later change is made to one side only.
        final CallContext<ScopeNode> copy = state.copy();

        assertEquals(state, copy);
        state.addMapping(block, "g", Set.of(square));
        // After this the state holds f and g while the copy has had its only name reset; the copy
        // ends with no keys at all, and the two are no longer equal.
        copy.resetMapping(block, "f");

        assertEquals(Set.of("f", "g"), state.namesOf(block));
        assertTrue(copy.keys().isEmpty());
        assertNotEquals(state, copy);
    }
}
