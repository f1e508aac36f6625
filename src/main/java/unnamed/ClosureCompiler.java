/*
 * Sets up one Closure compiler with Node-style module resolution and BUNDLE-level options, and
 * exposes helpers around it: building a control-flow graph for a node, listing the top-level
 * functions of a parsed script, and compiling a list of files relative to a source root. Problems
 * reported during a parse or compile land in the errors set through the options' error handler, so
 * callers read that set afterwards.
 */
package unnamed;

import com.google.javascript.jscomp.BlackHoleErrorManager;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.ControlFlowAnalysis;
import com.google.javascript.jscomp.ControlFlowGraph;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.jscomp.deps.ModuleLoader;
import com.google.javascript.rhino.Node;
import com.google.javascript.rhino.Token;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.val;
import org.apache.commons.io.FileUtils;

/**
 * Wraps a Closure compiler and collects the errors it reports.
 */
public final class ClosureCompiler {

    public final com.google.javascript.jscomp.Compiler compiler;
    /**
     * The handler reads this field at report time, so replacing the set starts a fresh collection
     * for the next parse.
     */
    public Set<String> errors = new HashSet<>();

    public ClosureCompiler() {
        com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler();
        CompilerOptions options = new CompilerOptions();
        options.setModuleResolutionMode(ModuleLoader.ResolutionMode.NODE);
        CompilationLevel.BUNDLE.setOptionsForCompilationLevel(options);
        options.setErrorHandler((level, error) -> errors.add(error.toString()));
        // The error manager discards reports, so the handler's set is the place to look for them.
        compiler.setErrorManager(new BlackHoleErrorManager());

        compiler.initOptions(options);
        this.compiler = compiler;
    }

    public final ControlFlowGraph<Node> getCfg(Node node) {
        return ControlFlowAnalysis.getCfg(compiler, node);
    }

    /**
     * Returns only direct children that are functions. For a module, the MODULE_BODY under the
     * script is scanned; for a function node, its child at index 2, the body, is scanned. A script
     * without children yields an empty list.
     */
    public static List<Node> getFunctions(Node script) {
        List<Node> functions = new ArrayList<>();
        if (script.hasChildren()) {
            Node file = script;
            if (file.getFirstChild().getToken() == Token.MODULE_BODY){
                file = file.getFirstChild();
            }
            else if (file.getToken() == Token.FUNCTION) {
                file = file.getChildAtIndex(2);
            }
            for (int i = 0; i < file.getChildCount(); i++) {
                Node element = file.getChildAtIndex(i);
                if (element.isFunction()) {
                    functions.add(element);
                }
            }
        }
        return functions;
    }

    /**
     * Each file is read as UTF-8 and named by its path relative to the source root, so
     * root/src/a.js becomes src/a.js. A read failure aborts the whole call as an
     * UncheckedIOException. The compiler's own options get the root as the single module root
     * before compiling with no externs.
     */
    public final Result compileFiles(List<Path> files, Path canonSourceRoot) {
        List<SourceFile> inputs = files.stream()
                .map(path -> {
                    try {
                        val fileData = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);
                        val relativePath = canonSourceRoot.relativize(path).toString();
                        return SourceFile.fromCode(relativePath, fileData);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }).collect(Collectors.toList());

        CompilerOptions options = compiler.getOptions();
        options.setModuleRoots(Collections.singletonList(canonSourceRoot.toString()));
        return compiler.compile(Collections.emptyList(), inputs, options);
    }
}
