package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * Class to handle all navigations based on interfaces
 *
 */
public class JDBCSingleInterfaceRequest extends JDBCInterfaceRequest {

    private final static Location LOCATION = Location.getLocation(JDBCSingleInterfaceRequest.class);

    private boolean _bePath;

    /******************************************************************
                       Constructor and Initialization
    ******************************************************************/

    /**
     * Constructor for an <code>JDBCSingleInterfaceRequest</code> object associated with
     * a specific class and interface field.
     *
     * @param mappingClass the <code>MappingClass</code> instance this field
     *                     belongs to.
     * @param fieldNum the field number of the interface field.
     */
    public JDBCSingleInterfaceRequest(MappingClass mappingClass, int fieldNum, String navigationString,
                                   int[] JDBCMap, int[] parameterJDBCTypes,
                                   boolean hasCountColumn, boolean hasSerializedDataColumn, int referenecColumnJDBCType) {
        super(mappingClass, fieldNum, hasCountColumn, hasSerializedDataColumn, referenecColumnJDBCType);

        _statementString = navigationString;

        _storeMap   = JDBCMap;
        _storeMap1  = null;
        _storeMap2  = null;
        _fetchMap   = null;

        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = null;
        _hasDiscriminator = false;

        traceRequest(LOCATION, "navigation");
    }

    /**
     * Sets the key values of the owning object in the statement.
     *
     * @param pc The <code>PersistenceCapable</code> object for which the
     *           navigation is done.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
        _bePath = LOCATION.bePath();
        if (_bePath)    LOCATION.entering(METHOD);

        // Kept for execute(), which loads classes through the owner's class loader.
        _sm = sm;
        _pc = pc;

        // Binds the owner's key fields at the parameter positions given by the JDBC map.
        _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());

        if (_bePath)    LOCATION.exiting();
    }

    /**
     * Executes the interface navigation and returns the referenced
     * object or the deserialized value.
     */
    public Object execute() {
        final String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        if (_bePath)    LOCATION.entering(METHOD);
        
        // Stays null when there is no row, when all columns are empty, or when only serialized
        // data would be present but no such column is mapped.
        Object result = null;

        try {
            Class referredPCClass = null;
            // Column 1 holds the class UID, column 2 the reference (object id), and column 3, if
            // mapped, the serialized value.
            _resultSet = _statement.executeQuery();
            if (_resultSet.next()) {
                String UID = _resultSet.getString(1);
                byte[] bufferByte = null;
                String bufferString = null;
                // Only VARBINARY and VARCHAR reference columns are accepted; any other type fails
                // once a row is found, before its reference column is read.
                if (_referenceColumnJDBCType == Types.VARBINARY) {
                    bufferByte = _resultSet.getBytes(2);
                } else if (_referenceColumnJDBCType == Types.VARCHAR){
                    bufferString = _resultSet.getString(2);
                } else {
                    throw new JDOUserException(
                        "JDBC type of reference column is not VARBINARY: " + Types.VARBINARY +
                        " or VARCHAR: " + Types.VARCHAR +
                        ". Type is " + _referenceColumnJDBCType);
                }
                
                // Empty strings and arrays count as null. A reference is only valid when UID and
                // reference are both present; if only one is set, the row is rejected.
                if ((UID != null && UID.length() != 0) ||
                    (bufferByte != null && bufferByte.length != 0) ||
                    (bufferString != null && bufferString.length() != 0)) {
                    if ((UID == null || UID.length() == 0) ||
                       ((bufferByte == null || bufferByte.length == 0) &&
                       (bufferString == null || bufferString.length() == 0))) {
                        throw new JDOFatalDataStoreException("Interface reference is uncomplete. Discriminator or reference are null");
                    }
                    MappingModel mm = _mappingClass.getDeclaringModel();
                    // The UID is resolved through the owner's class loader so the referred class
                    // is visible to it.
                    MappingClass mc = mm.getMappingClassFromUID(UID, _pc.getClass().getClassLoader());
                    referredPCClass = (Class)mc.getJavaClass();
                    Object oid;
                    // Only one buffer is ever filled. VARBINARY holds a serialized oid; VARCHAR
                    // holds the id's string form, which is parsed back into a new id instance.
                    if (bufferByte != null) {
                        oid = deserializeOid(bufferByte, referredPCClass);
                    } else {
                        oid = JDOImplHelper.getInstance().newObjectIdInstance(referredPCClass, bufferString);
                    }
                    // The referenced instance comes from the persistence manager by oid and class,
                    // not from this row.
                    StateManagerInternal sm = _pm.getStateManager(oid, referredPCClass);
                    result = sm.getObject();
                } else if (_hasSerializedDataColumn) {
                    Blob blob = _resultSet.getBlob(3);
                    // wasNull must follow getBlob; a NULL column leaves the result null.
                    if (! _resultSet.wasNull()) {
                        result = deserializeObject(blob.getBinaryStream(), _pc.getClass().getClassLoader());
                    }
                }
            }
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e);
        }

        if (_bePath)    LOCATION.exiting();
        return result;
    }

    // ------------------------------------------------------------

    /**
     * Stores an object-typed key field of the owner.
     *
     * <P><I>Specified by:</I><BR>
     * storeObjectField in interface<code>Request</code></P>
     *
     * @param fieldNum the field number.
     * @param value    the value of the field.
     */
    public void storeObjectField(int fieldNum, Object value) {
        super.storeObjectField(fieldNum, value);
    }

    /**
     * Not supported.
     *
     * <P><I>Specified by:</I><BR>
     * fetchObjectField in interface<code>Request</code></P>
     *
     * @param fieldNum the field number.
     */
    public Object fetchObjectField(int fieldNum) {
        throw new UnsupportedOperationException();
    }
}
