package com.sap.jdo.query;

import java.util.Collection;
import java.util.List;

import javax.jdo.Query;

/**
 * A <code>QueryResultHelper</code> is an object used to assist in
 * the evaluation of query results. It exists as a single point of access
 * to all the components that are needed.
 */
public interface QueryResultHelper
{
    Object getCandidates();

    List orderCandidates(Collection datastoreCandidates);

    /**
     * Returns whether the given candidate object passes the query filter.
     */
    boolean applyFilter(Object pc);

    QueryTree getQueryTree();

    Query getQuery();

    ValueTable getParameterValues();
}
