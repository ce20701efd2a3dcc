/*
 * Unary cast node whose target class comes from getJavaClass(). It has only a no-argument
 * constructor and routes arrive, walkNextChild and leave to the visitor's CastExpression
 * overloads.
 */
package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.CastExpression;
import com.sap.jdo.query.NodeVisitor;

/**
 * Cast of its only child to the class getJavaClass().
 */
public class CastExpr extends UnaryExpr implements CastExpression {

    public CastExpr() {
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
