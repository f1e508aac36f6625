/*
 * Wraps a scope type as a numbered instance. Two wrappers are equal when type, number and position
 * match, and the constructor shown always leaves position null, so equality comes down to type and
 * number.
 */
package unnamed;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class TypeObject extends DelegatingNode {

    private final ScopeNode type;
    private final CallKey position;
    private final int id;

    public TypeObject(ScopeNode type, int instance) {
        super(type);
        this.type = type;
        id = instance;
        position = null;
    }

    /**
     * Keeps only TypeObject entries and returns their types. Plain scopes are dropped and
     * instances of one type merge, so {TypeObject(A,1), TypeObject(A,2), B} gives {A}.
     */
    public static Set<ScopeNode> unwrapAll(Set<ScopeNode> types) {
        return types.stream()
                .filter(t -> t instanceof TypeObject)
                .map(t -> (TypeObject)t)
                .map(DelegatingNode::getDelegate)
                .collect(Collectors.toSet());
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TypeObject that = (TypeObject) o;
        return id == that.id &&
                Objects.equals(type, that.type) &&
                Objects.equals(position, that.position);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(type, position, id);
    }

    @Override
    public final String toString() {
        // With no position, the text ends in id= followed by the instance number.
        return new StringBuilder("TypeObject{type=").append(type).append(",")
                .append(position != null ? (position.getSourceInfo() != null ?
                        "Position=" + position.getSourceInfo().toString() :
                        "id=" + position.getDepth()) : "id=" + id)
                .append('}').toString();
    }
}
