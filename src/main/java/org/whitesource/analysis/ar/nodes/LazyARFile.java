/*
 * Stands for an imported file as a type whose entry and exit are its own until isReady first runs,
 * and the loaded file's after that. The first call fetches the file from the context, caching it
 * by path in a static map, then asks the import resolver once whether the import may be resolved.
 * It passes the file to one of the two callbacks. Later calls only return the stored answer.
 */
package org.whitesource.analysis.ar.nodes;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import unnamed.AnalysisContext;
import unnamed.ImportParseException;

/** The file of an import the resolver could not yet accept, loaded and decided on its first readiness check. */
public final class LazyARFile extends ARFile implements LazyType {
    /**
     * Shared by every instance, so imports of one path get the same ARFile until the map is
     * cleared.
     */
    private static final Map<Path, ARFile> LOADED = new HashMap<>();

    private final Path path;
    private final AnalysisContext context;
    private final Consumer<ARType> onFailure;
    private final Consumer<ARType> onSuccess;
    private final Import importNode;
    private ARFile file;
    private boolean decided;
    private boolean ready;

    public LazyARFile(Path path, AnalysisContext context, Consumer<ARType> onFailure, Consumer<ARType> onSuccess, Import importNode) {
        super(path.toString());
        this.path = path;
        this.context = context;
        this.onFailure = onFailure;
        this.onSuccess = onSuccess;
        this.importNode = importNode;
    }

    public static void cleanLazyARFileMapping() {
        synchronized (LOADED) {
            LOADED.clear();
        }
    }

    /**
     * Decides once: loads the file (shared by path until cleanLazyARFileMapping) and hands it to onSuccess
     * if the resolver now accepts the import, which makes this stand for the file, or else to onFailure. A
     * file that cannot be had leaves it unready, with its own empty body.
     */
    @Override
    public final boolean isReady() {
        if (!decided) {
            // Set before loading, so a failed load is not retried and every later call returns
            // false.
            decided = true;
            try {
                synchronized (LOADED) {
                    file = LOADED.computeIfAbsent(path, p -> context.fileFor(p.toString()));
                }
            } catch (ImportParseException e) {
                return false;
            }
            // Asked only after the file loaded, so a refused import still leaves the file stored
            // for the getters below.
            ready = context.importResolver().canResolveImport(importNode);
            (ready ? onSuccess : onFailure).accept(file);
        }
        return ready;
    }

    @Override
    public final ARTypeEntry getEntry() {
        // Once the load succeeds these forward to the loaded file, whether the resolver accepted
        // the import or not.
        return file == null ? super.getEntry() : file.getEntry();
    }

    @Override
    public final ARTypeExit getExit() {
        return file == null ? super.getExit() : file.getExit();
    }
}
