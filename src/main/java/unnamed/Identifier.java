package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * A name.
 */
public class Identifier extends CfgNode {
    public String name;

    Identifier() {
    }

    public Identifier(final String name) {
        this.name = name;
    }

    @Override
    public final <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

    @Override
    public final Collection<CfgNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public final String toString() {
        return name;
    }
}
