/*
 * Collects the candidate class, declarations, filter and orderings of one query and makes the
 * typed nodes of its expressions. Each part handed to a setter gets this tree as parent but is
 * kept in a field, not added as an AST child, so getChildren builds its array from those fields.
 * The factory methods read the operands' java classes to choose node class, code and result class,
 * then make fills in code, token name and children. Accesses look up declarations by name, so a
 * name must be declared before newParameterAccess or newVariableAccess uses it.
 */
package com.sap.jdo.common.query.tree;

import com.sap.jdo.FieldDescriptor;
import com.sap.jdo.common.query.jdoqlc.JDOQLParser;
import com.sap.jdo.common.query.jdoqlc.JDOQLTokenTypes;
import com.sap.jdo.query.BinaryExpression;
import com.sap.jdo.query.CastExpression;
import com.sap.jdo.query.ConstantExpression;
import com.sap.jdo.query.Declaration;
import com.sap.jdo.query.Expression;
import com.sap.jdo.query.FieldAccessExpression;
import com.sap.jdo.query.MethodCallExpression;
import com.sap.jdo.query.NodeVisitor;
import com.sap.jdo.query.ParameterAccessExpression;
import com.sap.jdo.query.QueryTree;
import com.sap.jdo.query.StaticFieldAccessExpression;
import com.sap.jdo.query.ThisExpression;
import com.sap.jdo.query.UnaryExpression;
import com.sap.jdo.query.VariableAccessExpression;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * The compiled form of a query and the factory of its nodes. It keeps what its setters are given:
 * the candidate class, the declarations, the filter and the orderings in the order of the calls.
 */
public class Tree extends Node implements QueryTree {

    /**
     * Paired by position with wrappers: the primitive at index i has its wrapper at the same
     * index, which both conversion methods rely on.
     */
    private static final List primitives = Arrays.asList(new Class[] { Boolean.TYPE,
        Character.TYPE, Byte.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE });

    private static final List wrappers = Arrays.asList(new Class[] { Boolean.class,
        Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class });

    /** The method names of the codes CONTAINS to IS_EMPTY. */
    private static final String[] methodNames = { "contains", "startsWith", "endsWith", "isEmpty" };

    protected Candidate candidate;

    /**
     * Keyed by name; declaring a name again replaces the entry here, while parameterList keeps
     * both declarations.
     */
    protected Map parameters = new HashMap();

    protected List parameterList = new ArrayList();

    /**
     * Keyed by name; a repeated name replaces the earlier declaration.
     */
    protected Map variables = new HashMap();

    protected Expression filter;

    protected List orderings = new ArrayList();

    public Tree() {
        super(QUERY_TREE, "QueryTree", null);
    }

    /** Returns the wrapper class of a primitive class, any other class unchanged. */
    public static Class toWrapperClass(Class clazz) {
        int i = primitives.indexOf(clazz);
        // For example int is found at index 4 and gives Integer, the class at index 4 of wrappers.
        return (i < 0) ? clazz : (Class)wrappers.get(i);
    }

    /** Returns the primitive class of a wrapper class, any other class unchanged. */
    public static Class toPrimitiveClass(Class clazz) {
        int i = wrappers.indexOf(clazz);
        return (i < 0) ? clazz : (Class)primitives.get(i);
    }

    /**
     * The class of the result of a numeric operator, as in Java, wrappers counting as their
     * primitive: BigDecimal if an operand is one, or is a BigInteger and the other floating
     * point; else BigInteger if an operand is one; else double, float, long or int.
     */
    private static Class promote(Class a, Class b) {
        // Unwrapping first makes a wrapper count as its primitive, so Integer and long are
        // compared as int and long.
        a = toPrimitiveClass(a);
        b = toPrimitiveClass(b);
        // Checked before the loop because a BigInteger together with float or double must give
        // BigDecimal, not BigInteger.
        boolean floating = a == Double.TYPE || a == Float.TYPE || b == Double.TYPE || b == Float.TYPE;
        if (a == BigDecimal.class || b == BigDecimal.class
            || (floating && (a == BigInteger.class || b == BigInteger.class))) {
            return BigDecimal.class;
        }
        // Ordered widest first, so the first class either operand matches wins: for int and long,
        // BigInteger, double and float are passed over and long is returned.
        Class[] order = { BigInteger.class, Double.TYPE, Float.TYPE, Long.TYPE };
        for (int i = 0; i < order.length; i++) {
            if (a == order[i] || b == order[i]) {
                return order[i];
            }
        }
        // Reached when neither operand is long or wider, so byte, short and char operands give
        // int.
        return Integer.TYPE;
    }

    public void setCandidateClass(Class candidateClass) {
        candidate = new Candidate(candidateClass);
        candidate.setParent(this);
    }

    public Class getCandidateClass() {
        return (candidate == null) ? null : candidate.getJavaClass();
    }

    public void declareParameter(Class parameterType, String parameterName) {
        ParameterDecl decl = new ParameterDecl(new Type(parameterType), parameterName);
        decl.setParent(this);
        // The map serves lookup by name in newParameterAccess; the list keeps declaration order
        // for getDeclaredParametersAsList and getChildren.
        parameters.put(parameterName, decl);
        parameterList.add(decl);
    }

    public void declareVariable(Class variableType, String variableName) {
        VariableDecl decl = new VariableDecl(new Type(variableType), variableName);
        decl.setParent(this);
        // Variables have no ordered list, so getChildren takes them in the HashMap's iteration
        // order, which need not match the declaration order.
        variables.put(variableName, decl);
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
        // A null filter throws NullPointerException here, after the field has already been set to
        // null.
        filter.setParent(this);
    }

    public void addAscendingOrdering(Expression expression) {
        // Each ordering is wrapped and appended, so orderings keep the order of the add calls,
        // ascending and descending mixed.
        AscendingOrderingExpr ordering = new AscendingOrderingExpr(expression);
        ordering.setParent(this);
        orderings.add(ordering);
    }

    public void addDescendingOrdering(Expression expression) {
        DescendingOrderingExpr ordering = new DescendingOrderingExpr(expression);
        ordering.setParent(this);
        orderings.add(ordering);
    }

    public Map getDeclaredParameters() {
        // The map itself is returned, so changes made by the caller reach this tree.
        return parameters;
    }

    public Map getDeclaredVariables() {
        return variables;
    }

    public List getDeclaredParametersAsList() {
        return parameterList;
    }

    public Expression getFilter() {
        return filter;
    }

    public List getOrderingExpressions() {
        return orderings;
    }

    /**
     * The candidate class, the parameter and variable declarations, the filter and the orderings,
     * each as far as present.
     */
    public com.sap.jdo.query.Node[] getChildren() {
        // Order of the result: candidate, parameters in declaration order, variables, filter, then
        // orderings.
        List children = new ArrayList();
        if (candidate != null) {
            children.add(candidate);
        }
        children.addAll(parameterList);
        children.addAll(variables.values());
        if (filter != null) {
            children.add(filter);
        }
        children.addAll(orderings);
        return (com.sap.jdo.query.Node[])children.toArray(new com.sap.jdo.query.Node[children.size()]);
    }

    public ThisExpression newThis() {
        return new ThisExpr(getCandidateClass());
    }

    public ParameterAccessExpression newParameterAccess(String name) {
        // An undeclared name gives null from the map and a NullPointerException on getJavaClass.
        return new ParameterAccessExpr(((Declaration)parameters.get(name)).getJavaClass(), name);
    }

    public VariableAccessExpression newVariableAccess(String name) {
        return new VariableAccessExpr(((Declaration)variables.get(name)).getJavaClass(), name);
    }

    public FieldAccessExpression newFieldAccess(Expression target, FieldDescriptor field) {
        return new FieldAccessExpr(target, field);
    }

    public StaticFieldAccessExpression newStaticFieldAccess(FieldDescriptor field) {
        return new StaticFieldAccessExpr(field);
    }

    public ConstantExpression newConstant(Object value) {
        // Boxed primitives get their literal classes; for example a Long 5 gives a LongLiteralExpr
        // with class long.
        if (value instanceof Boolean) {
            return new BooleanLiteralExpr((Boolean)value);
        }
        if (value instanceof Character) {
            return new CharLiteralExpr((Character)value);
        }
        if (value instanceof Integer) {
            return new IntLiteralExpr((Integer)value);
        }
        if (value instanceof Long) {
            return new LongLiteralExpr((Long)value);
        }
        if (value instanceof Float) {
            return new FloatLiteralExpr((Float)value);
        }
        if (value instanceof Double) {
            return new DoubleLiteralExpr((Double)value);
        }
        // Short, Byte, String and null land here as a plain ConstantExpr with the value's runtime
        // class, or class null for null.
        return new ConstantExpr(CONSTANT, value, (value == null) ? null : value.getClass());
    }

    /**
     * Equality of persistent instances gets the code OBJECT_(NOT_)EQUAL, of collections
     * COLLECTION_(NOT_)EQUAL; the sum of a String and anything gets CONCAT.
     */
    public BinaryExpression newBinary(int operator, Expression left, Expression right) {
        Class l = left.getJavaClass();
        Class r = right.getJavaClass();
        // Stays boolean for the logical, equality and comparison operators; only the arithmetic
        // cases replace it.
        Class type = Boolean.TYPE;
        Node node;
        switch (operator) {
        case CONDITIONAL_OR: node = new ConditionalOrExpr(); break;
        case CONDITIONAL_AND: node = new ConditionalAndExpr(); break;
        case OR: node = new OrExpr(); break;
        case AND: node = new AndExpr(); break;
        case EQUALS:
        case NOT_EQUALS:
            node = (operator == EQUALS) ? (Node)new EqualsExpr() : new NotEqualsExpr();
            // Collections are tested first, so comparing a collection with a persistence-capable
            // instance gets the collection code.
            if (isA(Collection.class, l) || isA(Collection.class, r)) {
                // The distance from EQUALS to COLLECTION_EQUAL is added, so EQUALS and NOT_EQUALS
                // move by the same offset while the node class stays EqualsExpr or NotEqualsExpr.
                operator += JDOQLTokenTypes.COLLECTION_EQUAL - EQUALS;
            }
            else if (isA(PersistenceCapable.class, l) || isA(PersistenceCapable.class, r)) {
                operator += JDOQLTokenTypes.OBJECT_EQUAL - EQUALS;
            }
            break;
        case GE: node = new GreaterThanEqualsExpr(); break;
        case GT: node = new GreaterThanExpr(); break;
        case LE: node = new LessThanEqualsExpr(); break;
        case LT: node = new LessThanExpr(); break;
        case PLUS:
            node = new PlusExpr();
            // Identity suffices since String is final; "a" plus an int gives CONCAT of class
            // String, while int plus Long gives long through promote.
            if (l == String.class || r == String.class) {
                operator = JDOQLTokenTypes.CONCAT;
                type = String.class;
            }
            else {
                type = promote(l, r);
            }
            break;
        case MINUS: node = new MinusExpr(); type = promote(l, r); break;
        case TIMES: node = new TimesExpr(); type = promote(l, r); break;
        case DIV: node = new DivideExpr(); type = promote(l, r); break;
        default: throw new IllegalArgumentException(String.valueOf(operator));
        }
        return (BinaryExpression)make(node, operator, type, left, right);
    }

    public UnaryExpression newUnary(int operator, Expression expression) {
        // NOT keeps this class; the other three operators replace it by the promoted class, so a
        // char operand of the complement gives int.
        Class type = expression.getJavaClass();
        Node node;
        switch (operator) {
        case NOT: node = new NotExpr(); break;
        case COMPLEMENT: node = new ComplementExpr(); type = promote(type, type); break;
        case UNARY_PLUS: node = new UnaryPlusExpr(); type = promote(type, type); break;
        case UNARY_MINUS: node = new UnaryMinusExpr(); type = promote(type, type); break;
        default: throw new IllegalArgumentException(String.valueOf(operator));
        }
        return (UnaryExpression)make(node, operator, type, expression, null);
    }

    public CastExpression newCast(Class type, Expression expression) {
        return (CastExpression)make(new CastExpr(), CAST, type, expression, null);
    }

    public MethodCallExpression newMethodCall(int method, Expression target, Expression argument) {
        Node node;
        switch (method) {
        case CONTAINS: node = new ContainsCallExpr(); break;
        case IS_EMPTY: node = new IsEmptyCallExpr(); break;
        case STARTS_WITH: node = new StartsWithCallExpr(); break;
        case ENDS_WITH: node = new EndsWithCallExpr(); break;
        default: throw new IllegalArgumentException(String.valueOf(method));
        }
        // make sets the token name as text first, so setText must follow it for the node to keep
        // the method name.
        make(node, method, Boolean.TYPE, target, argument);
        // The code minus CONTAINS indexes methodNames, for example CONTAINS gives 0 and
        // "contains".
        node.setText(methodNames[method - CONTAINS]);
        return (MethodCallExpression)node;
    }

    /** Sets code, text and class of a new node and adds the operands that are given. */
    private static Node make(Node node, int code, Class type, Expression first, Expression second) {
        // The code indexes the parser's token-name table, so a PLUS node turned into CONCAT gets
        // the name of CONCAT as text.
        node.initialize(code, JDOQLParser._tokenNames[code]);
        node.javaClass = type;
        // add links both ways: the operand becomes an AST child and gets this node as parent.
        node.add(first);
        if (second != null) {
            node.add(second);
        }
        return node;
    }

    /** Whether clazz is not null and a subtype of superClass. */
    public static boolean isA(Class superClass, Class clazz) {
        // Null-tolerant because operand classes can be null, for example a null constant or a this
        // made before setCandidateClass.
        return clazz != null && superClass.isAssignableFrom(clazz);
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
