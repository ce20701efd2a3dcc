package com.sap.jdo.common.query;

import com.sap.jdo.query.QueryResult;
import com.sap.jdo.query.QueryResultHelper;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jdo.Extent;

/**
 * A query result evaluated in memory when it is made: the candidates (a Collection, or an Extent,
 * whose iterator is closed again) that are instances of the candidate class and pass the filter,
 * in the order of the query. It cannot be changed; once closed, it and its iterators are empty.
 */
public class BasicQueryResult extends AbstractCollection implements QueryResult {

    protected List result;

    protected boolean closed;

    public BasicQueryResult(QueryResultHelper qrh) {
        Object candidates = qrh.getCandidates();
        Class candidateClass = qrh.getQueryTree().getCandidateClass();
        Iterator i = (candidates instanceof Extent)
            ? ((Extent)candidates).iterator() : ((Collection)candidates).iterator();
        List kept = new ArrayList();
        try {
            while (i.hasNext()) {
                Object o = i.next();
                if (candidateClass.isInstance(o) && qrh.applyFilter(o)) {
                    kept.add(o);
                }
            }
        }
        finally {
            if (candidates instanceof Extent) {
                ((Extent)candidates).close(i);
            }
        }
        result = qrh.orderCandidates(kept);
    }

    public int size() {
        return closed ? 0 : result.size();
    }

    public Iterator iterator() {
        final Iterator i = result.iterator();
        return new Iterator() {
            public boolean hasNext() {
                return !closed && i.hasNext();
            }

            public Object next() {
                if (closed) {
                    throw new NoSuchElementException();
                }
                return i.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public void close() {
        closed = true;
    }
}
