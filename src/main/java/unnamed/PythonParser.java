/*
 * Parses Python by running an external script that prints the file's tree as JSON, which Gson
 * turns into node objects using type tags. The python command and the script process are chosen on
 * the first parse and reused after that. parseFile resolves a working directory through
 * PythonEnvironment for the file's folder, while parseInDir uses a given one. Post-processing
 * marks constructors, and a syntax error is recognised from the process failure's messages.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.Consumer;

import lombok.val;

public final class PythonParser extends FileParser {

    private static final String syntaxErrorName = "SyntaxError";
    private static String windowsRunScript = "run.bat";
    private static String unixRunScript = "run.sh";

    private final File pythonDir;
    private final Consumer<String> logger;
    private ScriptProcess process;
    private final Gson gson = createGsonInstance();

    private String pythonCommand;
    private String workingDir;

    @SuppressWarnings("unchecked")
    private static Gson createGsonInstance() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(Attribute.class,"literalType")
                        .registerSubtype(IntLiteral.class, "INT")
                        .registerSubtype(StringValue.class, "STR")
                        .registerSubtype(BytesLiteral.class, "BYTES")
                        .registerSubtype(BooleanLiteral.class, "BOOL")
                        .registerSubtype(NoneLiteral.class, "NONE")
                        .registerSubtype(NumberLiteral.class, "FLOAT"))

                .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(ScopeNode.class, "node_type")
                        .registerSubtype(BlockNode.class, "FILE")
                        .registerSubtype(ClassScope.class, "CLASS")
                        .registerSubtype(FunctionDecl.class, "METHOD"))

                .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(CfgNode.class,"node_type")

                        .registerSubtype(BlockNode.class,"FILE")
                        .registerSubtype(FunctionDecl.class,"METHOD")
                        .registerSubtype(ClassScope.class,"CLASS")
                        .registerSubtype(Attribute.class,"LITERAL")
                        .registerSubtype(Identifier.class,"IDENTIFIER")
                        .registerSubtype(BinaryNode.class,"ASSIGNMENT")
                        .registerSubtype(DeclNode.class,"DEFAULT_ASSIGNMENT")
                        .registerSubtype(ExpressionNode.class,"UNPACK_ARG")
                        .registerSubtype(ExprNode.class,"IMPORT")
                        .registerSubtype(BranchNode.class,"IMPORT_ALL")
                        .registerSubtype(PropertyAccess.class,"MEMBER_EXPRESSION")
                        .registerSubtype(CompositeNode.class,"COMPOSITE")
                        .registerSubtype(WrapperNode.class,"RETURN")
                        .registerSubtype(Call.class,"METHOD_INVOCATION")
                        .registerSubtype(NamedNode.class,"TYPE_IDENTIFIER")).create();
    }

    protected PythonParser(Consumer<String> logConsumer) {
        pythonDir = new File("python");
        logger = logConsumer;
    }

    @Override
    protected final BlockNode parseSource(Path file) {
        if (pythonCommand == null) {
            pythonCommand = CollectionUtil.firstAvailable("python", "python3");
        }
        // Built once: the script path is chosen from the Windows and Unix candidates in the python
        // folder and then normalized.
        if (process == null) {
            String runScript = CollectionUtil.firstAvailable(pythonDir + File.separator + windowsRunScript,
                                                             pythonDir + File.separator + unixRunScript);
            runScript = CollectionUtil.normalizePath(runScript);
            val command = new ScriptProcess(runScript, logger);
            // Only the shell script takes the python command as an argument; the batch script gets
            // none.
            if (runScript.endsWith(unixRunScript)) {
                command.arguments.addAll(Collections.singletonList(pythonCommand));
            }

            process = command;
        }
        // Runs the script on this file with workingDir as set by parseFile or parseInDir, and
        // reads the JSON as the root BlockNode.
        String json = process.run(file.toString(), workingDir);
        return gson.fromJson(json, BlockNode.class);
    }

    @Override
    protected final void postProcess(ScopeNode result) {
        // marks constructors as constructors
        result.getRefNodes()
                .forEach(n -> {
                    // Matches methods named __init__ whose parent is a class, using the parents
                    // set by the earlier passes in annotate.
                    if (n instanceof FunctionDecl
                            && n.getParent() instanceof ClassScope
                            && ((FunctionDecl)n).getName().equals("__init__")) {
                        ((FunctionDecl)n).constructor = true;
                    }
                });
    }

    /**
     * Goes through FileParser.parseFile, so the PythonEnvironment lookup in this class's parseFile
     * is skipped and dir stays the working directory.
     */
    public final BlockNode parseInDir(String fileToParse, String dir) {
        workingDir = dir;
        return super.parseFile(fileToParse);
    }

    @Override
    public final BlockNode parseFile(String fileToParse) {
        String sourcesDir = new File(fileToParse).getParent();
        // The environment is enabled before resolving. A python command that was already chosen is
        // reused; otherwise one is picked the same way parseSource does.
        PythonEnvironment.enabled = true;
        workingDir = PythonEnvironment.resolve(pythonCommand == null ? CollectionUtil.firstAvailable("python", "python3") : pythonCommand, sourcesDir);
        return parsePath(Paths.get(fileToParse), false);

    }

    @Override
    protected final boolean isSyntaxError(Exception e) {
        // Only a ProcessFailure cause counts, which matches how the cache wraps exceptions thrown
        // by parseSource.
        if (e.getCause() == null || !(e.getCause() instanceof ProcessFailure)) {
            return false;
        }
        return ((ProcessFailure)e.getCause()).messages.contains(syntaxErrorName);
    }
}
