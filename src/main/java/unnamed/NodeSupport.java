/*
 * Cannot be instantiated, and its only method, initialize, has an empty body.
 */
package unnamed;

/**
 * Node model set-up run when a solver is created; the model needs none yet.
 */
final class NodeSupport {
    private NodeSupport() {
    }

    static void initialize() {
    }
}
