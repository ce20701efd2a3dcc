package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.request.JDBCMultiStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.SQLException;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.spi.PersistenceCapable;

/**
 * This MultiStatementRequest represents the SQL to make an object persistent.
 */
public class JDBCInsertRequest extends JDBCMultiStatementRequest {
    
    private static final Location LOCATION = 
        Location.getLocation(JDBCInsertRequest.class);
    
    private boolean _bePath;
    
    /**
     * constructed once for each class.
     */
    public JDBCInsertRequest(MappingClass mappingClass, 
        String[] insertStrings,

    	int[][] JDBCMapsForTable,
    	int[][][] FKJDBCMapsForTable,
    	int[][] provideFieldsForTable,
        int[] relationshipFields,
        int[] objectFieldTypes,
        int[][] parameterJDBCTypesForTable,
                
        byte[] nullValueTreatment,
        Object[] defaultValues,
        
        boolean hasDiscriminator) {
        
        super(mappingClass, 
            JDBCFetchRequest.UNDEFINED); // no fieldNum

        _statementStrings = insertStrings;
            
        _storeMapsForTable = JDBCMapsForTable;
        _fetchMapsForTable = null;
        _relationshipMapsForTable = FKJDBCMapsForTable;
        _provideFieldsForTable = provideFieldsForTable;
        _replaceFieldsForTable = null;
        _relationshipFields = relationshipFields;
               
        _objectFieldTypes = objectFieldTypes;
        _parameterJDBCTypesForTable = parameterJDBCTypesForTable;
        _resultSetJDBCTypesForTable = null;
        
        _hasDiscriminator = hasDiscriminator;
        
        _nullValueTreatment = nullValueTreatment;
        _defaultValues = defaultValues;
        
        _subclasses = false;
        
        traceRequest(LOCATION, "insert");

    }
    
    /**
     * Binds actual parameters into this request.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm) {
    	final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        _pc = pc;
        _sm = sm;
        
        if (_hasDiscriminator && _statements != null) {
            try {
                /* The discriminator is the UID of the actual class
                 * of the instance.
                 */
                MappingClass mc =
                    _mappingClass.getDeclaringModel().getMappingClass(
                        pc.getClass());
            
                // The discriminator is parameter 1 of the first statement only. It uses the
                // concrete class of pc, so a subclass instance stores its own UID. The per-table
                // loop below does not clear parameters, so the value stays bound unless a store
                // map also writes index 1.
                _statements [0].setString(1, mc.getUIDAsString());
            }
            catch (SQLException ex) {
                // A failure here becomes a fatal data-store error that names the first statement.
                throw new JDOFatalDataStoreException("SQL error: SQL string: " + _statementStrings [0],ex);
            }
        }

        if (_statements != null) {
            for (int i = 0; i < _statements.length; i++) {
            
                // provideFields writes through the single-statement fields, so they are switched
                // to table i first. Every per-table array must have at least as many entries as
                // _statements.
                _statementString = _statementStrings [i];
                _statement = _statements [i];
                _storeMap = _storeMapsForTable [i];
                _relationshipMap = _relationshipMapsForTable [i];
                _parameterJDBCTypes = _parameterJDBCTypesForTable [i];
            
                /* Since the request may be batched and the state manager
                 * changes, we have to copy the field values to the parameters
                 * now, instead of waiting until execute.
                 */
                sm.provideFields(_provideFieldsForTable [i], this, false);

            }
        }
        
        // Queued only after every table has its parameters. The extra relationships are provided
        // afterwards, while the per-table fields still refer to the last table.
        addBatch();

        /* Supply extra relationships now. */
        sm.provideFields(_relationshipFields, this, false);

		if (_bePath) {
            LOCATION.exiting();
        }

    }
    

    /**
     * Runs this JDBCRequest with parameters bound previously.
     * @return null indicating that no object is returned from this request.
     */
    public Object execute() {
        final String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        if (_bePath) {
        	LOCATION.entering(METHOD);
        }
        
        // Runs everything queued by earlier bind calls, so several instances can be bound before
        // one execute.
        executeBatch();

		if (_bePath) {
            LOCATION.exiting();
        }
        
        return null;
    }
    
}
