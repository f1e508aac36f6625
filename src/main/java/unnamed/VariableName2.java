/*
 * Value holding one identifier name, compared and hashed by that name alone, so a set of them
 * keeps one entry per distinct name.
 */
package unnamed;

import java.util.Objects;

public final class VariableName2 {

    private String name;

    public static VariableName2 fromIdentifier(Identifier name) {
        return new VariableName2(name.name);
    }

    public VariableName2(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VariableName2 that = (VariableName2) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public final int hashCode() {
        // Unlike equals, which accepts a null name, hashing needs the name to be non-null.
        return name.hashCode();
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("VariableName{");
        sb.append("name='").append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
