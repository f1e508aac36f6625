/*
 * Fixes the connection at construction, so one in-port reads from exactly one out-port for its
 * whole lifetime.
 */
package org.whitesource.analysis.ar.nodes;

/** An input of an invocation, connected to the out-port that supplies its values. */
public final class InDataPort {
    private final OutDataPort connection;

    public InDataPort(OutDataPort connection) {
        this.connection = connection;
    }

    public final OutDataPort getConnection() {
        return connection;
    }
}
