/*
 * A leaf node with package-private name and label fields, which this class never sets. It has no
 * children and dispatches to the visitor's NamedNode overload.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

public class NamedNode extends CfgNode {
    String name;
    String label;

    @Override
    public final <T,R> T accept(final NodeVisitor<T,R> v, final R param) {
        return v.visit(this, param);
    }

    @Override
    public final Collection<CfgNode> getChildren() {
        return Collections.emptyList();
    }
}
