/*
 * Builds tiny AR graphs by hand, runs CallGraphBuilder on them and checks the resulting targets,
 * callers and per-file call sites. Files get their methods and calls through constructors, and
 * callOf makes a call whose callee port already holds the method, so no source is parsed. The
 * cases are a same-file call, an import of a path that does not exist, several entries solved at
 * once, and two files importing each other.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.OutDataPort;
import org.whitesource.analysis.ar.nodes.VariableName;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/** Tests of CallGraphBuilder on small AR graphs. */
@Timeout(10)
final class CallGraphBuilderTest {

    /**
     * Puts the entry file after the others, gives only it an empty TypeAnalysisState, and keeps
     * the graph the builder hands to the callback; the AtomicReference lets the lambda store it,
     * and the callback returns false.
     */
    private static CallGraph solve(ARFile file, ARFile... others) {
        List<ARFile> files = new ArrayList<>(List.of(others));
        files.add(file);
        AtomicReference<CallGraph> graph = new AtomicReference<>();
        new CallGraphBuilder(message -> { }, new AnalysisContext(files), g -> {
            graph.set(g);
            return false;
        }).solve(Set.of(file.getEntry()), Map.<ARType, AnalysisState>of(file, new TypeAnalysisState()));
        return graph.get();
    }

    @Test
    void linksMethodCalledInSameFile() {
        ARFile file = new ARFile("main.py");
        ARMethod method = new ARMethod(file, "f", false, false);
        MethodInvocation call = callOf(file, method);

        assertEquals(Set.of(method), solve(file).targets);
        assertEquals(Set.of(call), method.getEntry().getCallers());
        assertEquals(Set.of(method), file.getCallSites().get(call));
    }

    @Test
    void importOfMissingFileGetsNoTarget() {
        ARFile file = new ARFile("main.py");
        Import missing = new Import(file, "no/such/dir/lib.py");

        assertTrue(solve(file).targets.isEmpty());
        // An unresolved import still gets a call-site entry, but an empty one.
        assertTrue(file.getCallSites().get(missing).isEmpty());
    }

    @Test
    void solvesSeveralEntriesQueuedAtOnce() {
        ARFile a = new ARFile("a.py");
        ARFile b = new ARFile("b.py");
        ARMethod fa = new ARMethod(a, "fa", false, false);
        ARMethod fb = new ARMethod(b, "fb", false, false);
        MethodInvocation callOfFa = callOf(a, fa);
        MethodInvocation callOfFb = callOf(b, fb);

        // Both entries are queued in one solve, each with its own empty state, and each file's
        // call must still be resolved.
        new CallGraphBuilder(message -> { }, new AnalysisContext(List.of(a, b)), g -> false).solve(Set.of(a.getEntry(), b.getEntry()),
                Map.<ARType, AnalysisState>of(a, new TypeAnalysisState(), b, new TypeAnalysisState()));

        assertEquals(Set.of(fa), a.getCallSites().get(callOfFa));
        assertEquals(Set.of(fb), b.getCallSites().get(callOfFb));
    }

    private static MethodInvocation callOf(ARFile file, ARMethod method) {
        // The callee port holds the method as its data, so the call's callee value is the method
        // itself.
        OutDataPort callee = new OutDataPort();
        callee.setData(Set.of(method));
        return new MethodInvocation(file, new VariableName(method.getName()), List.of(), new InDataPort(callee));
    }

    @Test
    void circularImportsAreSolved(@TempDir Path dir) throws Exception {
        // Both files are created on disk under a temporary directory so each import can resolve,
        // unlike the missing path above; a imports b while b imports a, and the solve must still
        // end within the class timeout and link every call.
        ARFile a = new ARFile(Files.createFile(dir.resolve("a.py")).toString());
        ARFile b = new ARFile(Files.createFile(dir.resolve("b.py")).toString());
        ARMethod fa = new ARMethod(a, "fa", false, false);
        ARMethod fb = new ARMethod(b, "fb", false, false);
        Import importOfB = new Import(a, b.getName());
        MethodInvocation callOfFa = callOf(a, fa);
        Import importOfA = new Import(b, a.getName());
        MethodInvocation callOfFb = callOf(b, fb);

        solve(a, b);

        assertEquals(Set.of(b), a.getCallSites().get(importOfB));
        assertEquals(Set.of(a), b.getCallSites().get(importOfA));
        assertEquals(Set.of(fa), a.getCallSites().get(callOfFa));
        assertEquals(Set.of(fb), b.getCallSites().get(callOfFb));
    }
}
