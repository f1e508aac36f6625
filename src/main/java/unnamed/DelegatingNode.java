/*
 * Wraps another scope and forwards almost every scope and graph operation to it, so lookups,
 * links, names, call sites and rendering all come from the delegate. The wrapper still runs the
 * ScopeNode constructor and keeps its own fields, which only the methods not overridden here, such
 * as build, dominates and newTempName, act on.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class DelegatingNode extends ScopeNode {
    /**
     * Set once in the constructor; it is the node every forwarded call reaches.
     */
    private final ScopeNode delegate;

    public DelegatingNode(ScopeNode node) {
        // super() gives the wrapper its own stub, entry node and lists, separate from the
        // delegate's; forwarded calls never touch them.
        super();
        this.delegate = node;
    }

    public ScopeNode getDelegate() {
        return delegate;
    }

    @Override
    public final <T, R> T accept(NodeVisitor<T, R> vis, R arg) {
        // Visitors receive the delegate's own type, so no visit overload is ever chosen for the
        // wrapper.
        return delegate.accept(vis, arg);
    }

    /**
     * Not final, like getChildren, getName, addDeclaredName, getDepth, describe, getInputs and
     * getOutputs; subclasses can override these and stop forwarding.
     */
    @Override
    public TypeEntry getTypeEntry() {
        return delegate.getTypeEntry();
    }

    @Override
    public final void recordCallSite(CallKey callKey, ScopeNode callee) {
        // Writes into the delegate's call-site map, the same map that getCallSites and getCallers
        // read through this wrapper.
        delegate.recordCallSite(callKey, callee);
    }

    @Override
    public List<ScopeNode> getChildren() {
        return delegate.getChildren();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public final ScopeNode findNodeByName(String name) {
        // The search starts from the delegate's children and parent chain, so the wrapper object
        // itself is never among the candidates.
        return delegate.findNodeByName(name);
    }

    @Override
    public final Set<ScopeNode> findNodesByName(String name) {
        return delegate.findNodesByName(name);
    }

    @Override
    public final CfgNode getCfgRoot() {
        return delegate.getCfgRoot();
    }


    @Override
    public final Set<String> getDeclaredNames() {
        return delegate.getDeclaredNames();
    }

    @Override
    public void addDeclaredName(String newName) {
        delegate.addDeclaredName(newName);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }


    @Override
    public final Collection<CfgNode> getAllNodes() {
        return delegate.getAllNodes();
    }

    @Override
    public final ScopeNode getParent() {
        return delegate.getParent();
    }

    @Override
    public final void setParent(ScopeNode parent) {
        // The parent is stored on the delegate, and getParent reads it back from there.
        delegate.setParent(parent);
    }

    @Override
    public final SourceLocation getSourceInfo() {
        return delegate.getSourceInfo();
    }

    @Override
    public final void setSourceInfo(SourceLocation sourceInfo) {
        delegate.setSourceInfo(sourceInfo);
    }

    @Override
    public final Set<ScopeNode> getLinkedNodes() {
        return delegate.getLinkedNodes();
    }

    @Override
    public final BlockNode getOwnerBlock() {
        return delegate.getOwnerBlock();
    }

    @Override
    public final Collection<CfgNode> getRefNodes() {
        return delegate.getRefNodes();
    }

    @Override
    public int getDepth() {
        return delegate.getDepth();
    }

    @Override
    public final StubNode2 getStubNode() {
        return delegate.getStubNode();
    }


    @Override
    public final void setStubNode(StubNode2 stubChain) {
        delegate.setStubNode(stubChain);
    }

    @Override
    public final String getPath() {
        return delegate.getPath();
    }

    @Override
    public final ClassScope findEnclosingClass() {
        return delegate.findEnclosingClass();
    }

    @Override
    public final String toJson() {
        return delegate.toJson();
    }

    @Override
    public final CallSites getCallSites() {
        return delegate.getCallSites();
    }

    @Override
    public String describe() {
        return delegate.describe();
    }

    @Override
    public final Set<ScopeNode> findRelated(ScopeNode refNode) {
        return delegate.findRelated(refNode);
    }

    @Override
    public final Set<String> getVariableNames() {
        return delegate.getVariableNames();
    }

    @Override
    public final Set<ScopeNode> getCallers() {
        return delegate.getCallers();
    }

    @Override
    public Collection<CfgNode> getInputs() {
        // Edges read or written through the wrapper are the delegate's edges, so a CFG walk that
        // meets the wrapper follows the delegate's links.
        return delegate.getInputs();
    }

    @Override
    public Collection<CfgNode> getOutputs() {
        return delegate.getOutputs();
    }

    @Override
    public final void setInputs(Collection<CfgNode> collection) {
        delegate.setInputs(collection);
    }

    @Override
    public final void setOutputs(Collection<CfgNode> outputs) {
        delegate.setOutputs(outputs);
    }

    @Override
    public final String render(boolean isOpt) {
        return delegate.render(isOpt);
    }


    @Override
    public final String renderSource() {
        return delegate.renderSource();
    }
}
