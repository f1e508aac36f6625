/*
 * Static helpers: looking up the scope that declares a name, finding the first usable file or
 * command, normalising paths, and joining collections in order.
 */
package unnamed;

import org.whitesource.analysis.ar.nodes.ARType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Small helpers shared by the parsers and the solvers.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * The nearest of the scope and its enclosing scopes that declares the name, or null.
     */
    public static ScopeNode findDeclaring(final ScopeNode scope, final String name) {
        // Walks outward through getParent, so an inner declaration shadows an outer one with the
        // same name.
        for (ScopeNode s = scope; s != null; s = s.getParent()) {
            if (s.getDeclaredNames().contains(name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * The innermost of the type and its enclosing types whose scope declares the name, or null.
     */
    public static ARType ownerOf(final ARType type, final String name) {
        // Checks each type's own scope before the scope of the type that encloses it.
        for (ARType owner = type; owner != null; owner = owner.getParent()) {
            if (owner.getScope().contains(name)) {
                return owner;
            }
        }
        return null;
    }

    /**
     * The first candidate that is an existing file or a command on the PATH, or null.
     */
    public static String firstAvailable(final String... candidates) {
        final String[] path = System.getenv().getOrDefault("PATH", "").split(File.pathSeparator);
        for (final String candidate : candidates) {
            // A candidate that is an existing regular file wins before PATH is searched, and a
            // relative candidate is resolved against the working directory.
            if (new File(candidate).isFile()) {
                return candidate;
            }
            for (final String dir : path) {
                // Returns the candidate as it was given, not the directory where it was found, and
                // tries the candidates in argument order.
                if (new File(dir, candidate).canExecute()) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public static String normalizePath(final String path) {
        // Makes the path absolute against the working directory and removes "." and ".." parts, so
        // "a/../b.py" becomes the working directory plus "/b.py"; symbolic links are not resolved.
        return new File(path).toPath().toAbsolutePath().normalize().toString();
    }

    /** Both collections' elements in order, each once. */
    public static <T> Collection<T> union(final Collection<? extends T> first, final Collection<? extends T> second) {
        // Keeps the first occurrence of each element; for example, [a, b] and [b, c] give [a, b,
        // c].
        final Collection<T> result = new LinkedHashSet<>(first);
        result.addAll(second);
        return result;
    }

    /** Both collections' elements in order. */
    public static <T> List<T> concat(final Collection<? extends T> first, final Collection<? extends T> second) {
        // Keeps duplicates; for example, [a, b] and [b, c] give [a, b, b, c].
        final List<T> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }
}
