package com.sap.jdo.common.query.jdoqlc;

import antlr.CommonAST;
import antlr.Token;
import antlr.collections.AST;

/**
 * Tree node of the query parser. Unlike CommonAST it keeps the line and column of its token, so
 * errors found after parsing can still name their position.
 */
public class JDOQLAST extends CommonAST {

    protected int line;

    protected int column;

    public JDOQLAST() {
    }

    public void initialize(Token tok) {
        super.initialize(tok);
        line = tok.getLine();
        column = tok.getColumn();
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    /** Returns child i, or null if there are fewer children. */
    protected JDOQLAST getChild(int i) {
        AST child = getFirstChild();
        for (; child != null && i > 0; i--) {
            child = child.getNextSibling();
        }
        return (JDOQLAST)child;
    }

    /**
     * Gives a node made after parsing the position of the source node it stands for.
     */
    public void setPosition(JDOQLAST source) {
        line = source.getLine();
        column = source.getColumn();
    }
}
