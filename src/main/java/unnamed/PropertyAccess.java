/*
 * Models a property read as a flow node whose only child is the object expression; toString
 * renders it as object.property.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * A read of a property: object.property.
 */
public final class PropertyAccess extends CfgNode {
    public CfgNode object;
    public String property;

    /**
     * Leaves object and property null until package code assigns them; getChildren on such a node
     * returns a one-element list holding null.
     */
    PropertyAccess() {
    }

    public PropertyAccess(final CfgNode object, final String property) {
        this.object = object;
        this.property = property;
    }

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

    @Override
    public Collection<CfgNode> getChildren() {
        return Collections.singletonList(object);
    }

    @Override
    public String toString() {
        return object + "." + property;
    }
}
