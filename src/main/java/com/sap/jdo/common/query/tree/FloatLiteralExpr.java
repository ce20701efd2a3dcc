/*
 * Float literal node. Factory-made nodes keep a Float with class float, while parser-made ones
 * compute it from their text.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.FloatLiteralExpression;
import com.sap.jdo.query.NodeVisitor;

public class FloatLiteralExpr extends ConstantExpr implements FloatLiteralExpression {

    public FloatLiteralExpr() {
    }

    public FloatLiteralExpr(Token tok) {
        initialize(tok);
    }

    FloatLiteralExpr(Float value) {
        super(FLOAT_LITERAL, value, Float.TYPE);
    }

    protected Object valueOf(String text) {
        // Float.valueOf accepts the text with its f or F suffix, so 2.5f gives 2.5.
        return Float.valueOf(text);
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
