package unnamed;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Binds variadic and keyword arguments of a call to the parameters of a function.
 */
public final class VarargsBinder extends ArgumentBinder {
    /**
     * Scope that holds the synthetic varargs and kwargs objects; the constructor declares the name
     * "items" in it once.
     */
    private final ScopeNode scope;

    VarargsBinder(final ScopeNode scope) {
        this.scope = scope;
        if (!this.scope.getDeclaredNames().contains("items")) this.scope.addDeclaredName("items");
    }

    /**
     * Bind the given arguments to the supplied parameters.
     *
     * @param args arguments
     * @param f the function declared in the current scope
     * @param c the Call name node
     * @return a list of bindings
     */
    @Override
    protected final List<Binding<ScopeNode>> bindStarred(final List<Set<ScopeNode>> args, final FunctionDecl f,
                                                         final Call c) {
        final List<Binding<ScopeNode>> bindings = new LinkedList<>();
        // Binds nothing unless the function declares a varargs name and at least one starred
        // argument is present.
        if (!Strings.isNullOrEmpty(f.varargsName) && !args.isEmpty()) {
            // The id comes from the call's source position plus a tag, so the same call site
            // always yields the same id and its varargs and kwargs ids differ.
            final TypeObject varargs = new TypeObject(scope, Objects.hash(c.getSourceInfo().hashCode(), "varargs"));
            bindings.add(new Binding<>(f, f.varargsName, Collections.singleton(varargs)));
            // Every starred argument is merged into the one varargs object under "items".
            for (final Set<ScopeNode> arg : args) {
                bindings.add(bindItems(varargs, arg));
            }
        }
        return bindings;
    }

    @Override
    protected final List<Binding<ScopeNode>> bindKeywords(final List<Set<ScopeNode>> args, final FunctionDecl f,
                                                          final Call c) {
        final List<Binding<ScopeNode>> bindings = new LinkedList<>();
        final List<String> argNames = c.getKeywordNames();
        final TypeObject kwargs = new TypeObject(scope, Objects.hash(c.getSourceInfo().hashCode(), "kwargs"));
        // Binds the kwargs parameter only when some keyword is not a declared parameter, or the
        // call has an unpacked argument, whose argument values then all go into "items".
        if (hasKwargs(f) && (!f.params.containsAll(c.getKeywordNames()) || hasUnpackedArgument(c))) {
            bindings.add(new Binding<>(f, f.kwargsName, Collections.singleton(kwargs)));
            if (hasUnpackedArgument(c)) args.forEach(set -> bindings.add(bindItems(kwargs, set)));
        }
        // Keyword i pairs with args.get(i), so args needs at least as many entries as there are
        // keyword names. Example: f(a, **kw) called as f(a=1, b=2) binds a to 1 and puts 2 into
        // kw's "items".
        for (int i = 0; i < argNames.size(); i++) {
            final String argName = argNames.get(i);
            final Set<ScopeNode> argVal = args.get(i);
            if (f.params.contains(argName)) {
                bindings.add(new Binding<>(f, argName, argVal));
            } else if (hasKwargs(f)) {
                bindings.add(bindItems(kwargs, argVal));
            }
        }
        return bindings;
    }

    private static Binding<ScopeNode> bindItems(final ScopeNode kwargs, final Set<ScopeNode> argVal) {
        return new Binding<>(kwargs, "items", argVal);
    }

    private static boolean hasKwargs(final FunctionDecl f) {
        return !Strings.isNullOrEmpty(f.kwargsName);
    }
}
