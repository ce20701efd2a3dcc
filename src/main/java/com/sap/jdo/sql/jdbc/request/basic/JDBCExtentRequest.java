/*
 * Delivers every row of an extent query as a persistent instance, one row per call, through the
 * Iterator contract. prepare runs the query once and resets the cursor flags; hasNext moves the
 * result set forward at most once per element and caches the answer; next consumes that row by
 * building an object id from it, obtaining the instance from the persistence manager, filling its
 * fields and locking it shared. Calls must come after prepare, and close ends iteration for this
 * class and for subclasses that read _closed.
 */
package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPStoreManager;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.jdbc.JDBCStoreManager;
import com.sap.jdo.sql.jdbc.request.JDBCSingleStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This Request delivers all instances of a class serially.
 * Implements the java.util.Iterator interface.
 * @see RequestFactory#getExtentRequest
 */

public class JDBCExtentRequest extends JDBCSingleStatementRequest 
implements Iterator {
    
    private static final Location LOCATION = 
        Location.getLocation(JDBCExtentRequest.class.getName());

    private boolean _bePath;
    /**
     * Class used for the object ids built in next; taken from the mapping class in prepare.
     */
    private transient Class _candidateClass;
    /**
     * Cached result of the last ResultSet.next(); valid only while _resultSetNextCalled is true.
     */
    private transient boolean _hasNext;
    /**
     * True while the current row has been fetched but not yet consumed by next, so repeated
     * hasNext calls do not skip rows.
     */
    private transient boolean _resultSetNextCalled;
    /**
     * Protected so the extended extent subclass can check it before delegating.
     */
    protected transient boolean _closed;

    private int[] _replaceFields, _relationshipFields;

    /**
     * Constructed for each extent.
     */
    public JDBCExtentRequest(MappingClass mappingClass,
            String extentString,
    		int[] ResultSetMap,
    		int[][] FKResultSetMap,
    		int[] replaceFields,
    		int[] relationshipFields,
            int[] objectFieldTypes,
    		int[] resultSetJDBCTypes,

    		boolean hasDiscriminator) {
    			
        // An extent is a class-level request, so no field number applies.
        super(mappingClass, 
            JDBCFetchRequest.UNDEFINED); // no fieldNum
        
        _statementString = extentString;
        // An extent query has no parameters, so there is nothing to store and no parameter types.
        _storeMap = null; // no StoreMap
        _fetchMap = ResultSetMap;
        _relationshipMap = FKResultSetMap;
        _replaceFields = replaceFields;
        _relationshipFields = relationshipFields;
        _objectFieldTypes = objectFieldTypes;
        _parameterJDBCTypes = null;
        _resultSetJDBCTypes = resultSetJDBCTypes;
        
        _hasDiscriminator = hasDiscriminator;

        traceRequest(LOCATION, "extent");
    }

    /**
     * Prepares this request and runs the query.
     * Extent never has a parameter
     */
    public void prepare(RequestFactory rf, 
            SAPStoreManager srm,
            PersistenceManagerInternal pm) {
        final String METHOD =
            "prepare(RequestFactory, SAPStoreManager, PersistenceManagerInternal)";
        super.prepare(rf, srm, pm);
        
        _candidateClass = (Class) _mappingClass.getJavaClass();
        
        // Resetting these flags lets the same request be prepared and iterated again.
        _hasNext = false;
        _resultSetNextCalled = false;
        _closed = false;
    	try {
    		if (_statement != null) {
                _resultSet = _statement.executeQuery();
    		}
    	}
    	catch (SQLException ex) {
			// Closing first marks the request closed, so later hasNext calls return false instead
			// of reading the result set.
			close();
            sqlException(LOCATION, METHOD, ex, _statementString);
    	}
    }
    
    
    /**
     * @return true if another instance is available, false otherwise.
     * @see Iterator#hasNext
     * does a ResultSet.next()
     *
     */
    public boolean hasNext() {
        final String METHOD = "hasNext()";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        boolean hasNext = false;

        if (!_closed) {
            try {
                // Example: hasNext, hasNext, next calls ResultSet.next() once; next clears the
                // flag, so the following hasNext advances to the next row.
                if (!_resultSetNextCalled) {
                    _resultSetNextCalled = true;
                    _hasNext =  _resultSet.next();
                }
                hasNext = _hasNext;
            }
            catch (SQLException ex) {
                sqlException(LOCATION, METHOD, ex, _statementString);
            }
        }
        if (_bePath) {
            LOCATION.exiting(new Boolean (hasNext));
        }
        return hasNext;
    }

    /**
     * @see Iterator#next
     */
    public Object next() {
        final String METHOD = "next()";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        // Calling hasNext here lets callers use next without a preceding hasNext.
        if (_closed || !hasNext()) {
            throw new NoSuchElementException();
        }

        // go one step in ResultSet but not call ResultSet.next() in hasNext
        _resultSetNextCalled = false;

        final Class pcClass = _candidateClass;
        Object oid = _jdoImplHelper.newObjectIdInstance(pcClass);
        _jdoImplHelper.copyKeyFieldsToObjectId(pcClass, this, oid);

        // returns hollow instance, if not yet cached
        _sm = _pm.getStateManager(oid, pcClass);
        _pc = _sm.getObject();
        // Fields are read from the current row now, before a later hasNext moves the cursor.
        _sm.replaceFields(_replaceFields, this);
        _sm.replaceFields(_relationshipFields, this);

        ((JDBCStoreManager) _srm).lockShared(_pc);

        if (_bePath) {
            LOCATION.exiting();
        }
        return _pc;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * closes this request and this resultset and gives back all resources.
     *
     */
    public void close() {
        // Set before releasing resources so that hasNext returns false and next throws
        // NoSuchElementException afterwards.
        _closed = true;
        super.close();
    }


 
}
