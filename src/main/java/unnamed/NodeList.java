/*
 * A node holding an ordered, mutable list of children. getChildren returns that same list, so
 * changes made through it or through the public field show up in both. toString prints the
 * children.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class NodeList extends CfgNode {

    public List<CfgNode> children = new ArrayList<>();

    @Override
    public final Collection<CfgNode> getChildren() {
        return children;
    }
    @Override
    public final String toString() {
        return children.toString();
    }
    @Override
    public final <T,R> T accept(final NodeVisitor<T,R> v, final R param) {
        return v.visit(this, param);
    }

}
