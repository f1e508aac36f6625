/*
 * Supplies the hooks the call-graph builder needs from a program: transformers, empty states, file
 * lookup by path, extra call targets, parameter bindings and readiness checks. Each default is the
 * simplest working answer, such as an identity transformer, a resolver that accepts everything, no
 * extra targets and positional binding. A subclass overrides only what its language needs. Files
 * are indexed once, at construction, by name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/** What CallGraphBuilder asks of the analysed program, each method in a plain working form that subclasses may refine. */
public class AnalysisContext {
    /**
     * One shared resolver that keeps every default of the interface, so it accepts everything.
     */
    private static final ImportResolver RESOLVE_ALL = new ImportResolver() {
    };

    private final Map<String, ARFile> files = new HashMap<>();

    /**
     * The files of the program, found by their names (paths).
     */
    public AnalysisContext(Collection<? extends ARFile> files) {
        // A later file with the same name replaces an earlier one.
        files.forEach(file -> this.files.put(file.getName(), file));
    }

    /**
     * The transformer of a node; plainly one that passes the state on unchanged.
     */
    public Transformer transformerFor(AnalysisNode node) {
        // Returning the input itself fits the Transformer contract, since the input is left
        // unchanged.
        return state -> state;
    }

    public AnalysisState emptyState() {
        // A fresh empty state on each call, so callers may change it freely.
        return new TypeAnalysisState();
    }

    /**
     * Plainly a resolver that accepts every class and import.
     */
    public ImportResolver importResolver() {
        return RESOLVE_ALL;
    }

    /**
     * The AR of the file at this path.
     *
     * @throws ImportParseException if there is none
     */
    public ARFile fileFor(String path) {
        ARFile file = files.get(path);
        if (file == null) {
            // Throws rather than returning null, so callers such as LazyARFile decide by catching
            // ImportParseException.
            throw new ImportParseException("No AR file for " + path, null);
        }
        return file;
    }

    /**
     * Types that a value of this type may also call, beyond the method, file or constructors it is; plainly
     * none.
     */
    public Collection<ARType> targetsOf(ARType type) {
        return Set.of();
    }

    /**
     * Binds each argument's types, in order, to the method's parameter at the same position; the types
     * a call is made on come first when there are any.
     */
    public List<Mapping> mappingsFor(ARMethod method, MethodInvocation invocation, List<Set<ARType>> arguments) {
        ARMethod callee = method;
        // Unwraps every binding, so the mappings are owned by the method that declares the
        // parameters, whose body is the one analysed.
        while (callee instanceof BoundedMethod) {
            callee = ((BoundedMethod) callee).getInvoked();
        }
        List<String> parameters = callee.getParameters();
        List<Mapping> mappings = new ArrayList<>();
        // Extra parameters or arguments are dropped: with parameters (a, b) and three argument
        // sets only a and b are bound, and with one argument set only a.
        for (int i = 0; i < Math.min(parameters.size(), arguments.size()); i++) {
            mappings.add(new Mapping(callee, parameters.get(i), arguments.get(i)));
        }
        return mappings;
    }

    /**
     * Whether the invocation may call, or resolve, the type in this state; plainly always.
     */
    public boolean isReadyFor(AnalysisState state, ARInvocation invocation, ARType type) {
        return true;
    }

    /**
     * Called with the state in which a constructor returns; plainly does nothing.
     */
    public void onConstructor(AnalysisState state, ARMethod constructor) {
    }

    /**
     * Called when a run starts, to drop what an earlier run left; plainly there is nothing to drop.
     */
    public void reset() {
    }

    /** Decides whether classes and imports can be resolved yet; by default they all can. */
    public interface ImportResolver {

        default boolean canResolve(ARType type) {
            return true;
        }

        default boolean canResolveImport(Import importNode) {
            return true;
        }

        /**
         * Whether an import the resolver did not accept may still be followed in the importer's state.
         */
        default boolean canResolveInState(AnalysisState state, Import importNode) {
            return true;
        }
    }
}
