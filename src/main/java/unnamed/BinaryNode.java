package unnamed;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Assignment node introduced to track new temp nodes introduced in cfg transformation, especially flattening.
 */
public class BinaryNode extends CfgNode {
    public CfgNode left, right;

    /**
     * Leaves both sides null until they are assigned.
     */
    public BinaryNode() {

    }

    public BinaryNode(CfgNode left, CfgNode right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public <T, R> T accept(NodeVisitor<T, R> vis, R arg) {
        return vis.visit(this, arg);
    }

    @Override
    public final Collection<CfgNode> getOperands() {
        // Builds a new list, left then right, on each call; changing it does not change the node.
        return Lists.newArrayList(left, right);
    }
}
