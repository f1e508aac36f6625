/*
 * Lets a node expose the scope it refers to through getTarget.
 */
package unnamed;

/**
 * A node that refers to a scope directly.
 */
public interface ReferenceNode {
    ScopeNode getTarget();
}
