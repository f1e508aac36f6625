/*
 * A name reference. accept and toString are final, so every subclass keeps Identifier's visitor
 * overload and prints as the bare name.
 */
package unnamed;

/**
 * A name.
 */
public class Identifier extends CfgNode {
    public String name;

    Identifier() {
    }

    public Identifier(final String name) {
        this.name = name;
    }

    @Override
    public final <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

    @Override
    public final String toString() {
        return name;
    }
}
