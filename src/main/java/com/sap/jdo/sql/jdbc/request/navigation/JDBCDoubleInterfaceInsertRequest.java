package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

/**
 * This class inserts the references of an interface relationship.
 * It was created in order to take advantage of batch update.
 * It will insert several objects in one call.
 */
public class JDBCDoubleInterfaceInsertRequest extends JDBCInterfaceRequest {
	
    private static final Location LOCATION = Location.getLocation(JDBCDoubleInterfaceInsertRequest.class);
    
    /** It's true if the path tracer is on. */
    private boolean _bePath;
    
    public JDBCDoubleInterfaceInsertRequest(MappingClass mappingClass,
                                            int fieldNum,
                                            String insertString,
                                            int[] FKMSideJDBCMap,
                                            int parameterJDBCTypes[],
                                            byte[] nullValueTreatment,
                                            Object[] defaultValues,
                                            boolean hasCountColumn,
                                            boolean hasSerializedDataColumn,
                                            int referenceColumnJDBCType) {
        super(mappingClass, fieldNum, hasCountColumn, hasSerializedDataColumn, referenceColumnJDBCType);
        
        // Set members to passed values and initialize members
        _statementString = insertString;
        _storeMap       = FKMSideJDBCMap;
        _storeMap1      = null;
        _storeMap2      = null;
        _fetchMap       = null;
        _parameterJDBCTypes  = parameterJDBCTypes;
        _resultSetJDBCTypes = null;
        _hasDiscriminator = false;
        
        // NULL value treatment
        _nullValueTreatment         = nullValueTreatment;
        _defaultValues              = defaultValues;
        _checkNullValues = true;
        
        traceRequest(LOCATION, "insert");
    }
    
    /**
     * During batch processing, use the bind() methods internally to prepare
     * each iteration to add.  Before the loop calls this method, the JDBCRequest
     * should be finished.  After this method is called, the execute() method is called
     * to allow the single prepared statement to execute all of the individual bind()
     * loops.
     * <p>For every element of the collection of PersistenceCapable pc,
     * binds the fields of this request statement.
     * @param pc Reference to the current PersistenceCapable object that is executing this request.
     * @param sm The StateManager associated with the pc (passed as convenience).
     * @param addedElements The collection of added elements.
     * @param removedElements The collection of removed elements.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm, Collection addedElements, Collection removedElements) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, Collection, Collection)";
        _bePath = LOCATION.bePath();
        
        if(_bePath) LOCATION.entering(METHOD);
        // This overload only serves requests without a count column. Count-column requests must
        // use the HashMap overload, because there parameter 3 is the count and the serialized data
        // moves to parameter 4.
        if (_hasCountColumn) throw new JDOFatalInternalException("ASSSERTION FAILED: Wrong bind method called");
        
        if (addedElements != null) {
            Iterator i = addedElements.iterator();
            while(i.hasNext()){
                Object value = i.next();
                // Null elements are skipped entirely, so no batch row is queued for them.
                if (value != null) { // Treat null value specially
                    // The owner's key fields are copied before each element's own parameters, so
                    // every batch row carries the owner's key alongside the reference.
                    JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
                    try {
                        if(!(value instanceof PersistenceCapable)){
                            throw new JDOFatalInternalException(
                                value.getClass()+" is not PersistenceCapable");
                        }
                        PersistenceCapable ipc = (PersistenceCapable)value;
                        // Following the order in which the request declares parameters.
                        
                        // Bind the concrete class identifier of the interface field value object:
                        MappingModel mm = _mappingClass.getDeclaringModel();
                        MappingClass mc = mm.getMappingClass(ipc.getClass());
                        // Parameter 1 is the concrete class UID. JDBCDoubleInterfaceRequest reads
                        // it back from column 1 to find the class that the stored object id
                        // belongs to.
                        _statement.setString(1, mc.getUIDAsString());
        
                        // Do not check for null value (assumption, that these fields must be populated):
                        // Bind the identifier of the concrete class toward an object:
                        if (_parameterJDBCTypes[1] == Types.VARBINARY) {
                            _statement.setBytes (2, serializeOid(ipc.jdoGetObjectId(), ipc.getClass()));
                        } else
                        if (_parameterJDBCTypes[1] == Types.VARCHAR) {
                            _statement.setString (2, ipc.jdoGetObjectId().toString());
                        } else {
                            throw new JDOUserException("JDBC type of reference column is not VARBINARY: "+
                                                       Types.VARBINARY+" or VARCHAR: "+
                                                       Types.VARCHAR+". Type is "+
                                                       _parameterJDBCTypes[1]);
                        }
        
                        // Assumtion: we do not have to deal with null values on this side.
                        if(JDBCDoubleInterfaceInsertRequest.super._hasSerializedDataColumn) {
                            // A reference row always has a NULL serialized data column. The reader
                            // treats a row as serialized data only when both the discriminator and
                            // the reference are empty.
                            _statement.setNull(3, _parameterJDBCTypes[2]);
                        }
                        
                    } catch (SQLException e) {
                        sqlException(LOCATION, METHOD, e);
                    }
                    // This queues one batch row per non-null element. Nothing reaches the database
                    // until execute() runs the batch.
                    addBatch();
                }
            }// end while
        }
        
        if(_bePath) LOCATION.exiting();
    }
    
    /**
     * During batch processing, use the bind() methods internally to prepare
     * each iteration to add.  Before the loop calls this method, the JDBCRequest
     * should be finished.  After this method is called, the execute() method is called
     * to allow the single prepared statement to execute all of the individual bind()
     * loops.
     * <p>For every element of the collection of PersistenceCapable pc,
     * binds the fields of this request statement.
     * @param pc Reference to the current PersistenceCapable object that is executing this request.
     * @param sm The StateManager associated with the pc (passed as convenience).
     * @param addedElements The collection of added elements.
     * @param changedElements The collection of changed elements.
     * @param removedElements The collection of removed elements.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm,
                     HashMap addedElements, HashMap changedElements,
                     Collection removedElements) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, HashMap, HashMap, Collection)";
        _bePath = LOCATION.bePath();
        
        if(_bePath) LOCATION.entering(METHOD);
        // This overload requires a count column, the mirror of the check in the Collection
        // overload.
        if (!_hasCountColumn) throw new JDOFatalInternalException("ASSSERTION FAILED: Wrong bind method called");
        
        if (addedElements != null) {
            // Keys are object ids or, in some entries, the element itself. Values are EntryPair
            // holding the element and its occurrence count. Null keys are skipped.
            Iterator i = addedElements.keySet().iterator();
            while(i.hasNext()){
                Object oid  = i.next();
                if (oid != null) {
                    ScoCollection.EntryPair entry = (ScoCollection.EntryPair) addedElements.get(oid);
                    // As in the Collection overload, the owner's key is rebound for every queued
                    // row.
                    JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
                    try {
                        // Following the order in which the request declares parameters.
                        Object value = entry.getObject();
                        if(!(value instanceof PersistenceCapable)){
                            throw new JDOFatalInternalException(
                                value.getClass()+" is not PersistenceCapable");
                        }
                        PersistenceCapable ipc = (PersistenceCapable)value;
                        // Bind the concrete class identifier of the interface field value object:
                        MappingModel mm = _mappingClass.getDeclaringModel();
                        MappingClass mc = mm.getMappingClass(ipc.getClass());
                        if (oid == value) {
                            oid = ((PersistenceCapable)value).jdoGetObjectId();
                        }
                        _statement.setString(1, mc.getUIDAsString());
        
                        // Bind the identifier of the concrete class toward an object:
                        if (_parameterJDBCTypes[1] == Types.VARBINARY) {
                            _statement.setBytes (2, serializeOid(ipc.jdoGetObjectId(), ipc.getClass()));
                        } else
                        if (_parameterJDBCTypes[1] == Types.VARCHAR) {
                            _statement.setString (2, ipc.jdoGetObjectId().toString());
                        } else {
                            throw new JDOUserException("JDBC type of reference column is not VARBINARY: "+
                                                       Types.VARBINARY+" or VARCHAR: "+
                                                       Types.VARCHAR+". Type is "+
                                                       _parameterJDBCTypes[1]);
                        }
                        // The count of this entry goes into parameter 3, e.g. an element added
                        // twice stores 2 in a single row rather than two rows.
                        _statement.setInt (3, entry.getCount());
        
                        // Assumtion: we do not have to deal with null values on this side.
                        if(JDBCDoubleInterfaceInsertRequest.super._hasSerializedDataColumn) {
                            // With a count column, the serialized data parameter sits at position
                            // 4, not 3.
                            _statement.setNull(4, _parameterJDBCTypes[3]);
                        }

                    } catch (SQLException e) {
                        sqlException(LOCATION, METHOD, e);
                    }
                    addBatch();
                }
            }// end while
        }
        
        if(_bePath) LOCATION.exiting();
    }
    
    /**
     * After binding the fields with values of the PersistenceCapable,
     * the batch of this request is executed.
     * @return Always null.
     */
    public Object execute() {
        final String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        
        if(_bePath) LOCATION.entering(METHOD);
        // Runs every row queued by the bind overloads as one batch. An empty batch still passes
        // through here.
        executeBatch();
        
        if(_bePath) LOCATION.exiting();
        
        return null;
    }
    
    /**
     * Binds the added elements and the serialized non PersistenceCapable objects
     * of PersistenceCapable pc.
     * @param pc The PersistenceCapable object.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm, Collection addedElements, Collection removedElements, Collection nonPCObjects) {
        final String METHOD =
        "bind(PersistenceCapable, StateManagerInternal, Collection, Collection, Collection)";
        _bePath = LOCATION.bePath();
        
        if(_bePath) LOCATION.entering(METHOD);
        // Reference rows are queued first, then at most one serialized-data row for the
        // non-PersistenceCapable objects.
        bind(pc, sm, addedElements, removedElements);
        bind(pc, sm, nonPCObjects);
        
        if(_bePath) LOCATION.exiting();
    }
    
    /**
     * Binds the added elements and the serialized non PersistenceCapable objects
     * of PersistenceCapable pc.
     * @param pc The PersistenceCapable object.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm, HashMap addedElements, HashMap changedElements, Collection removedElements, Collection nonPCObjects) {
        final String METHOD =
        "bind(PersistenceCapable, StateManagerInternal, HashMap, HashMap, Collection, Collection)";
        _bePath = LOCATION.bePath();
        
        if(_bePath) LOCATION.entering(METHOD);
        // Same ordering as the Collection variant: counted reference rows first, then the
        // serialized-data row.
        bind(pc, sm, addedElements, changedElements, removedElements);
        bind(pc, sm, nonPCObjects);
        
        if(_bePath) LOCATION.exiting();
    }
    
    // SCO collection case:
    /**
     * Binds the non PersistenceCapable objects of PersistenceCapable pc
     * as serialized data.
     * @param pc The PersistenceCapable object.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm, Object nonPCObjects) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, Object)";
        _bePath = LOCATION.bePath();
        
        if(_bePath) LOCATION.entering(METHOD);
        // When there are no non-PersistenceCapable objects, no serialized-data row is queued.
        if (nonPCObjects != null) {
            
            JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
            try {
                // NULL discriminator and NULL reference are what mark this row as serialized data
                // for the reader.
                _statement.setNull(1, _parameterJDBCTypes[0]);
                _statement.setNull(2, _parameterJDBCTypes[1]);
                // The whole collection of non-PersistenceCapable objects is serialized into one
                // value, so it is stored in a single row.
                ByteArrayInputStream blob = new ByteArrayInputStream(serializeObject(nonPCObjects));
                if (_hasCountColumn) {
                    // The serialized row always has a count of 1, however many objects it holds.
                    _statement.setInt(3, 1); // count
                    // For a ByteArrayInputStream, available() equals the full length of the
                    // serialized array, so the declared stream length matches the data.
                    _statement.setBinaryStream(4, // serialized data
                                               blob,
                                               blob.available());
                } else {
                    _statement.setBinaryStream(3, // serialized data
                                               blob,
                                               blob.available());
                }
            } catch (SQLException e) {
                sqlException(LOCATION, METHOD, e);
            }
            addBatch();
        }
        if(_bePath) LOCATION.exiting();
    }
    
    // stores an object-typed key field of the owner:
    public void storeObjectField(int fieldNum, Object value) {
        super.storeObjectField(fieldNum, value);
    }
    // should never be called:
    public Object fetchObjectField(int fieldNum) {
        throw new UnsupportedOperationException();
    }
}  // end of class
