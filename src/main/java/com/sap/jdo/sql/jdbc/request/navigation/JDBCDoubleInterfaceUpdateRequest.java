/*
 * Writes changes to a 1:n or m:n relationship table by sending each kind of change to a matching
 * request from the request factory. Added and removed elements go to the interface insert and
 * delete requests. When the table has a count column, this request itself batches one update row
 * per changed element. The non-PC state byte picks an insert, update or delete request for the
 * serialized data row. prepare must run before any bind, because bind looks up the other requests
 * through the stored factory, and execute then runs only this request's own batch.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPStoreManager;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

/**
 * Request implementaion for updateing a navigational relationship of
 * the kind 1:n or m:n.
 * This relationship is represented by an additional table storing the fields
 * fromInterface and toInterface.
 * Added and removed entries are delegated to JDBCDoubleInterfaceInsertRequest and JDBCDoubleInterfaceDeleteRequest.
 */
public class JDBCDoubleInterfaceUpdateRequest extends JDBCInterfaceRequest
{
    /**
     * Trace location shared by all instances; each public method reads the bePath level from it
     * again on entry.
     */
    private static final Location LOCATION = Location.getLocation(JDBCDoubleInterfaceUpdateRequest.class);

    /**
     * Flag, if the bePath level is reached.
     * bePath means, that methods are traced including parameters and return values and exceptions.
     */
    private boolean _bePath;
    
    // ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------

    /**
     * Constructor for a JDBCDoubleInterfaceUpdateRequest.
     * @param mappingClass the corresponding MappingClass.
     */
    public JDBCDoubleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNo)
    {
        super(mappingClass, fieldNo);
    }
    
    /**
     * Constructor for a JDBCDoubleInterfaceUpdateRequest with a prepared update statement.
     * @param mappingClass the corresponding MappingClass.
     */
    public JDBCDoubleInterfaceUpdateRequest(MappingClass mappingClass,
                                     int fieldNo,
                                     String updateString,
                                     int[] FKMSideJDBCMap,
                                     int[] parameterJDBCTypes,
                                     byte[] nullValueTreatment,
                                     Object[] defaultValues,
                                     boolean hasCountColumn,
                                     boolean hasSerializedDataColumn,
                                     int referenecColumnJDBCType)
    {
        // The parent keeps the count-column flag, serialized-data flag and reference column type
        // that decide which bind overload is valid and how the parameters are laid out.
        super(mappingClass, fieldNo, hasCountColumn, hasSerializedDataColumn, referenecColumnJDBCType);

        _statementString     = updateString;
        _storeMap            = FKMSideJDBCMap;
        // The update statement only writes parameters, so the extra store maps and the fetch map
        // stay null.
        _storeMap1           = null;
        _storeMap2           = null;
        _fetchMap            = null;
        _parameterJDBCTypes  = parameterJDBCTypes;
        _resultSetJDBCTypes  = null;
        _hasDiscriminator    = false;
        _nullValueTreatment  = nullValueTreatment;
        _defaultValues       = defaultValues;
        _checkNullValues     = true;
        traceRequest(LOCATION, "update");
    }

    public void prepare(RequestFactory rf,
                        SAPStoreManager srm,
                        PersistenceManagerInternal pm)
    {
        // Only the count-column variant binds its own statement, so only it needs the parent's
        // full preparation.
        if (_hasCountColumn) {
            super.prepare(rf, srm, pm);
        } else {
            // Without a count column the request only needs the factory to reach the insert and
            // delete requests; if it is not stored, every bind fails on a null factory.
            _rf = rf;
        }
    }
    
    // ---------------------------------------------------------------------
    // JDBCRequest interface implementation
    // ---------------------------------------------------------------------
    
    private void bindPC(PersistenceCapable pc,
                        StateManagerInternal sm,
                        Collection addedElements,
                        Collection removedElements)
    {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, Collection, Collection)";
        // The trace level is read again on every call, so a level change takes effect at the next
        // call.
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        // A null or empty collection is skipped, so no insert request is fetched.
        if ((addedElements != null) && (addedElements.size() != 0)) {
            // A table with counts must be bound through the HashMap overload, which carries the
            // count of each element.
            if (_hasCountColumn) {
                throw new JDOFatalInternalException("ASSSERTION FAILED: Wrong bind method called");
            }
            JDBCDoubleInterfaceInsertRequest request = (JDBCDoubleInterfaceInsertRequest)_rf.getDoubleInterfaceInsertRequest(_mappingClass, _fieldNum);
            // Passing null for removals makes the insert request handle only the added elements.
            request.bind(pc, sm, addedElements, null);
            }
        
        if ((removedElements != null) && (removedElements.size() != 0)) {
            JDBCDoubleInterfaceDeleteRequest request = (JDBCDoubleInterfaceDeleteRequest)_rf.getDoubleInterfaceDeleteRequest(_mappingClass, _fieldNum);
            // The cast picks the Collection overload of the delete request's bind, with no added
            // elements.
            request.bind(pc, sm, (Collection)null, removedElements);
        }

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    private void bindPC(PersistenceCapable pc,
                        StateManagerInternal sm,
                        HashMap addedElements,
                        HashMap changedElements,
                        Collection removedElements)
    {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, HashMap, HashMap, Collection)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        // This overload relies on the count column, since it writes entry.getCount() into
        // parameter 1.
        if (!_hasCountColumn) {
            throw new JDOFatalInternalException("ASSSERTION FAILED: Wrong bind method called");
        }

        if ((addedElements != null) && (addedElements.size() != 0)) {
            JDBCDoubleInterfaceInsertRequest request = (JDBCDoubleInterfaceInsertRequest)_rf.getDoubleInterfaceInsertRequest(_mappingClass, _fieldNum);
            // Added elements, keyed by oid with their counts, are inserted by the insert request.
            request.bind(pc, sm, addedElements, null, null);
        }

        if ((changedElements != null) && (changedElements.size() != 0)) {
            Iterator keys = changedElements.keySet().iterator();
            while (keys.hasNext()) {
                // update the key fields (dependent java identity) with the oid
                JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
                Object oid = keys.next();
                // Each map value pairs the element object with its current count.
                ScoCollection.EntryPair entry = (ScoCollection.EntryPair)changedElements.get(oid);
                try {
                    Object value = entry.getObject();
                    // Only persistent elements can be referenced through an oid here; anything
                    // else is rejected.
                    if (!(value instanceof PersistenceCapable)) {
                        throw new JDOFatalInternalException(value.getClass() + " is not PersistenceCapable");
                    }
                    PersistenceCapable ipc = (PersistenceCapable)value;
                    MappingModel mm = _mappingClass.getDeclaringModel();
                    MappingClass mc = mm.getMappingClass(ipc.getClass());
                    // Parameter layout without a serialized column: 1 count, 2 class UID, 3
                    // reference; with one, parameter 2 is the null data column, the UID moves to 3
                    // and the reference to 4.
                    _statement.setInt(1, entry.getCount());
                    int offset = 0; // can be 1, if SerializedDataObject reference exists
                    // set the serialized data column with null
                    if (super._hasSerializedDataColumn) {
                        // Array index 1 holds the JDBC type of parameter 2, because the type array
                        // is zero-based.
                        _statement.setNull(2, _parameterJDBCTypes[1]);
                        ++offset;
                    }
                    // set the discriminator field with UID as String
                    _statement.setString(2+offset, mc.getUIDAsString());
                    // set reference column with oid
                    if (_parameterJDBCTypes[2+offset] == Types.VARBINARY) {
                        // For a VARBINARY reference, serializeOid writes the element's key fields
                        // into bytes; with offset 1 this checks type index 3 and sets parameter 4.
                        _statement.setBytes(3+offset, serializeOid(ipc.jdoGetObjectId(), ipc.getClass()));
                    } else if (_parameterJDBCTypes[2+offset] == Types.VARCHAR) {
                        // For a VARCHAR reference, the oid's toString form is stored.
                        _statement.setString(3+offset, ipc.jdoGetObjectId().toString());
                    } else {
                        // Any other reference type is a mapping error reported to the user.
                        throw new JDOUserException("JDBC type of reference column is not VARBINARY: " + Types.VARBINARY + " or VARCHAR: " + Types.VARCHAR + ". Type is " + _parameterJDBCTypes[2+offset]);
                    }
                } catch (SQLException e) {
                    sqlException(LOCATION, METHOD, e);
                }
                // One batched update per changed entry; the rows are sent only when execute runs.
                addBatch();
            }
        }

        if ((removedElements != null) && (removedElements.size() != 0)) {
            // Removed elements are deleted through the delete request, as in the Collection
            // overload.
            JDBCDoubleInterfaceDeleteRequest request = (JDBCDoubleInterfaceDeleteRequest)_rf.getDoubleInterfaceDeleteRequest(_mappingClass, _fieldNum);
            request.bind(pc, sm, (Collection)null, removedElements);
        }

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Initializes the request
     * @param pc the PersistenceCapable instance to map.
     * @param sm StateManager contains the host instance with all informations about the concrete object.
     * @param addedElements all added relations
     * @param removedElements all removed relations
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm,
                     Collection addedElements,
                     Collection removedElements,
                     Collection nonPCObjects, byte nonPCObjectState)
    {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, Collection, Collection, Collection)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        
        // This public entry point is only for tables without a count column; the HashMap overload
        // covers tables with one.
        if (_hasCountColumn) {
            throw new JDOFatalInternalException("ASSSERTION FAILED: Wrong bind method called");
        }
        
        // Relationship changes are dispatched first, then the serialized non-PC data.
        bindPC(pc, sm, addedElements, removedElements);
        
        // Non-PC objects are written only if the table has a serialized data column; otherwise the
        // state byte is ignored.
        if (super._hasSerializedDataColumn) {
            // state of the non pc objects: 1 = added, 2 = changed, 3 = removed
            switch (nonPCObjectState) {
            // State 1: the non-PC objects are inserted as a new serialized row.
            case 1:
                JDBCDoubleInterfaceInsertRequest request = (JDBCDoubleInterfaceInsertRequest)_rf.getDoubleInterfaceInsertRequest(_mappingClass, _fieldNum);
                request.bind(pc, sm, nonPCObjects);
                break;
            // State 2: the existing serialized row is rewritten with the new objects.
            case 2:
                JDBCDoubleInterfaceUpdateSerDataRequest req2 = (JDBCDoubleInterfaceUpdateSerDataRequest)_rf.getDoubleInterfaceUpdateSerDataRequest(_mappingClass, _fieldNum);
                req2.bind(pc, sm, nonPCObjects);
                break;
            // State 3: the serialized row for the owner is deleted; no objects are needed.
            case 3:
                JDBCDoubleInterfaceDeleteSerDataRequest req3 = (JDBCDoubleInterfaceDeleteSerDataRequest)_rf.getDoubleInterfaceDeleteSerDataRequest(_mappingClass, _fieldNum);
                req3.bind(pc, sm);
                break;
            // Any other state value, for example 0, leaves the serialized data untouched.
            default:
                // do nothing
            }
        }

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Initializes the request
     * @param pc the PersistenceCapable instance to map.
     * @param sm StateManager contains the host instance with all informations about the concrete object.
     * @param addedElements all added relations
     * @param changedElements all changed relations
     * @param removedElements all removed relations
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm,
                     HashMap addedElements,
                     HashMap changedElements,
                     Collection removedElements,
                     Collection nonPCObjects, byte nonPCObjectState)
    {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, HashMap, HashMap, Collection, Collection)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        if (!_hasCountColumn) {
            throw new JDOFatalInternalException("ASSSERTION FAILED: Wrong bind method called");
        }
        
        // Unlike the Collection overload, the switch below runs whether or not a serialized data
        // column exists.
        bindPC(pc, sm, addedElements, changedElements, removedElements);
        
        // state of the non pc objects: 1 = added, 2 = changed, 3 = removed
        switch (nonPCObjectState) {
        // State 1 inserts the serialized non-PC objects.
        case 1:
            JDBCDoubleInterfaceInsertRequest request = (JDBCDoubleInterfaceInsertRequest)_rf.getDoubleInterfaceInsertRequest(_mappingClass, _fieldNum);
            request.bind(pc, sm, nonPCObjects);
            break;
        // State 2 updates the serialized data row with the given objects.
        case 2:
            JDBCDoubleInterfaceUpdateSerDataRequest req2 = (JDBCDoubleInterfaceUpdateSerDataRequest)_rf.getDoubleInterfaceUpdateSerDataRequest(_mappingClass, _fieldNum);
            req2.bind(pc, sm, nonPCObjects);
            break;
        // State 3 deletes the serialized data row.
        case 3:
            JDBCDoubleInterfaceDeleteSerDataRequest req3 = (JDBCDoubleInterfaceDeleteSerDataRequest)_rf.getDoubleInterfaceDeleteSerDataRequest(_mappingClass, _fieldNum);
            req3.bind(pc, sm);
            break;
        // Other state values change nothing.
        default:
            // do nothing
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
        
        // Sends only the updates batched by the count-column bind; the insert and delete requests
        // keep their own bindings. The result is always null.
        executeBatch();

        if (_bePath) {
            LOCATION.exiting();
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // JDBCInterfaceRequest implementation
    // ---------------------------------------------------------------------
    
    public void storeObjectField(int fieldNo, Object value)
    {
        // Called through copyKeyFieldsFromObjectId to store the owner's key fields as statement
        // parameters.
        super.storeObjectField(fieldNo, value);
    }
    
    public Object fetchObjectField(int fieldNo)
    {
        // This request only writes rows, so reading a field is not supported.
        throw new UnsupportedOperationException();
    }

    public void bind(PersistenceCapable pc, StateManagerInternal sm,
                     Collection addedElements, Collection removedElements)
    {
        // This overload accepts only removals; any non-null added collection, even an empty one,
        // is rejected.
        if (addedElements != null) { throw new UnsupportedOperationException();}
        // Removals go to the delete request; no count-column check is made on this path.
        bindPC(pc, sm, null, removedElements);
    }
}
