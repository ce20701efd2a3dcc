package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.SCO;
import com.sap.jdo.SCOCollection;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * This class reads an object from a PersistenceCapable
 * while navigating an interface relationship.
 */
public class JDBCDoubleInterfaceRequest extends JDBCInterfaceRequest {
	
	private static final Location LOCATION = Location.getLocation(JDBCDoubleInterfaceRequest.class);
	
	/** It's true if the path tracer is on. */
	private boolean _bePath;

    public JDBCDoubleInterfaceRequest(MappingClass mappingClass,
                                      int fieldNum,
                                      String navigationString,
                                      int[] JDBCMap,
                                      int parameterJDBCTypes[],
                                      boolean hasCountColumn,
                                      boolean hasSerializedDataColumn,
                                      int referenecColumnJDBCType) {
        super(mappingClass, fieldNum, hasCountColumn, hasSerializedDataColumn, referenecColumnJDBCType);
        
        // Set members to passed values and initialize members
        _statementString = navigationString;
        _storeMap   = JDBCMap;
        _storeMap1  = null;
        _storeMap2  = null;
        _fetchMap   = null;
        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = null;
        _hasDiscriminator = false;
        
        // Resolving the field's collection type and element type here avoids doing it on the first
        // execute().
        initialize();
        traceRequest(LOCATION, "navigation");
    }
    
    /**
     * The fields of the request statement are populated from the
     * key fields of PersistenceCapable pc.
     * @param pc The PersistenceCapable object.
     */
    public void bind(PersistenceCapable pc,
                     StateManagerInternal sm) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
        _bePath = LOCATION.bePath();
        
        if(_bePath) LOCATION.entering(METHOD);
        // execute() relies on these: _pc supplies the class loader for UID lookup and
        // deserialization, and _sm becomes the owner of the returned collection. bind must precede
        // execute.
        _sm = sm;
        _pc = pc;
        JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(),
                                                             this,
                                                             pc.jdoGetObjectId());
        if(_bePath) LOCATION.exiting();
    }
    
    private void initialize() {
        if (!_initialized) {
            // These fields are transient, so after deserialization they are null and _initialized
            // is false. execute() calls this method again to restore them.
            if (_collectionClass == null) {
                // init collection class:
                _collectionClass = JDBCRequest._sapJDOImplHelper.getAllFieldTypes((Class) _mappingClass.getJavaClass())[_fieldNum];
            }
            if (_referredPCStaticClass == null) {
                _referredPCStaticClass = JDBCRequest._sapJDOImplHelper.getAllFieldElementTypes((Class) _mappingClass.getJavaClass())[_fieldNum];
            }
            
            _initialized = true;
        }
    }
    
    /** This flag indicates that this request has been initialized */
    private transient boolean _initialized = false;
    
    /** The collection type of the field */
    private transient Class _collectionClass = null;
    
    /** The element type of the collection of a polymorphic interface */
    private transient Class _referredPCStaticClass = null;
    
    /**
     * Executes the request statement, returns
     * a SCO version of collection of PCs in the database
     * @return The value of the field.
     */
    public Object execute() {
        final String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        
        if(_bePath) LOCATION.entering(METHOD);
        initialize();
        // The SCO collection is created for the field's declared collection type and element type,
        // and is filled row by row below.
        Collection collection = createSCOCollection(_collectionClass, _referredPCStaticClass);
        StateManagerInternal sm;
        String UID;
        byte[] bufferByte;
        String bufferString;
        try {
            Class referredPCClass = null;
            _resultSet = _statement.executeQuery();
            while (_resultSet.next()) {
                // The first column always contains the discriminator:
                UID = _resultSet.getString(1);
                bufferByte = null;
                bufferString = null;
                // Only one of bufferByte and bufferString is filled, chosen by the reference
                // column type. Any other type is rejected before the row is interpreted.
                if (super._referenceColumnJDBCType == Types.VARBINARY) {
                    // Second column may contain the serialized object id
                    bufferByte = _resultSet.getBytes(2);
                } else
                if (super._referenceColumnJDBCType == Types.VARCHAR) {
                    // Second column may contain the stringified object id
                    bufferString = _resultSet.getString(2);
                } else {
                    throw new JDOUserException("JDBC type of reference column is not VARBINARY: "+
                                               Types.VARBINARY+" or VARCHAR: "+
                                               Types.VARCHAR+". Type is "+
                                               super._referenceColumnJDBCType);
                }
                // When both the discriminator and the reference are empty, the row holds
                // serialized non-PersistenceCapable objects. These are read from column 3, and a
                // NULL value adds nothing.
                if ((UID == null || UID.length() == 0) &&
                    (bufferByte == null || bufferByte.length == 0) &&
                    (bufferString == null || bufferString.length() == 0)) {
                    // Check for serialized data column:
                    if (JDBCDoubleInterfaceRequest.super._hasSerializedDataColumn) {
                        // The blob is deserialized with the owner's class loader and added
                        // wholesale to the collection.
                        Blob blob = _resultSet.getBlob(3);
                        if (!_resultSet.wasNull()) {
                            ((SCOCollection)collection).addAllInternal(
                                (Collection)deserializeObject(blob.getBinaryStream(), _pc.getClass().getClassLoader()));
                        }
                    } else {
                        // throw error 
                        throw new JDOFatalDataStoreException("Interface reference is uncomplete. "+
                                "Discriminator and reference are null and there is no column for serialized data.");
                    }
                } else if (UID == null || UID.length() == 0 ||
                           (bufferByte == null || bufferByte.length == 0) &&
                           (bufferString == null || bufferString.length() == 0)) {
                    // throw error 
                    throw new JDOFatalDataStoreException("Interface reference is uncomplete. "+
                    "Discriminator or reference are null");
                } else {
                    MappingModel mm = _mappingClass.getDeclaringModel();
                    // The UID written by the insert request is mapped back to the concrete
                    // persistent class. That class is needed to rebuild the oid.
                    MappingClass mc = mm.getMappingClassFromUID(UID, _pc.getClass().getClassLoader());
                    referredPCClass = (Class) mc.getJavaClass();
                    Object oid;
                    // A non-null bufferByte means the column is VARBINARY, so the serialized oid
                    // is used. Otherwise the string form is parsed.
                    if(bufferByte != null) {
                        oid = deserializeOid(bufferByte, referredPCClass);
                    } else {
                         oid = JDOImplHelper.getInstance().newObjectIdInstance(referredPCClass, bufferString);
                    }
                    // Get state manager and value of eventually distinct column here
                    sm = _pm.getStateManager(oid, referredPCClass);
                    // With a count column, each element is wrapped with its stored count. The
                    // count sits at column 4 when a serialized-data column precedes it, otherwise
                    // at 3.
                    if(_hasCountColumn) {
                        ((SCOCollection)collection).addInternal(
                            new ScoCollection.EntryPair(_resultSet.getInt(super._hasSerializedDataColumn ? 4 : 3),
                                          sm.getObject()));
                    } else {
                        ((SCOCollection)collection).addInternal(sm.getObject());
                    }
                }
            }// end while
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e);
        }
        ((SCO)collection).setOwner(_sm, _fieldNum);
        if(_bePath) LOCATION.exiting();
        return collection;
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
