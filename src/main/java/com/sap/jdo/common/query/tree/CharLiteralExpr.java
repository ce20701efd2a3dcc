/*
 * Char literal node. Factory-made nodes hold a Character with class char, while parser-made ones
 * compute theirs from the quote-stripped text.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.CharLiteralExpression;
import com.sap.jdo.query.NodeVisitor;

/**
 * A char literal; the parser strips its quotes, the escapes stay in the text.
 */
public class CharLiteralExpr extends ConstantExpr implements CharLiteralExpression {

    public CharLiteralExpr() {
    }

    public CharLiteralExpr(Token tok) {
        initialize(tok);
    }

    CharLiteralExpr(Character value) {
        super(CHAR_LITERAL, value, Character.TYPE);
    }

    protected Object valueOf(String text) {
        return new Character(unescape(text).charAt(0));
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
