/*
 * Visits pass the current owner down as the argument. The four statement-like types go through
 * linkParent, while other nodes just record the owner and pass it to all their nodes.
 * ownerStatement and next always receive the same value.
 */
package unnamed;

/**
 * Sets the owner statement of every node. A return, call or assignment reached without an owner
 * becomes the owner of its own subtree.
 */
public final class ParentLinker extends NodeVisitor<Void, CfgNode> {

    /**
     * Example: an assignment reached with a null owner owns itself, and a call inside it gets the
     * assignment as its owner, as do the call's own children.
     */
    private Void linkParent(CfgNode n, CfgNode parent) {
        n.ownerStatement = n.next = parent;
        if (parent == null) {
            n.ownerStatement = n.next = n;
            n.getChildren().forEach(c -> c.accept(this, n));
        }
        else {
            n.getChildren().forEach(c -> c.accept(this, parent));
        }
        return null;
    }

    @Override
    public final Void visit(CfgNode node, CfgNode parent) {
        node.ownerStatement = node.next = parent;
        node.getAllNodes().forEach(c -> c.accept(this, parent));
        return null;
    }

    @Override
    public final Void visit(WrapperNode node, CfgNode parent) {
        return linkParent(node, parent);
    }

    @Override
    public final Void visit(Call node, CfgNode parent) {
        return linkParent(node, parent);
    }

    @Override
    public final Void visit(DeclNode node, CfgNode parent) {
        return linkParent(node, parent);
    }

    @Override
    public final Void visit(BinaryNode node, CfgNode parent) {
        return linkParent(node, parent);
    }
}
