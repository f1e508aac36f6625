/*
 * Applies the given assignment collector to the root block first and then to every ScopeNode among
 * the block's ref nodes.
 */
package unnamed;

import java.util.stream.Stream;

public final class VisitorRunner {

    private AssignmentCollector visitor;

    public VisitorRunner(AssignmentCollector visitor) {
        this.visitor = visitor;
    }

    public final void runOn(BlockNode block) {
        Stream.concat(Stream.of(block), block.getRefNodes().stream())
                .filter(c -> c instanceof ScopeNode)
                .forEach(c -> c.accept(visitor, null));
    }
}
