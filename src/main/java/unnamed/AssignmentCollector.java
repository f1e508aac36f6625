/*
 * Records, for each visited scope, the names assigned in it: collectAssignments walks the scope's
 * own control-flow nodes, descends into composites, and passes every identifier on the left of a
 * BinaryNode to the scope's addDeclaredName. Visits of classes, functions and blocks trigger this
 * collection, while literals and empty nodes are ignored. Subclasses can override
 * collectAssignments to declare names another way.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AssignmentCollector extends NodeVisitor<Void, Void> {

    protected void collectAssignments(ScopeNode scope) {
        List<CfgNode> nodes = new ArrayList<>();
        // Nested scopes in the cfg are skipped here because they get their own visit. Example: a
        // cfg of [x = 1, composite(y = 2)] declares x and then y.
        scope.cfg.stream()
                .filter(n -> !(n instanceof ScopeNode))
                .forEach(n -> nodes.addAll(flatten(n)));

        List<String> names = nodes.stream()
                .filter(n -> n instanceof BinaryNode)
                .filter(n -> ((BinaryNode) n).left instanceof Identifier)
                .map(n -> ((Identifier)((BinaryNode) n).left).name)
                .collect(Collectors.toList());

        names.forEach(scope::addDeclaredName);
    }

    protected static Set<String> getNames(ScopeNode scope) {
        return scope.getLinkedNodes()
                .stream()
                .map(ScopeNode::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Pre-order flattening: the node itself comes first, then each child of a composite,
     * recursively.
     */
    private List<CfgNode> flatten(CfgNode n) {
        List<CfgNode> flat = new ArrayList<>();
        flat.add(n);
        if (n instanceof CompositeNode) {
            CompositeNode composite = (CompositeNode) n;
            for (CfgNode c: composite.children) {
                flat.addAll(flatten(c));
            }
        }
        return flat;
    }

    @Override
    public final Void visit(EmptyNode node, Void arg) {
        return null;
    }

    @Override
    public final Void visit(Attribute node, Void arg) {
        return null;
    }

    @Override
    public final Void visit(DeclNode node, Void arg) {
        // The cast sends a declaration to the BinaryNode overload.
        return visit((BinaryNode)node, arg);
    }

    @Override
    public final Void visit(ClassScope node, Void arg) {
        collectAssignments(node);
        return null;
    }

    @Override
    public final Void visit(FunctionDecl node, Void arg) {
        node.params.forEach(node::acceptChild);
        node.acceptChild(node.returnType);
        node.acceptChild(node.body);
        collectAssignments(node);
        return null;
    }

    @Override
    public final Void visit(BlockNode node, Void arg) {
        collectAssignments(node);
        return null;
    }
}
