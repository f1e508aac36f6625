/*
 * JavaScript side of the type analysis. Modules are parsed by the shared JavaScript FileParser, or
 * by the given loader when there is one. Arguments are bound by the plain ArgumentBinder, and
 * fileFilter decides which functions are followed. This class supplies an empty list of source
 * files.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public final class JavaScriptAnalysis extends TypeAnalyzer {

    /**
     * The initializer always runs, and the constructor then replaces the value whenever a non-null
     * loader is passed.
     */
    private FileParser moduleLoader = FileParser.resetForLanguage(Language.JavaScript);
    private Predicate<File> fileFilter;

    public JavaScriptAnalysis(final Options options, final FileParser loader, final Predicate<File> fileFilter) {
        super(options, loader);
        this.fileFilter = fileFilter;
        if (loader != null)
            this.moduleLoader = loader;
    }

    @Override
    public final BlockNode getModule(final String modulePath) {
        return moduleLoader.parseFile(modulePath);
    }

    @Override
    public final List<Binding<ScopeNode>> bindArguments(final FunctionDecl stmt, final Call c,
            final List<Set<ScopeNode>> argValues) {
        return new ArgumentBinder().bindArguments(stmt, c, argValues);
    }

    @Override
    protected final FileSupplier getSourceFiles() {
        return Collections::emptyList;
    }

    @Override
    public final boolean isIncluded(final ScopeNode function) {
        // Block nodes are always followed. Other scopes pass when no filter is set, or when the
        // filter accepts a File built from the scope's describe() text.
        return function instanceof BlockNode || fileFilter == null || fileFilter.test(new File(function.describe()));
    }
}
