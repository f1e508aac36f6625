/*
 * Declares how a call is resolved to the scopes it may reach.
 */
package unnamed;

import java.util.Set;

public interface CallResolver<V> {

    Set<ScopeNode> resolveCalls(Call call, CallContext<V> context);

}
