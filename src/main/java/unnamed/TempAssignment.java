/*
 * An Identifier for an assignment of a property access to a plain name, keeping the right-hand
 * access. The constructor is private, so instances come only from fromAssignment. It throws
 * UnsupportedOperationException unless the left side is an Identifier and the right side a
 * PropertyAccess.
 */
package unnamed;

public final class TempAssignment extends Identifier {
    public final PropertyAccess value;

    public static TempAssignment fromAssignment(final BinaryNode stmt) {
        if (stmt.left instanceof Identifier && stmt.right instanceof PropertyAccess)
            return new TempAssignment(((Identifier) stmt.left).name, (PropertyAccess) stmt.right);
        else
            throw new UnsupportedOperationException("Given assignment is not a temp-assignment");
    }

    private TempAssignment(final String name, final PropertyAccess value) {
        super(name);
        this.value = value;
    }
}
