/*
 * Holds a function's signature: its positional parameters, optional varargs and keyword-argument
 * names, return type and body text. It also carries a constructor flag that
 * ClassScope.getConstructors reads.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The scope of a function or method.
 */
public final class FunctionDecl extends ScopeNode {
    public List<String> params = new ArrayList<>();
    public String varargsName;
    public String kwargsName;
    public String returnType;
    public String body;
    /** Set on constructors. */
    public boolean constructor;

    FunctionDecl() {
    }

    public FunctionDecl(final String name, final List<String> params) {
        this.name = name;
        // Copies params so that the caller's list stays separate from this function.
        this.params = new ArrayList<>(params);
    }

    /** Declares a name that the function binds on entry, such as a parameter; null is skipped. */
    public void acceptChild(final String name) {
        // Adds the name to the declared names that CollectionUtil.findDeclaring searches.
        addDeclaredName(name);
    }

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }
}
