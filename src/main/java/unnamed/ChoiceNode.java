/*
 * Holds an object literal's key and value pairs in source order. Its children are only the values,
 * so the passes walk the value expressions but not the key identifiers.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object literal: each key with the value given to it.
 */
public final class ChoiceNode extends CfgNode {
    public final Map<Identifier, CfgNode> options = new LinkedHashMap<>();

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

    @Override
    public Collection<CfgNode> getChildren() {
        return options.values();
    }
}
