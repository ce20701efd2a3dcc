package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.BinaryExpression;
import com.sap.jdo.query.Expression;

/**
 * Base class of the operators with two operands, which are the first and second child.
 */
public abstract class BinaryExpr extends Node implements BinaryExpression {

    public Expression getLeft() {
        return (Expression)getChild(0);
    }

    public Expression getRight() {
        return (Expression)getChild(1);
    }
}
