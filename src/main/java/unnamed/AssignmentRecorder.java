/*
 * Declares the names of a scope's linked nodes instead of scanning its assignments.
 */
package unnamed;

public final class AssignmentRecorder extends AssignmentCollector {

    @Override
    protected final void collectAssignments(ScopeNode scope) {
        getNames(scope).forEach(scope::addDeclaredName);
    }
}
