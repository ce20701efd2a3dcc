/*
 * Boolean literal node. Factory-made nodes keep their Boolean value, while parser-made ones
 * compute it from their text in valueOf.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.BooleanLiteralExpression;
import com.sap.jdo.query.NodeVisitor;

public class BooleanLiteralExpr extends ConstantExpr implements BooleanLiteralExpression {

    public BooleanLiteralExpr() {
    }

    public BooleanLiteralExpr(Token tok) {
        initialize(tok);
    }

    BooleanLiteralExpr(Boolean value) {
        super(BOOLEAN_LITERAL, value, Boolean.TYPE);
    }

    protected Object valueOf(String text) {
        // Boolean.valueOf gives true only for the text true, ignoring case, and false for any
        // other text.
        return Boolean.valueOf(text);
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
