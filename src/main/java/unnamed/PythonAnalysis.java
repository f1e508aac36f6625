/*
 * Python side of the type analysis. Modules are parsed relative to the root name, and source files
 * come from SourceFiles.files. Arguments are bound by a VarargsBinder given the first WSCollection
 * node found in the modules. Unpacked expression arguments are resolved to WSCollection instances,
 * and each is replaced by the values of its items.
 */
package unnamed;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class PythonAnalysis extends TypeAnalyzer {
    private final String rootName;
    private PythonParser parser;

    public PythonAnalysis(final String rootName, final PythonParser loader) {
        // Fresh default Options are used.
        this(rootName, new Options(), loader);
    }

    public PythonAnalysis(final String rootName, final Options options, final PythonParser loader) {
        super(options, loader);
        this.rootName = rootName;
        this.parser = loader;
    }

    @Override
    public final BlockNode getModule(final String modulePath) {
        return parser.parseInDir(modulePath, rootName);
    }

    @Override
    public final List<Binding<ScopeNode>> bindArguments(final FunctionDecl stmt, final Call c,
            final List<Set<ScopeNode>> args) {
        // Look up the collection node in the modules
        final ScopeNode vararg = getModules()
                .stream()
                .map(m -> m.findNodeByName("WSCollection"))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        return new VarargsBinder(vararg)
                .bindArguments(stmt, c, args);
    }

    @Override
    public final Set<BlockNode> getModules() {
        final FileSupplier srcFiles = getSourceFiles();
        return srcFiles.get().stream().map(f -> {
                return getModule(f.getAbsolutePath());
            }).collect(Collectors.toSet());
    }

    @Override
    protected final FileSupplier getSourceFiles() {
        return SourceFiles.files;
    }

    @Override
    protected final Set<ScopeNode> collectValuesFor(final CfgNode argument, final CallContext<ScopeNode> value) {
        if (argument instanceof ExpressionNode) {
            // The expression must be an Identifier, otherwise the cast throws. Only instances
            // named WSCollection add values, namely those under "items". An expression that
            // resolves to none of them gives an empty set.
            final Identifier c = (Identifier) ((ExpressionNode) argument).expression;
            final Set<ScopeNode> instances = getResolver().resolveNode(c, value);
            final Set<ScopeNode> results = instances.stream()
                    .filter(i -> i.getName().equals("WSCollection"))
                    .map(i -> value.valuesOf(i, "items"))
                    .flatMap(Set::stream) // Conversion to elements of the collection
                    .collect(Collectors.toSet());
            return results;
        }
        return super.collectValuesFor(argument, value);
    }

    @Override
    public final boolean isIncluded(final ScopeNode function) {
        if (function instanceof ExitNode) {
            throw new NullPointerException();
        }
        // Every node other than an ExitNode is followed.
        return true;
    }
}
