package com.sap.jdo.query;

import java.util.List;
import java.util.Map;

/**
 * A <code>Query Tree</code> node is a representation of a JDOQL string. At the
 * top of the expression tree is a query tree node.
 * The children of the node are the 
 * components of the query including the candidate class, parameter and
 * variable declarations, filter expression and ordering expressions.
 * A query tree also knows how to create nodes using the 
 * <code>ExpressionFactory</code> interface.
 */
public interface QueryTree
    extends ExpressionFactory, Node
{

    void setCandidateClass(Class candidateClass);

    void declareParameter(Class parameterType,
                          String parameterName);

    void declareVariable(Class variableType,
                         String variableName);

    void setFilter(Expression filter);

    /**
     * Each call adds another ordering key; getOrderingExpressions returns them as a List.
     */
    void addAscendingOrdering(Expression expression);

    void addDescendingOrdering(Expression expression);

    Class getCandidateClass();

    Map getDeclaredParameters();

    Map getDeclaredVariables();

    /**
     * List form of the declared parameters, for callers needing positional access rather than the
     * Map above.
     */
    List getDeclaredParametersAsList();

    Expression getFilter();

    List getOrderingExpressions();
}
