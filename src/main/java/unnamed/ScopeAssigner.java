/*
 * Sets every node's enclosing scope through setParent. Plain nodes pass the scope they received on
 * to their children, while functions, classes and blocks take that scope as their own parent and
 * hand themselves to the nodes in their cfg and children.
 */
package unnamed;

import java.util.ArrayList;

import lombok.val;

public final class ScopeAssigner extends NodeVisitor<Void, ScopeNode> {

    private Void assignScope(ScopeNode scope, ScopeNode arg) {
        scope.setParent(arg);
        ArrayList<CfgNode> cfg = new ArrayList<>(scope.cfg);
        val found = CollectionUtil.union(cfg, scope.getChildren());
        found.forEach(c -> c.accept(this, scope));
        return null;
    }

    @Override
    public final Void visit(CfgNode node, ScopeNode arg) {
        node.setParent(arg);
        node.getChildren().forEach(c -> c.accept(this, arg));
        return null;
    }

    @Override
    public final Void visit(DeclNode node, ScopeNode arg) {
        // The cast routes a declaration to the BinaryNode overload.
        return visit((BinaryNode)node, arg);
    }

    @Override
    public final Void visit(ClassScope scope, ScopeNode arg) {
        // A class's base class expressions get the enclosing scope, not the class itself.
        scope.getBases().forEach(c -> c.accept(this, arg));
        return assignScope(scope, arg);
    }

    @Override
    public final Void visit(FunctionDecl scope, ScopeNode arg) {
        return assignScope(scope, arg);
    }

    @Override
    public final Void visit(BlockNode scope, ScopeNode arg) {
        return assignScope(scope, arg);
    }
}
