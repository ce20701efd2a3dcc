/*
 * Method-call node for contains, with only a no-argument constructor. It sends arrive,
 * walkNextChild and leave to the visitor's ContainsCallExpression overloads and returns their
 * results unchanged.
 */
package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.ContainsCallExpression;
import com.sap.jdo.query.NodeVisitor;

public class ContainsCallExpr extends MethodCallExpr implements ContainsCallExpression {

    public ContainsCallExpr() {
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public boolean walkNextChild(NodeVisitor vis, Object obj, int index) {
        return vis.walkNextChild(this, obj, index);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
