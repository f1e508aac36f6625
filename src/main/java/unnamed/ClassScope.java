/*
 * Models a class scope whose bases are expressions looked up by name in the enclosing scope.
 * getBaseClasses turns those expressions into class scopes, and getAncestors closes that set
 * transitively. inherited then searches this class and its ancestors in that order and takes the
 * matches of the first class that has any, which both member lookup and constructor lookup use.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The scope of a class. Its base class expressions are evaluated in the enclosing scope.
 */
public final class ClassScope extends ScopeNode {
    /**
     * Only the Identifier entries are resolved by getBaseClasses; any other kind of base
     * expression is skipped there.
     */
    public List<CfgNode> bases = new ArrayList<>();
    /** The call site that created this class object, for per-site copies. */
    public CallKey callKey;

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

    /** Its base class expressions. */
    public Collection<CfgNode> getBases() {
        return bases;
    }

    /** The classes named as bases, looked up from the enclosing scope. */
    public Set<ScopeNode> getBaseClasses() {
        // A class with no enclosing scope, or with bases that are not plain names, gets no base
        // classes. Excluding the class itself keeps a base with the same name from listing the
        // class as its own base.
        return bases.stream()
                .filter(b -> b instanceof Identifier && getParent() != null)
                .flatMap(b -> getParent().findNodesByName(((Identifier) b).name).stream())
                .filter(s -> s instanceof ClassScope && s != this)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** All classes this one inherits from, transitively. */
    public Set<ScopeNode> getAncestors() {
        final Set<ScopeNode> ancestors = new LinkedHashSet<>();
        final List<ScopeNode> pending = new ArrayList<>(getBaseClasses());
        // Works breadth first over the base lists; the add check stops cycles, so for A(B) and
        // B(A) the walk ends once both have been seen.
        while (!pending.isEmpty()) {
            final ScopeNode base = pending.remove(0);
            if (ancestors.add(base)) {
                // The cast holds because getBaseClasses keeps only ClassScope instances.
                pending.addAll(((ClassScope) base).getBaseClasses());
            }
        }
        return ancestors;
    }

    /**
     * The constructors a call of the class enters: its own, so that the call gives an instance of this class,
     * and, where its own is the empty one that the parser gives a class that defines none (it has no source
     * position), those of the nearest ancestor that defines one.
     */
    public Set<ScopeNode> getConstructors() {
        final Predicate<ScopeNode> constructor = n -> n instanceof FunctionDecl && ((FunctionDecl) n).constructor;
        // The first call returns the class's own constructors, the position-less default included.
        // The second call skips position-less constructors, so when the own constructor is only
        // the parser's default it adds the nearest ancestor's real one. For example, B(A) with
        // only a default, where A defines a constructor, gives B's default together with A's
        // constructor.
        final Set<ScopeNode> constructors = inherited(constructor);
        // When the class's own constructor has a position, the second call finds that same
        // constructor again, so the set does not change.
        constructors.addAll(inherited(constructor.and(n -> n.getSourceInfo() != null)));
        return constructors;
    }

    /** The class's own members of that name, or else the nearest ancestor's. */
    @Override
    public Set<ScopeNode> getPropertyValues(final String property) {
        // Returns an empty set when neither the class nor any ancestor has a member of that name.
        return inherited(n -> property.equals(n.getName()));
    }

    /** The members that match, declared in this class or else in its nearest ancestor that has any. */
    private Set<ScopeNode> inherited(final Predicate<ScopeNode> matches) {
        final List<ScopeNode> classes = new ArrayList<>();
        classes.add(this);
        // The order is this class first and then its ancestors breadth first, so the first class
        // with any match wins and matches in later classes are shadowed.
        classes.addAll(getAncestors());
        for (final ScopeNode c : classes) {
            final Set<ScopeNode> members = c.getLinkedNodes().stream().filter(matches)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!members.isEmpty()) {
                return members;
            }
        }
        return new LinkedHashSet<>();
    }
}
