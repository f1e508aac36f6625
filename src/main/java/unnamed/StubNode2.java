/*
 * A leaf node standing in for a scope. Its package-private constructor sets the scope. It has no
 * children and dispatches to the visitor's StubNode2 overload. toString calls
 * getScope().getName().
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

public final class StubNode2 extends CfgNode {

    StubNode2(final ScopeNode scope) {
        setScope(scope);
    }

    @Override
    public final <T,R> T accept(final NodeVisitor<T,R> v, final R param) {
        return v.visit(this, param);
    }

    @Override
    public final Collection<CfgNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public final String toString() {
        return "StubNode of " + getScope().getName();
    }
}
