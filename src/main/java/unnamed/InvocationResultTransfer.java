package unnamed;

import java.util.Set;

/**
 * Custom transfer used by caller scopes to look up the resolved values of invocation results
 */
final class InvocationResultTransfer implements ScopeResolver {
  /**
   * Requires exactly one predecessor, the call on the right side. The values come from the
   * synthetic name propagateReturn wrote for that call.
   */
  @Override
  public final Set resolve(BinaryNode binaryNode, CallContext callContext) {
    var preds = binaryNode.getInputs();
    if (preds.size() != 1)
      throw new IllegalStateException("assignments with invocation in their RHS should have a single predecessor that is the invocation");
    var pred = preds.iterator().next();
    if (!(pred instanceof CallKey) || binaryNode.right != pred)
      throw new IllegalStateException("assignments with invocation in their RHS should have a single predecessor that is the invocation");
    var call = (CallKey) pred;
    // this is where the result will be bound to
    return callContext.valuesOf(binaryNode.getScope(),
        CallGraphBuilder2.invocationResultName(call.getId()));
  }
}
