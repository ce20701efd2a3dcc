package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.Expression;
import com.sap.jdo.query.MethodCallExpression;

/**
 * Base class of the method calls: the first child is the target, the others are the arguments.
 */
public abstract class MethodCallExpr extends Node implements MethodCallExpression {

    public Expression getTarget() {
        return (Expression)getChild(0);
    }

    public String getMethodName() {
        return getText();
    }

    public Expression[] getArguments() {
        com.sap.jdo.query.Node[] children = getChildren();
        Expression[] args = new Expression[children.length - 1];
        System.arraycopy(children, 1, args, 0, args.length);
        return args;
    }
}
