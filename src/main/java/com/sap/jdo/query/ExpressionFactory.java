package com.sap.jdo.query;

import com.sap.jdo.FieldDescriptor;

/**
 * Creates the nodes of a resolved query tree. Every operand passed in becomes a child of the new
 * node, so each node may be passed only once. The factory derives the type of the new node from
 * its operands but checks nothing: the semantic checks come before.
 */
public interface ExpressionFactory
{
    ThisExpression newThis();

    ParameterAccessExpression newParameterAccess(String name);

    VariableAccessExpression newVariableAccess(String name);

    FieldAccessExpression newFieldAccess(Expression target, FieldDescriptor field);

    StaticFieldAccessExpression newStaticFieldAccess(FieldDescriptor field);

    /**
     * A Boolean, Character, Integer, Long, Float or Double value gives the literal node of its
     * type; any other value, null included, a plain constant.
     */
    ConstantExpression newConstant(Object value);

    /**
     * operator is the Node code of a binary operator: OR, AND, CONDITIONAL_OR, CONDITIONAL_AND,
     * EQUALS, NOT_EQUALS, GE, GT, LE, LT, PLUS, MINUS, TIMES or DIV.
     */
    BinaryExpression newBinary(int operator, Expression left, Expression right);

    /**
     * operator is NOT, COMPLEMENT, UNARY_PLUS or UNARY_MINUS.
     */
    UnaryExpression newUnary(int operator, Expression expression);

    CastExpression newCast(Class type, Expression expression);

    /**
     * method is CONTAINS, STARTS_WITH, ENDS_WITH (one argument) or IS_EMPTY (argument null).
     */
    MethodCallExpression newMethodCall(int method, Expression target, Expression argument);
}
