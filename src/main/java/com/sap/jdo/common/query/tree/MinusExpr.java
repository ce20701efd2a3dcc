package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.MinusExpression;
import com.sap.jdo.query.NodeVisitor;

/**
 * Subtraction. The parser also makes one for the unary minus and gives it the code UNARY_MINUS;
 * the semantic pass replaces it by an UnaryMinusExpr.
 */
public class MinusExpr extends Node implements MinusExpression {

    public MinusExpr() {
    }

    public MinusExpr(Token tok) {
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
