/*
 * Gives every node a global integer id when it is constructed and keeps the node in a shared list,
 * so fromId can map an id back to its node. Nodes are never removed from that list, so an id is
 * never reused. Each node holds its enclosing scope, its owner statement, and ordered sets of flow
 * predecessors and successors. The expression tree is exposed through getChildren and getAllNodes,
 * and getRefNodes walks it transitively.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the node model: a node of a scope's control-flow graph and of the expression tree below it.
 * Every node gets a global id, by which the solvers look it up again. The links, the enclosing scope
 * and the owner are set by the passes and never read from the parser's JSON.
 */
public abstract class CfgNode {
    /**
     * The list index equals the node id. The list is only appended to, and every access holds its
     * lock, so nodes may be created on several threads.
     */
    private static final List<CfgNode> nodesById = new ArrayList<>();

    private final transient int id;
    /** The enclosing scope. */
    transient ScopeNode parent;
    /** The statement that owns this node (see ParentLinker). */
    transient CfgNode ownerStatement;
    /** The statement a nested node feeds into, which the flattener puts its temps in front of. */
    transient CfgNode next;
    private transient Set<CfgNode> predecessors = new LinkedHashSet<>();
    private transient Set<CfgNode> successors = new LinkedHashSet<>();
    private transient StubNode2 stub;
    private SourceLocation sourceInfo;
    public transient SourceLocation endLocation;

    protected CfgNode() {
        // Reading the size and appending must happen under one lock, or two threads could receive
        // the same id.
        synchronized (nodesById) {
            id = nodesById.size();
            nodesById.add(this);
        }
    }

    public static CfgNode fromId(final int id) {
        synchronized (nodesById) {
            // Throws IndexOutOfBoundsException for an id that was never handed out.
            return nodesById.get(id);
        }
    }

    public final int getId() {
        return id;
    }

    public abstract <T, R> T accept(NodeVisitor<T, R> visitor, R arg);

    /** The nodes of the expression tree right below this one; for a scope, its child scopes. */
    public Collection<? extends CfgNode> getChildren() {
        // By default the children are the operands, and the base class has no operands.
        return getOperands();
    }

    public Collection<CfgNode> getOperands() {
        // Returns a new empty list on every call, so a subclass that does not override this
        // reports no operands.
        return new ArrayList<>();
    }

    /** What the passes walk: the children, and for a scope its statements too. */
    public Collection<CfgNode> getAllNodes() {
        // A copy, so a caller can change the result without changing the node.
        return new ArrayList<>(getChildren());
    }

    /** Every node below this one, through getAllNodes, without this node itself. */
    public Collection<CfgNode> getRefNodes() {
        final List<CfgNode> nodes = Traversal.of(CfgNode::getAllNodes).run(this);
        // List.remove drops only the first occurrence of the starting node from the traversal's
        // result.
        nodes.remove(this);
        return nodes;
    }

    public Collection<CfgNode> getInputs() {
        // The live set, so changes made through it change the links directly.
        return predecessors;
    }

    public Collection<CfgNode> getOutputs() {
        return successors;
    }

    /** Keeps a mutable copy, since the flattener edits the links in place. */
    public void setInputs(final Collection<CfgNode> inputs) {
        // A LinkedHashSet keeps insertion order and drops duplicates; for example, inputs [a, b,
        // a] are stored as [a, b].
        predecessors = new LinkedHashSet<>(inputs);
    }

    public void setOutputs(final Collection<CfgNode> outputs) {
        successors = new LinkedHashSet<>(outputs);
    }

    /** The first successor, for nodes that have exactly one. */
    public final CfgNode getSuccessor() {
        // Throws NoSuchElementException when there is no successor; when there are several, the
        // first one inserted is returned.
        return getOutputs().iterator().next();
    }

    public ScopeNode getParent() {
        return parent;
    }

    public void setParent(final ScopeNode parent) {
        this.parent = parent;
    }

    public final ScopeNode getScope() {
        // Reads the same field as getParent, so the two names are interchangeable.
        return getParent();
    }

    public final void setScope(final ScopeNode scope) {
        setParent(scope);
    }

    /** The file's block: the nearest enclosing BlockNode, this node included. */
    public BlockNode getOwnerBlock() {
        CfgNode node = this;
        // Walks up through the parent scopes and returns null when no BlockNode encloses the node.
        while (node != null && !(node instanceof BlockNode)) {
            node = node.getParent();
        }
        return (BlockNode) node;
    }

    public StubNode2 getStubNode() {
        return stub;
    }

    public void setStubNode(final StubNode2 stub) {
        this.stub = stub;
    }

    public SourceLocation getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(final SourceLocation sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    /** Number of scopes that enclose this node. */
    public int getDepth() {
        int depth = 0;
        // Counts only parent links, so a top-level block with no parent has depth 0 and a node
        // directly inside it has depth 1.
        for (ScopeNode s = getParent(); s != null; s = s.getParent()) {
            depth++;
        }
        return depth;
    }

    public final boolean isOneOf(final Class<?>... types) {
        // True when the node is an instance of any of the given classes, subclasses included; with
        // no classes given it returns false.
        return Arrays.stream(types).anyMatch(t -> t.isInstance(this));
    }

    public String describe() {
        final BlockNode block = getOwnerBlock();
        // Writes "?" for an unknown block or an unknown line, so this never fails on a node that
        // has no position.
        return getClass().getSimpleName() + " at " + (block == null ? "?" : block.describe()) + ":"
                + (sourceInfo == null ? "?" : sourceInfo.line);
    }

    public String render(final boolean isOpt) {
        // isOpt is ignored here, so by default both renderings are the same source text.
        return renderSource();
    }

    public String renderSource() {
        return toString();
    }

    /** The id is unique, so hashing by it agrees with identity and keeps iteration order stable. */
    @Override
    public int hashCode() {
        // Ids are unique per node, so equal hash codes here mean the same node; equals is not
        // overridden in this class.
        return id;
    }
}
