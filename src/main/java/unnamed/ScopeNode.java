/*
 * A scope in the program's tree that owns a list of CFG nodes, its child scopes, declared names
 * and call-site records, and finds named scopes through its children and parent chain. build must
 * run once after the body nodes are in cfg: with flattening on it adds a stub at the front, a phi
 * after each branch and closing nodes at the end, then flattens nested instructions, reorders cfg
 * by walking outputs from the stub, and computes post-dominance and control dependencies.
 * dominates reads that post-dominance data.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;
import com.google.javascript.jscomp.jarjar.com.google.common.collect.Lists;
import com.ibm.wala.util.graph.dominators.DominanceFrontiers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class ScopeNode extends CfgNode {
    /**
     * Shared by every scope; only the per-scope tempCounter makes names distinct, so two scopes
     * can produce the same temp name.
     */
    private static String tempPrefix = "_ws_tmp_";
    private List<AbstractKey> edges;
    public List<VariableName2> labels;
    private static AtomicInteger idCounter = new AtomicInteger();
    private CfgNode stubNode;
    protected String name;
    private List<ScopeNode> children;
    private NamedNode ssaInfo;
    private Set<String> declaredNames;
    public CallSites callSites;
    private ArtState artState;
    private TypeEntry typeEntry;
    int tempCounter;
    public Set<VariableName2> usedLabels;
    public boolean built = false;
    public final EntryNode entryNode;
    @SerializedName("cfg")
    public List<CfgNode> cfg;
    /**
     * When true, build adds structural nodes and flattenCfg pairs cfg entries in list order; when
     * false, edges come from existing output links.
     */
    public boolean flattenEnabled = true;
    private DominanceFrontiers<CfgNode> dominators;
    private DominanceFrontiers<CfgNode> postDominators;
    private Map<CfgNode,CfgNode> controlDeps;

    /**
     * Every scope gets a stub and an entry node; when the runtime class name contains LazyARFile,
     * artState, typeEntry and callSites are not created and stay null.
     */
    ScopeNode(){
        tempCounter = 1;
        labels = new LinkedList<>();
        usedLabels = new HashSet<>();
        stubNode = new StubNode2(this);
        children = new ArrayList<>();
        cfg = new ArrayList<>();
        declaredNames = new HashSet<>();
        if (!getClass().getName().contains("LazyARFile")) {
            artState = new ArtState();
            typeEntry = new TypeEntry(this, artState);
            callSites = new CallSites();
        }
        entryNode = new EntryNode(this);
    }



    @Override
    public StubNode2 getStubNode() {
        if (stubNode == null || !(stubNode instanceof StubNode2))
            throw new IllegalStateException(this + " doesnt hold a StubNode at cfg[0]");
        return (StubNode2) stubNode;
    }

    /**
     * Build absolute path of the current scope
     */
    public String getPath(){
        StringBuilder path = new StringBuilder(getName());
        for(ScopeNode t = getParent(); t!=null; t=t.getParent()){
            // Each ancestor's name is prepended with a colon, so a scope f inside A inside mod
            // yields mod:A:f.
            path.insert(0, t.getName()+":");
        }
        return path.toString();
    }

    public ClassScope findEnclosingClass(){
        ScopeNode scopeNode = this;
        // The loop starts at this scope, so a ClassScope returns itself; it returns null when no
        // ancestor is a ClassScope.
        while(scopeNode!=null && !(scopeNode instanceof ClassScope)){
            scopeNode = scopeNode.getParent();
        }
        return (ClassScope) scopeNode;
    }

    public TypeEntry getTypeEntry() {
        return typeEntry;
    }

    public void recordCallSite(CallKey callKey, ScopeNode callee) {
        // An ExitNode callee raises a NullPointerException through throw null, and an OptionalNode
        // callee is dropped without being recorded.
        if (callee instanceof ExitNode)
            throw null;
        if (!(callee instanceof OptionalNode)) {
            // putIfAbsent creates the set only for a new key; a repeated key reuses it and a
            // repeated callee collapses in the set.
            this.callSites.sites.putIfAbsent(callKey, new HashSet<>());
            this.callSites.sites.get(callKey).add(callee);
        }
    }

    public List<ScopeNode> getChildren() {
        return children;
    }

    /**
     * The scopes declared in this one, such as its functions and classes.
     */
    public Set<ScopeNode> getLinkedNodes() {
        return new LinkedHashSet<>(getChildren());
    }

    /**
     * The declared scopes that share the given scope's name.
     */
    public Set<ScopeNode> findRelated(ScopeNode refNode) {
        return getLinkedNodes().stream().filter(n -> n.getName().equals(refNode.getName())).collect(Collectors.toSet());
    }

    /**
     * The values a property has without any assignment: the scopes of that name declared in this one.
     */
    public Set<ScopeNode> getPropertyValues(String property) {
        return getLinkedNodes().stream().filter(n -> property.equals(n.getName())).collect(Collectors.toSet());
    }

    /**
     * The path of the scope's file.
     */
    @Override
    public String describe() {
        BlockNode block = getOwnerBlock();
        return block == null ? name : block.path;
    }

    public Set<String> getVariableNames() {
        // Entries that are scopes themselves are skipped; identifiers referenced by the remaining
        // nodes give the names, and repeats collapse.
        return cfg.stream().
                filter(n -> !(n instanceof ScopeNode)).
                flatMap(n -> n.getRefNodes().stream()).
                filter(i -> i instanceof Identifier).
                map(i -> ((Identifier) i).name).
                collect(Collectors.toSet());
    }

    public String getName() {
        return name;
    }

    /**
     * Find a scope node by name among the linked nodes, this node and its parents.
     */
    public ScopeNode findNodeByName(String name){
        // Candidates in order: this scope's children, then this scope unless its parent is a
        // ClassScope, then each ancestor outward with the children of any BlockNode ancestor. The
        // first name match wins, so a child named g hides an ancestor's g.
        List<ScopeNode> bfs = new ArrayList<>(getLinkedNodes());
        if(!(parent instanceof ClassScope)){
            bfs.add(this);
        }
// search from parents
        for(ScopeNode p = parent; p!=null; p=p.parent){
            bfs.add(p);
            if(p instanceof BlockNode){
                bfs.addAll(p.getLinkedNodes());
            }
        };

        for(ScopeNode s : bfs){
            if(s.name.equals(name)){
                return s;
            }
        }
        return null;
    }

    public Set<ScopeNode> findNodesByName(String name){
        // Returns the matches of the nearest scope that has any, without merging outer ones; an
        // empty set comes back once the root has none.
        Set<ScopeNode> matches = getLinkedNodes().stream().filter(n -> n.getName().equals(name)).collect(Collectors.toSet());
        if (!matches.isEmpty()) {
            return matches;
        } else if (getParent() == null) {
            return Collections.emptySet();
        } else {
            return getParent().findNodesByName(name);
        }
    }

    public CfgNode getCfgRoot() {
        return stubNode;
    }



    private void linkStub(){
        StubNode2 stub = getStubNode();
        for( CfgNode c : cfg){
            c.setStubNode(stub);
        }
    }

    public Set<String> getDeclaredNames() {
        return declaredNames;
    }

    public void addDeclaredName(String newName) {
        if (!Strings.isNullOrEmpty(newName)) {
            declaredNames.add(newName);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "name='" + name + '\'' +
                ", parent=" + parentName() +
                '}';
    }

    public String toJson() {
        return "{\"Type\":\"" + getClass().getSimpleName() + "\"," +
                "\"Name\":\"" + name + "\"," +
                "\"Parent\":\"" + parentName() + "\"" +
                "}";
    }

    @Override
    public Collection<CfgNode> getAllNodes() {
        return CollectionUtil.concat(cfg, getChildren());
    }

    public CallSites getCallSites() {
        return callSites;
    }

    private String parentName() {
        if (parent == null)
            return "None";
        else
            return parent.getName();
    }

    public Set<ScopeNode> getCallers() {
        return callSites.allCallers();
    }

    private List<NodePair> buildEdges() {
        List<NodePair> pairs = new ArrayList<>();
        // Each node is paired with the next and the last wraps to the first: [stub, a, entry]
        // gives stub to a, a to entry and entry to stub. A one-node list pairs the node with
        // itself.
        for (int i = 0; i < cfg.size(); i++) {
            CfgNode cur = cfg.get(i);
            CfgNode next = cfg.get((i + 1) % cfg.size());
            pairs.add(new NodePair(cur, next));
        }
        return pairs;
    }


    private void flattenCfg() {
        CfgFlattener flattener = new CfgFlattener(this);
        Map<CfgNode, CfgNode> mappings = new HashMap<>();
//        only flatten cfg edges
        List<NodePair> edges;
        // With flattening on, edges follow list order; otherwise they are gathered by walking
        // existing outputs from the stub.
        if (flattenEnabled)
            edges = buildEdges();
        else {
            edges = new ArrayList<NodePair>();
            Traversal<CfgNode> traversal = Traversal.of(CfgNode::getOutputs);
            traversal.edgeConsumer = (s, t) -> edges.add(new NodePair(s, t));
            traversal.run(stubNode);
        }
//        flatten nested instr into linear nodes
        for (NodePair e : edges) {
            CfgNode source = e.from;
            // computeIfAbsent flattens each node once; flattenNode returns the head of the node's
            // expanded chain, found by following inputs back, and later edges reuse it.
            mappings.computeIfAbsent(source, flattener::flattenNode);
            CfgNode target = mappings.computeIfAbsent(e.to, flattener::flattenNode);
            // The source keeps its own node, which ends its chain, and links to the target chain's
            // head, so the target's helper nodes come between source and target.
            source.getOutputs().add(target);
            target.getInputs().add(source);
        }
        // Reordering first replaces cfg with the nodes reachable from the stub, so linkStub also
        // reaches the new helper nodes.
        this.reorderCfg();
        linkStub();
    }

    public final void build() {
        labels.add(new VariableName2(String.valueOf(idCounter.getAndIncrement())));
        if (flattenEnabled) {
            // The stub goes first so it is the walk root, and buildEdges wraps the last entry back
            // to it.
            cfg.add(0, stubNode);
//          prepare for phi nodes generating
            List<Integer> branches = new ArrayList<>();
            for(int i = 0; i< cfg.size(); i++){
                if(cfg.get(i) instanceof BranchNode){
                    branches.add(i);
                }
            }
            // Phi nodes are inserted from the last branch back so earlier indices stay valid:
            // branches at 2 and 5 get phis at 6 first, then at 3.
            for(int i = branches.size()-1; i>=0; i--){
                cfg.add(branches.get(i)+1, new PhiNode( this));
            }
            if (getChildren() != null) {
                getChildren().stream().
                        filter(n -> n instanceof ClassScope).
                        map(n -> (ClassScope) n).
                        forEach(cfg::add);
            }
            if (this instanceof BlockNode) {
                BlockNode bn = (BlockNode) this;
                cfg.add(ArgsNode.of(bn));
                cfg.add(new ModuleNode(bn));
            }
            cfg.add(entryNode);
        }
        this.flattenCfg();
        this.built = true;
        // 1. build dominance
        buildDominance(getCfgRoot(), CfgNode::getOutputs, n -> n instanceof EntryNode);
        // 2. build post-dominance (reverse cfg)
        postDominators = buildDominance(entryNode, CfgNode::getInputs, n -> n instanceof StubNode2);
        // 3. compute all control dependencies
        computeControlDependencies();
    }

    private HashMap<CfgNode, CfgNode> computeControlDependencies() {
        HashMap<CfgNode, CfgNode> result = new HashMap<>();
        // Each node's control dependency is read from its post-dominance frontier, with the node
        // itself dropped; more than one frontier node throws, and nodes with none are left out.
        for(CfgNode n:cfg){
            List<CfgNode> frontiers = Lists.newArrayList(postDominators.getDominanceFrontier(n)).
                    stream().
                            // filter out self control dependency, e.g. loop header
                            filter(c->c!=n).
                            collect(Collectors.toList());
            if(frontiers.size() > 1) throw new IllegalStateException("A CFG node must have at most 1 control dependency");
            if(frontiers.size() == 1)
                result.put(n, frontiers.get(0));
        }
        return result;
    }

    private DominanceFrontiers<CfgNode> buildDominance(CfgNode root, Function<CfgNode, Iterable<CfgNode>> nex, Predicate<CfgNode> isBarrier) {
        // when flattening is enabled, the walk stops at barrier nodes
        Function<CfgNode, Iterable<CfgNode>> successors = flattenEnabled ? n -> {
            if (isBarrier.test(n))
                return Collections.emptySet();
            else
                return nex.apply(n);
        } : nex;
        Walker walker = Walker.of(root, successors);
        return new DominanceFrontiers<>(walker, root);
    }

    public final boolean dominates(CfgNode a, CfgNode b) {
        // False unless both nodes belong to this scope; the answer comes from post-dominance, and
        // postDominators is null until build runs.
        if (a.getParent() != b.getParent() || a.getParent() != this)
            return false;
        else
            return postDominators.isDominatedBy(a, b);
    }

    public final List<ScopeNode> getDescendants() {
        List<ScopeNode> result = Traversal.of(ScopeNode::getChildren).run(this);
        result.remove(this);
        return result;
    }

    public final void reorderCfg() {
        this.cfg = Traversal.of(CfgNode::getOutputs).run(stubNode);
    }

    /**
     * Returns a fresh temp variable name, unique within this scope.
     */
    String newTempName() {
        // Post-increment: the first name ends in 1, the next in 2.
        return tempPrefix + tempCounter++;
    }
}
