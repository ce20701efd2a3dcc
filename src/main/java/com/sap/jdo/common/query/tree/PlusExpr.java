package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.PlusExpression;
import com.sap.jdo.query.NodeVisitor;

/**
 * Addition, or with the code CONCAT string concatenation. The parser also makes one for the
 * unary plus and gives it the code UNARY_PLUS; the semantic pass replaces it by an UnaryPlusExpr.
 */
public class PlusExpr extends Node implements PlusExpression {

    public PlusExpr() {
    }

    public PlusExpr(Token tok) {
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
