package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.NullValuesFieldManager;
import com.sap.jdo.sql.jdbc.request.JDBCMultiStatementRequest;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

/**
 * This class implements a JDBCRequest that verifies and updates all atomic fields of a row.
 * @see JDBCMultiStatementRequest
 */
public class JDBCUpdateVerifyRequest extends JDBCMultiStatementRequest {

    private static final Location LOCATION = Location.getLocation(JDBCUpdateVerifyRequest.class);
    /**
     * Trace flags, reread per call so that logging follows the current severity.
     */
    private boolean _bePath;
    private boolean _beInfo;

    //---------------------------------------------------------------------
    // instance variables
    //---------------------------------------------------------------------

    /**
     * Maps of SQL update statements to JDO field position for each super class table
     * in the class hierarchy.
     */
    private int[][] _storeMapsSetClauseForTable;

    /** Map of relationships to foreign keys for this class. */
    private int[][][] _relationshipMapsSetClauseForTable;

    /** 
     * The fields neccessary to perform an update of atomic values for each table.
     */
    private int[][] _provideFieldsSetClauseForTable;

    /**
     * Maps of field values to determine row to update in all super class
     * tables in the class hierarchy.
     */
    private int[][] _storeMapsWhereClauseForTable;

    /** Map of relationships to foreign keys for this class. */
    private int[][][] _relationshipMapsWhereClauseForTable;

    /** 
     * The fields neccessary to define the row to be updated for each table.
     */
    private int[][] _provideFieldsWhereClauseForTable;

    /**
     * The index of the statement parameter for the class 
     * descriminator field.
     */
    private int _discriminatorParameterIndex;

    /**
     * Transient fields for a backup of the original statement strings and
     * PreparedStatements, in case the where clause is recreated for null values.
     */
    private transient String[] _statementStringsBackup;
    /**
     * Non-null only between a bind that rewrote a statement and the restore in execute. These hold
     * the original arrays while copies carry the transformed statements.
     */
    private transient PreparedStatement[] _statementsBackup;

    //---------------------------------------------------------------------
    // constructors
    //---------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param   mappingClass the mapping metadata of the class.
     * @param   fieldNum the field number passed to the super class.
     * @param   statementStrings the statement strings.
     * @param   JDBCMapsSetClauseForTable an <code>int [][]</code> with table number as first
     * index and jdo field number as value for positions in the set clause.
     * @param   FKJDBCMapsSetClauseForTable an <code>int [][][]</code> with table number as first
     * index, relationship number as second index and jdo field number as value for
     * positions of the foreign key values in the set clause. 
     * @param   provideFieldsSetClauseForTable the fields to provide for the set clause per table.
     * @param   JDBCMapsWhereClauseForTable an <code>int [][]</code> with table number as first
     * index and jdo field number as value for positions in the where clause.
     * @param   FKJDBCMapsWhereClauseForTable an <code>int [][][]</code> with table number as first
     * index, relationship number as second index and jdo field number as value for
     * positions of the foreign key values in the where clause. 
     * @param   provideFieldsWhereClauseForTable the fields to provide for the where clause per table.
     * @param   relationshipFields an <code>int []</code> the field numbers for
     * relationships managed using fields of this class.
     * @param   objectFieldTypes the types of the object fields for conversion values.
     * @param   parameterJDBCTypesForTable the types for parameters in prepared statements.
     * @param   nullValueTreatment flags indicating null value treatment of the fields.
     * @param   defaultValues values for default replacement for fields.
     * @param   hasDiscriminator indicates that a discriminator value is bound.
     * @param   discriminatorParameterIndex the parameter index of the discriminator.
     */
    public JDBCUpdateVerifyRequest(
        MappingClass mappingClass, 
        int fieldNum,
        String[] statementStrings, 
        int[][] JDBCMapsSetClauseForTable,
        int[][][] FKJDBCMapsSetClauseForTable,
        int[][] provideFieldsSetClauseForTable, 
        int[][] JDBCMapsWhereClauseForTable,
        int[][][] FKJDBCMapsWhereClauseForTable,
        int[][] provideFieldsWhereClauseForTable, 
        int[] relationshipFields,
        int[] objectFieldTypes,
        int[][] parameterJDBCTypesForTable, 
        byte[] nullValueTreatment,
        Object[] defaultValues,
        boolean hasDiscriminator,
        int discriminatorParameterIndex) {

        super (mappingClass, fieldNum);

        _storeMapsSetClauseForTable = JDBCMapsSetClauseForTable;
        _relationshipMapsSetClauseForTable = FKJDBCMapsSetClauseForTable;
        _provideFieldsSetClauseForTable = provideFieldsSetClauseForTable;

        _storeMapsWhereClauseForTable = JDBCMapsWhereClauseForTable;
        _relationshipMapsWhereClauseForTable = FKJDBCMapsWhereClauseForTable;
        _provideFieldsWhereClauseForTable = provideFieldsWhereClauseForTable;

        _discriminatorParameterIndex = discriminatorParameterIndex;

        // the super class per-table field maps are not used
        _statementStrings = statementStrings;
        // Set clause and where clause maps are kept separately and swapped into _storeMap and
        // _relationshipMap during bind, so the single per-table maps stay null.
        _storeMapsForTable = null;
        _fetchMapsForTable = null;
        _provideFieldsForTable = null;
        _replaceFieldsForTable = null;
        _relationshipFields = relationshipFields;
        _objectFieldTypes = objectFieldTypes;
        _parameterJDBCTypesForTable = parameterJDBCTypesForTable;
        _nullValueTreatment = nullValueTreatment;
        _defaultValues = defaultValues;
        _hasDiscriminator = hasDiscriminator;
        _subclasses = false; 
        _checkNullValues = true;

        traceRequest(LOCATION, "updateVerify");
    }


    /**
     * Bind and provide fields for optimistic verification
     * for all update requests for a single instance.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm) {

        final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        _pc = pc;
        _sm = sm;

        if (_statements!=null) {

            // for each update verify statement
            for(int i=0; i<_statements.length; i++) {
                
                // All per-table arrays are indexed by the statement number i, so each needs at
                // least _statements.length entries.
                _statementString = _statementStrings[i];
                _statement = _statements[i];
                
                // set the parameter metadata
                _parameterJDBCTypes = _parameterJDBCTypesForTable[i];
    
                // provide null values for this set of fields
                _storeMap = _storeMapsWhereClauseForTable[i];
                // The where clause maps stay current for the key copy and the where clause binding
                // below.
                _relationshipMap = _relationshipMapsWhereClauseForTable[i];
                _provideFields = _provideFieldsWhereClauseForTable[i];
                // A separate field manager only records which where clause fields are null. It is
                // provided with the same flag, true, as the where clause binding below, so both
                // see the same values.
                NullValuesFieldManager nullValuesFieldManager = 
                    new NullValuesFieldManager();
                _sm.provideFields(_provideFieldsWhereClauseForTable[i], nullValuesFieldManager, true);
                Set nullValues = nullValuesFieldManager.getNullValues();

                // If there are null values in the where clause, a transformed 
                // statement has to be created.
                if(nullValues!=null && nullValues.size()>0) {
                    // In SQL a comparison with NULL never matches, so the statement is rebuilt for
                    // these fields. The backup runs before the first rewrite so that execute can
                    // return to the original statements.
                    transformStatementBackup();
                    transformStatement(nullValues);
                    // Writes go into the copied arrays, leaving the backed up originals untouched.
                    _statementStrings[i] = _statementString;
                    _statement = prepareStatement(_statementString);
                    _statements[i] = _statement;
                }

                // bind key fields
                JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, 
                    pc.jdoGetObjectId());
    
                // provide the where clause fields
                _sm.provideFields(_provideFields, this, true);
    
                // provide the set clause fields
                _storeMap = _storeMapsSetClauseForTable[i];
                _relationshipMap = _relationshipMapsSetClauseForTable[i];
                // The set clause uses its own maps and is provided with false, unlike the where
                // clause. Switching the maps before this call keeps set values out of where clause
                // positions.
                _sm.provideFields(_provideFieldsSetClauseForTable[i], this, false);

                // the discriminator is bound in the first statement only
                if(i==0) {
                    try {
                        if (_hasDiscriminator) {
                            _statement.setString(_discriminatorParameterIndex, 
                                _mappingClass.getUIDAsString());
                        }
                    }
                    catch (SQLException SQLEx) {
                        sqlException(LOCATION, METHOD, SQLEx);
                    }
                }
            }
        }

        // provide relationship fields as they are needed for each table
        _sm.provideFields(_relationshipFields, this, false);

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    //---------------------------------------------------------------------
    // Persister use of JDBCRequest methods.
    //---------------------------------------------------------------------

    /**
     * Execute this request.
     * Each update statement has to change exactly one row.
     * @return null the result is determined by the Persister's caller
     * @throws JDOUserException if a statement did not update any row.
     * @throws JDOFatalDataStoreException if a statement updated more than one row.
     */
    public Object execute() {

        final String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        // Declared outside the try so that the catch can log the statement that failed.
        int i = 0;
        try {

            for (i = 0; i < _statements.length; i++) {
                int result = _statements[i].executeUpdate();

                // Zero rows means the where clause, holding the values read earlier, no longer
                // matches the row, so the optimistic check failed.
                if(result == 0) {
                    throw new JDOUserException("optimistic transaction failed");
                }
                // More than one updated row means the identifying values are not unique in the
                // table.
                if(result > 1) {
                    throw new JDOFatalDataStoreException("inconsistent data");
                }
            }
        }
        catch (SQLException SQLEx) {
	    sqlException(LOCATION, "execute()", SQLEx, _statementStrings[i]);
        }
        finally {
            // Restore runs on success and on every exception, so the next bind starts from the
            // original statements.
            transformStatementRestore();
        }

        if (_bePath) {
            LOCATION.exiting();
        }

        return null;
    }


    /**
     * Trace the content of a request constructor parameters.
     * This method has as parameters the trace location of the request
     * and the name of the requested action. The parameters are traced
     * as information.
    **/
    protected void traceRequest(Location location, String requestName) {
       // Extends the trace with the set and where clause fields of each table. The null checks
       // allow tables without such arrays.
       _beInfo = LOCATION.beInfo();

       // trace parameters on entry
       if (_beInfo && _statementStrings != null) {
           // Per-table arrays are read with the statement index, so none may be shorter than
           // _statementStrings.
           for(int i=0;i<_statementStrings.length;i++) {
               if(_statementStrings[i]!=null) {
                   location.infoT("<init>", "String {1}String = {0}", 
                       new Object[]{_statementStrings[i], requestName});
               }
               if(_provideFieldsSetClauseForTable!=null && _provideFieldsSetClauseForTable[i]!=null) {
                   location.infoT("<init>", "int[] _provideFieldsSetClause = {0}", 
                       new Object[]{JDBCRequest.jdoFieldNumsToString(_provideFieldsSetClauseForTable[i], 
                           _mappingClass.getJDOClass())});
               }
               if(_provideFieldsWhereClauseForTable!=null && _provideFieldsWhereClauseForTable[i]!=null) {
                   location.infoT("<init>", "int[] _provideFieldsWhereClause = {0}", 
                       new Object[]{JDBCRequest.jdoFieldNumsToString(_provideFieldsWhereClauseForTable[i], 
                           _mappingClass.getJDOClass())});
               }
           }
       }
    }

    // --------------------------------------------------------------
    // Tools
    // --------------------------------------------------------------

    /**
     * Create a backup of the statement strings and statements in case
     * a where clause in this class is recreated and used as statement.
     */
    private void transformStatementBackup() {

        // backup JDBCRequest state
        if(_statementStringsBackup==null) {
            // Only the first rewrite within a bind makes a backup; a later table would otherwise
            // save already rewritten arrays. The copies start equal to the originals, so tables
            // that are not rewritten keep their statements.
            _statementStringsBackup = _statementStrings;
            _statementStrings = new String[_statementStringsBackup.length];
            System.arraycopy(_statementStringsBackup, 0, _statementStrings, 0, 
                 _statementStringsBackup.length);
            _statementsBackup = _statements;
            _statements = new PreparedStatement[_statementsBackup.length];
            System.arraycopy(_statementsBackup, 0, _statements, 0, 
                 _statementsBackup.length);
        }
    }

    /**
     * Restore JDBCRequest state.
     */
    private void transformStatementRestore() {
        // Does nothing when no statement was rewritten. Clearing the backup lets the next bind
        // make a fresh one.
        if(_statementStringsBackup!=null) {
            _statementStrings = _statementStringsBackup;
            _statements = _statementsBackup;
            _statementStringsBackup = null;
            _statementsBackup = null;
        }
    }

}
