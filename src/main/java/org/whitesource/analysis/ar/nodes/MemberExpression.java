/*
 * Extends a plain name with a member, keeping the object as the name, so lookups by getName see
 * the object.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Objects;

/** A member read on a named object, such as self.run; its name is the object's, the name it reads. */
public final class MemberExpression extends VariableName {
    private final String member;

    public MemberExpression(String object, String member) {
        super(object);
        this.member = member;
    }

    @Override
    public final boolean equals(Object o) {
        // The cast holds because VariableName.equals already requires exactly the same class.
        return super.equals(o) && member.equals(((MemberExpression) o).member);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getName(), member);
    }

    @Override
    public final String toString() {
        return getName() + "." + member;
    }
}
