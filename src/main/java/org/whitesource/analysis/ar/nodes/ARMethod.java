/*
 * Models a function or method as a type that also records its constructor and static flags and its
 * parameter names, and whose scope adds those parameters to the names of its nested types.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;
import java.util.Set;

/** A function, or a method when its parent is a class; its parameters are declared in its scope. */
public class ARMethod extends ARType {
    private final boolean constructor;
    private final boolean isStatic;
    private final List<String> parameters;

    public ARMethod(ARType parent, String name, boolean constructor, boolean isStatic, String... parameters) {
        super(parent, name);
        this.constructor = constructor;
        this.isStatic = isStatic;
        this.parameters = List.of(parameters);
    }

    public final boolean isConstructor() {
        return constructor;
    }

    public final boolean isStatic() {
        return isStatic;
    }

    /**
     * Whether it is declared in a class.
     */
    public final boolean isClassMethod() {
        // Reads the parent, so a method nested in a file or in another method counts as a plain
        // function.
        return getParent() instanceof ARClass;
    }

    /**
     * Whether it is a non-static method of a class, called on an instance.
     */
    public final boolean isInstanceMethod() {
        return isClassMethod() && !isStatic;
    }

    public final List<String> getParameters() {
        return parameters;
    }

    @Override
    public final Set<String> getScope() {
        // The parent's scope is a fresh set, so adding to it changes nothing stored; parameters
        // follow the nested type names, and a parameter sharing a nested type's name appears once.
        Set<String> scope = super.getScope();
        scope.addAll(parameters);
        return scope;
    }
}
