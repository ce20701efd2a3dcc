/*
 * Filters and sorts candidates in memory by walking the compiled query tree. applyFilter stores
 * the candidate in current, splits the filter into its AND operands and hands them to holds, which
 * binds variables by backtracking and calls eval on each operand. eval dispatches on token type
 * and returns NULL_NAVIGATION in place of a value when a null is navigated or a cast fails, so
 * that enclosing boolean operators can turn it into false. orderCandidates computes every
 * candidate's sort key once with eval before sorting. The fields current and variables are
 * rewritten by each of these calls, so one instance evaluates one candidate at a time.
 */
package com.sap.jdo.common.query;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.common.query.jdoqlc.JDOQLTokenTypes;
import com.sap.jdo.common.query.tree.Tree;
import com.sap.jdo.common.query.util.type.MathType;
import com.sap.jdo.common.query.util.type.NumberType;
import com.sap.jdo.common.query.util.type.TypeTable;
import com.sap.jdo.query.ConstantExpression;
import com.sap.jdo.query.DescendingOrderingExpression;
import com.sap.jdo.query.FieldAccessExpression;
import com.sap.jdo.query.IdentifierExpression;
import com.sap.jdo.query.JDOQueryException;
import com.sap.jdo.query.Node;
import com.sap.jdo.query.OrderingExpression;
import com.sap.jdo.query.QueryResultHelper;
import com.sap.jdo.query.QueryTree;
import com.sap.jdo.query.StaticFieldAccessExpression;
import com.sap.jdo.query.ValueTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.I18NHelper;
import javax.jdo.Query;

/**
 * Everything one execution of a query needs, and the evaluation of its compiled filter and
 * ordering in memory. Fields are read through the persistence manager. Navigation through a null
 * field makes the enclosing condition false. A variable ranges over the elements of the
 * collection of the first contains() that takes it in a chain of ANDs, so the chain holds if it
 * holds for one of them.
 */
public class QueryResultHelperImpl implements QueryResultHelper, JDOQLTokenTypes {

    protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.query.Bundle");

    /** The value of an expression that navigates through null. */
    private static final Object NULL_NAVIGATION = new Object();

    protected QueryTree queryTree;

    protected Query query;

    protected Object candidates;

    /**
     * Looked up by name whenever the tree reads a parameter.
     */
    protected ValueTable parameters;

    protected PersistenceManagerInternal pm;

    /**
     * Gives the NumberType for a result class, which casts and arithmetic use to convert a
     * computed number to that class.
     */
    protected TypeTable typeTable;

    /** The candidate being evaluated. */
    private Object current;

    /** The values of the variables bound so far, by name. */
    private Map variables = new HashMap();

    public QueryResultHelperImpl(QueryTree queryTree, Query query, Object candidates,
                                 ValueTable parameters, PersistenceManagerInternal pm,
                                 TypeTable typeTable) {
        this.queryTree = queryTree;
        this.query = query;
        this.candidates = candidates;
        this.parameters = parameters;
        this.pm = pm;
        this.typeTable = typeTable;
    }

    public Object getCandidates() {
        return candidates;
    }

    public QueryTree getQueryTree() {
        return queryTree;
    }

    public Query getQuery() {
        return query;
    }

    public ValueTable getParameterValues() {
        return parameters;
    }

    /**
     * The filter is split into AND operands so that a contains() naming a fresh variable can bind
     * it before later operands read it. A null filter accepts every candidate.
     */
    public boolean applyFilter(Object pc) {
        current = pc;
        Node filter = queryTree.getFilter();
        return filter == null || holds(conjuncts(filter, new ArrayList()), 0);
    }

    /**
     * Sorts by the ordering expressions, the first one first; null sorts before any value.
     */
    public List orderCandidates(Collection datastoreCandidates) {
        final List orderings = queryTree.getOrderingExpressions();
        // Keys are held by identity, so two candidates that are equal by equals() still keep
        // separate keys.
        final Map keys = new IdentityHashMap();
        List result = new ArrayList(datastoreCandidates);
        // With no orderings the loop stops at once and the comparator returns 0 for every pair, so
        // the sort keeps the input order.
        for (Iterator i = result.iterator(); i.hasNext() && !orderings.isEmpty(); ) {
            current = i.next();
            Object[] key = new Object[orderings.size()];
            for (int k = 0; k < key.length; k++) {
                key[k] = eval(((OrderingExpression)orderings.get(k)).getOrdering());
                // A key whose navigation ran through null sorts like a null value.
                key[k] = (key[k] == NULL_NAVIGATION) ? null : key[k];
            }
            keys.put(current, key);
        }
        Collections.sort(result, new Comparator() {
            public int compare(Object a, Object b) {
                Object[] keyA = (Object[])keys.get(a);
                Object[] keyB = (Object[])keys.get(b);
                for (int k = 0; k < orderings.size(); k++) {
                    // A null key sorts first: keyA null and keyB 5 gives 0 - 1 = -1, and two nulls
                    // give 0.
                    int cmp = (keyA[k] == null || keyB[k] == null)
                        ? (keyA[k] == null ? 0 : 1) - (keyB[k] == null ? 0 : 1)
                        : QueryResultHelperImpl.compare(keyA[k], keyB[k]);
                    if (cmp != 0) {
                        // Negating cmp reverses the null rule as well, so nulls come last in a
                        // descending ordering.
                        return (orderings.get(k) instanceof DescendingOrderingExpression) ? -cmp : cmp;
                    }
                }
                return 0;
            }
        });
        return result;
    }

    /** Adds the operands of a chain of ANDs (&& or &) to list, in order. */
    private List conjuncts(Node node, List list) {
        // For example, (a && b) & c flattens to [a, b, c].
        if (node.getTokenType() == AND || node.getTokenType() == BAND) {
            conjuncts(node.getChildren()[0], list);
            conjuncts(node.getChildren()[1], list);
        }
        else {
            list.add(node);
        }
        return list;
    }

    /**
     * Whether conjuncts i and following all hold. contains() of a variable not bound yet binds it
     * to each element of the collection in turn until the rest holds.
     */
    private boolean holds(List conjuncts, int i) {
        // Every operand has been checked.
        if (i == conjuncts.size()) {
            return true;
        }
        Node node = (Node)conjuncts.get(i);
        Node[] c = node.getChildren();
        // Only a contains() whose variable is still unbound binds it. When the variable is already
        // bound, contains() is evaluated as an ordinary test.
        if (node.getTokenType() == CONTAINS && c[1].getTokenType() == VARIABLE_ACCESS
            && !variables.containsKey(((IdentifierExpression)c[1]).getName())) {
            String name = ((IdentifierExpression)c[1]).getName();
            Object collection = eval(c[0]);
            boolean found = false;
            // A null or NULL_NAVIGATION collection is not a Collection, so found stays false and
            // the chain fails.
            if (collection instanceof Collection) {
                for (Iterator e = ((Collection)collection).iterator(); !found && e.hasNext(); ) {
                    variables.put(name, e.next());
                    // The first element for which the remaining operands hold ends the loop, and
                    // the binding from earlier elements is replaced each time.
                    found = holds(conjuncts, i + 1);
                }
            }
            // Removing the binding keeps it from leaking into the next candidate or into a sibling
            // OR branch.
            variables.remove(name);
            return found;
        }
        // Any value other than Boolean.TRUE, including null and NULL_NAVIGATION, counts as false,
        // and the remaining operands are not evaluated.
        return Boolean.TRUE.equals(eval(node)) && holds(conjuncts, i + 1);
    }

    /** The value of node for the current candidate and variables. */
    protected Object eval(Node node) {
        Node[] c = node.getChildren();
        int code = node.getTokenType();
        // The cases here evaluate their children themselves, or have none, so the logical
        // operators can stop early.
        switch (code) {
        case THIS:
            return current;
        case PARAMETER_ACCESS:
            return parameters.getValue(((IdentifierExpression)node).getName());
        case VARIABLE_ACCESS:
            String name = ((IdentifierExpression)node).getName();
            if (!variables.containsKey(name)) {
                throw new JDOQueryException(msg.msg("EXC_UnboundVariable", name));
            }
            return variables.get(name);
        case FIELD_ACCESS:
            Object target = eval(c[0]);
            // A null target yields NULL_NAVIGATION instead of calling getFieldValue.
            return (target == null || target == NULL_NAVIGATION) ? NULL_NAVIGATION
                : ((FieldAccessExpression)node).getFieldValue(pm, target);
        case STATIC_FIELD_ACCESS:
            return ((StaticFieldAccessExpression)node).getFieldValue(pm);
        case CONSTANT: case BOOLEAN_LITERAL: case CHAR_LITERAL: case INT_LITERAL:
        case LONG_LITERAL: case FLOAT_LITERAL: case DOUBLE_LITERAL:
            return ((ConstantExpression)node).getValue();
        case AND: case BAND:
            // A nested AND goes back through holds, so a contains() inside an OR branch can bind a
            // variable for that branch only.
            return Boolean.valueOf(holds(conjuncts(node, new ArrayList()), 0));
        case OR: case BOR:
            // The right operand is evaluated only when the left one is not TRUE.
            return Boolean.valueOf(Boolean.TRUE.equals(eval(c[0])) || Boolean.TRUE.equals(eval(c[1])));
        case LNOT:
            return Boolean.valueOf(!Boolean.TRUE.equals(eval(c[0])));
        }
        Object left = eval(c[0]);
        // Unary nodes have one child, so right is null for them.
        Object right = (c.length > 1) ? eval(c[1]) : null;
        Class type = node.getJavaClass();
        switch (code) {
        case IS_EMPTY:
            // A null collection counts as empty, while NULL_NAVIGATION gives false.
            return Boolean.valueOf(left == null || (left != NULL_NAVIGATION && ((Collection)left).isEmpty()));
        case CONTAINS:
            return Boolean.valueOf(left instanceof Collection && ((Collection)left).contains(right));
        case STARTS_WITH: case ENDS_WITH:
            return Boolean.valueOf(left instanceof String && right instanceof String
                && (code == STARTS_WITH ? ((String)left).startsWith((String)right)
                    : ((String)left).endsWith((String)right)));
        case CAST:
            boolean charType = Tree.toPrimitiveClass(type) == Character.TYPE;
            // Conversion to char goes through intValue, so a floating value is truncated first.
            if (isNumber(left) && (charType || typeTable.checkType(type) instanceof NumberType)) {
                return charType ? (Object)new Character((char)toNumber(left).intValue())
                    : ((NumberType)typeTable.checkType(type)).getValue(toNumber(left));
            }
            // a failing cast, like navigation through null, makes the enclosing condition false
            return (left == null || Tree.toWrapperClass(type).isInstance(left)) ? left : NULL_NAVIGATION;
        }
        // From here on, a NULL_NAVIGATION operand makes a boolean-typed node false and any other
        // node NULL_NAVIGATION.
        if (left == NULL_NAVIGATION || right == NULL_NAVIGATION) {
            return (type == Boolean.TYPE) ? (Object)Boolean.FALSE : NULL_NAVIGATION;
        }
        switch (code) {
        case EQUAL: case OBJECT_EQUAL: case COLLECTION_EQUAL:
            return Boolean.valueOf(equal(left, right));
        case NOT_EQUAL: case OBJECT_NOT_EQUAL: case COLLECTION_NOT_EQUAL:
            return Boolean.valueOf(!equal(left, right));
        case GE: case GT: case LE: case LT:
            // cmp is a placeholder when an operand is null, because a comparison with null is
            // always false.
            int cmp = (left == null || right == null) ? 0 : compare(left, right);
            return Boolean.valueOf(left != null && right != null
                && (code == GE ? cmp >= 0 : code == GT ? cmp > 0 : code == LE ? cmp <= 0 : cmp < 0));
        case CONCAT:
            // String.valueOf turns a null operand into the text "null".
            return String.valueOf(left) + String.valueOf(right);
        }
        // Arithmetic with a null operand yields NULL_NAVIGATION.
        if (left == null || (c.length > 1 && right == null)) {
            return NULL_NAVIGATION;
        }
        NumberType numberType = (NumberType)typeTable.checkType(type);
        switch (code) {
        case UNARY_MINUS:
            return numberType.negate(toNumber(left));
        case UNARY_PLUS:
            return numberType.getValue(toNumber(left));
        case BNOT:
            // The complement is taken on the long value, and numberType then narrows it to the
            // node's class.
            return numberType.getValue(new Long(~toNumber(left).longValue()));
        }
        return numberType.getValue(arithmetic(code, type, toNumber(left), toNumber(right)));
    }

    /** Computes +, -, * or / in the class type of the result. */
    private static Number arithmetic(int code, Class type, Number a, Number b) {
        if (type == BigDecimal.class) {
            BigDecimal x = MathType.numberToBigDecimal(a);
            BigDecimal y = MathType.numberToBigDecimal(b);
            // Division is rounded to MathContext.DECIMAL128 because an exact quotient such as 1/3
            // does not terminate and BigDecimal.divide would throw.
            return (code == PLUS) ? x.add(y) : (code == MINUS) ? x.subtract(y)
                : (code == STAR) ? x.multiply(y) : x.divide(y, MathContext.DECIMAL128);
        }
        if (type == BigInteger.class) {
            BigInteger x = MathType.numberToBigInteger(a);
            BigInteger y = MathType.numberToBigInteger(b);
            // BigInteger division truncates toward zero and throws ArithmeticException on a zero
            // divisor.
            return (code == PLUS) ? x.add(y) : (code == MINUS) ? x.subtract(y)
                : (code == STAR) ? x.multiply(y) : x.divide(y);
        }
        // Float operands are computed in double, and the caller narrows the result through
        // numberType.
        if (type == Double.TYPE || type == Float.TYPE) {
            double x = a.doubleValue();
            double y = b.doubleValue();
            return new Double((code == PLUS) ? x + y : (code == MINUS) ? x - y : (code == STAR) ? x * y : x / y);
        }
        long x = a.longValue();
        long y = b.longValue();
        // Any code other than PLUS, MINUS or STAR divides. Long arithmetic wraps on overflow and
        // throws ArithmeticException on a zero divisor.
        return new Long((code == PLUS) ? x + y : (code == MINUS) ? x - y : (code == STAR) ? x * y : x / y);
    }

    /** Numbers and chars are equal by value, other objects by equals. */
    public static boolean equal(Object a, Object b) {
        // Null equals only null.
        if (a == null || b == null) {
            return a == b;
        }
        // Numbers compare by value across classes, so Integer 2 equals Double 2.0 through the
        // double branch of compare.
        return (isNumber(a) && isNumber(b)) ? compare(a, b) == 0 : a.equals(b);
    }

    /**
     * Numbers and chars compare by value (as BigDecimals if one is a BigDecimal or BigInteger, so
     * that no digits are lost, else as doubles or longs), other objects as Comparables.
     */
    public static int compare(Object a, Object b) {
        if (!(isNumber(a) && isNumber(b))) {
            // A non-number must be Comparable, otherwise the cast throws ClassCastException.
            return ((Comparable)a).compareTo(b);
        }
        Number x = toNumber(a);
        Number y = toNumber(b);
        // For example, a Long and a BigInteger both become BigDecimals, which keeps every digit of
        // the BigInteger.
        if (x instanceof BigDecimal || x instanceof BigInteger || y instanceof BigDecimal || y instanceof BigInteger) {
            return MathType.numberToBigDecimal(x).compareTo(MathType.numberToBigDecimal(y));
        }
        if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float) {
            // NaN is neither less nor greater than any value, so it compares as 0 with everything.
            return (x.doubleValue() < y.doubleValue()) ? -1 : (x.doubleValue() > y.doubleValue()) ? 1 : 0;
        }
        // All remaining numbers are integral and compared as longs.
        return (x.longValue() < y.longValue()) ? -1 : (x.longValue() > y.longValue()) ? 1 : 0;
    }

    private static boolean isNumber(Object o) {
        // Characters count as numbers so that they compare and convert like ints.
        return o instanceof Number || o instanceof Character;
    }

    private static Number toNumber(Object o) {
        // A Character becomes its char code as an Integer.
        return (o instanceof Character) ? new Integer(((Character)o).charValue()) : (Number)o;
    }
}
