/*
 * Base for the language-specific parts of the dataflow analysis. The static create picks the
 * Python or JavaScript subclass. Subclasses supply the value resolver, the initial value, transfer
 * functions, parameter binding, the inclusion test and the source files. This class provides
 * identity defaults for adjust and resolveReference, module parsing through the FileParser, and
 * collection of argument values for a call.
 */
package unnamed;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Controls language-specific elements of a dataflow analysis.
 */
public abstract class LanguageAnalysis<V> {
    private static String superKeyword = "super";
    public final Options config;
    private final FileParser loader;

    public LanguageAnalysis(final Options config, final FileParser loader) {
        this.config = config;
        this.loader = loader;
    }

    /**
     * Synchronized on the class, so concurrent callers create analyses one at a time.
     */
    public synchronized static LanguageAnalysis<ScopeNode> create(final Language language, final String path,
                                                                  final Options options, final FileParser loader,
                                                                  final Predicate<File> fileFilter) {
        switch (language) {
            case Python:
                // With no loader, the shared Python parser is used and options are ignored. With a
                // loader but no options, fresh Options are created. The loader must be a
                // PythonParser, or the cast throws ClassCastException.
                if (loader == null) {
                    return new PythonAnalysis(path, (PythonParser) FileParser.getInstance(Language.Python));
                } else if (options == null) {
                    return new PythonAnalysis(path, (PythonParser) loader);
                } else {
                    return new PythonAnalysis(path, options, (PythonParser) loader);
                }
            case JavaScript:
                // Options, loader and filter are passed on unchanged, and fileFilter is used only
                // for this language. A null loader is handled inside JavaScriptAnalysis.
                return new JavaScriptAnalysis(options, loader, fileFilter);
            default:
                // A null language throws NullPointerException at the switch, before this case is
                // reached.
                throw new UnsupportedOperationException("Unsupported language " + language);
        }
    }

    /**
     * SolverState passes each type-entry context through this before looking it up, so a subclass
     * can adjust a context for a given scope.
     */
    public CallContext<V> adjust(final ScopeNode node, final CallContext<V> callContext) {
        return callContext;
    }

    public abstract ValueResolver<V> getResolver();

    /**
     * The value of a node that refers to a scope directly: that scope.
     */
    public ScopeNode resolveReference(final ScopeNode target) {
        return target;
    }

    /**
     * Creates the initial value for the fixpoint iteration.
     */
    public abstract CallContext<V> getInitialValue();

    /**
     * Creates a transfer function for a given node.
     */
    public abstract Transfer<CallContext<V>> computeTransfer(CfgNode n, ScopeResolver<V> resolver);

    /**
     * Bind all values to the parameters of the given function.
     */
    public abstract List<Binding<V>> bindArguments(final FunctionDecl stmt, final Call c, final List<Set<V>> args);

    /**
     * If false, do not follow calls to this scope node
     */
    public abstract boolean isIncluded(final ScopeNode function);

    public abstract void apply(final CallContext<V> value, final CallKey p, final ScopeNode source);

    /**
     * getModule is called for every source file on each call. Results are collected into a set, so
     * equal modules collapse into one.
     */
    public Set<BlockNode> getModules() {
        final FileSupplier srcFiles = getSourceFiles();
        return srcFiles.get().stream().map(f -> {
                return getModule(f.getAbsolutePath());
            }).collect(Collectors.toSet());
    }

    public BlockNode getModule(final String modulePath) {
        return loader.parseFile(modulePath);
    }

    protected final BlockNode loadModule(final String location) {
        // Unlike getModule, this goes through parsePath with a Path built from the location
        // string.
        return loader.parsePath(Paths.get(location), true);
    }

    protected abstract FileSupplier getSourceFiles();

    public abstract Set<V> collectReceiverValues(final Call stmt, final ScopeNode scope,
                                         final CallContext<V> value);

    /**
     * Returns one value set per argument, in call order; ArgumentBinder.bindArguments later slices
     * this list. The key must be a Call.
     */
    public final List<Set<V>> collectArgumentValues(final CallKey p, final CallContext<V> value) {
        assert p instanceof Call;
        final Call call = (Call)p;
        final List<Set<V>> result = new ArrayList<>();
        for (final CfgNode argument : call.getArguments()) {
            result.add(collectValuesFor(argument, value));
        }
        return result;
    }

    /**
     * PythonAnalysis overrides this to expand unpacked arguments.
     */
    protected Set<V> collectValuesFor(final CfgNode argument, final CallContext<V> value) {
       return getResolver().resolve(argument, value);
    }
}
