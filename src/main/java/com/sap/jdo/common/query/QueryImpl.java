package com.sap.jdo.common.query;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.common.query.jdoqlc.ErrorMsg;
import com.sap.jdo.common.query.jdoqlc.JDOQLAST;
import com.sap.jdo.common.query.jdoqlc.JDOQLC;
import com.sap.jdo.common.query.util.scope.ParameterTable;
import com.sap.jdo.common.query.util.scope.UNDEFINED;
import com.sap.jdo.common.query.util.type.TypeTable;
import com.sap.jdo.query.Declaration;
import com.sap.jdo.query.JDOQueryException;
import com.sap.jdo.query.QueryResult;
import com.sap.jdo.query.QueryTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.jdo.Extent;
import javax.jdo.I18NHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * The JDOQL query of a persistence manager. It is compiled when first needed and again after any
 * change. An execution binds the parameter values, checks them against the declarations and hands
 * the compiled query to the store manager, which evaluates it in memory or in the database. The
 * candidates are those set, or else the extent of the candidate class with subclasses.
 */
public class QueryImpl implements Query {

    protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.query.Bundle");

    protected PersistenceManagerInternal pm;

    protected Class candidateClass;

    /** An Extent or a Collection; null for the extent of the candidate class. */
    protected Object candidates;

    protected String imports;

    protected String parameters;

    protected String variables;

    protected String filter;

    protected String ordering;

    protected boolean ignoreCache;

    /** The compiled query; null until compiled and after a change. */
    protected QueryTree compiled;

    protected TypeTable typeTable;

    /** The results not closed yet, by identity, since a result may compare equal by content. */
    protected Map results = new IdentityHashMap();

    public QueryImpl(PersistenceManagerInternal pm) {
        this.pm = pm;
        ignoreCache = pm.getIgnoreCache();
    }

    /**
     * A query of pm with the settings of other, except its candidates; if other is compiled,
     * so is the new query.
     */
    public QueryImpl(PersistenceManagerInternal pm, QueryImpl other) {
        this(pm);
        candidateClass = other.candidateClass;
        imports = other.imports;
        parameters = other.parameters;
        variables = other.variables;
        filter = other.filter;
        ordering = other.ordering;
        ignoreCache = other.ignoreCache;
        compiled = other.compiled;
        typeTable = other.typeTable;
    }

    public void setClass(Class cls) {
        candidateClass = cls;
        compiled = null;
    }

    public void setCandidates(Extent pcs) {
        candidates = pcs;
        compiled = null;
    }

    public void setCandidates(Collection pcs) {
        candidates = pcs;
        compiled = null;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        compiled = null;
    }

    public void declareImports(String imports) {
        this.imports = imports;
        compiled = null;
    }

    public void declareParameters(String parameters) {
        this.parameters = parameters;
        compiled = null;
    }

    public void declareVariables(String variables) {
        this.variables = variables;
        compiled = null;
    }

    public void setOrdering(String ordering) {
        this.ordering = ordering;
        compiled = null;
    }

    public void setIgnoreCache(boolean ignoreCache) {
        this.ignoreCache = ignoreCache;
    }

    public boolean getIgnoreCache() {
        return ignoreCache;
    }

    /**
     * The candidate class is the one set, or else that of the candidate extent.
     */
    public void compile() {
        if (compiled == null) {
            Class cls = candidateClass();
            if (cls == null) {
                throw new JDOQueryException(msg.msg("EXC_NoCandidateClass"));
            }
            typeTable = new TypeTable(pm);
            compiled = new JDOQLC(typeTable).compile(cls, imports, parameters, variables, filter, ordering);
        }
    }

    private Class candidateClass() {
        return (candidateClass == null && candidates instanceof Extent)
            ? ((Extent)candidates).getCandidateClass() : candidateClass;
    }

    /**
     * Computed from what the SQL of the query depends on, so that it is the same in every JVM:
     * the request cache stores query requests under it.
     */
    public int hashCode() {
        Class cls = candidateClass();
        return Objects.hash((cls == null) ? null : cls.getName(), filter, parameters, variables, imports, ordering);
    }

    public Object execute() {
        return executeWithArray(new Object[0]);
    }

    public Object execute(Object p1) {
        return executeWithArray(new Object[] { p1 });
    }

    public Object execute(Object p1, Object p2) {
        return executeWithArray(new Object[] { p1, p2 });
    }

    public Object execute(Object p1, Object p2, Object p3) {
        return executeWithArray(new Object[] { p1, p2, p3 });
    }

    /** The values are those of the parameters in the order of their declaration. */
    public Object executeWithArray(Object[] values) {
        compile();
        List decls = compiled.getDeclaredParametersAsList();
        if (values.length > decls.size()) {
            throw new JDOQueryException(msg.msg("EXC_WrongParameterCount",
                                                String.valueOf(values.length), String.valueOf(decls.size())));
        }
        Map map = new HashMap();
        for (int i = 0; i < values.length; i++) {
            map.put(((Declaration)decls.get(i)).getName(), values[i]);
        }
        return executeWithMap(map);
    }

    /**
     * The values are those of the parameters by name. Checks that every parameter has a value of
     * its type and has the store manager make the result. An error names the position of the
     * parameter in declareParameters.
     */
    public Object executeWithMap(Map values) {
        compile();
        pm.assertIsOpen();
        ParameterTable table = new ParameterTable();
        for (Iterator i = compiled.getDeclaredParametersAsList().iterator(); i.hasNext(); ) {
            Declaration decl = (Declaration)i.next();
            table.declare(decl);
            if (values.containsKey(decl.getName())) {
                table.setValue(decl.getName(), values.get(decl.getName()));
            }
            Object value = table.getValue(decl.getName());
            String error = (value == UNDEFINED.getInstance())
                ? msg.msg("EXC_MissingParameterValue", decl.getName())
                : !table.isCompatibleValue(decl.getName(), value)
                ? msg.msg("EXC_WrongParameterType", decl.getName(), value.getClass().getName()) : null;
            if (error != null) {
                ErrorMsg errorMsg = new ErrorMsg();
                errorMsg.setContext("declareParameters");
                errorMsg.error(((JDOQLAST)decl).getLine(), ((JDOQLAST)decl).getColumn(), error);
            }
        }
        Object pcs = (candidates != null) ? candidates : pm.getExtent(compiled.getCandidateClass(), true);
        QueryResult result = pm.getStoreManager().newQueryResult(
            new QueryResultHelperImpl(compiled, this, pcs, table, pm, typeTable));
        results.put(result, result);
        return result;
    }

    public PersistenceManager getPersistenceManager() {
        return pm.getCurrentWrapper();
    }

    public void close(Object queryResult) {
        if (results.remove(queryResult) != null) {
            ((QueryResult)queryResult).close();
        }
    }

    public void closeAll() {
        for (Iterator i = new ArrayList(results.keySet()).iterator(); i.hasNext(); ) {
            close(i.next());
        }
    }
}
