package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.IntLiteralExpression;
import com.sap.jdo.query.NodeVisitor;

import java.math.BigInteger;

/**
 * An int literal, decimal, octal or hex; hex and octal literals may stand for negative values,
 * as in Java.
 */
public class IntLiteralExpr extends ConstantExpr implements IntLiteralExpression {

    public IntLiteralExpr() {
    }

    public IntLiteralExpr(Token tok) {
        initialize(tok);
    }

    IntLiteralExpr(Integer value) {
        super(INT_LITERAL, value, Integer.TYPE);
    }

    public int getInt() {
        return ((Number)getValue()).intValue();
    }

    protected Object valueOf(String text) {
        return new Integer((int)parse(text));
    }

    /**
     * Reads the text of an integral literal, with or without the suffix l or L. The value wraps
     * as in Java, so 0xFFFFFFFF is -1 as an int.
     */
    static long parse(String text) {
        int end = text.length();
        if (Character.toLowerCase(text.charAt(end - 1)) == 'l') {
            end--;
        }
        if (text.startsWith("0x") || text.startsWith("0X")) {
            return new BigInteger(text.substring(2, end), 16).longValue();
        }
        return new BigInteger(text.substring(0, end), (text.startsWith("0") && end > 1) ? 8 : 10).longValue();
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
