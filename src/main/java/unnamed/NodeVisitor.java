/*
 * Base for double dispatch over node kinds: a node's accept calls vis.visit(this, arg), which
 * picks the overload for its type, and each overload here falls back to visit(CfgNode), which
 * throws. A subclass overrides only the kinds it handles, or overrides visit(CfgNode) to give
 * every other kind a default.
 */
package unnamed;

public abstract class NodeVisitor<T, R> {
    public T visit(StubNode2 n, R arg) {
        // The cast picks the CfgNode overload; without it this call would resolve to the same
        // method and recurse forever.
        return visit((CfgNode) n, arg);
    }

    public T visit(BlockNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(FunctionDecl n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(ClassScope n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(BinaryNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(DeclNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(ExprNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(Call n, R arg) {
        return visit((CfgNode) n, arg);
    }


    public T visit(Identifier n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(Attribute<?> n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(WrapperNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(PropertyAccess n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(BranchNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(ModuleNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(PhiNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(ExpressionNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(CfgNode n, R arg) {
        // Any node kind that no subclass handles ends here, so an unexpected node fails at once
        // instead of being skipped.
        throw new UnsupportedOperationException();
    }

    public T visit(EmptyNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(NamedNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(ChoiceNode n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(NodeList n, R arg) {
        return visit((CfgNode) n, arg);
    }

    public T visit(EntryNode n, R arg) {
        return visit((CfgNode) n, arg);
    }
}
