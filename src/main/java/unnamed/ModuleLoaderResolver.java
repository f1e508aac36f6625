/*
 * Resolves module names through a ModuleLoader. The constructor compiles every regular file under
 * the root to obtain that loader. resolve then maps a name relative to a search path onto a path,
 * or returns null when the loader finds no module.
 */
package unnamed;

import com.google.javascript.jscomp.deps.ModuleLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ModuleLoaderResolver extends ModuleResolver {

    private final ModuleLoader moduleLoader;

    public ModuleLoaderResolver(final Path root) {
        super(root);

        final ClosureCompiler compiler = new ClosureCompiler();
        // Files.walk visits every depth below root, and try-with-resources closes the stream.
        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> paths = stream
                    .filter(p -> Files.isRegularFile(p))
                    .collect(Collectors.toList());
            compiler.compileFiles(paths, root);
            moduleLoader = compiler.compiler.getModuleLoader();
        } catch (IOException e) {
            // sneakyThrow itself throws the IOException unchecked. The throw keyword lets the
            // compiler see that the block ends here, so moduleLoader counts as assigned.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final Path resolve(final String moduleName, final Path searchPath) {
        final ModuleLoader.ModulePath basePath = moduleLoader.resolve(searchPath.toString());
        // The module name is passed as both name arguments, and the position arguments are -1.
        final ModuleLoader.ModulePath modulePath = basePath.resolveJsModule(moduleName, moduleName, -1, -1);
        if (modulePath == null)
            return null;
        else
            return Paths.get(modulePath.toString());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no checked exception is declared.
        // The cast is erased, so the original IOException propagates unchanged.
        throw (T) thrown;
    }
}
