/*
 * Groups several nodes into one. Its children are the live member list, so passes walking
 * getChildren visit each part, and changes to the list show up in the walk.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group of nodes that stands as one, such as the parts of a compound statement.
 */
public final class CompositeNode extends CfgNode {
    public List<CfgNode> children = new ArrayList<>();

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

    @Override
    public Collection<CfgNode> getChildren() {
        return children;
    }
}
