/*
 * Maps a call's argument value sets onto a function's parameters, giving one Binding per parameter
 * name. bindArguments splits the argument list into positional, starred and keyword slices. When
 * any argument is an unpacked expression, it instead gives every parameter the union of all
 * argument values. bindStarred and bindKeywords are protected hooks that yield no bindings in this
 * class.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ArgumentBinder {

    public final List<Binding<ScopeNode>> bindArguments(final FunctionDecl stmt, final Call c,
            final List<Set<ScopeNode>> args) {
        final List<Binding<ScopeNode>> results = new ArrayList<>();
        // Expression arguments: bind the union of all argument values
        if (hasUnpackedArgument(c)) {
            // Folding with Sets.union starts from an empty set, so a call with no arguments gives
            // an empty union.
            final Set<ScopeNode> values = args.stream()
                    .reduce(Sets.newHashSet(), Sets::union);
            // All parameters get the same union of all arguments
            results.addAll(stmt.params.stream()
                    .map(s -> new Binding<>(stmt, s, values))
                    .collect(Collectors.toList()));
            // All vararg and kwarg parameters receive the same result
            results.addAll(bindStarred(Lists.<Set<ScopeNode>>newArrayList(values), stmt, c));
            // The keyword list holds the union once per keyword name, but always at least once:
            // two keyword names give two copies, and zero names still give one.
            final List<Set<ScopeNode>> kwargs = new LinkedList<>();
            kwargs.add(values);
            final int kwargCount = c.getKeywordNames().size();
            for(int i = 1; i < kwargCount; ++i)
                kwargs.add(values);
            results.addAll(bindKeywords(kwargs, stmt, c));
            return results;
        }
        // Figure out how many kwargs there are:
        final int kwargCount = c.getKeywordNames().size();
        // The last kwargCount argument sets are taken as keyword values and everything before them
        // as positional. There must be at least as many arguments as keyword names, otherwise the
        // subList calls below throw.
        final int allPositionals = args.size() - kwargCount;
        final int positionalsMax = stmt.params.size();
        // Correct for unusual combinations
        final int positionalCount = Math.min(positionalsMax, allPositionals);
        // These slices are subList views over args, not copies.
        final List<Set<ScopeNode>> positionalArgs = args.subList(0, positionalCount);
        final List<Set<ScopeNode>> starredArgs = args.subList(positionalCount, allPositionals);
        final List<Set<ScopeNode>> keywordArgs = args.subList(allPositionals, args.size());
        results.addAll(bindPositional(stmt, positionalArgs));
        results.addAll(bindStarred(starredArgs, stmt, c));
        results.addAll(bindKeywords(keywordArgs, stmt, c));
        return results;
    }

    static boolean hasUnpackedArgument(final Call c) {
        return c.getArguments().stream().anyMatch(n -> n instanceof ExpressionNode);
    }

    /**
     * Argument i is paired with parameter i. The Math.min above keeps args no longer than
     * stmt.params.
     */
    private static List<Binding<ScopeNode>> bindPositional(final FunctionDecl stmt, final List<Set<ScopeNode>> args) {
        final List<Binding<ScopeNode>> result = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            final Set<ScopeNode> values = args.get(i);
            final String name = stmt.params.get(i);
            result.add(new Binding<>(stmt, name, values));
        }
        return result;
    }

    protected List<Binding<ScopeNode>> bindStarred(final List<Set<ScopeNode>> args, final FunctionDecl stmt, final Call c) {
        return Collections.emptyList();
    }

    protected List<Binding<ScopeNode>> bindKeywords(final List<Set<ScopeNode>> args, final FunctionDecl stmt, final Call c) {
        return Collections.emptyList();
    }
}
