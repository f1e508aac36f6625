package unnamed;

import java.nio.file.Path;

/**
 * Resolves a module name to a path, based on a search path.
 */
public abstract class ModuleResolver {
    public Path root;

    /**
     * The root is stored as an absolute path.
     */
    public ModuleResolver(final Path root) {
        this.root = root.toAbsolutePath();
    }

    public abstract Path resolve(final String moduleName, final Path searchPath);
}
