package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

import javax.jdo.spi.PersistenceCapable;

/**
 * Request implementaion for updating a navigational relationship of
 * the kind 1:n or m:n of non pc objects.
 * This relationship is represented by an additional table storing the fields
 * fromInterface and toInterface (serialized object).
 */
public class JDBCDoubleInterfaceUpdateSerDataRequest extends JDBCInterfaceRequest
{
    private static final Location LOCATION = Location.getLocation(JDBCDoubleInterfaceUpdateSerDataRequest.class);

    /**
     * Flag, if the bePath level is reached.
     * bePath means, that methods are traced including parameters and return values and exceptions.
     */
    private boolean _bePath;
    
    // ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------

    /**
     * Constructor for a JDBCDoubleInterfaceUpdateSerDataRequest.
     * @param mappingClass the corresponding MappingClass.
     */
    public JDBCDoubleInterfaceUpdateSerDataRequest(MappingClass mappingClass,
                                                      int fieldNo,
                                                      String updateString,
                                                      int[] FKMSideJDBCMap,
                                                      int[] parameterJDBCTypes,
                                                      byte[] nullValueTreatment,
                                                      Object[] defaultValues)
    {
        // Uses the short super constructor, then sets _hasSerializedDataColumn itself, since this
        // request writes only the serialized data column.
        super(mappingClass, fieldNo);

        _statementString     = updateString;
        _storeMap            = FKMSideJDBCMap;
        _storeMap1           = null;
        _storeMap2           = null;
        _fetchMap            = null;
        _parameterJDBCTypes  = parameterJDBCTypes;
        _resultSetJDBCTypes  = null;
        _hasDiscriminator    = false;
        _hasSerializedDataColumn = true;
        _nullValueTreatment  = nullValueTreatment;
        _defaultValues       = defaultValues;
        _checkNullValues     = true;
        traceRequest(LOCATION, "update");
    }
    
    // ---------------------------------------------------------------------
    // JDBCRequest interface implementation
    // ---------------------------------------------------------------------
    
    /**
     * Initializes the request
     * @param pc the PersistenceCapable instance to map.
     * @param sm StateManager contains the host instance with all informations about the concrete object.
     * @param nonPCObjects the non pc objects to store serialized
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm,
                     Object nonPCObjects)
    {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, Object)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        
        try {
            // update the key fields (dependent java identity) with the oid
            JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
            // All non-PC objects are serialized into one value for parameter 1. available() on a
            // byte array stream equals the whole array length, so it serves as the stream length.
            ByteArrayInputStream blob = new ByteArrayInputStream(serializeObject(nonPCObjects));
            _statement.setBinaryStream(1, blob, blob.available());
            // Each bind adds one row, and execute sends the batched rows together.
            addBatch();
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e);
        }
        
        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Executes the request.
     * (bind and execute are needed because the request can be executed more than once)
     * @return Object a value to return by the request (a tuple or the number of changes or ...).
     */
    public Object execute()
    {
        final String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        
        executeBatch();

        if (_bePath) {
            LOCATION.exiting();
        }
        // The update count of the batch is not passed on. The result is always null.
        return null;
    }

    // ---------------------------------------------------------------------
    // JDBCInterfaceRequest implementation
    // ---------------------------------------------------------------------
    
    public void storeObjectField(int fieldNo, Object value)
    {
        super.storeObjectField(fieldNo, value);
    }
    
    public Object fetchObjectField(int fieldNo)
    {
        throw new UnsupportedOperationException();
    }
}
