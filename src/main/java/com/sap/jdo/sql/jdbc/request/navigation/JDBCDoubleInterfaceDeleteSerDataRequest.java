/*
 * Queues deletes of link rows for one owner at a time and runs them together as one batch. The
 * constructor fixes the statement text and the M-side column map. Each bind copies the owner's key
 * fields into the statement parameters and adds one batch entry. Execute then sends everything
 * queued so far, so each bind must come before the execute that should include it.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import javax.jdo.spi.PersistenceCapable;

/**
 * Deletes rows keyed only by the owner's object id, with no element parameters bound.
 */
public class JDBCDoubleInterfaceDeleteSerDataRequest
    extends JDBCInterfaceRequest
{

    private final static Location LOCATION = Location.getLocation(JDBCDoubleInterfaceDeleteSerDataRequest.class);

    /**
     * Refreshed at the start of bind and execute, so the value set here matters only until the
     * first of those calls.
     */
    private boolean _bePath = LOCATION.bePath();

    public JDBCDoubleInterfaceDeleteSerDataRequest(
        MappingClass mappingClass,
        int fieldNum,
        String deleteString,
        int[]FKMSideJDBCMap, 
        int []parameterJDBCTypes
        ) 
    {
        super(mappingClass, fieldNum);
        _statementString            = deleteString;
        // The only store map, because only the owner's key columns are bound.
        _storeMap                   = FKMSideJDBCMap;
        _storeMap1                  = null;
        _storeMap2                  = null;
        _fetchMap                   = null;
        _parameterJDBCTypes         = parameterJDBCTypes;
        _resultSetJDBCTypes         = null;
        _hasDiscriminator           = false;
        traceRequest(LOCATION, "delete");
    }

    /**
     * Each call adds exactly one batch entry, so binding the same owner twice queues the delete
     * twice.
     */
    public void bind(
        PersistenceCapable pc, 
        StateManagerInternal sm
        )
    {  
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";

        _bePath = LOCATION.bePath();
        if (_bePath)
            LOCATION.entering(METHOD);

        // The helper hands each key field back to this request's store methods, which place it by
        // _storeMap.
        _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
        addBatch();

        if (_bePath)
            LOCATION.exiting();
    }

    /**
     * Runs the queued deletes; always returns null.
     */
    public Object execute()
    {
        final String METHOD = "execute()";

        _bePath = LOCATION.bePath();
        if (_bePath)
            LOCATION.entering(METHOD);

        executeBatch();
            
        if (_bePath)
            LOCATION.exiting();

        return null;
    }

    public void storeObjectField(
        int fieldNum,
        Object value
        )
    {
        super.storeObjectField(fieldNum, value);
    }

    public Object fetchObjectField(int fieldNum)
    {
        // The request only writes parameters and never reads fields back.
        throw new UnsupportedOperationException();
    }

}
