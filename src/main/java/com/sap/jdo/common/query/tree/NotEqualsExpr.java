/*
 * Node of an inequality over two operand children, made by Tree.newBinary for NOT_EQUALS with
 * class boolean; newBinary may give it a collection or object code, yet the node's class stays
 * NotEqualsExpr.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.NotEqualsExpression;
import com.sap.jdo.query.NodeVisitor;

/**
 * The code tells numeric, object and collection comparison apart, as for EqualsExpr.
 */
public class NotEqualsExpr extends Node implements NotEqualsExpression {

    public NotEqualsExpr() {
    }

    public NotEqualsExpr(Token tok) {
        initialize(tok);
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
