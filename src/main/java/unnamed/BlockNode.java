/*
 * Represents one source file as a scope, and visitors handle it through their own overload for it.
 */
package unnamed;

import com.google.common.io.Files;

/**
 * The scope of a whole source file.
 */
public final class BlockNode extends ScopeNode {
    /** The file's path. */
    String path;

    BlockNode() {
    }

    public BlockNode(final String path) {
        this.path = path;
        // Drops the directories and the last extension, so a path such as "src/app.py" gives the
        // name "app".
        this.name = Files.getNameWithoutExtension(path);
    }

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }
}
