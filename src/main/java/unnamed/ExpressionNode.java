/*
 * Node wrapping a single expression, serialized under the key exp. It dispatches visitors to its
 * own visit overload and reports that expression as its only child.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Collections;

public class ExpressionNode extends CfgNode {

    @SerializedName("exp")
    public CfgNode expression;

    @Override
    public final <T, R> T accept(NodeVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }

    @Override
    public final Collection<CfgNode> getChildren() {
        return Collections.singleton(expression);
    }
}
