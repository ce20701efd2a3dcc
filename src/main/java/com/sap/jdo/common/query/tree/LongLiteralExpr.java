/*
 * Literal node holding a long value, made from parser text through valueOf or by Tree.newConstant
 * from a Long, with class long.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.LongLiteralExpression;
import com.sap.jdo.query.NodeVisitor;

public class LongLiteralExpr extends ConstantExpr implements LongLiteralExpression {

    public LongLiteralExpr() {
    }

    public LongLiteralExpr(Token tok) {
        initialize(tok);
    }

    LongLiteralExpr(Long value) {
        super(LONG_LITERAL, value, Long.TYPE);
    }

    public long getLong() {
        // Goes through Number, so any numeric value the node keeps comes back converted to long.
        return ((Number)getValue()).longValue();
    }

    protected Object valueOf(String text) {
        // The text is parsed by IntLiteralExpr.parse and the result boxed as a Long.
        return new Long(IntLiteralExpr.parse(text));
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
