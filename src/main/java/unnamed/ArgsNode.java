/*
 * A CFG node placed in a block's scope, built only through the package-private factory and visited
 * through its own visit overload.
 */
package unnamed;

/**
 * Stands for the arguments a module is run with.
 */
public final class ArgsNode extends CfgNode {

    private ArgsNode(final BlockNode block) {
        setScope(block);
    }

    static ArgsNode of(final BlockNode block) {
        return new ArgsNode(block);
    }

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

}
