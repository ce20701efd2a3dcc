package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.common.query.jdoqlc.JDOQLTokenTypes;
import com.sap.jdo.query.ConstantExpression;
import com.sap.jdo.query.NodeVisitor;

/**
 * A constant: as made by the parser the null or a string literal, as made by the Tree factory any
 * value that has no literal class of its own.
 */
public class ConstantExpr extends Node implements ConstantExpression {

    /** The value of a factory-made constant; null for a parser-made one. */
    protected Object value;

    public ConstantExpr() {
    }

    public ConstantExpr(Token tok) {
        initialize(tok);
    }

    ConstantExpr(int tokenType, Object value, Class javaClass) {
        super(tokenType, String.valueOf(value), javaClass);
        this.value = value;
    }

    /**
     * The parser strips the quotes of a literal after making its node, so a parser-made literal
     * takes its value from its text when asked.
     */
    public Object getValue() {
        return (value != null || getType() == CONSTANT) ? value : valueOf(getText());
    }

    /** Returns the value of a parser-made literal with the given text. */
    protected Object valueOf(String text) {
        return (getType() == JDOQLTokenTypes.STRING_LITERAL) ? unescape(text) : null;
    }

    /**
     * Replaces the escape sequences of a char or string literal (\b \t \n \f \r \" \' \\, octal and
     * unicode escapes) by the characters they stand for.
     */
    static String unescape(String text) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                int end = i + 1;
                if ("btnfr".indexOf(c) >= 0) {
                    c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
                }
                else if (c == 'u') {
                    c = (char)Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                }
                else if (Character.digit(c, 8) >= 0) {
                    while (end < text.length() && end - i < (c <= '3' ? 3 : 2)
                           && Character.digit(text.charAt(end), 8) >= 0) {
                        end++;
                    }
                    c = (char)Integer.parseInt(text.substring(i, end), 8);
                    i = end - 1;
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
