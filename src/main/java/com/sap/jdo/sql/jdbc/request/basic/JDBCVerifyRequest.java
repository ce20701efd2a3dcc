package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.NullValuesFieldManager;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.jdbc.request.JDBCSingleStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

/**
 * This class implements a JDBCRequest that verifies that all values of
 * all fields for a row match the expected values.
 * @see JDBCSingleStatementRequest
 */
public class JDBCVerifyRequest extends JDBCSingleStatementRequest {

    private static final Location LOCATION = Location.getLocation(JDBCVerifyRequest.class);
    private boolean _bePath;

    //---------------------------------------------------------------------
    // constructors
    //---------------------------------------------------------------------

    /**
     * Constructor for JDBCVerifyRequest with consideration of relationships.
     *
     * @param   mappingClass    -   metadata
     * @param   fieldNum        -   field number of calling field
     * @param   verifyString    -   String for this verification 
     * @param   JDBCMap         -   map of field values (postional to string) 
     * @param   relationshipMap -   map of relationship values (postional to string)
     * @param   provideFields   -   fields neccessary to create a query 
     * @param   objectFieldTypes - types for conversion of the field values.
     * @param   parameterJDBCTypes - types of the positional parameters.
     * @param   nullValueTreatment - flags indicating null value treatment of
     * the fields.
     * @param   defaultValues - values for default replacement for fields.
     * @param   hasDiscriminator - indicates that a discriminator value is bound
     * as first parameter.
     */

    public JDBCVerifyRequest(
        MappingClass mappingClass, 
        int fieldNum, 
        String verifyString, 
        int[] JDBCMap,
        int[][] relationshipMap,
        int[] provideFields,
        int[] objectFieldTypes,
        int[] parameterJDBCTypes,
        byte[] nullValueTreatment,
        Object[] defaultValues,
        boolean hasDiscriminator) {

        // Binds only the fields listed in provideFields, at the positions given by JDBCMap and
        // relationshipMap.
        super (mappingClass, fieldNum);

        _statementString = verifyString;
        _storeMap = JDBCMap;
        _fetchMap = null;
        _relationshipMap = relationshipMap;
        _provideFields = provideFields;
        _objectFieldTypes = objectFieldTypes;
        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = null;
        _nullValueTreatment = nullValueTreatment;
        _defaultValues = defaultValues;
        _hasDiscriminator = hasDiscriminator;
        _checkNullValues = true;

        traceRequest(LOCATION, "verify");
    }


    /**
     * Constructor for JDBCVerifyRequest.
     *
     * @param   mappingClass    -   metadata
     * @param   fieldNum        -   field number of calling field, the only field provided
     * @param   verifyString    -   String for this verification 
     * @param   JDBCMap         -   map of field values (postional to string)
     * @param   objectFieldTypes - types for conversion of the field values.
     * @param   parameterJDBCTypes - types of the positional parameters.
     * @param   nullValueTreatment - flags indicating null value treatment of
     * the fields.
     * @param   defaultValues - values for default replacement for fields.
     * @param   hasDiscriminator - indicates that a discriminator value is bound
     * as first parameter.
     */

    public JDBCVerifyRequest(
        MappingClass mappingClass, 
        int fieldNum, 
        String verifyString, 
        int[] JDBCMap,
        int[] objectFieldTypes,
        int[] parameterJDBCTypes,
        byte[] nullValueTreatment,
        Object[] defaultValues,
        boolean hasDiscriminator) {

        super (mappingClass, fieldNum);
        _statementString = verifyString;
        _storeMap = JDBCMap;
        _fetchMap = null;
        _relationshipMap = null;
        // Only the calling field is provided, and there are no relationship values.
        _provideFields = new int[]{fieldNum};
        _objectFieldTypes = objectFieldTypes;
        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = null;
        _nullValueTreatment = nullValueTreatment;
        _defaultValues = defaultValues;
        _hasDiscriminator = hasDiscriminator;
        _checkNullValues = true;

        traceRequest(LOCATION, "verify");
    }


    //---------------------------------------------------------------------
    // Persister use of JDBCRequest methods.
    //---------------------------------------------------------------------

    /**
     * bind values of a request to the instance.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm) {

        final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        _pc = pc;
        _sm = sm;

        if (_statement!=null) {

            // provide null values to check the null treatment fields
            NullValuesFieldManager nullValuesFieldManager = new NullValuesFieldManager();
            // The null check provides the same fields with the same flag as the binding below, so
            // both see the same values.
            _sm.provideFields(_provideFields, nullValuesFieldManager, true);

            Set nullValues = nullValuesFieldManager.getNullValues();

            // If there are null values in the where clause, a transformed 
            // statement has to be created.
            if(nullValues!=null && nullValues.size()>0) {
                // A null value cannot be matched by a parameter comparison, so the statement is
                // rewritten. The backup keeps the original statement, maps and types, which
                // execute restores.
                transformStatementBackup();
                transformStatement(nullValues);
                _statement = prepareStatement(_statementString);
            }

            try {
                if (_hasDiscriminator) {
                    // The discriminator is bound as parameter 1 before the fields, on the
                    // rewritten statement as well.
                    _statement.setString(1, _mappingClass.getUIDAsString());
                }
            }
            catch (SQLException SQLEx) {
                sqlException(LOCATION, METHOD, SQLEx);
            }

            // bind fields for the statement
            JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, 
                pc.jdoGetObjectId());
            // sm is the same object as _sm here.
            sm.provideFields(_provideFields, this, true);
        }

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Execute this statement. The values have been bound.
     * @return null no need to return something to the Persister's caller
     */
    public Object execute() {

        final String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        // A null state manager means bind was never called. Nothing is executed, and no exiting
        // trace is written.
        if (_sm == null) {
            // nothing has been bound
            return null;
        }

        if (_statement != null) {

            try {
                _resultSet = _statement.executeQuery();

                // No row means the stored values differ from those read earlier, so the optimistic
                // check failed.
                if(!_resultSet.next()) {
                    throw new JDOUserException("optimistic transaction failed");
                }
            }
            catch (SQLException SQLEx) {
                sqlException(LOCATION, METHOD, SQLEx);
            }
            finally {
                // Restore after every execution, including on exceptions, so the next bind starts
                // from the original statement.
                transformStatementRestore();
            }
        }

        if (_bePath) {
            LOCATION.exiting();
        }

        return null;
    }

    // --------------------------------------------------------------
    // Tools
    // --------------------------------------------------------------

    /**
     * Back up of the statement state in case the where clause
     * is transformed for null values.
     */
    private transient String _statementStringBackup;
    private transient PreparedStatement _statementBackup;
    transient int[] _storeMapBackup;
    transient int[][] _relationshipMapBackup;
    transient int[] _provideFieldsBackup;
    transient int[] _parameterJDBCTypesBackup;

    /**
     * Overwrites any previous backup. It is taken before transformStatement changes the current
     * state.
     */
    private void transformStatementBackup() {
        _statementStringBackup = _statementString;
        _statementBackup = _statement;
        _storeMapBackup = _storeMap;
        _relationshipMapBackup = _relationshipMap;
        _provideFieldsBackup = _provideFields;
        _parameterJDBCTypesBackup = _parameterJDBCTypes;
    }

    private void transformStatementRestore() {
        // The saved statement string decides whether a backup exists. All fields are restored and
        // cleared together.
        if(_statementStringBackup!=null) {
            _statementString = _statementStringBackup;
            _statement = _statementBackup;
            _storeMap = _storeMapBackup;
            _relationshipMap = _relationshipMapBackup;
            _provideFields = _provideFieldsBackup;
            _parameterJDBCTypes = _parameterJDBCTypesBackup;
            _statementStringBackup = null;
            _statementBackup = null;
            _storeMapBackup = null;
            _relationshipMapBackup = null;
            _provideFieldsBackup = null;
            _parameterJDBCTypesBackup = null;
        }
    }

}
