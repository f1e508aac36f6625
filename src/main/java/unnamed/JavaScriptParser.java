package unnamed;

import com.google.common.base.Throwables;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.rhino.Node;
import com.whitesource.transpiler.Transpiler;
import com.whitesource.transpiler.babel.BabelConfiguration;
import com.whitesource.transpiler.babel.NodeJsBabelTranspiler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Parses JavaScript by transpiling with Babel, parsing the output with the Closure compiler, then
 * converting that tree to a BlockNode.
 */
public final class JavaScriptParser extends FileParser {

    static String syntheticPrefix = "SYNTHETIC ";

    private final Transpiler transpiler;
    private final ClosureCompiler compilerWrapper;
    private Consumer<String> logger;

    public JavaScriptParser() {
        this(new NodeJsBabelTranspiler());
    }

    private JavaScriptParser(Transpiler transpiler) {
        this.transpiler = transpiler;
        this.compilerWrapper = new ClosureCompiler();
    }

    @Override
    public final boolean isSyntaxError(Exception e) {
        // Babel refusing the file names a SyntaxError in the transpiler's message; Closure's parse
        // errors come as ClosureParseException.
        Throwable cause = Throwables.getRootCause(e);
        return cause instanceof ClosureParseException
                || cause instanceof IOException && String.valueOf(cause.getMessage()).contains("SyntaxError");
    }

    @Override
    public final void postProcess(ScopeNode result) {
    }

    @Override
    public final BlockNode parseSource(Path file) {
        Transpiler.Result transpileResult = transpile(file);

        // Parses the transpiled file, not the original. Parse errors arrive through the wrapper's
        // error handler rather than as exceptions, so a new set collects this file's and is checked
        // afterwards.
        compilerWrapper.errors = new HashSet<>();
        Node closureNodeResult = compilerWrapper.compiler.parse(SourceFile.fromFile(transpileResult.getTranspiledFile().toFile().getAbsolutePath()));
        if (!compilerWrapper.errors.isEmpty()) {
            throw new ClosureParseException(compilerWrapper.errors);
        }

        ScriptNodeConverter converter = new ScriptNodeConverter(compilerWrapper, file, transpileResult);

        // Module imports are resolved only when a source root is set.
        if (sourceRoot != null) {
            converter.resolver = new ModuleLoaderResolver(sourceRoot);
        }

        BlockNode block = (BlockNode) converter.convert(closureNodeResult);
        List<ScopeNode> scopeNodes = block.getDescendants();

        // the file scope is handled together with its nested scopes
        scopeNodes.add(block);
        // Flattening is turned off before each scope's CFG is reordered.
        for (ScopeNode scopeNode : scopeNodes) {
            scopeNode.flattenEnabled = false;
            scopeNode.reorderCfg();
        }

        return block;
    }

    private Transpiler.Result transpile(Path file) {
        try {
            // IOException is rethrown unchecked with the file path in the message.
            return transpiler.transpile(file, BabelConfiguration.REACT_CONF_FOR_NODEJS_BABEL);
        } catch (IOException e) {
            throw new RuntimeException("Failed transpiling " + file, e);
        }
    }

}
