/*
 * Turns a source file into an annotated BlockNode tree, with one shared parser per language held
 * in a static map. Subclasses supply parseSource, syntax-error detection and a post-processing
 * step. parsePath caches results by canonical path and translates failures into
 * FileParseException, RuntimeException or ParseException. After parsing, annotate runs fixed
 * passes in order: parent assignment, owner linking, building unbuilt scopes, scope assignment,
 * assignment collection per scope, post-processing, then identifier collection.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.val;
import org.apache.commons.io.FileUtils;

public abstract class FileParser {

    private static Consumer<String> logConsumer = s -> {};
    private static final Map<Language, FileParser> instances = new HashMap<>();
    private static String tempDir = FileUtils.getTempDirectory().getAbsolutePath();

    private final AssignmentCollector assignmentCollector = new AssignmentCollector();
    /**
     * Keyed by canonical path, so two spellings of one file, such as ./a.py and a.py, share an
     * entry.
     */
    private Cache<Path, BlockNode> fileCache = CacheBuilder.newBuilder().concurrencyLevel(1).build();
    /**
     * Stays null until resetState runs; both factory methods call it before returning, so annotate
     * can use it.
     */
    private VisitorRunner collectorRunner;
    private ScopeAssigner scopeAssigner = new ScopeAssigner();
    private ParentAssigner parentAssigner = new ParentAssigner();
    private ParentLinker parentLinker = new ParentLinker();
    public Path sourceRoot;

    /**
     * Built lazily on the first request with a null logger; after that, the same instance is
     * returned for that language.
     */
    public static synchronized FileParser getInstance(Language language) {
        if (!instances.containsKey(language)) {
            instances.put(language, createAndReset(language, null));
        }
        return instances.get(language);
    }

    /**
     * Drops the stored instance and returns a new one that is not stored, so a later getInstance
     * builds yet another.
     */
    public static synchronized FileParser resetForLanguage(Language language) {
        instances.remove(language);
        return createAndReset(language, logConsumer);
    }

    private static FileParser createAndReset(Language language, Consumer<String> logConsumer) {
        switch (language) {
            case JavaScript:    return createNodeInstance(logConsumer);
            case Python:        return createPythonInstance(logConsumer);
            default: throw new UnsupportedOperationException("Unsupported language " + language);
        }
    }

    /**
     * Replaces the cache and every pass object so nothing from earlier parses carries over. The
     * assignment collector itself is reused.
     */
    public final void resetState() {
        fileCache = CacheBuilder.newBuilder().concurrencyLevel(1).build();
        scopeAssigner = new ScopeAssigner();
        parentAssigner = new ParentAssigner();
        parentLinker = new ParentLinker();
        collectorRunner = new VisitorRunner(assignmentCollector);
    }

    public BlockNode parseFile(String filePath) {
        return parsePath(Paths.get(filePath), false);
    }

    /**
     * Starts the compiler to parse a given file. The result is preprocessed and
     * cached in memory given that canonicalizedNormalPath is set to false.
     * @param file              Path to file to parse
     * @param canonicalizedNormalPath  whether the file is sent in a canonicalized and normalized way. Unless there is a
     *                          real reason to use it and it is known for sure that the path is canonicalized and
     *                          normalized, this should be false
     */
    public final BlockNode parsePath(Path file, boolean canonicalizedNormalPath) {
        if (file == null) throw new NullPathException("Filepath cannot be null or empty");
        try {
            // With true, the path is taken as already canonical and the cache is bypassed, so the
            // file is parsed and annotated anew on every call.
            if (canonicalizedNormalPath) {
                return parseAndAnnotate(file);
            }
            else {
                Path canonicalNormalPath = new File(file.toFile().getCanonicalPath()).toPath();
                // Guava's Cache.get wraps the loader's exception, which is why the handlers below
                // inspect getCause. A failed load is not stored, so the next call parses again.
                return fileCache.get(canonicalNormalPath, () -> parseAndAnnotate(file));            }
        } catch (Exception e) {
            if (isSyntaxError(e)) {
                throw new FileParseException(file.toString(), e);
            }
            else if (e.getCause() instanceof RuntimeException && !(e.getCause() instanceof ProcessFailure)) {
                throw new RuntimeException(e.getCause());
            }
            else {
                String message = String.format("Couldn't parse file at %s. Details = %s", file, e.getMessage());
                throw new ParseException(message, e);
            }
        }
    }

    protected abstract boolean isSyntaxError(Exception e);

    private BlockNode parseAndAnnotate(Path file) {
        BlockNode result = parseSource(file);
        annotate(result);
        return result;
    }

    private void annotate(BlockNode result) {
        result.accept(parentAssigner, null);
        result.accept(parentLinker, null);
        finalizeScopes(result);
        result.accept(scopeAssigner, null);
        collectorRunner.runOn(result);
        postProcess(result);
        collectIdentifiers(result);
    }

    /**
     * Recurses through child scopes. In each one, every Identifier among its ref nodes becomes a
     * VariableName2 in usedLabels, so repeated names collapse to one entry.
     */
    protected void collectIdentifiers(ScopeNode result) {
        Set<VariableName2> identifiers = result.getRefNodes()
                .stream()
                .filter(n -> n instanceof Identifier)
                .map(i -> (Identifier)i)
                .map(VariableName2::fromIdentifier)
                .collect(Collectors.toSet());

        result.usedLabels.addAll(identifiers);
        result.getChildren().forEach(this::collectIdentifiers);
    }

    protected abstract void postProcess(ScopeNode result);

    protected abstract BlockNode parseSource(Path file);

    /**
     * Gathers the scope nodes other than Attribute from the tree, plus the root itself, and builds
     * only those not already built, so each build runs at most once here.
     */
    private static void finalizeScopes(BlockNode result) {
        Set<ScopeNode> scopes = result.getRefNodes().stream()
                                                    .filter(n -> n instanceof ScopeNode)
                                                    .filter(n -> !(n instanceof Attribute))
                                                    .map(n -> (ScopeNode)n)
                                                    .collect(Collectors.toSet());

        scopes.add(result);
        for (val scope : scopes) {
            if (!scope.built) {
                scope.build();
            }
        }
    }

    private static PythonParser createPythonInstance(Consumer<String> logger) {
        PythonParser parser = new PythonParser(logger);
        parser.resetState();
        return parser;
    }

    private static JavaScriptParser createNodeInstance(Consumer<String> logger){
        val parser = new JavaScriptParser();
        parser.resetState();
        return parser;
    }
}
