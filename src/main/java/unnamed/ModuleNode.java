/*
 * A leaf control-flow node for a whole module. It takes the given block as its scope, has no
 * children and dispatches to the visitor's ModuleNode overload.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

public final class ModuleNode extends CfgNode {
    public ModuleNode(BlockNode block) {
        setScope(block);
    }

    @Override
    public final <T,R> T accept(final NodeVisitor<T,R> v, final R param) {
        return v.visit(this, param);
    }

    @Override
    public final Collection<CfgNode> getChildren() {
        return Collections.emptyList();
    }
}
