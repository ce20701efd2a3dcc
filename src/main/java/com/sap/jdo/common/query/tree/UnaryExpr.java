package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.Expression;
import com.sap.jdo.query.UnaryExpression;

/**
 * Base class of the operators with one operand, which is the only child.
 */
public abstract class UnaryExpr extends Node implements UnaryExpression {

    public Expression getExpression() {
        return (Expression)getChild(0);
    }
}
