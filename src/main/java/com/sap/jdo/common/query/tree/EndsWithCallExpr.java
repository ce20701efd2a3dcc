/*
 * Ends-with method-call node; each visitor hook passes this node, so the visitor's overload typed
 * for ends-with calls runs.
 */
package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.EndsWithCallExpression;
import com.sap.jdo.query.NodeVisitor;

public class EndsWithCallExpr extends MethodCallExpr implements EndsWithCallExpression {

    public EndsWithCallExpr() {
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public boolean walkNextChild(NodeVisitor vis, Object obj, int index) {
        // The visitor, not the node, decides whether the child at index is walked.
        return vis.walkNextChild(this, obj, index);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
