/*
 * Writes an interface-typed field of one object as a batched update: bind sets the owner's key and
 * the field's columns and adds a batch entry, and execute runs every queued entry. The field is
 * stored in up to three parameters: a class UID, a reference built from a persistence-capable
 * value's object id, and, when hasSerializedDataColumn is set, a serialized copy of any other
 * value. At most one representation is filled per bind, and the others are set to SQL NULL.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.sql.Types;

import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

/**
 * Class to update interface references.
 */
public class JDBCSingleInterfaceUpdateRequest extends JDBCInterfaceRequest {

    private final static Location LOCATION = Location.getLocation(JDBCSingleInterfaceUpdateRequest.class);

    private boolean _bePath;

    /******************************************************************
                       Constructor and Initialization
    ******************************************************************/

    /**
     * Constructor for an <code>JDBCSingleInterfaceUpdateRequest</code> object 
     * which is associated with a specific class and interface field.
     *
     * @param mappingClass the <code>MappingClass</code> instance this field
     *                     belongs to.
     * @param fieldNum the field number of the interface field.
     */
    public JDBCSingleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNum, String updateString, int[] JDBCMap, 
                                            int[] parameterJDBCTypes, byte[] nullValueTreatment, Object[] defaultValues, boolean hasSerializedDataColumn) {
        super(mappingClass, fieldNum);

        _statementString = updateString;

        // Parameter positions for the owner's key fields, filled by copyKeyFieldsFromObjectId in
        // bind.
        _storeMap = JDBCMap;
        _storeMap1 = null;
        _storeMap2 = null;
        _fetchMap = null;

        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = null;
        _hasDiscriminator = false;
        // Decides whether parameter 3 exists and whether values that are not persistence-capable
        // can be stored.
        _hasSerializedDataColumn = hasSerializedDataColumn;

        _nullValueTreatment = nullValueTreatment;
        _defaultValues = defaultValues;
        _checkNullValues = true;

        traceRequest(LOCATION, "UpdateString");
    }


// +++++++++++++++++++ UPDATE +++++++++++++++++++

    /**
     * Binds the UID and the reference (or the serialized value)
     * of the interface field and adds a batch.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm, Object value) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, Object)";
        _bePath = LOCATION.bePath();
        if (_bePath)    LOCATION.entering(METHOD);

        try {
        // The owner's key is bound first, so the row to update is set whichever branch follows.
        _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());

        if (value == null) {
            // A null value clears the UID, the reference and, if present, the serialized column.
            _statement.setNull(1, _parameterJDBCTypes[0]);
                _statement.setNull(2, _parameterJDBCTypes[1]);
            if (_hasSerializedDataColumn) {
                _statement.setNull(3, _parameterJDBCTypes[2]);
            }
        } else if (value instanceof PersistenceCapable) {
            PersistenceCapable ipc = (PersistenceCapable)value;
                MappingModel mm = _mappingClass.getDeclaringModel();
                MappingClass mc =  mm.getMappingClass(ipc.getClass());
                // The UID names the value's mapped class, so a reader can resolve that class
                // before it rebuilds the object id.
                _statement.setString(1, mc.getUIDAsString());    
                // The reference format follows the declared type of parameter 2: VARBINARY gets
                // the serialized object id, VARCHAR gets its toString form, and any other type
                // throws.
                if (_parameterJDBCTypes[1] == Types.VARBINARY) {
                    _statement.setBytes(2, serializeOid(ipc.jdoGetObjectId(), ipc.getClass()));
                } else if (_parameterJDBCTypes[1] == Types.VARCHAR){
                    _statement.setString(2, ipc.jdoGetObjectId().toString());                    
                } else {
                    throw new JDOUserException(
                        "JDBC type of reference column is not VARBINARY: " + Types.VARBINARY +
                        " or VARCHAR: " + Types.VARCHAR +
                        ". Type is " + _parameterJDBCTypes[1]);
                }
                if (_hasSerializedDataColumn) {
                    _statement.setNull(3, _parameterJDBCTypes[2]);
                }
        } else {
            // Any other value is kept only as serialized data, with the UID and reference set to
            // null.
            _statement.setNull(1, _parameterJDBCTypes[0]);
                _statement.setNull(2, _parameterJDBCTypes[1]);
            if (!_hasSerializedDataColumn) {
                throw new JDOUserException(
                    "Value of type " + value.getClass().getName() +
                    " is not persistence-capable and the field has no serialized data column.");
            }
            ByteArrayInputStream blob = new ByteArrayInputStream(serializeObject(value));
            // For a ByteArrayInputStream, available() is the full array length; for example, 120
            // serialized bytes give a stream length of 120.
            _statement.setBinaryStream(3, blob, blob.available());
        }
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e);
        }
        // Each bind adds one batch entry, which execute runs later.
        addBatch();

        if (_bePath)    LOCATION.exiting();
    }

    /**
     * Executes the batch.
     */
    public Object execute() {
        final String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        if (_bePath)    LOCATION.entering(METHOD);

        executeBatch();

        if (_bePath)    LOCATION.exiting();
		// Nothing is read back, so the result is always null.
		return null;
    }

    public void storeObjectField(int fieldNum, Object value) {
        // Object-typed key fields of the owner arrive here from copyKeyFieldsFromObjectId and are
        // passed to the superclass.
        super.storeObjectField(fieldNum, value);
    }

    public Object fetchObjectField(int fieldNum) {
        // This request only writes, so reading fields back is not supported.
        throw new UnsupportedOperationException();
    }
}
