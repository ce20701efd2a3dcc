package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.request.JDBCMultiStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import javax.jdo.spi.PersistenceCapable;

/**
 * A request deleting an instance from all its mapping tables.
 */
public class JDBCDeleteRequest extends JDBCMultiStatementRequest {

    private static final Location LOCATION = Location.getLocation(JDBCDeleteRequest.class);

    private boolean _bePath;

    /**
     * Create an instance of a delete request object.
     *
     * @param mappingClass the class this request is bound to
     * @param deleteStrings the "delete by key" SQL strings for all mapping tables
     * @param JDBCMapsForTable the mapping of the key fields to the index 
     * of the columns in the mapping table (all attributes are keys in this statement)  
     * @param relationshipFields the fields which must be primed before bind may be called for the first time
     * @param objectFieldTypes the types of all fields
     * @param parameterJDBCTypesForTable the JDBC-Types for the parameters
     */
    public JDBCDeleteRequest (MappingClass mappingClass,
                              String[]     deleteStrings,
                              int[][]      JDBCMapsForTable,
                              int[]        relationshipFields,
                              int[]        objectFieldTypes,
                              int[][]      parameterJDBCTypesForTable) {
        // A field number of -1 binds the request to the class as a whole rather than to a single
        // field.
        super( mappingClass, JDBCFetchRequest.UNDEFINED );

        _statementStrings  = deleteStrings;
        // Only key fields are written. A delete reads nothing back, so the fetch, provide, replace
        // and result-set maps are null.
        _storeMapsForTable = JDBCMapsForTable;

        _fetchMapsForTable         = null;
        _relationshipMapsForTable  = null;
        _provideFieldsForTable     = null;
        _replaceFieldsForTable     = null;
        _relationshipFields        = relationshipFields;
        _objectFieldTypes          = objectFieldTypes;
        _parameterJDBCTypesForTable = parameterJDBCTypesForTable;
        _resultSetJDBCTypesForTable = null;

        _hasDiscriminator = false;
        _subclasses       = false;

        traceRequest(LOCATION, "delete");
    }

    /**
     * Binds the delete statement to a specific instance.
     *
     * @param pc the instance of the object (which is to be deleted)
     * @param sm the state manager of the persistence capable object    
     */
    public void bind (PersistenceCapable pc, StateManagerInternal sm) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
        
        // Logging Statements
        _bePath = LOCATION.bePath();
        if (_bePath) LOCATION.entering(METHOD);
        // Logging Statements End --------------------------------------------

        _pc = pc;
        _sm = sm;

        // The relationship fields are provided to this request first, before any key is copied
        // into a statement.
        _sm.provideFields( _relationshipFields, this, false );
       
        // For each table, the current statement, store map and parameter types are switched to
        // that table's entries. Key copying then fills the parameters of that table's delete
        // statement.
        if ( _statements != null ) {
            for ( int i = 0; i < _statements.length; i++ ) {
                _statementString = _statementStrings[i];
                _statement       = _statements[i];
                _storeMap        = _storeMapsForTable[i];
                _parameterJDBCTypes = _parameterJDBCTypesForTable[i];

                _jdoImplHelper.copyKeyFieldsFromObjectId ( pc.getClass(), this, pc.jdoGetObjectId() );

            }
        }
     
        // One batch entry is added for all tables together, once the keys of every table are
        // bound.
        addBatch();        

        // Logging Statements
        if (_bePath) LOCATION.exiting();
        // Logging Statements End --------------------------------------------
    }

    /**
     * Executes the delete statements to delete an instance.
     * @return null
     */
    public Object execute() {
        // Runs every table's batched deletes. It does nothing when no bind has happened since the
        // last execute.
        final String METHOD = "execute()";
        
        // Logging Statements
        _bePath = LOCATION.bePath();
        if (_bePath) LOCATION.entering(METHOD);
        // Logging Statements End --------------------------------------------

        executeBatch();
        
        // Logging Statements
        if (_bePath) LOCATION.exiting();
        // Logging Statements End --------------------------------------------

        return null;
    }
    
}
