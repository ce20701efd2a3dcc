/*
 * Node of a strict less-than comparison over two operand children, made by Tree.newBinary for LT
 * with class boolean.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.LessThanExpression;
import com.sap.jdo.query.NodeVisitor;

public class LessThanExpr extends Node implements LessThanExpression {

    public LessThanExpr() {
    }

    /**
     * Serves the parser: code and text come from the token, and the java class is left null.
     */
    public LessThanExpr(Token tok) {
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
