/*
 * Walks the tree from the visited node and sets each child's parent to the node it was reached
 * from, cast to ScopeNode.
 */
package unnamed;

public final class ParentAssigner extends NodeVisitor<Void, Void> {

    @Override
    public final Void visit(CfgNode node, Void arg) {
        node.getChildren().forEach(c -> c.parent = (ScopeNode) node);
        node.getChildren().forEach(c -> c.accept(this, null));
        return null;
    }
}
