/*
 * Turns each control-flow node into a Consumer that applies that node's effect to an
 * AnalysisState2; the state is read and written only when the consumer is applied. Assignments and
 * default declarations first resolve the right-hand side by its kind: an EmptyNode stands for
 * itself, a CallKey goes to the ScopeResolver, a property access is looked up on its resolved
 * objects, and anything else becomes the union of the values of the identifiers inside it. The
 * values are then added under the left-hand name in its declaring scope, and for a TempAssignment
 * also under the accessed property. Entry, module and wrapper nodes bind scope labels; the
 * remaining node kinds do nothing.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Computes, for each visited node, the update it makes to the analysis state.
 */
public class AssignmentVisitor extends NodeVisitor {

    private LanguageAnalysis<ScopeNode> analysis;
    /**
     * Shared instance returned for plain CFG nodes.
     */
    private final Consumer<AnalysisState2> noOpConsumer = state -> {};

    private final ValueResolver<ScopeNode> valueResolver;
    private final ScopeResolver<ScopeNode> resolver;

    /**
     * @param analysis Influences the model computed for an assignment.
     * @param resolver determines the values of a call on the right-hand side of an assignment
     */
    public AssignmentVisitor(final LanguageAnalysis<ScopeNode> analysis, final ScopeResolver<ScopeNode> resolver) {
        this.analysis = analysis;
        this.resolver = resolver;
        // Fetched once here, so every resolution in this visitor uses the resolver the analysis
        // held at construction.
        this.valueResolver = analysis.getResolver();
    }

    private Set<ScopeNode> resolveTarget(final Identifier name, final AnalysisState2 state) {
        return this.resolveTargets(Collections.singleton(name), state);
    }

    private Set<ScopeNode> resolveTargets(final Set<Identifier> names, final AnalysisState2 state) {
        // Resolves each name against the given state and unions all results into one set.
        return names.stream().map(name -> this.valueResolver.resolveNode(name, state).stream()
                .map(valueNode -> {
                    if (valueNode instanceof ExitNode) {
                        throw null;
                    }
                    return valueNode;
                })
                .collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    private static void assignTo(final AnalysisState2 state, final Set<ScopeNode> values, final Identifier lhs) {
        final String lhsName = lhs.name;
        final ScopeNode lhsScope = lhs.getScope();
        // Writes go to the scope that CollectionUtil.findDeclaring reports as declaring the name.
        ScopeNode declaringScope = CollectionUtil.findDeclaring(lhsScope, lhsName);
        // With no declaring scope, the left-hand scope declares the name itself; this changes the
        // scope node and not the state, so it holds for every later state too.
        if (declaringScope == null) {
            declaringScope = lhsScope;
            declaringScope.addDeclaredName(lhsName);
        }
        // addMapping ignores an empty value set, so an assignment with no resolved values changes
        // nothing.
        state.addMapping(declaringScope, lhsName, values);
    }

    private static boolean isModuleExports(final PropertyAccess memberExpr) {
        // Matches only the exact form module.exports, with module as a plain identifier.
        return memberExpr.object instanceof Identifier && ((Identifier) memberExpr.object).name.equals("module")
                && memberExpr.property
                        .equals("exports");
    }

    private static Set<Identifier> collectIdentifiers(final CfgNode expr) {
        final Set<Identifier> identifiers = new HashSet<>();
        // Worklist walk over the expression tree: identifiers are collected and never descended
        // into, and every other node is replaced by its children.
        final Set<CfgNode> exprs = Sets.newHashSet(expr);
        while (!exprs.isEmpty()) {
            final CfgNode node = exprs.iterator().next();
            exprs.remove(node);
            if (node instanceof Identifier) {
                identifiers.add((Identifier) node);
            } else {
                exprs.addAll(node.getChildren());
            }
        }
        return identifiers;
    }

    private void assignProperty(final TempAssignment lhs, final AnalysisState2 state, final Set<ScopeNode> values) {
        // Only a TempAssignment that carries a property access writes a property; otherwise
        // assignTo's name binding is the whole effect.
        if (lhs.value != null) {
            final PropertyAccess memberExpr = lhs.value;
            if (isModuleExports(memberExpr)) {
                // Determine scope containing name referenced by the given assignment
                final BlockNode scope = memberExpr.getOwnerBlock();
                // Every label of the owning block receives the values, so module.exports = v binds
                // v to each name of that block.
                scope.labels
                        .forEach(varName -> state.addMapping(scope, varName.getName(), values));
            } else {
                // The assert runs only with assertions enabled; without them a non-identifier
                // object fails at the cast with a ClassCastException.
                assert memberExpr.object instanceof Identifier;
                final Set<ScopeNode> objects = this.resolveTarget((Identifier) memberExpr.object, state);
                final String propertyName = memberExpr.property;
                // The property is added on each object the identifier may refer to.
                for (final ScopeNode object : objects) {
                    state.addMapping(object, propertyName, values);
                }
            }
        }
    }

    private Set<ScopeNode> resolveProperty(final BinaryNode assignment, final PropertyAccess memberExpr,
            final AnalysisState2 state) {
        final CfgNode object = memberExpr.object;
        final String propertyName = memberExpr.property;
        final Set<ScopeNode> objects;
        // Only identifiers, references and object literals are accepted as the accessed object;
        // any other kind throws.
        if (object instanceof Identifier) {
            objects = this.resolveTarget((Identifier) object, state);
        } else if (object instanceof ReferenceNode) {
            objects = Collections.singleton(this.analysis.resolveReference(((ReferenceNode) object).getTarget()));
        } else if (object instanceof ObjectLiteral) {
            objects = Collections.singleton((ObjectLiteral) object);
        } else {
            throw new UnsupportedOperationException(
                    "unsupported object type in member expression: " + object.getClass());
        }
        final Set<ScopeNode> values = new HashSet<>();
        // The result is the union of the property's values over every possible object.
        for (final ScopeNode candidate : objects) {
            values.addAll(lookupProperty(candidate, propertyName, state));
        }
        // Applies only when no object yields a value: a new SyntheticObject is bound to the first
        // label of the assignment's block, so that block needs at least one label, and it becomes
        // the sole value.
        if (values.isEmpty() && isModuleExports(memberExpr)) {
            // module.exports without a known value gets a fresh object bound to the enclosing block
            final ScopeNode scope = assignment.getOwnerBlock();
            final SyntheticObject exports = new SyntheticObject();
            state.addMapping(scope, scope.labels.get(0).getName(), Collections.singleton(exports));
            return Collections.singleton(exports);
        }
        return values;
    }

    /**
     * Searches the state for the property on the object and, for a ClassScope, on its ancestors,
     * then adds the values the object itself reports, which do not depend on the state.
     */
    private static Set<ScopeNode> lookupProperty(final ScopeNode object, final String propertyName,
            final AnalysisState2 state) {
        final Set<ScopeNode> values = new HashSet<>();
        final Set<ScopeNode> holders = Sets.newHashSet(object);
        if (object instanceof ClassScope) {
            holders.addAll(((ClassScope) object).getAncestors());
        }
        values.addAll(holders.stream().flatMap(holder -> state.getTargets(holder, propertyName).stream())
                .collect(Collectors.toSet()));
        values.addAll(object.getPropertyValues(propertyName));
        return values;
    }

    private Set<ScopeNode> resolveRhsLbls(final BinaryNode assignment, final AnalysisState2 state) {
        return this.resolveTargets(collectIdentifiers(assignment.right), state);
    }

    @Override
    public final Object visit(final EntryNode entry, final Object arg) {
        // The check runs each time the consumer is applied, against that state, not when the node
        // is visited.
        return (Consumer<AnalysisState2>) state -> {
            final ScopeNode entryScope = entry.getScope();
            // Seeds the scope only for an entry owned directly by its scope, and only while none
            // of the scope's labels has any target; the first label then maps to the scope itself.
            if (entry.getOwnerBlock() == entryScope && entryScope.labels.stream()
                    .map(name -> state.getTargets(entryScope, name.getName()))
                    .flatMap(Collection::stream).collect(Collectors.toSet()).isEmpty()) {
                state.addMapping(entryScope, entryScope.labels.get(0).getName(),
                        Collections.singleton(entryScope));
            }
        };

    }

    @Override
    public final Object visit(final CfgNode cfgNode, final Object arg) {
        return this.noOpConsumer;
    }

    @Override
    public final Object visit(final ExpressionNode expressionNode, final Object arg) {
        return (Consumer<AnalysisState2>) state -> {};
    }

    @Override
    public final Object visit(final PhiNode phiNode, final Object arg) {
        return (Consumer<AnalysisState2>) state -> {};
    }

    @Override
    public final Object visit(final ModuleNode moduleNode, final Object arg) {
        // Map each label of the module's scope to that scope
        return (Consumer<AnalysisState2>) state -> {
            // Each label of the module's scope maps to the module; the cast requires that scope to
            // be a BlockNode.
            final BlockNode module = (BlockNode) moduleNode.getScope();
            module.labels
                    .forEach(ident -> state.addMapping(module, ident.getName(),
                            Collections.singleton(module)));
        };
    }

    @Override
    public final Object visit(final WrapperNode returnNode, final Object arg) {
        return (Consumer<AnalysisState2>) state -> {
            final ScopeNode scope = returnNode.getScope();
            // Every identifier under the wrapped node is resolved, and the union is added to each
            // label of the node's scope.
            final Set<Identifier> sources = collectIdentifiers(returnNode);
            final Set<ScopeNode> targets = this.resolveTargets(sources, state);
            for (final VariableName2 dest : scope.labels) {
                state.addMapping(returnNode.getScope(), dest.getName(), targets);
            }
        };
    }

    @Override
    public final Object visit(final Identifier name, final Object arg) {
        return (Consumer<AnalysisState2>) state -> {};
    }

    @Override
    public final Object visit(final Call call, final Object arg) {
        return (Consumer<AnalysisState2>) state -> {};
    }

    @Override
    public final Object visit(final DeclNode declExpr, final Object arg) {
        return (Consumer<AnalysisState2>) state -> {
            final ScopeNode scope = declExpr.getScope();
            if (declExpr.left instanceof Identifier) {
                final String name = ((Identifier) declExpr.left).name;
                // A declaration only supplies a default: it writes nothing if the name already has
                // targets in the declaration's scope.
                if (state.getTargets(scope, name).isEmpty()) {
                    ((Consumer<AnalysisState2>) inner -> {
                        // Same right-hand dispatch as in the BinaryNode visit below.
                        final Set<ScopeNode> values = declExpr.right instanceof EmptyNode
                                ? Collections.singleton((ScopeNode) declExpr.right)
                                : (declExpr.right instanceof CallKey ? this.resolver.resolve(declExpr, inner)
                                        : (declExpr.right instanceof PropertyAccess
                                                ? AssignmentVisitor.this
                                                        .resolveProperty(declExpr, (PropertyAccess) declExpr.right,
                                                                inner)
                                                : AssignmentVisitor.this.resolveRhsLbls(declExpr, inner)));
                        // A null result from the ScopeResolver skips the whole assignment.
                        if (values != null) {
                            if (declExpr.left instanceof Identifier) {
                                assignTo(inner, values, (Identifier) declExpr.left);

                                if (declExpr.left instanceof TempAssignment) {
                                    assignProperty((TempAssignment) declExpr.left, inner, values);
                                }
                            } else {
                                throw new RuntimeException(
                                        "Assignment lhs is of unsupported type [" + declExpr.left.getClass() + "]");
                            }
                        }
                    }).accept(state);
                }
            } else {
                // Raised when the consumer is applied, not when the node is visited.
                throw new RuntimeException("Default assignments with LHS that are not Identifier are not supported");
            }
        };
    }

    @Override
    public final Object visit(final BinaryNode binaryExpr, final Object arg) {
        return (Consumer<AnalysisState2>) state -> {
            // Order matters: EmptyNode, then CallKey, then PropertyAccess, with identifier
            // resolution as the fallback for every other kind.
            Set<ScopeNode> values = binaryExpr.right instanceof EmptyNode
                    ? Collections.singleton((ScopeNode) binaryExpr.right)
                    : (binaryExpr.right instanceof CallKey ? this.resolver.resolve(binaryExpr, state)
                            : (binaryExpr.right instanceof PropertyAccess
                                    ? AssignmentVisitor.this.resolveProperty(binaryExpr,
                                            (PropertyAccess) binaryExpr.right, state)
                                    : AssignmentVisitor.this.resolveRhsLbls(binaryExpr, state)));
            if (values != null) {
                // Only identifier targets are supported; any other left-hand kind throws when the
                // consumer is applied.
                if (binaryExpr.left instanceof Identifier) {
                    assignTo(state, values, (Identifier) binaryExpr.left);
                    // A TempAssignment is bound under its name and, through assignProperty, under
                    // the property access it holds.
                    if (binaryExpr.left instanceof TempAssignment) {
                        assignProperty((TempAssignment) binaryExpr.left, state, values);
                    }
                } else {
                    throw new RuntimeException(
                            "Assignment lhs is of unsupported type [" + binaryExpr.left.getClass() + "]");
                }
            }
        };
    }

    @Override
    public final Object visit(final ClassScope classScope, final Object arg) {
        return (Consumer<AnalysisState2>) state -> {};
    }
}
