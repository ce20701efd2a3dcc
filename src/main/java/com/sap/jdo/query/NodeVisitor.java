/*
 * Double-dispatch callbacks for walking a JDOQL query tree. A node's arrive(v) calls back the
 * overload here that matches its own type. The visitor and the node then trade walkNextChild
 * calls, with an index counting children from 0. The node's leave(v, childObjects) ends the visit,
 * and its Object result lets a visitor build one value per node from its children's objects. Only
 * node kinds that have a walkNextChild overload here give the visitor a hook for each child.
 */
package com.sap.jdo.query;

/**
 * A <code>NodeVisitor</code> may walk the expression tree as a part
 * of a query evaluation. The visitor supports arriving and leaving
 * nodes, and allows nodes to invoke the visitor explicitly to walk
 * their children.
 */
public interface NodeVisitor
{
    /**
     * QueryTree is the only structure node with a walkNextChild overload; as in
     * Node.walkNextChild, obj is the visitor's own state and index is the zero-based position of
     * the next child.
     */
    void arrive(QueryTree n);
    Object leave(QueryTree n, Object[] childObjects);
    boolean walkNextChild(QueryTree n, Object obj, int index);
    
    /**
     * Type, CandidateClass and both declaration kinds get only arrive and leave, so the visitor
     * sees them on entry and exit but has no hook for each child.
     */
    void arrive(Type n);
    Object leave(Type n, Object[] childObjects);
    
    void arrive(CandidateClass n);
    Object leave(CandidateClass n, Object[] childObjects);
    
    void arrive(VariableDeclaration n);
    Object leave(VariableDeclaration n, Object[] childObjects);

    void arrive(ParameterDeclaration n);
    Object leave(ParameterDeclaration n, Object[] childObjects);
    
    /**
     * This, parameter access and variable access nodes all extend IdentifierExpression but have
     * their own pairs. Java picks an overload by the argument's compile-time type, so an
     * implementation must pass a reference typed as the subtype to reach these pairs and not the
     * IdentifierExpression pair.
     */
    void arrive(ThisExpression e);
    Object leave(ThisExpression e, Object[] childObjects);

    void arrive(ParameterAccessExpression e);
    Object leave(ParameterAccessExpression e, Object[] childObjects);

    void arrive(VariableAccessExpression e);
    Object leave(VariableAccessExpression e, Object[] childObjects);
    
    
    void arrive(FieldAccessExpression e);
    Object leave(FieldAccessExpression e, Object[] childObjects);
    boolean walkNextChild(FieldAccessExpression n, Object obj, int index);
    
    void arrive(StaticFieldAccessExpression e);
    Object leave(StaticFieldAccessExpression e, Object[] childObjects);
    boolean walkNextChild(StaticFieldAccessExpression n, Object obj, int index);
    

    /**
     * Fallback pair for nodes whose static type is IdentifierExpression itself;
     * StaticFieldAccessExpression also extends it but has its own trio above.
     */
    void arrive(IdentifierExpression e);
    Object leave(IdentifierExpression e, Object[] childObjects);


    /**
     * Generic constant pair. IntLiteralExpression, LongLiteralExpression and
     * ShortLiteralExpression extend ConstantExpression, so an int literal typed as
     * IntLiteralExpression resolves to arrive(IntLiteralExpression), while the same object typed
     * as ConstantExpression lands here.
     */
    Object leave(ConstantExpression e, Object[] childObjects);
    void arrive(ConstantExpression e);
    
    
    void arrive(BooleanLiteralExpression e);
    Object leave(BooleanLiteralExpression e, Object[] childObjects);
    
    void arrive(CharLiteralExpression e);
    Object leave(CharLiteralExpression e, Object[] childObjects);

    void arrive(IntLiteralExpression e);
    Object leave(IntLiteralExpression e, Object[] childObjects);

    void arrive(LongLiteralExpression e);
    Object leave(LongLiteralExpression e, Object[] childObjects);
    
    void arrive(FloatLiteralExpression e);
    Object leave(FloatLiteralExpression e, Object[] childObjects);
    
    void arrive(DoubleLiteralExpression e);
    Object leave(DoubleLiteralExpression e, Object[] childObjects);

    void arrive(ByteLiteralExpression e);
    Object leave(ByteLiteralExpression e, Object[] childObjects);

    void arrive(ShortLiteralExpression e);
    Object leave(ShortLiteralExpression e, Object[] childObjects);
    
    
    
    
    /**
     * Each binary operator node, from OrExpression to LessThanEqualsExpression, gets a full
     * arrive/leave/walkNextChild trio, so the visitor steers the walk of its operands.
     */
    void arrive(OrExpression e);
    Object leave(OrExpression e, Object[] childObjects);
    boolean walkNextChild(OrExpression n, Object obj, int index);
    
    void arrive(AndExpression e);
    Object leave(AndExpression e, Object[] childObjects);
    boolean walkNextChild(AndExpression n, Object obj, int index);
    
    void arrive(MinusExpression e);
    Object leave(MinusExpression e, Object[] childObjects);
    boolean walkNextChild(MinusExpression n, Object obj, int index);

    void arrive(PlusExpression e);
    Object leave(PlusExpression e, Object[] childObjects);
    boolean walkNextChild(PlusExpression n, Object obj, int index);

    void arrive(TimesExpression e);
    Object leave(TimesExpression e, Object[] childObjects);
    boolean walkNextChild(TimesExpression n, Object obj, int index);
    
    void arrive(DivideExpression e);
    Object leave(DivideExpression e, Object[] childObjects);
    boolean walkNextChild(DivideExpression n, Object obj, int index);
    
    void arrive(EqualsExpression e);
    Object leave(EqualsExpression e, Object[] childObjects);
    boolean walkNextChild(EqualsExpression n, Object obj, int index);

    void arrive(NotEqualsExpression e);
    Object leave(NotEqualsExpression e, Object[] childObjects);
    boolean walkNextChild(NotEqualsExpression n, Object obj, int index);

    void arrive(GreaterThanExpression e);
    Object leave(GreaterThanExpression e, Object[] childObjects);
    boolean walkNextChild(GreaterThanExpression n, Object obj, int index);

    void arrive(LessThanExpression e);
    Object leave(LessThanExpression e, Object[] childObjects);
    boolean walkNextChild(LessThanExpression n, Object obj, int index);

    void arrive(GreaterThanEqualsExpression e);
    Object leave(GreaterThanEqualsExpression e, Object[] childObjects);
    boolean walkNextChild(GreaterThanEqualsExpression n, Object obj, int index);

    void arrive(LessThanEqualsExpression e);
    Object leave(LessThanEqualsExpression e, Object[] childObjects);
    boolean walkNextChild(LessThanEqualsExpression n, Object obj, int index);

    /**
     * Unary nodes take the same trio shape; UnaryPlus and UnaryMinus expose their operand through
     * UnaryExpression.getExpression.
     */
    void arrive(ComplementExpression e);
    Object leave(ComplementExpression e, Object[] childObjects);
    boolean walkNextChild(ComplementExpression n, Object obj, int index);

    void arrive(UnaryPlusExpression e);
    Object leave(UnaryPlusExpression e, Object[] childObjects);
    boolean walkNextChild(UnaryPlusExpression n, Object obj, int index);

    void arrive(UnaryMinusExpression e);
    Object leave(UnaryMinusExpression e, Object[] childObjects);
    boolean walkNextChild(UnaryMinusExpression n, Object obj, int index);

    /**
     * Each method-call kind has its own trio, and MethodCallExpression itself has no overload
     * here, so a visitor must handle isEmpty, contains, startsWith and endsWith one by one.
     */
    void arrive(IsEmptyCallExpression e);
    Object leave(IsEmptyCallExpression e, Object[] childObjects);
    boolean walkNextChild(IsEmptyCallExpression n, Object obj, int index);

    void arrive(ContainsCallExpression e);
    Object leave(ContainsCallExpression e, Object[] childObjects);
    boolean walkNextChild(ContainsCallExpression n, Object obj, int index);

    void arrive(StartsWithCallExpression e);
    Object leave(StartsWithCallExpression e, Object[] childObjects);
    boolean walkNextChild(StartsWithCallExpression n, Object obj, int index);

    void arrive(EndsWithCallExpression e);
    Object leave(EndsWithCallExpression e, Object[] childObjects);
    boolean walkNextChild(EndsWithCallExpression n, Object obj, int index);

    /**
     * NotExpression in this boolean group extends UnaryExpression, while OrExpression above
     * extends BinaryExpression.
     */
    void arrive(ConditionalAndExpression e);
    Object leave(ConditionalAndExpression e, Object[] childObjects);
    boolean walkNextChild(ConditionalAndExpression n, Object obj, int index);

    void arrive(ConditionalOrExpression e);
    Object leave(ConditionalOrExpression e, Object[] childObjects);
    boolean walkNextChild(ConditionalOrExpression n, Object obj, int index);

    void arrive(NotExpression e);
    Object leave(NotExpression e, Object[] childObjects);
    boolean walkNextChild(NotExpression n, Object obj, int index);

    void arrive(CastExpression e);
    Object leave(CastExpression e, Object[] childObjects);
    boolean walkNextChild(CastExpression n, Object obj, int index);

    /**
     * Ascending and descending ordering nodes have separate trios, so a visitor learns the sort
     * direction from which overload is called.
     */
    void arrive(AscendingOrderingExpression e);
    Object leave(AscendingOrderingExpression e, Object[] childObjects);
    boolean walkNextChild(AscendingOrderingExpression n, Object obj, int index);

    void arrive(DescendingOrderingExpression e);
    Object leave(DescendingOrderingExpression e, Object[] childObjects);
    boolean walkNextChild(DescendingOrderingExpression n, Object obj, int index);
}
