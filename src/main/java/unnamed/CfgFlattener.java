package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Flattens given cfg to remove nested instructions.
 * <p>
 * The structure of control flow canNOT be altered.
 */
final class CfgFlattener extends NodeVisitor {
    /**
     * Source of fresh temp names through newTempName.
     */
    private ScopeNode owner;

    CfgFlattener(ScopeNode owner) {
        this.owner = owner;
    }

    /**
     * Detaches the node's links and lets the visitor grow a chain in front of it. It then points
     * all former predecessors at the chain end found by lastInChain and restores the node's
     * outputs. Returns that chain end.
     */
    public final CfgNode flattenNode(final CfgNode node) {
        // retrieve connections
        final Collection<CfgNode> predecessors = node.getInputs();
        // remove links to parent nodes.
        node.setInputs(new HashSet<>());
        final Collection<CfgNode> next = node.getOutputs();
        node.setOutputs(new HashSet<>());
        // expand the chain from self
        node.accept(this, null);

        CfgNode lastNode = lastInChain(node);
        //      init links of last node to be all predecessors
        lastNode.setInputs(predecessors);
        // relink ALL predecessors to last node
        predecessors.forEach(in -> {
            // Predecessor output collections are edited in place, so they must be mutable.
            in.getOutputs().remove(node);
            in.getOutputs().add(lastNode);
        });
//        restore outputs
        node.setOutputs(next);
        // return last instr node
        return lastNode;
    }

    /**
     * Follows input links back to a node with none. More than one input at any step throws, so the
     * chain must be a single line.
     */
    private static CfgNode lastInChain(CfgNode b) {
        while (!b.getInputs().isEmpty()) {
            Collection<CfgNode> inputs = b.getInputs();
            if (inputs.size() != 1) {
                throw new IllegalStateException("flattened cfg node should be a linked-list");
            }
            b = inputs.iterator().next();
        }
        return b;
    }

    /**
     * Assigns the given node to a fresh temp identifier and links the assignment after {@code next}.
     *
     * @return assignment node
     */
    private BinaryNode assignToTemp(CfgNode n, CfgNode next) {
        // Builds "temp = n". The temp copies n's owner statement, next, parent and source info.
        // Callers use the result's left side in place of n.
        Identifier tempId = new Identifier(owner.newTempName());
        tempId.ownerStatement = n.ownerStatement;
        tempId.next = n.next;
        tempId.setParent(n.getParent());
        tempId.setSourceInfo(n.getSourceInfo());
        BinaryNode assignment = new BinaryNode(tempId, n);
        // When n.next is null, the assignment keeps its default owner statement.
        if (n.next != null) {
            assignment.ownerStatement = n.next.ownerStatement;
        }
        assignment.next = n.next;
        assignment.setParent(n.getParent());
        assignment.setSourceInfo(n.getSourceInfo());
        linkAfter(assignment, next);
        return assignment;
    }

    /**
     * Left is flattened before right, so left-side temps come first. A left side that becomes a
     * PropertyAccess is moved into a temp assignment.
     */
    private CfgNode flattenPair(BinaryNode pair) {
        pair.left = (CfgNode) pair.left.accept(this, pair);
        if (pair.left instanceof PropertyAccess) {
            BinaryNode t = assignToTemp(pair.left, pair);
            pair.left = TempAssignment.fromAssignment(t);
        }
        pair.right = (CfgNode) pair.right.accept(this, pair);
        return pair;
    }

    /**
     * Identifiers and attributes need no temp; other operands get one.
     */
    private static boolean isTerminal(CfgNode target) {
        return target.isOneOf(Identifier.class, Attribute.class);
    }

    /*
     * Links nodeToLink after the chain ending at parentNode.
     */
    private static void linkAfter(CfgNode parentNode, CfgNode nodeToLink) {
        if (nodeToLink == null)
            return;
        // Throws rather than lose an existing successor of parentNode.
        if (!parentNode.getOutputs().isEmpty()) {
            throw new IllegalStateException("current successor will be overridden.");
        }
//        get tail of the linkee to be linked into parent's chain
        CfgNode o = lastInChain(parentNode);
        Collection<CfgNode> predecessors = nodeToLink.getInputs();
//        link self input to be same as linked node's
        o.setInputs(predecessors);
//      relink ALL predecessors to self
        predecessors.forEach(in -> {
            // Only the link to nodeToLink moves to o; a branch keeps its other successors.
            in.getOutputs().remove(nodeToLink);
            in.getOutputs().add(o);
        });
//        relink nodeToLink
        parentNode.setOutputs(Collections.singleton(nodeToLink));
        nodeToLink.setInputs(Collections.singleton(parentNode));
    }

    @Override
    public final Object visit(NodeList list, Object arg) {
        CfgNode predecessor = list.next;
        StringBuilder sb = new StringBuilder();
        // Children are visited in list order; a call among them links itself ahead of the statement.
        // StringValue parts are only rendered into the resulting text.
        for (CfgNode child : list.children) {
//            order sensitive
            if (!(child instanceof StringValue)) {
                child.accept(this, predecessor);
            }
            sb.append(child.renderSource());
        }
        return new StringValue(sb.toString());
    }

    @Override
    public final Object visit(ChoiceNode literal, Object arg) {
        // An empty choice yields an EmptyNode and uses no temp name.
        if (literal.options.isEmpty()) {
            return new EmptyNode();
        }
        String ref = owner.newTempName();
        Identifier refId = new Identifier(ref);
        // The literal makes an object, ahead of everything the options need: their writes go to it.
        linkAfter(new BinaryNode(new Identifier(ref), new EmptyNode()), literal.next);
        final CfgNode feedInPoint = literal.next;
        // Each option's value is flattened, then assigned to a property of one fresh temp, both
        // ahead of the statement, so options follow the key set and a write follows its value.
        for (Identifier i : literal.options.keySet()) {
            CfgNode node = literal.options.get(i);
            CfgNode head = (CfgNode) node.accept(this, feedInPoint);
            PropertyAccess attr = new PropertyAccess(refId, i.name);
            // The property is written through a temp-assignment, the form the analysis takes for
            // property writes.
            BinaryNode binaryNode = new BinaryNode(
                    TempAssignment.fromAssignment(new BinaryNode(new Identifier(owner.newTempName()), attr)), head);
            binaryNode.next = binaryNode;
            linkAfter(binaryNode, feedInPoint);
        }
        return refId;
    }

    @Override
    public final Object visit(CfgNode n, Object o) {
        return n;
    }

    @Override
    public final Object visit(ExpressionNode n, Object arg) {
        n.expression = (CfgNode) n.expression.accept(this, arg);
        return n;
    }

    @Override
    public final Object visit(PropertyAccess n, Object t) {
        CfgNode statement = (CfgNode) t;
        CfgNode base = n.object;
        // An identifier base is left as is; any other base is flattened and replaced by a temp.
        if (base instanceof Identifier) {
            return n;
        }
        CfgNode baseResult = (CfgNode) base.accept(this, statement);
        n.object = assignToTemp(baseResult, statement).left;
        return n;
    }

    @Override
    public final Object visit(Call c, Object o) {
        CfgNode statement = (CfgNode) o;
        CfgNode parent;
        // An inline call chains its parts on itself. Otherwise they go on the statement, and the
        // call is linked after it.
        if (c.isInline()) {
            parent = c;
        } else {
            parent = statement;
        }

        CfgNode calleeResult = (CfgNode) c.callee.accept(this, parent);
        // The callee is handled before the arguments, so callee temps come first.
        if (!(calleeResult instanceof Identifier)) {
            calleeResult = assignToTemp(calleeResult, parent).left;
            c.callee = calleeResult;
        }
        List<CfgNode> argList = c.getArguments();

        for (int i = 0; i < argList.size(); i++) {
            CfgNode argument = argList.get(i);
            CfgNode flattened = (CfgNode) argument.accept(this, parent);
            // Arguments that are not identifiers, attributes or ExpressionNodes move into temps,
            // left to right.
            if (!isTerminal(flattened) && !flattened.isOneOf(ExpressionNode.class)) {
                flattened = assignToTemp(flattened, parent).left;
            }
            argList.set(i, flattened);
        }

        if (!c.isInline()) {
            linkAfter(c, statement);
        }
        return c;
    }

    @Override
    public final Object visit(ExprNode exprNode, Object k) {
        if (!exprNode.isInline()) {
            linkAfter(exprNode, (CfgNode) k);
        }
        return exprNode;
    }

    @Override
    public final Object visit(DeclNode n, Object arg) {
        return flattenPair(n);
    }

    @Override
    public final Object visit(BinaryNode n, Object arg) {
        return flattenPair(n);
    }

    @Override
    public final Object visit(WrapperNode wrapper, Object arg) {
        CfgNode child = (CfgNode) wrapper.child.accept(this, wrapper);
        wrapper.child = child;
        // The child is flattened first; a non-terminal result is replaced by its temp.
        if (!isTerminal(child)) {
            wrapper.child = assignToTemp(child, wrapper).left;
        }
        return wrapper;
    }
}
