/*
 * Double literal node. Factory-made nodes keep a Double with class double, while parser-made ones
 * compute it from their text in valueOf.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.DoubleLiteralExpression;
import com.sap.jdo.query.NodeVisitor;

public class DoubleLiteralExpr extends ConstantExpr implements DoubleLiteralExpression {

    public DoubleLiteralExpr() {
    }

    public DoubleLiteralExpr(Token tok) {
        initialize(tok);
    }

    DoubleLiteralExpr(Double value) {
        super(DOUBLE_LITERAL, value, Double.TYPE);
    }

    protected Object valueOf(String text) {
        // Double.valueOf accepts the lexer's number forms, so 1.5e3 gives 1500.0, and a trailing d
        // or D is allowed.
        return Double.valueOf(text);
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
