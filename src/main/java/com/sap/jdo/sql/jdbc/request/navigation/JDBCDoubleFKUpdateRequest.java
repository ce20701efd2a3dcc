/*
 * Writes the changes of a collection field stored in a table with two sets of foreign keys: one
 * set for the owning object and one for each element. If the table has a count column, the HashMap
 * bind sets a new count for each changed element and adds one row per element to this request's
 * batch. In that case added elements go to the insert request and removed ones to the delete
 * request, both taken from the request factory. Without a count column, only the Collection bind
 * applies, and it hands all work to those two requests. prepare must run before bind, and execute
 * sends whatever bind batched here.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPStoreManager;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.PersistenceCapable;

public class JDBCDoubleFKUpdateRequest
    extends JDBCFKRequest
{

    private final static Location LOCATION = Location.getLocation(JDBCDoubleFKUpdateRequest.class);

    /**
     * Holds whether path tracing is on for the current call, so that the entering and exiting
     * trace calls stay paired.
     */
    private boolean _bePath;

    public JDBCDoubleFKUpdateRequest(MappingClass mappingClass, int fieldNum)
    {
        super(mappingClass, fieldNum);
    }

    /**
     * The M-side map is for the owner's key fields and the N-side map is for the element's key
     * fields. _storeMap starts as null because bind sets it to one of these maps before each key
     * copy.
     */
    public JDBCDoubleFKUpdateRequest(
        MappingClass mappingClass,
        int fieldNum,
        String updateString,
        int[]FKMSideJDBCMap,
        int[]FKNSideJDBCMap,
        int []parameterJDBCTypes,
        byte [] nullValueTreatment,
        Object [] defaultValues
        ) 
    {
        super(mappingClass, fieldNum, true);
        _statementString            = updateString;
        _storeMap                   = null;
        _storeMap1                  = FKMSideJDBCMap;
        _storeMap2                  = FKNSideJDBCMap;
        _fetchMap                   = null;
        _parameterJDBCTypes         = parameterJDBCTypes;
        _resultSetJDBCTypes         = null;
        _hasDiscriminator           = false;
        _nullValueTreatment         = nullValueTreatment;
        _defaultValues              = defaultValues;
        _checkNullValues            = true;
        traceRequest(LOCATION, "update");
    }

    /** Prepares the update statement only if the table has a count column.
     */
    public void prepare(
        RequestFactory rf, 
        SAPStoreManager srm, 
        PersistenceManagerInternal pm
        )
    {
        if (_hasCountColumn)
        {
            super.prepare(rf,srm,pm);
        }
        else
        {
            // without a count column, inserts and deletes are delegated
            // to separate requests, so only the factory is needed
            _rf = rf;
        }
    }

    /**
     * Handles plain added and removed collections, so it only fits tables without a count column.
     * Removed elements are delegated in either layout.
     */
    public void bind(
        PersistenceCapable pc, 
        StateManagerInternal sm,
        Collection addedElements, 
        Collection removedElements
        )
    {  
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal,"
                                    + " Collection, Collection)";

        _bePath = LOCATION.bePath();
        if (_bePath)
            LOCATION.entering(METHOD);

        // With a count column, added elements need counts that only the HashMap overload carries,
        // so reaching this branch is an internal error.
        if (addedElements != null && addedElements.size() != 0)
        {
            if (_hasCountColumn)
            {
                throw new JDOFatalInternalException("ASSERTION FAILED: Wrong bind method called");
            }
            JDBCDoubleFKInsertRequest request = (JDBCDoubleFKInsertRequest)_rf.getDoubleFKInsertRequest(_mappingClass, _fieldNum);
            // Passing null as the removed collection limits the insert request to inserting the
            // added elements.
            request.bind(pc, sm, addedElements, null);
        }

        if (removedElements != null && removedElements.size() != 0)
        {
            JDBCDoubleFKDeleteRequest request = (JDBCDoubleFKDeleteRequest)_rf.getDoubleFKDeleteRequest(_mappingClass, _fieldNum);
            request.bind(pc, sm, null, removedElements);
        }

        if (_bePath)
            LOCATION.exiting();
    }

    /**
     * Map keys are elements or their object ids, and each value is an EntryPair that holds the
     * element and its new count. Only tables with a count column accept this overload.
     */
    public void bind(
        PersistenceCapable pc, 
        StateManagerInternal sm,
        HashMap addedElements, 
        HashMap changedElements, 
        Collection removedElements
        )
    {  
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal,"
                                    + " HashMap, HashMap, Collection)";

        _bePath = LOCATION.bePath();
        if (_bePath)
            LOCATION.entering(METHOD);

        if (_hasCountColumn)
        {
            if (addedElements != null && addedElements.size() != 0)
            {
                JDBCDoubleFKInsertRequest request = (JDBCDoubleFKInsertRequest)_rf.getDoubleFKInsertRequest(_mappingClass, _fieldNum);
                request.bind(pc, sm, addedElements, null, null);
            }

            // One UPDATE row is batched per changed element. An empty or null map adds nothing to
            // this request's batch.
            if (changedElements != null && changedElements.size() != 0)
            {
                        Iterator i = changedElements.keySet().iterator(); 
    
                        while (i.hasNext()) {
                          Object oid = i.next();
                          ScoCollection.EntryPair entry = (ScoCollection.EntryPair) changedElements.get(oid);
                          PersistenceCapable lpc;
                          // Both forms of key end up with lpc and oid set. A PersistenceCapable
                          // key gives its id through jdoGetObjectId. An id key takes its element
                          // from entry.getObject().
                          if (oid instanceof PersistenceCapable) {
                              lpc = (PersistenceCapable)oid;
                              oid = lpc.jdoGetObjectId();
                          }
                          else
                              lpc = (PersistenceCapable)entry.getObject();
    
                          // persistent but non-transactional elements are checked against the datastore
                          if (lpc.jdoIsPersistent() && ! lpc.jdoIsTransactional()){
                              verifyExistence(_mappingClass.getDeclaringModel(), lpc);
                          }
    
                          try{
                              // JDBC parameter 1 is the new count, and the key columns follow it.
                              _statement.setInt(1, entry.getCount());
                          }
                          catch ( SQLException e )
                          {
                              throw new JDOFatalDataStoreException( "count value " + entry.getCount() + "was not setable", e );
                          }
                          // copyKeyFieldsFromObjectId calls back into this request's store
                          // methods, so the current _storeMap decides which columns get the
                          // values. Swapping maps between the two copies binds the owner's keys
                          // through the M-side map and the element's keys through the N-side map.
                          _storeMap = _storeMap1;
                          _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
                          _storeMap = _storeMap2;
                          _jdoImplHelper.copyKeyFieldsFromObjectId(entry.getObject().getClass(), this, oid);
                          addBatch();
                        }
            }
        }
        else
        {
            // Without a count column there is nothing to update, and the removed elements in this
            // call are not processed either.
            throw new JDOFatalInternalException("ASSERTION FAILED: Wrong bind method called");
        }
        // Removed rows are deleted by a separate request, whatever the counts are.
        if (removedElements != null && removedElements.size() != 0)
        {
            JDBCDoubleFKDeleteRequest request = (JDBCDoubleFKDeleteRequest)_rf.getDoubleFKDeleteRequest(_mappingClass, _fieldNum);
            request.bind(pc, sm, null, removedElements);
        }

        if (_bePath)
            LOCATION.exiting();
    }

    /**
     * Sends the rows batched by the HashMap bind and always returns null. Unlike the bind methods,
     * it traces without checking bePath.
     */
    public Object execute()
    {
        final String METHOD = "execute()";

        LOCATION.entering(METHOD);

        executeBatch();
            
        LOCATION.exiting();
        return null;
    }

    /**
     * Stores an object-typed key field of the owner, typed as the mapping class declares it.
     * Object-valued fields are not fetched by this request.
     */
    public void storeObjectField(
        int fieldNum,
        Object value
        )
    {
        super.storeObjectField(fieldNum, value);
    }

    /**
     * Fetching is not supported because this request only writes rows.
     */
    public Object fetchObjectField(int fieldNum)
    {
        throw new UnsupportedOperationException();
    }

}
