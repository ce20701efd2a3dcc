package com.sap.jdo.sql.jdbc;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.common.query.util.scope.ParameterTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOHelper;

/**
 * The value of one parameter marker of a statement built by SQLQueryTreeWalker: a query parameter,
 * read on along a path of fields when the filter navigates from it, or a constant of the query. A
 * persistent object is bound as one of its key field values, the argument of startsWith or
 * endsWith as a LIKE pattern. The persistence manager and the parameter values are set just before
 * the statement is rendered and executed.
 */
public class QueryParameterEvaluator implements Serializable {

    /**
     * The value of a path that meets a null before its end, or of an object without identity: the
     * term that holds it is false. No marker is rendered for it and nothing is bound.
     */
    public static final Object NAVIAGTION_THROUGH_NULL_POINTER = new Object();

    static final int PLAIN = 0;
    static final int STARTS_WITH = 1;
    static final int ENDS_WITH = 2;

    /** The parameter name, or null for a constant. */
    private final String _name;
    private final Object _constant;
    /** The fields read on from the parameter value, with their declaring classes. */
    private final Class[] _pathClasses;
    private final String[] _pathFields;
    /** For a persistent value, the key field whose value is bound. */
    private final String _keyField;
    private final boolean _collection;
    private final int _pattern;
    private final int _jdbcType;

    private transient PersistenceManagerInternal _pm;
    private transient ParameterTable _parameterTable;
    /** The value of this execution, once it is evaluated or skipped. */
    private transient boolean _evaluated;
    private transient Object _value;

    QueryParameterEvaluator(String name, Object constant, Class[] pathClasses, String[] pathFields,
                            String keyField, boolean collection, int pattern, int jdbcType) {
        _name = name;
        _constant = constant;
        _pathClasses = pathClasses;
        _pathFields = pathFields;
        _keyField = keyField;
        _collection = collection;
        _pattern = pattern;
        _jdbcType = jdbcType;
    }

    public void setPm(PersistenceManagerInternal pm) {
        _pm = pm;
    }

    /**
     * Called before each execution, so it also forgets the value of the last one.
     */
    public void setParameterTable(ParameterTable parameterTable) {
        _parameterTable = parameterTable;
        _evaluated = false;
    }

    public int getTmpJdbcType() {
        return _jdbcType;
    }

    public boolean isCollectionParameter() {
        return _collection;
    }

    /**
     * The value to bind, evaluated once an execution: the statement is rendered from it and then
     * bound with it. Null and NAVIAGTION_THROUGH_NULL_POINTER are not bound. For a collection
     * parameter, the list of its converted elements, empty when it is null.
     */
    public Object evaluateParameterValue() {
        if (!_evaluated) {
            _value = evaluate();
            _evaluated = true;
        }
        return _value;
    }

    public Class getEvaluatedParameterClass() {
        Object value = evaluateParameterValue();
        return (value == null) ? null : value.getClass();
    }

    /**
     * Called while the statement is rendered when the text holds no marker for this value, so that
     * the value is not bound either.
     */
    void skip() {
        _value = _collection ? Collections.EMPTY_LIST : NAVIAGTION_THROUGH_NULL_POINTER;
        _evaluated = true;
    }

    private Object evaluate() {
        Object value = (_name == null) ? _constant : _parameterTable.getValue(_name);
        for (int i = 0; i < _pathFields.length; i++) {
            if (value == null) {
                return _collection ? Collections.EMPTY_LIST : NAVIAGTION_THROUGH_NULL_POINTER;
            }
            value = _pm.getClassDescriptor(_pathClasses[i]).getFieldDescriptor(_pathFields[i]).getFieldValue(_pm, value);
        }
        if (!_collection) {
            return convert(value);
        }
        List values = new ArrayList();
        for (Iterator it = (value == null) ? values.iterator() : ((Collection)value).iterator(); it.hasNext(); ) {
            Object element = convert(it.next());
            if (element != NAVIAGTION_THROUGH_NULL_POINTER) {
                values.add(element);
            }
        }
        return values;
    }

    private Object convert(Object value) {
        if (value == null) {
            return null;
        }
        if (_keyField != null) {
            Object oid = JDOHelper.getObjectId(value);
            if (oid == null) {
                return NAVIAGTION_THROUGH_NULL_POINTER;
            }
            try {
                return oid.getClass().getField(_keyField).get(oid);
            } catch (Exception e) {
                throw new JDOFatalInternalException("no public key field " + _keyField + " in " + oid.getClass().getName(), e);
            }
        }
        if (_pattern == PLAIN) {
            return value;
        }
        StringBuffer s = new StringBuffer(_pattern == ENDS_WITH ? "%" : "");
        String text = value.toString();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            s.append((c == '\\' || c == '%' || c == '_') ? "\\" : "").append(c);
        }
        return s.append(_pattern == STARTS_WITH ? "%" : "").toString();
    }
}
