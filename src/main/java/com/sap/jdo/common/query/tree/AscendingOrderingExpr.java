/*
 * Ordering node that sorts by its first child in ascending order. The parser builds it from a
 * token, and the package-level constructor wraps an existing expression. Visitor calls go to the
 * AscendingOrderingExpression overloads.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.AscendingOrderingExpression;
import com.sap.jdo.query.Expression;
import com.sap.jdo.query.NodeVisitor;

public class AscendingOrderingExpr extends Node implements AscendingOrderingExpression {

    public AscendingOrderingExpr() {
    }

    public AscendingOrderingExpr(Token tok) {
        initialize(tok);
    }

    AscendingOrderingExpr(Expression ordering) {
        super(ASCENDING, "ascending", null);
        // The wrapped expression becomes child 0, which getOrdering reads back.
        add(ordering);
    }

    public Expression getOrdering() {
        return (Expression)getChild(0);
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
