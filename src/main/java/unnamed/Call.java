/*
 * Holds one call expression: a callee node and a list of argument nodes. The passes walk it
 * through getChildren, where the callee comes first, followed by every argument, keyword values
 * included.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A call: callee and arguments. Keyword argument values trail the others in args, named by
 * keywords in order.
 */
public final class Call extends CallKey {
    public CfgNode callee;
    private List<CfgNode> args = new ArrayList<>();
    private List<String> keywords = new ArrayList<>();

    Call() {
    }

    public Call(final CfgNode callee, final List<CfgNode> args) {
        this.callee = callee;
        // Copies the list so that later changes to the caller's list do not reach this node;
        // keywords stays empty in this constructor.
        this.args = new ArrayList<>(args);
    }

    public List<CfgNode> getArguments() {
        // Returns the live list, so any change through it changes the call itself.
        return args;
    }

    public List<String> getKeywordNames() {
        return keywords;
    }

    @Override
    public <T, R> T accept(final NodeVisitor<T, R> v, final R arg) {
        return v.visit(this, arg);
    }

    @Override
    public Collection<CfgNode> getChildren() {
        final List<CfgNode> children = new ArrayList<>();
        children.add(callee);
        // Keyword argument values sit in args, so they are walked here too, after the positional
        // ones.
        children.addAll(args);
        return children;
    }

    @Override
    public String toString() {
        return callee + "(" + args + ")";
    }
}
