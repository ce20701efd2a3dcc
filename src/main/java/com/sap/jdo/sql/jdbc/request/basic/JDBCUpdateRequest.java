package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.request.JDBCMultiStatementRequest;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import javax.jdo.spi.PersistenceCapable;

/**
 * This class implements a JDBCRequest that updates the rows of an instance in each table.
 * @see JDBCMultiStatementRequest
 */
public class JDBCUpdateRequest extends JDBCMultiStatementRequest {

    private static final Location LOCATION = Location.getLocation(JDBCUpdateRequest.class);
    /**
     * Trace flag, reread at the start of bind and execute so that entering and exiting are logged
     * as a pair within one call.
     */
    private boolean _bePath;

    //---------------------------------------------------------------------
    // instance variables
    //---------------------------------------------------------------------

    /**
     * Maps of SQL update statements to JDO field position for each super class table
     * in the class hierarchy.
     */
    private int[][] _storeMapsForTable;

    /** Map of relationships to foreign keys for this class. */
    private int[][][] _relationshipMapsForTable;

    /** 
     * The fields neccessary to create a query with address of the row
     * to be updated for each table.
     */
    private int[][] _provideFieldsForTable;

    /** The fields neccessary to create correct foreign key values for all fields in the class. */
    private int[] _relationshipFields;

    //---------------------------------------------------------------------
    // constructors
    //---------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param   mappingClass the mapping metadata of the class.
     * @param   fieldNum the field number passed to the super class.
     * @param   statementStrings the statement strings.
     * @param   JDBCMapsForTable an <code>int [][]</code> with table number as first
     * index and jdo field number as value for positions in the parameter array.
     * @param   FKJDBCMapsForTable an <code>int [][][]</code> with table number as first
     * index, relationship number as second index and jdo field number as value for
     * positions in the parameter array for the foreign key values. 
     * @param   provideFieldsForTable an <code>int [][]</code> with table number as first
     * index and position as receiver for the field value index.
     * @param   relationshipFields an <code>int []</code> the field numbers for
     * relationships managed using fields of this class.
     * @param   objectFieldTypes the types of the object fields for conversion values.
     * @param   parameterJDBCTypesForTable the types for parameters in prepared statements.
     * @param   nullValueTreatment flags indicating null value treatment of the fields.
     * @param   defaultValues values for default replacement for fields.
     */
    public JDBCUpdateRequest(
        MappingClass mappingClass, 
        int fieldNum,
        String[] statementStrings, 
        int[][] JDBCMapsForTable,
        int[][][] FKJDBCMapsForTable,
        int[][] provideFieldsForTable, 
        int[] relationshipFields,
        int[] objectFieldTypes,
        int[][] parameterJDBCTypesForTable, 
        byte[] nullValueTreatment,
        Object[] defaultValues) {

        // Update requests only write parameters, so the fetch maps, replace maps and result set
        // types are null. No discriminator or subclass handling applies, and null values are
        // always checked.
        super (mappingClass, fieldNum);

        _statementStrings = statementStrings;
        _storeMapsForTable = JDBCMapsForTable;
        _fetchMapsForTable = null;
        _relationshipMapsForTable = FKJDBCMapsForTable;
        _provideFieldsForTable = provideFieldsForTable;
        _replaceFieldsForTable = null;
        _relationshipFields = relationshipFields;
        _objectFieldTypes = objectFieldTypes;
        _parameterJDBCTypesForTable = parameterJDBCTypesForTable;
        _resultSetJDBCTypesForTable = null;
        _nullValueTreatment = nullValueTreatment;
        _defaultValues = defaultValues;
        _hasDiscriminator = false;
        _subclasses = false; 
        _checkNullValues = true;

        traceRequest(LOCATION, "update");
    }

    /**
     * Bind, provide fields and add the statement to the batch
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
            
            // for each update statement
            for(int i=0; i<_statements.length;i++) {

                // Switch the current statement, maps and parameter types to table i before any
                // field is provided. The key copy and provideFields call back into this request,
                // which binds into whatever statement and map are current. Every per-table array
                // is indexed like _statements and needs at least as many entries.
                _statementString = _statementStrings[i];
                _statement = _statements[i];
                _storeMap = _storeMapsForTable[i];
                _relationshipMap = _relationshipMapsForTable[i];
                _parameterJDBCTypes = _parameterJDBCTypesForTable[i];
                
                // bind key fields
                JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, 
                    pc.jdoGetObjectId());
                
                // provide the other fields from the instance
                _sm.provideFields(_provideFieldsForTable[i], this, false);
                
            }
        }
        
        // Runs once after the loop, when every table of the instance has been bound.
        addBatch();

        // Relationship fields are provided after addBatch, while the maps of the last table are
        // still current.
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
     * The rows to update are already added to a batch statement for
     * each table.
     * @return null the result is determined by the Persister's caller
     */
    public Object execute() {

        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering("execute()");
        }

        // Runs the batches filled by earlier bind calls. The return value is always null, and the
        // outcome is left to the caller.
        executeBatch();

        if (_bePath) {
            LOCATION.exiting();
        }

        return null;
    }

}
