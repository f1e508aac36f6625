package unnamed;

import java.util.ArrayList;

import lombok.val;

public final class ScopeAssigner extends NodeVisitor<Void, ScopeNode> {

    /**
     * Makes arg the enclosing scope, then visits a copy of the CFG together with the child scopes,
     * with this scope as the enclosing scope.
     */
    private Void assignScope(ScopeNode $this, ScopeNode arg) {
        $this.setParent(arg);
        ArrayList<CfgNode> cfg = new ArrayList<>($this.cfg);
        val found = CollectionUtil.union(cfg, $this.getChildren());
        found.forEach(c -> c.accept(this, $this));
        return null;
    }

    @Override
    public final Void visit(CfgNode $this, ScopeNode arg) {
        $this.setParent(arg);
        $this.getChildren().forEach(c -> c.accept(this, arg));
        return null;
    }

    @Override
    public final Void visit(DeclNode $this, ScopeNode arg) {
        // Declarations are handled exactly like assignments.
        return visit((BinaryNode)$this, arg);
    }

    @Override
    public final Void visit(ClassScope $this, ScopeNode arg) {
        // A class's base class expressions get the enclosing scope, not the class itself.
        $this.getBases().forEach(c -> c.accept(this, arg));
        return assignScope($this, arg);
    }

    @Override
    public final Void visit(FunctionDecl $this, ScopeNode arg) {
        return assignScope($this, arg);
    }

    @Override
    public final Void visit(BlockNode $this, ScopeNode arg) {
        return assignScope($this, arg);
    }
}
