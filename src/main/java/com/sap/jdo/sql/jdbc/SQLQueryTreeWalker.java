package com.sap.jdo.sql.jdbc;

import com.sap.jdo.FieldDescriptor;
import com.sap.jdo.common.query.QueryResultHelperImpl;
import com.sap.jdo.query.AndExpression;
import com.sap.jdo.query.AscendingOrderingExpression;
import com.sap.jdo.query.BooleanLiteralExpression;
import com.sap.jdo.query.ByteLiteralExpression;
import com.sap.jdo.query.CandidateClass;
import com.sap.jdo.query.CastExpression;
import com.sap.jdo.query.CharLiteralExpression;
import com.sap.jdo.query.ComplementExpression;
import com.sap.jdo.query.ConditionalAndExpression;
import com.sap.jdo.query.ConditionalOrExpression;
import com.sap.jdo.query.ConstantExpression;
import com.sap.jdo.query.ContainsCallExpression;
import com.sap.jdo.query.DescendingOrderingExpression;
import com.sap.jdo.query.DivideExpression;
import com.sap.jdo.query.DoubleLiteralExpression;
import com.sap.jdo.query.EndsWithCallExpression;
import com.sap.jdo.query.EqualsExpression;
import com.sap.jdo.query.FieldAccessExpression;
import com.sap.jdo.query.FloatLiteralExpression;
import com.sap.jdo.query.GreaterThanEqualsExpression;
import com.sap.jdo.query.GreaterThanExpression;
import com.sap.jdo.query.IdentifierExpression;
import com.sap.jdo.query.IntLiteralExpression;
import com.sap.jdo.query.IsEmptyCallExpression;
import com.sap.jdo.query.LessThanEqualsExpression;
import com.sap.jdo.query.LessThanExpression;
import com.sap.jdo.query.LongLiteralExpression;
import com.sap.jdo.query.MinusExpression;
import com.sap.jdo.query.Node;
import com.sap.jdo.query.NodeVisitor;
import com.sap.jdo.query.NotEqualsExpression;
import com.sap.jdo.query.NotExpression;
import com.sap.jdo.query.OrExpression;
import com.sap.jdo.query.ParameterAccessExpression;
import com.sap.jdo.query.ParameterDeclaration;
import com.sap.jdo.query.PlusExpression;
import com.sap.jdo.query.QueryTree;
import com.sap.jdo.query.ShortLiteralExpression;
import com.sap.jdo.query.StartsWithCallExpression;
import com.sap.jdo.query.StaticFieldAccessExpression;
import com.sap.jdo.query.ThisExpression;
import com.sap.jdo.query.TimesExpression;
import com.sap.jdo.query.Type;
import com.sap.jdo.query.UnaryMinusExpression;
import com.sap.jdo.query.UnaryPlusExpression;
import com.sap.jdo.query.VariableAccessExpression;
import com.sap.jdo.query.VariableDeclaration;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.ForeignKey;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingClassMember;
import com.sap.jdo.sql.mapping.MappingDiscriminator;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingKey;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.sql.tree.ArithmeticExpression;
import com.sap.sql.tree.ColumnReference;
import com.sap.sql.tree.ComparisonPredicate;
import com.sap.sql.tree.DynamicParameter;
import com.sap.sql.tree.ExistsPredicate;
import com.sap.sql.tree.InPredicate;
import com.sap.sql.tree.JoinedTable;
import com.sap.sql.tree.LikePredicate;
import com.sap.sql.tree.LogicalCondition;
import com.sap.sql.tree.NullPredicate;
import com.sap.sql.tree.QuerySpecification;
import com.sap.sql.tree.SearchCondition;
import com.sap.sql.tree.SelectSublist;
import com.sap.sql.tree.SortSpecification;
import com.sap.sql.tree.TableReference;
import com.sap.sql.tree.TruthValue;
import com.sap.sql.tree.ValueExpression;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.spi.PersistenceCapable;

/**
 * Translates the filter and the orderings of a query tree for a candidate mapping class into the
 * pieces of one SELECT: the select list, the FROM clause, the WHERE clause with the restriction to
 * the discriminator values of the candidate class (and its subclasses), the ORDER BY clause, and
 * the evaluators of the parameter markers in the order of the markers.
 * <p>
 * A reference that the filter navigates through is joined with a left outer join, so that a
 * navigation through null makes only the compared term false, as in memory. The variables are
 * bound in one EXISTS over the whole filter, each of them through a contains of the top-level
 * conjunction. The negations are moved down to the compared terms, whose negated forms are true
 * where a null makes the term false. Values are parameters: literals too are bound. A filter that
 * folds to false gives an empty result; a filter that holds anything else than these terms makes
 * the query run in memory.
 */
public class SQLQueryTreeWalker implements NodeVisitor {

    private final MappingModel _mm;

    private boolean _forceEmptyResult;

    private boolean _forceMemoryQuery;

    /** The FROM clause: the candidate's tables with the outer joins of its navigations. */
    private final List _from = new ArrayList();

    private final Alias _candidate;

    /** The FROM clause of the EXISTS over the filter that binds the variables, or null. */
    private List _variableFrom;

    /** Variable name to its Alias. */
    private final Map _variables = new HashMap();

    /** The names of the variables bound through a contains of the top-level conjunction. */
    private final Set _boundVariables = new HashSet();

    private final List _selectColumns = new ArrayList();

    private final List _selectClause = new ArrayList();

    private SearchCondition _whereClause;

    private SortSpecification[] _orderByClause;

    private final List _evaluators = new ArrayList();

    private int _aliasCount;

    public SQLQueryTreeWalker(MappingClass mappingClass, QueryTree queryTree, boolean subclasses) {
        _mm = mappingClass.getDeclaringModel();
        _candidate = new Alias(mappingClass, _from);
        try {
            Cond filter = (queryTree.getFilter() == null) ? Cond.TRUE : cond(walk(queryTree.getFilter()));
            _forceEmptyResult = (filter == Cond.FALSE);
            List orderings = queryTree.getOrderingExpressions();
            _orderByClause = new SortSpecification[orderings.size()];
            for (int i = 0; i < _orderByClause.length; i++) {
                Val v = val(walk((Node)orderings.get(i)));
                if (v.kind != Val.COLUMN || v.alias.scope != _from) {
                    throw new Untranslatable();
                }
                _orderByClause[i] = new SortSpecification(v.column, orderings.get(i) instanceof AscendingOrderingExpression);
            }
            List where = new ArrayList();
            MappingDiscriminator discriminator = mappingClass.getMappingDiscriminator();
            if (discriminator != null) {
                MappingClass[] classes = subclasses ? mappingClass.getMappingSubClasses() : new MappingClass[0];
                Val column = _candidate.column(discriminator.getColumns()[0]);
                ValueExpression[] uids = new ValueExpression[classes.length + 1];
                for (int i = 0; i < uids.length; i++) {
                    Val uid = Val.constant(((i == 0) ? mappingClass : classes[i - 1]).getUIDAsString(), String.class);
                    uids[i] = sql(uid, column.jdbcType, null, null, null);
                }
                where.add((uids.length == 1) ? (SearchCondition)new ComparisonPredicate(column.column, "=", uids[0])
                                             : new InPredicate(column.column, uids, false));
            }
            if (filter != Cond.TRUE) {
                SearchCondition condition = sql(filter, false, true);
                if (!_boundVariables.containsAll(_variables.keySet())) {
                    throw new Untranslatable();
                }
                if (_variableFrom != null) {
                    condition = exists(((Alias)_variables.values().iterator().next()).guard(), _variableFrom, condition, false);
                }
                where.add(condition);
            }
            _whereClause = logical(true, (SearchCondition[])where.toArray(new SearchCondition[where.size()]));
        }
        catch (Untranslatable e) {
            _forceMemoryQuery = true;
        }
    }

    public boolean getForceEmptyResult() {
        return _forceEmptyResult;
    }

    public boolean forceMemoryQuery() {
        return _forceMemoryQuery;
    }

    /**
     * The columns of the member, the one in the first table of the candidate class first, which is
     * joined when it is not yet there. Further columns of a reference are added to the select list.
     */
    public Column[] getColumnsForObject(MappingClassMember member) {
        Column[] columns = (Column[])member.getColumns().clone();
        for (int i = 1; i < columns.length; i++) {
            if (columns[i].getTable() == _candidate.first) {
                Column first = columns[0];
                columns[0] = columns[i];
                columns[i] = first;
            }
        }
        if (columns.length > 0) {
            _candidate.name(columns[0].getTable());
        }
        if (member instanceof MappingField && ((MappingField)member).getMappingRelationship() != null) {
            for (int i = 1; i < columns.length; i++) {
                _selectColumns.add(columns[i]);
                _selectClause.add(new SelectSublist(_candidate.column(columns[i]).column));
            }
        }
        return columns;
    }

    public void insertColumnForSelect(Column column) {
        _selectColumns.add(0, column);
        _selectClause.add(0, new SelectSublist(_candidate.column(column).column));
    }

    public List getSelectColumns() {
        return _selectColumns;
    }

    public com.sap.sql.tree.Query[] getFromClause() {
        return (com.sap.sql.tree.Query[])_from.toArray(new com.sap.sql.tree.Query[_from.size()]);
    }

    public SelectSublist[] getSelectClause() {
        return (SelectSublist[])_selectClause.toArray(new SelectSublist[_selectClause.size()]);
    }

    public SearchCondition getWhereClause() {
        return _whereClause;
    }

    public SortSpecification[] getOrderByClause() {
        return _orderByClause;
    }

    public QueryParameterEvaluator[] getParametersEvaluators() {
        return (QueryParameterEvaluator[])_evaluators.toArray(new QueryParameterEvaluator[_evaluators.size()]);
    }

    // ------------------------------------------------------------------ walking

    /** Visits n and its children depth first and returns what leave gives for n. */
    private Object walk(Node n) {
        n.arrive(this);
        List childObjects = new ArrayList();
        for (int i = 0; n.walkNextChild(this, childObjects, i); i++) {
        }
        return n.leave(this, childObjects.toArray());
    }

    private boolean walkChild(Node n, Object obj, int index) {
        Node[] children = n.getChildren();
        if (index >= children.length) {
            return false;
        }
        ((List)obj).add(walk(children[index]));
        return true;
    }

    /** Thrown where the filter or an ordering cannot be expressed in SQL. */
    private static final class Untranslatable extends RuntimeException {
    }

    // ------------------------------------------------------------------ the terms of the filter

    /**
     * A value of the filter: a column, a parameter or constant (possibly read on along a path of
     * fields), an arithmetic term, an object or a collection.
     */
    private static final class Val {
        static final int COLUMN = 0, PARAMETER = 1, CONSTANT = 2, ARITHMETIC = 3, OBJECT = 4, COLLECTION = 5;
        int kind;
        Class type;
        /** COLUMN: the column and the alias it belongs to; the guard is the key column of an outer joined alias. */
        ColumnReference column;
        int jdbcType;
        boolean nullable;
        ColumnReference guard;
        /** COLUMN, OBJECT: the alias; OBJECT, COLLECTION: or else the owner of the relationship field. */
        Alias alias;
        Alias owner;
        MappingField field;
        /** PARAMETER, CONSTANT: as the QueryParameterEvaluator of its marker takes them. */
        String name;
        Object value;
        Class[] pathClasses = new Class[0];
        String[] pathFields = new String[0];
        String keyField;
        boolean collection;
        int pattern = QueryParameterEvaluator.PLAIN;
        /** ARITHMETIC: left is null for a unary minus. */
        String operator;
        Val left;
        Val right;

        Val(int kind, Class type) {
            this.kind = kind;
            this.type = type;
        }

        static Val constant(Object value, Class type) {
            Val v = new Val(CONSTANT, type);
            v.value = value;
            return v;
        }

        Val copy() {
            Val v = new Val(kind, type);
            v.name = name;
            v.value = value;
            v.pathClasses = pathClasses;
            v.pathFields = pathFields;
            v.keyField = keyField;
            v.collection = collection;
            v.pattern = pattern;
            return v;
        }

        boolean isNull() {
            return kind == CONSTANT && value == null;
        }

        /** Whether the value is the same for every row. */
        boolean isFree() {
            return kind == PARAMETER || kind == CONSTANT
                || (kind == ARITHMETIC && (left == null || left.isFree()) && right.isFree());
        }

        boolean isObject() {
            return kind == OBJECT || (kind == PARAMETER && isPersistent(type));
        }
    }

    /** A condition of the filter, folded where its value is known. */
    private static final class Cond {
        static final int CONSTANT = 0, AND = 1, OR = 2, NOT = 3, COMPARE = 4, CONTAINS = 5;
        static final Cond TRUE = new Cond(CONSTANT, null, null, null);
        static final Cond FALSE = new Cond(CONSTANT, null, null, null);
        int kind;
        /** COMPARE: =, <, <=, >, >=, LIKE or IN; CONTAINS: left is the collection, right the element, null for isEmpty. */
        String operator;
        Object left;
        Object right;

        Cond(int kind, String operator, Object left, Object right) {
            this.kind = kind;
            this.operator = operator;
            this.left = left;
            this.right = right;
        }
    }

    private static boolean isPersistent(Class type) {
        return type != null && PersistenceCapable.class.isAssignableFrom(type);
    }

    private static Val val(Object o) {
        if (!(o instanceof Val)) {
            throw new Untranslatable();
        }
        return (Val)o;
    }

    private Cond cond(Object o) {
        if (o instanceof Cond) {
            return (Cond)o;
        }
        Val v = val(o);
        if (v.type != Boolean.TYPE && v.type != Boolean.class) {
            throw new Untranslatable();
        }
        return compare(v, "=", Val.constant(Boolean.TRUE, Boolean.class));
    }

    private static Cond logical(int kind, Cond a, Cond b) {
        Cond absorbing = (kind == Cond.AND) ? Cond.FALSE : Cond.TRUE;
        if (a == absorbing || b == absorbing) {
            return absorbing;
        }
        if (a.kind == Cond.CONSTANT || b.kind == Cond.CONSTANT) {
            return (a.kind == Cond.CONSTANT) ? b : a;
        }
        return new Cond(kind, null, a, b);
    }

    private static Cond not(Cond c) {
        return (c == Cond.TRUE) ? Cond.FALSE : (c == Cond.FALSE) ? Cond.TRUE : new Cond(Cond.NOT, null, c, null);
    }

    private static Cond compare(Val l, String operator, Val r) {
        if (l.kind == Val.CONSTANT && r.kind == Val.CONSTANT) {
            return compareConstants(l.value, operator, r.value) ? Cond.TRUE : Cond.FALSE;
        }
        boolean equality = "=".equals(operator) || "<>".equals(operator);
        if ((l.isNull() || r.isNull()) && (!equality || neverNull(l.isNull() ? r : l))) {
            return "<>".equals(operator) ? Cond.TRUE : Cond.FALSE;
        }
        return new Cond(Cond.COMPARE, operator, l, r);
    }

    private static boolean neverNull(Val v) {
        return (v.kind == Val.COLUMN && !v.nullable && v.guard == null) || (v.kind == Val.OBJECT && v.alias != null && !v.alias.outer);
    }

    /** Folds a comparison of two constants as the query in memory would. */
    private static boolean compareConstants(Object l, String operator, Object r) {
        if ("=".equals(operator) || "<>".equals(operator)) {
            return QueryResultHelperImpl.equal(l, r) == "=".equals(operator);
        }
        int c = (l == null || r == null) ? 0 : QueryResultHelperImpl.compare(l, r);
        return l != null && r != null
            && ("<".equals(operator) ? c < 0 : "<=".equals(operator) ? c <= 0 : ">".equals(operator) ? c > 0 : c >= 0);
    }

    private static Val arithmetic(String operator, Object left, Object right, Class type) {
        Val v = new Val(Val.ARITHMETIC, type);
        v.operator = operator;
        v.left = (left == null) ? null : val(left);
        v.right = val(right);
        if (v.isFree() || (v.left != null && v.left.kind > Val.ARITHMETIC) || v.right.kind > Val.ARITHMETIC) {
            throw new Untranslatable();
        }
        return v;
    }

    private static Val parameter(String name, Class type) {
        Val v = new Val(Val.PARAMETER, type);
        v.name = name;
        return v;
    }

    /** The alias of a variable, which is made a FROM item of the EXISTS over the filter when it is first used. */
    private Alias variable(String name, Class type) {
        Alias a = (Alias)_variables.get(name);
        if (a == null) {
            if (!isPersistent(type)) {
                throw new Untranslatable();
            }
            if (_variableFrom == null) {
                _variableFrom = new ArrayList();
            }
            a = new Alias(_mm.getMappingClass(type), _variableFrom);
            a.variable = name;
            _variables.put(name, a);
        }
        return a;
    }

    private static Val object(Alias alias, Class type) {
        Val v = new Val(Val.OBJECT, type);
        v.alias = alias;
        return v;
    }

    /** The alias of an object value, joining the reference it is read from. */
    private Alias alias(Val v) {
        if (v.kind != Val.OBJECT || v.alias == null && v.owner == null) {
            throw new Untranslatable();
        }
        if (v.alias == null) {
            v.alias = (Alias)v.owner.references.get(v.field);
            if (v.alias == null) {
                v.alias = new Alias(v.owner, v.field);
                v.owner.references.put(v.field, v.alias);
            }
        }
        return v.alias;
    }

    private Val fieldAccess(Val target, FieldDescriptor fd) {
        if (target.kind == Val.PARAMETER && isPersistent(target.type)) {
            Val v = target.copy();
            v.type = fd.getType();
            v.pathClasses = (Class[])append(target.pathClasses, new Class[target.pathClasses.length + 1],
                                            fd.getDeclaringClassDescriptor().getJavaClass());
            v.pathFields = (String[])append(target.pathFields, new String[target.pathFields.length + 1], fd.getName());
            return v;
        }
        Alias a = alias(target);
        MappingField field = a.mc.getField(fd.getFieldNumber());
        MappingRelationship relationship = (field == null) ? null : field.getMappingRelationship();
        if (field == null || relationship == null && field.getColumns().length == 0) {
            throw new Untranslatable();
        }
        if (relationship == null) {
            Column[] columns = field.getColumns(a.first);
            Val v = a.column(((columns == null) ? field.getColumns() : columns)[0]);
            v.type = fd.getType();
            return v;
        }
        // a reference through a foreign key in the own row; a collection through a foreign key in
        // the element table or through a join table with two foreign keys
        boolean many = relationship.getMultiplicity() == MappingRelationship.MANY;
        MappingKey[] keys = (relationship.getKeyType() == MappingRelationship.DOUBLEFOREIGNKEY)
            ? relationship.getMappingDoubleKeys() : new MappingKey[] { relationship.getMappingSingleKey() };
        boolean supported = (keys.length == 2) ? many && keys[0] instanceof MappingForeignKey && keys[1] instanceof MappingForeignKey
            : keys[0] instanceof MappingForeignKey
              && keys[0].getKeyType() == (many ? MappingKey.SINGLEFOREIGNKEY_OTHERSIDE : MappingKey.SINGLEFOREIGNKEY_THISSIDE);
        if (!supported) {
            throw new Untranslatable();
        }
        Val v = new Val(many ? Val.COLLECTION : Val.OBJECT, fd.getType());
        v.owner = a;
        v.field = field;
        return v;
    }

    /** result, one longer than array, filled with array and element. */
    private static Object[] append(Object[] array, Object[] result, Object element) {
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = element;
        return result;
    }

    private Object contains(Object target, Object argument) {
        Val collection = val(target);
        Val element = (argument == null) ? null : val(argument);
        if (collection.kind == Val.COLLECTION && (element == null || element.isObject())) {
            return new Cond(Cond.CONTAINS, null, collection, element);
        }
        if (collection.kind != Val.PARAMETER || element == null || element.isFree()) {
            throw new Untranslatable();
        }
        Val values = collection.copy();
        values.collection = true;
        return compare(element, "IN", values);
    }

    private Object like(Object target, Object argument, boolean startsWith) {
        Val text = val(target);
        Val argumentValue = val(argument);
        if (text.isFree() || !argumentValue.isFree()) {
            throw new Untranslatable();
        }
        Val patternValue = argumentValue.copy();
        patternValue.pattern = startsWith ? QueryParameterEvaluator.STARTS_WITH : QueryParameterEvaluator.ENDS_WITH;
        return compare(text, "LIKE", patternValue);
    }

    // ------------------------------------------------------------------ the aliases of the objects

    /**
     * An object of the filter with the correlation names of its tables: the candidate, a variable,
     * an element of a collection in an EXISTS, or an object reached through a reference, which is
     * joined with a left outer join to the FROM item of its owner.
     */
    private final class Alias {
        final MappingClass mc;
        final List scope;
        final int item;
        final boolean outer;
        final Table first;
        final Map names = new HashMap();
        /** Reference field to the Alias joined through it. */
        final Map references = new HashMap();
        /** The name of a variable, else null. */
        String variable;

        /** A new FROM item of scope, starting with the table of the discriminator or the first key column. */
        Alias(MappingClass mc, List scope) {
            this.mc = mc;
            this.scope = scope;
            MappingDiscriminator discriminator = mc.getMappingDiscriminator();
            first = ((discriminator != null) ? discriminator.getColumns() : mc.getMappingPKFields()[0].getColumns())[0].getTable();
            outer = false;
            item = scope.size();
            scope.add(new TableReference(table(first), newName(first)));
        }

        /** The object referred to by a reference field of owner, through its foreign key. */
        Alias(Alias owner, MappingField field) {
            mc = _mm.getMappingClass(field.getMappingRelationship().getReferredType());
            ForeignKey fk = ((MappingForeignKey)field.getMappingRelationship().getMappingSingleKey()).getForeignKey();
            scope = owner.scope;
            item = owner.item;
            outer = true;
            first = fk.getPrimaryKeyTable();
            String ownerName = owner.name(fk.getForeignKeyTable());
            String name = newName(first);
            Column[] fkColumns = fk.getForeignKeyColumns();
            SearchCondition[] on = new SearchCondition[fkColumns.length];
            for (int i = 0; i < on.length; i++) {
                on[i] = new ComparisonPredicate(ref(name, fk.getPKColumnForFKColumn(fkColumns[i])), "=", ref(ownerName, fkColumns[i]));
            }
            join(first, name, on);
        }

        private String newName(Table t) {
            String name = "T" + _aliasCount++;
            names.put(t, name);
            return name;
        }

        private void join(Table t, String name, SearchCondition[] on) {
            scope.set(item, new JoinedTable((com.sap.sql.tree.Query)scope.get(item), new TableReference(table(t), name),
                                            logical(true, on), outer));
        }

        /** The correlation name of table t of this object, which is joined on the key columns when it is not there yet. */
        String name(Table t) {
            String name = (String)names.get(t);
            if (name == null) {
                String firstName = (String)names.get(first);
                name = newName(t);
                MappingField[] pk = mc.getMappingPKFields();
                SearchCondition[] on = new SearchCondition[pk.length];
                for (int i = 0; i < on.length; i++) {
                    on[i] = new ComparisonPredicate(ref(name, pk[i].getColumns(t)[0]), "=", ref(firstName, pk[i].getColumns(first)[0]));
                }
                join(t, name, on);
            }
            return name;
        }

        Val column(Column c) {
            Val v = new Val(Val.COLUMN, null);
            v.alias = this;
            v.column = ref(name(c.getTable()), c);
            v.jdbcType = c.getJdbcType();
            v.nullable = c.isNullable();
            v.guard = outer ? guard() : null;
            return v;
        }

        /** The first key column, which is null exactly when an outer joined object is missing. */
        ColumnReference guard() {
            return ref((String)names.get(first), mc.getMappingPKFields()[0].getColumns(first)[0]);
        }
    }

    private static String table(Table t) {
        StringBuffer s = new StringBuffer();
        JDBCHelper.appendTable(s, t);
        return s.toString();
    }

    private static ColumnReference ref(String alias, Column c) {
        return new ColumnReference(alias, JDBCHelper.getColumnName(c));
    }

    // ------------------------------------------------------------------ the SQL of the filter

    /**
     * The SQL of c, negated when negated is true; top tells that c is a term of the top-level
     * conjunction, where a contains binds its variable.
     */
    private SearchCondition sql(Cond c, boolean negated, boolean top) {
        switch (c.kind) {
        case Cond.CONSTANT:
            return new TruthValue((c == Cond.TRUE) != negated);
        case Cond.NOT:
            return sql((Cond)c.left, !negated, false);
        case Cond.AND:
        case Cond.OR:
            boolean and = (c.kind == Cond.AND) != negated;
            boolean topTerms = top && and && !negated;
            return logical(and, new SearchCondition[] { sql((Cond)c.left, negated, topTerms), sql((Cond)c.right, negated, topTerms) });
        case Cond.CONTAINS:
            return contains((Val)c.left, (Val)c.right, negated, top);
        default:
            return compare((Val)c.left, c.operator, (Val)c.right, negated);
        }
    }

    /**
     * A comparison; one of objects compares their key values, an object in a collection parameter
     * its key value with the key values of the elements.
     */
    private SearchCondition compare(Val l, String operator, Val r, boolean negated) {
        Val o = (l.kind == Val.OBJECT) ? l : r;
        if (o.kind != Val.OBJECT) {
            return atom(l, operator, r, negated);
        }
        MappingClass mc = classOf(o);
        Val[] lk = keys(l, mc);
        if ("IN".equals(operator) && lk.length == 1) {
            Val values = r.copy();
            values.keyField = mc.getMappingPKFields()[0].getName();
            return atom(lk[0], operator, values, negated);
        }
        if (!"=".equals(operator) && !"<>".equals(operator)) {
            throw new Untranslatable();
        }
        Val[] rk = keys(r, mc);
        SearchCondition[] terms = new SearchCondition[lk.length];
        for (int i = 0; i < terms.length; i++) {
            terms[i] = atom(lk[i], operator, rk[i], negated);
        }
        return logical("=".equals(operator) != negated, terms);
    }

    private MappingClass classOf(Val o) {
        return (o.alias != null) ? o.alias.mc : _mm.getMappingClass(o.field.getMappingRelationship().getReferredType());
    }

    /**
     * The values of the key fields of object v, in the order of the key fields of its class, or
     * of class mc for a parameter or null.
     */
    private Val[] keys(Val v, MappingClass mc) {
        if (v.kind == Val.OBJECT) {
            mc = classOf(v);
        }
        MappingField[] pk = mc.getMappingPKFields();
        Val[] keys = new Val[pk.length];
        for (int i = 0; i < keys.length; i++) {
            if (v.kind == Val.OBJECT && v.alias != null) {
                keys[i] = v.alias.column(pk[i].getColumns(v.alias.first)[0]);
            }
            else if (v.kind == Val.OBJECT) {
                ForeignKey fk = ((MappingForeignKey)v.field.getMappingRelationship().getMappingSingleKey()).getForeignKey();
                keys[i] = v.owner.column(fk.getFKColumnForPKColumn(pk[i].getColumns(fk.getPrimaryKeyTable())[0]));
            }
            else if (v.kind == Val.PARAMETER) {
                keys[i] = v.copy();
                keys[i].type = null;
                keys[i].keyField = pk[i].getName();
            }
            else if (v.isNull()) {
                keys[i] = v;
            }
            else {
                throw new Untranslatable();
            }
        }
        return keys;
    }

    private SearchCondition atom(Val l, String operator, Val r, boolean negated) {
        if (l.isNull() || r.isNull()) {
            Val x = l.isNull() ? r : l;
            if (x.kind == Val.COLUMN) {
                ColumnReference[] guards = (x.guard == null) ? new ColumnReference[0] : new ColumnReference[] { x.guard };
                return nullTest(x.column, guards, "=".equals(operator), negated);
            }
            if (x.kind != Val.PARAMETER) {
                throw new Untranslatable();
            }
            List slots = new ArrayList();
            return new Comparison(sql(x, Types.VARCHAR, slots, null, null), operator, null, negated, slots, null, null, null);
        }
        if (l.isFree() && r.isFree()) {
            throw new Untranslatable();
        }
        List slots = new ArrayList();
        List lColumns = new ArrayList();
        List rColumns = new ArrayList();
        List guards = new ArrayList();
        ValueExpression left = sql(l, jdbcType(l, r), slots, lColumns, guards);
        ValueExpression right = sql(r, jdbcType(r, l), slots, rColumns, guards);
        return new Comparison(left, operator, right, negated, slots, lColumns, rColumns, guards);
    }

    /**
     * The JDBC type to bind v with when it is compared with other: a column's type, unless the
     * column is integral and v is fractional or a wider integral type.
     */
    private static int jdbcType(Val v, Val other) {
        int type = JDBCHelper.getDefaultJdbcTypeForClass(v.type, false, false, false, false);
        if (other != null && other.kind == Val.COLUMN
            && !(width(other.jdbcType) > 0 && (isFractional(v.type) || width(type) > width(other.jdbcType)))) {
            type = other.jdbcType;
        }
        return type;
    }

    /** 1, 2 and 3 for SMALLINT, INTEGER and BIGINT, 0 for a type that is not integral. */
    private static int width(int jdbcType) {
        return (jdbcType == Types.BIGINT) ? 3 : (jdbcType == Types.INTEGER) ? 2 : (jdbcType == Types.SMALLINT) ? 1 : 0;
    }

    private static boolean isFractional(Class type) {
        return type == Float.TYPE || type == Double.TYPE || type == Float.class || type == Double.class || type == BigDecimal.class;
    }

    /**
     * The SQL of a value, with a parameter marker for each parameter and constant. Slots,
     * nullable columns and guards are collected into the lists that are given.
     */
    private ValueExpression sql(Val v, int jdbcType, List slots, List columns, List guards) {
        switch (v.kind) {
        case Val.COLUMN:
            if (v.nullable) {
                columns.add(v.column);
            }
            if (v.guard != null) {
                guards.add(v.guard);
            }
            return v.column;
        case Val.ARITHMETIC:
            ValueExpression left = (v.left == null) ? null : sql(v.left, jdbcType(v.left, null), slots, columns, guards);
            return new ArithmeticExpression(left, v.operator, sql(v.right, jdbcType(v.right, null), slots, columns, guards));
        case Val.PARAMETER:
        case Val.CONSTANT:
            if (!isBindable(jdbcType)) {
                throw new Untranslatable();
            }
            QueryParameterEvaluator evaluator = new QueryParameterEvaluator(v.name, v.value, v.pathClasses, v.pathFields,
                                                                            v.keyField, v.collection, v.pattern, jdbcType);
            _evaluators.add(evaluator);
            Slot slot = new Slot(evaluator);
            if (slots != null) {
                slots.add(slot);
            }
            return slot;
        default:
            throw new Untranslatable();
        }
    }

    /** The types JDBCRequest.bindParameterValue binds: those the requests store but the binary ones. */
    private static boolean isBindable(int jdbcType) {
        return JDBCHelper.isSupportedJdbcType(jdbcType) && jdbcType != Types.VARBINARY && jdbcType != Types.BLOB;
    }

    /**
     * A contains of a collection field, or isEmpty when element is null: for a variable the join
     * of the variable to the owner, otherwise an EXISTS over the elements.
     */
    private SearchCondition contains(Val collection, Val element, boolean negated, boolean top) {
        MappingRelationship relationship = collection.field.getMappingRelationship();
        MappingClass elementClass = _mm.getMappingClass(relationship.getReferredType());
        Alias variable = (element == null) ? null : element.alias;
        if (variable != null && variable.variable != null) {
            if (negated || !top || !((Class)variable.mc.getJavaClass()).isAssignableFrom((Class)elementClass.getJavaClass())) {
                throw new Untranslatable();
            }
            _boundVariables.add(variable.variable);
            return join(collection.owner, relationship, variable);
        }
        List from = new ArrayList();
        Alias e = new Alias(elementClass, from);
        SearchCondition condition = join(collection.owner, relationship, e);
        if (element != null) {
            condition = logical(true, new SearchCondition[] { condition, compare(object(e, null), "=", element, false) });
        }
        SearchCondition result = exists(e.guard(), from, condition, negated == (element != null));
        if (element == null && collection.owner.outer) {
            result = guarded(result, new ColumnReference[] { collection.owner.guard() }, negated);
        }
        return result;
    }

    /** The condition that e is an element of the collection of owner, adding a join table to the FROM items of e. */
    private SearchCondition join(Alias owner, MappingRelationship relationship, Alias e) {
        List on = new ArrayList();
        if (relationship.getKeyType() == MappingRelationship.DOUBLEFOREIGNKEY) {
            ForeignKey m = ((MappingForeignKey)relationship.getMappingDoubleKeys()[0]).getForeignKey();
            ForeignKey n = ((MappingForeignKey)relationship.getMappingDoubleKeys()[1]).getForeignKey();
            String link = "T" + _aliasCount++;
            e.scope.add(new TableReference(table(m.getForeignKeyTable()), link));
            join(on, link, m, owner);
            join(on, link, n, e);
        }
        else {
            ForeignKey fk = ((MappingForeignKey)relationship.getMappingSingleKey()).getForeignKey();
            join(on, e.name(fk.getForeignKeyTable()), fk, owner);
        }
        return logical(true, (SearchCondition[])on.toArray(new SearchCondition[on.size()]));
    }

    /** Adds fkName.f = pk.p for the column pairs of fk, pk being the alias of its primary key table. */
    private static void join(List on, String fkName, ForeignKey fk, Alias pk) {
        Column[] fkColumns = fk.getForeignKeyColumns();
        for (int i = 0; i < fkColumns.length; i++) {
            on.add(new ComparisonPredicate(ref(fkName, fkColumns[i]), "=",
                                           ref(pk.name(fk.getPrimaryKeyTable()), fk.getPKColumnForFKColumn(fkColumns[i]))));
        }
    }

    private static SearchCondition exists(ColumnReference select, List from, SearchCondition condition, boolean negated) {
        return new ExistsPredicate(new QuerySpecification(new SelectSublist[] { new SelectSublist(select) },
            (com.sap.sql.tree.Query[])from.toArray(new com.sap.sql.tree.Query[from.size()]), condition), negated);
    }

    /** The conditions that are not null, joined by AND or OR; null when there is none. */
    private static SearchCondition logical(boolean and, SearchCondition[] conditions) {
        List list = new ArrayList();
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i] != null) {
                list.add(conditions[i]);
            }
        }
        return list.isEmpty() ? null : new LogicalCondition(and, (SearchCondition[])list.toArray(new SearchCondition[list.size()]));
    }

    /** columns IS NULL (or IS NOT NULL when not is true), joined by AND or OR; null when there is none. */
    private static SearchCondition nulls(ColumnReference[] columns, boolean not, boolean and) {
        SearchCondition[] conditions = new SearchCondition[columns.length];
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = new NullPredicate(columns[i], not);
        }
        return logical(and, conditions);
    }

    /**
     * value IS NULL (or IS NOT NULL when isNull is false) while the outer joined objects are there;
     * negated the opposite test or one of them missing.
     */
    private static SearchCondition nullTest(ValueExpression value, ColumnReference[] guards, boolean isNull, boolean negated) {
        return guarded(new NullPredicate(value, isNull == negated), guards, negated);
    }

    /**
     * The condition while the outer joined objects of the guards are there, as a navigation through
     * null makes a compared term false; negated the condition or one of them missing.
     */
    private static SearchCondition guarded(SearchCondition condition, ColumnReference[] guards, boolean negated) {
        return logical(!negated, new SearchCondition[] { nulls(guards, !negated, !negated), condition });
    }

    private static ColumnReference[] columns(List list) {
        return (list == null) ? null : (ColumnReference[])list.toArray(new ColumnReference[list.size()]);
    }

    /** A parameter marker and the evaluator of its value. */
    private static final class Slot extends DynamicParameter {
        final QueryParameterEvaluator evaluator;

        Slot(QueryParameterEvaluator evaluator) {
            this.evaluator = evaluator;
        }
    }

    /**
     * A comparison (=, <>, <, <=, >, >=, LIKE or IN) whose form is chosen from the parameter
     * values when the statement is rendered. A null parameter compared for (in)equality makes it a
     * null test of the other side; a null elsewhere, a path through null or an empty collection
     * for IN make it false (a null element of the collection matches a null value), and the
     * markers it then leaves out are skipped for binding. It is false where an outer joined
     * object is missing; negated, it is true there and where a null column makes the comparison
     * itself false.
     */
    private static final class Comparison extends SearchCondition {
        private final ValueExpression _left;
        private final String _operator;
        /** null: a null test of the parameter on the left. */
        private final ValueExpression _right;
        private final boolean _negated;
        private final Slot[] _slots;
        private final ColumnReference[] _leftColumns;
        private final ColumnReference[] _rightColumns;
        private final ColumnReference[] _guards;

        Comparison(ValueExpression left, String operator, ValueExpression right, boolean negated, List slots,
                   List leftColumns, List rightColumns, List guards) {
            _left = left;
            _operator = operator;
            _right = right;
            _negated = negated;
            _slots = (Slot[])slots.toArray(new Slot[slots.size()]);
            _leftColumns = columns(leftColumns);
            _rightColumns = columns(rightColumns);
            _guards = columns(guards);
        }

        public String toSqlString() {
            boolean equality = "=".equals(_operator) || "<>".equals(_operator);
            ValueExpression nullSide = null;
            for (int i = 0; i < _slots.length; i++) {
                Object value = _slots[i].evaluator.evaluateParameterValue();
                if (value == null && (_slots[i] == _left || _slots[i] == _right) && equality) {
                    nullSide = _slots[i];
                }
                else if (value == null || value == QueryParameterEvaluator.NAVIAGTION_THROUGH_NULL_POINTER) {
                    return truth(false);
                }
            }
            if (_right == null) {
                return truth((nullSide != null) == "=".equals(_operator));
            }
            if (nullSide != null) {
                return nullTest((nullSide == _left) ? _right : _left, _guards, "=".equals(_operator), _negated).toSqlString();
            }
            String operator = _negated ? inverse(_operator) : _operator;
            SearchCondition c;
            boolean nullIn = false;
            if ("IN".equals(_operator)) {
                // a null element is matched by a null value; it takes no marker
                List values = (List)((Slot)_right).evaluator.evaluateParameterValue();
                List markers = new ArrayList();
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) != null) {
                        markers.add(new DynamicParameter());
                    }
                }
                nullIn = markers.size() < values.size();
                c = markers.isEmpty() ? null
                    : new InPredicate(_left, (ValueExpression[])markers.toArray(new ValueExpression[markers.size()]), _negated);
                if (nullIn) {
                    c = logical(_negated, new SearchCondition[] { c, nulls(_leftColumns, _negated, _negated) });
                }
                if (c == null) {
                    return truth(false);
                }
            }
            else if ("LIKE".equals(_operator)) {
                c = new LikePredicate(_left, _right, '\\', _negated);
            }
            else {
                c = new ComparisonPredicate(_left, operator, _right);
            }
            boolean both = _leftColumns.length > 0 && _rightColumns.length > 0;
            if ("=".equals(operator) && both) {
                c = logical(false, new SearchCondition[] { c, logical(true, new SearchCondition[] {
                    nulls(_leftColumns, false, false), nulls(_rightColumns, false, false) }) });
            }
            else if ("<>".equals(operator) && both) {
                c = logical(false, new SearchCondition[] { c,
                    logical(true, new SearchCondition[] { nulls(_leftColumns, false, false), nulls(_rightColumns, true, true) }),
                    logical(true, new SearchCondition[] { nulls(_leftColumns, true, true), nulls(_rightColumns, false, false) }) });
            }
            else if (("<>".equals(operator) || _negated && !"=".equals(operator)) && !nullIn) {
                c = logical(false, new SearchCondition[] { c, nulls(_leftColumns, false, false), nulls(_rightColumns, false, false) });
            }
            return guarded(c, _guards, _negated).toSqlString();
        }

        /** The truth value, negated when the comparison is; none of the markers is rendered. */
        private String truth(boolean value) {
            for (int i = 0; i < _slots.length; i++) {
                _slots[i].evaluator.skip();
            }
            return new TruthValue(value != _negated).toSqlString();
        }

        private static String inverse(String operator) {
            return "=".equals(operator) ? "<>" : "<>".equals(operator) ? "=" : "<".equals(operator) ? ">="
                : "<=".equals(operator) ? ">" : ">".equals(operator) ? "<=" : ">=".equals(operator) ? "<" : operator;
        }
    }

    // ------------------------------------------------------------------ NodeVisitor

    public void arrive(QueryTree n) { }
    public Object leave(QueryTree n, Object[] c) { throw new Untranslatable(); }
    public boolean walkNextChild(QueryTree n, Object obj, int i) { return false; }

    public void arrive(Type n) { }
    public Object leave(Type n, Object[] c) { throw new Untranslatable(); }

    public void arrive(CandidateClass n) { }
    public Object leave(CandidateClass n, Object[] c) { throw new Untranslatable(); }

    public void arrive(VariableDeclaration n) { }
    public Object leave(VariableDeclaration n, Object[] c) { throw new Untranslatable(); }

    public void arrive(ParameterDeclaration n) { }
    public Object leave(ParameterDeclaration n, Object[] c) { throw new Untranslatable(); }

    public void arrive(ThisExpression e) { }
    public Object leave(ThisExpression e, Object[] c) { return object(_candidate, e.getJavaClass()); }

    public void arrive(ParameterAccessExpression e) { }
    public Object leave(ParameterAccessExpression e, Object[] c) { return parameter(e.getName(), e.getJavaClass()); }

    public void arrive(VariableAccessExpression e) { }
    public Object leave(VariableAccessExpression e, Object[] c) { return object(variable(e.getName(), e.getJavaClass()), e.getJavaClass()); }

    public void arrive(FieldAccessExpression e) { }
    public Object leave(FieldAccessExpression e, Object[] c) { return fieldAccess(val(c[0]), (FieldDescriptor)e.getObject()); }
    public boolean walkNextChild(FieldAccessExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(StaticFieldAccessExpression e) { }
    public Object leave(StaticFieldAccessExpression e, Object[] c) { return Val.constant(e.getFieldValue(null), e.getJavaClass()); }
    public boolean walkNextChild(StaticFieldAccessExpression n, Object obj, int i) { return false; }

    public void arrive(IdentifierExpression e) { }
    public Object leave(IdentifierExpression e, Object[] c) { throw new Untranslatable(); }

    public Object leave(ConstantExpression e, Object[] c) { return Val.constant(e.getValue(), e.getJavaClass()); }
    public void arrive(ConstantExpression e) { }

    public void arrive(BooleanLiteralExpression e) { }
    public Object leave(BooleanLiteralExpression e, Object[] c) { return Val.constant(e.getValue(), e.getJavaClass()); }

    public void arrive(CharLiteralExpression e) { }
    public Object leave(CharLiteralExpression e, Object[] c) { return Val.constant(e.getValue(), e.getJavaClass()); }

    public void arrive(IntLiteralExpression e) { }
    public Object leave(IntLiteralExpression e, Object[] c) { return Val.constant(e.getValue(), e.getJavaClass()); }

    public void arrive(LongLiteralExpression e) { }
    public Object leave(LongLiteralExpression e, Object[] c) { return Val.constant(e.getValue(), e.getJavaClass()); }

    public void arrive(FloatLiteralExpression e) { }
    public Object leave(FloatLiteralExpression e, Object[] c) { return Val.constant(e.getValue(), e.getJavaClass()); }

    public void arrive(DoubleLiteralExpression e) { }
    public Object leave(DoubleLiteralExpression e, Object[] c) { return Val.constant(e.getValue(), e.getJavaClass()); }

    public void arrive(ByteLiteralExpression e) { }
    public Object leave(ByteLiteralExpression e, Object[] c) { return Val.constant(e.getValue(), e.getJavaClass()); }

    public void arrive(ShortLiteralExpression e) { }
    public Object leave(ShortLiteralExpression e, Object[] c) { return Val.constant(e.getValue(), e.getJavaClass()); }

    public void arrive(OrExpression e) { }
    public Object leave(OrExpression e, Object[] c) { return logical(Cond.OR, cond(c[0]), cond(c[1])); }
    public boolean walkNextChild(OrExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(AndExpression e) { }
    public Object leave(AndExpression e, Object[] c) { return logical(Cond.AND, cond(c[0]), cond(c[1])); }
    public boolean walkNextChild(AndExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(MinusExpression e) { }
    public Object leave(MinusExpression e, Object[] c) { return arithmetic("-", c[0], c[1], e.getJavaClass()); }
    public boolean walkNextChild(MinusExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(PlusExpression e) { }
    public Object leave(PlusExpression e, Object[] c) {
        return arithmetic((e.getJavaClass() == String.class) ? "||" : "+", c[0], c[1], e.getJavaClass());
    }
    public boolean walkNextChild(PlusExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(TimesExpression e) { }
    public Object leave(TimesExpression e, Object[] c) { return arithmetic("*", c[0], c[1], e.getJavaClass()); }
    public boolean walkNextChild(TimesExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(DivideExpression e) { }
    public Object leave(DivideExpression e, Object[] c) { return arithmetic("/", c[0], c[1], e.getJavaClass()); }
    public boolean walkNextChild(DivideExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(EqualsExpression e) { }
    public Object leave(EqualsExpression e, Object[] c) { return compare(val(c[0]), "=", val(c[1])); }
    public boolean walkNextChild(EqualsExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(NotEqualsExpression e) { }
    public Object leave(NotEqualsExpression e, Object[] c) { return compare(val(c[0]), "<>", val(c[1])); }
    public boolean walkNextChild(NotEqualsExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(GreaterThanExpression e) { }
    public Object leave(GreaterThanExpression e, Object[] c) { return compare(val(c[0]), ">", val(c[1])); }
    public boolean walkNextChild(GreaterThanExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(LessThanExpression e) { }
    public Object leave(LessThanExpression e, Object[] c) { return compare(val(c[0]), "<", val(c[1])); }
    public boolean walkNextChild(LessThanExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(GreaterThanEqualsExpression e) { }
    public Object leave(GreaterThanEqualsExpression e, Object[] c) { return compare(val(c[0]), ">=", val(c[1])); }
    public boolean walkNextChild(GreaterThanEqualsExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(LessThanEqualsExpression e) { }
    public Object leave(LessThanEqualsExpression e, Object[] c) { return compare(val(c[0]), "<=", val(c[1])); }
    public boolean walkNextChild(LessThanEqualsExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(ComplementExpression e) { }
    public Object leave(ComplementExpression e, Object[] c) { throw new Untranslatable(); }
    public boolean walkNextChild(ComplementExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(UnaryPlusExpression e) { }
    public Object leave(UnaryPlusExpression e, Object[] c) { return val(c[0]); }
    public boolean walkNextChild(UnaryPlusExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(UnaryMinusExpression e) { }
    public Object leave(UnaryMinusExpression e, Object[] c) { return arithmetic("-", null, c[0], e.getJavaClass()); }
    public boolean walkNextChild(UnaryMinusExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(IsEmptyCallExpression e) { }
    public Object leave(IsEmptyCallExpression e, Object[] c) { return contains(c[0], null); }
    public boolean walkNextChild(IsEmptyCallExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(ContainsCallExpression e) { }
    public Object leave(ContainsCallExpression e, Object[] c) { return contains(c[0], c[1]); }
    public boolean walkNextChild(ContainsCallExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(StartsWithCallExpression e) { }
    public Object leave(StartsWithCallExpression e, Object[] c) { return like(c[0], c[1], true); }
    public boolean walkNextChild(StartsWithCallExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(EndsWithCallExpression e) { }
    public Object leave(EndsWithCallExpression e, Object[] c) { return like(c[0], c[1], false); }
    public boolean walkNextChild(EndsWithCallExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(ConditionalAndExpression e) { }
    public Object leave(ConditionalAndExpression e, Object[] c) { return logical(Cond.AND, cond(c[0]), cond(c[1])); }
    public boolean walkNextChild(ConditionalAndExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(ConditionalOrExpression e) { }
    public Object leave(ConditionalOrExpression e, Object[] c) { return logical(Cond.OR, cond(c[0]), cond(c[1])); }
    public boolean walkNextChild(ConditionalOrExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(NotExpression e) { }
    public Object leave(NotExpression e, Object[] c) { return not(cond(c[0])); }
    public boolean walkNextChild(NotExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(CastExpression e) { }
    public Object leave(CastExpression e, Object[] c) { throw new Untranslatable(); }
    public boolean walkNextChild(CastExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(AscendingOrderingExpression e) { }
    public Object leave(AscendingOrderingExpression e, Object[] c) { return c[0]; }
    public boolean walkNextChild(AscendingOrderingExpression n, Object obj, int i) { return walkChild(n, obj, i); }

    public void arrive(DescendingOrderingExpression e) { }
    public Object leave(DescendingOrderingExpression e, Object[] c) { return c[0]; }
    public boolean walkNextChild(DescendingOrderingExpression n, Object obj, int i) { return walkChild(n, obj, i); }
}
