package com.sap.jdo.query;

/**
 * A <code>MethodCallExpression</code> models a method call in the
 * JDOQL expression tree. The direct sub-classes represent a call to
 * a <code>Collection</code> and a call to a <code>String</code>
 * method.
 * @see IsEmptyCallExpression
 * @see StartsWithCallExpression
 * @see ContainsCallExpression
 * @see EndsWithCallExpression
 */
public interface MethodCallExpression
    extends Expression
{
    /**
     * The object the method is called on, such as the Collection for isEmpty().
     */
    Expression getTarget();

    String getMethodName();

    Expression[] getArguments();
}
