/*
 * A key made of a left and a right source location. Both start null, and this class never sets
 * them.
 */
package unnamed;

import java.util.Objects;

public final class PairKey extends AbstractKey {

    private static final long serialVersionUID = 7260261326260695513L;

    private SourceLocation left;
    private SourceLocation right;
    public PairKey() {
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        final PairKey id = (PairKey) obj;
        boolean eq = Objects.equals(left, id.left);
        // Right sides are only compared when both are set
        if (right != null && id.right != null)
            eq = eq && Objects.equals(right, id.right);
        
        return eq;
    }

    @Override
    public final int hashCode() {
        // Only the left side is hashed, so keys that equal each other while their right sides
        // differ still hash alike.
        return Objects.hash(left);
    }
}
