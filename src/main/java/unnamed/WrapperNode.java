package unnamed;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Node wrapping a single child, which may be unset when the no-argument constructor is used.
 */
public class WrapperNode extends CfgNode {
    CfgNode child;

    public WrapperNode() {
    }
    public WrapperNode(CfgNode child) {
        this.child = child;
    }

    @Override
    public final Collection<CfgNode> getChildren() {
        // Builds a new list on each call, holding the single child, or none while it is unset.
        return child == null ? Lists.newArrayList() : Lists.newArrayList(child);
    }
    @Override
    public final <T,R> T accept(final NodeVisitor<T,R> v, final R param) {
        return v.visit(this, param);
    }
}
