package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.request.JDBCSingleStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.SQLException;

import javax.jdo.spi.PersistenceCapable;

/**
 * This Request reads column values for fields.
 * <br>
 * inp: objectId parms
 * outp: values of the replace fields
 */
public class JDBCFetchRequest extends JDBCSingleStatementRequest {
    private static final Location LOCATION = Location.getLocation(JDBCFetchRequest.class);

    private boolean _bePath;

    /**
     * The same -1 marker other requests pass for a class-level request with no field number.
     */
    static final int UNDEFINED = -1;
        
    private int[] _replaceFields, _relationshipFields;

    /**
     * Constructed for a set of replace and relationship fields.
     * @param JDBCMap - contains argument column nums
     * @param resultJDBCMap - contains result column nums
     * @param replaceFields
     */
    public JDBCFetchRequest(MappingClass mappingClass, 
                String fetchString,
               	int[] JDBCMap,
                int[] resultJDBCMap,
                int[][] relationShipMap,
                int[] replaceFields,
                int[] relationShipFields,
                int[] objectFieldTypes,
                int[] parameterJDBCTypes,
                int[] resultSetJDBCTypes) {
                     
        super(mappingClass, UNDEFINED); // no fieldNum
        
        _storeMap = JDBCMap;
        _fetchMap = resultJDBCMap;
        _relationshipMap = relationShipMap;
      	_replaceFields = replaceFields;
        _relationshipFields = relationShipFields;
        _objectFieldTypes = objectFieldTypes;
        
        _statementString = fetchString;
        
        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = resultSetJDBCTypes;
        
        _hasDiscriminator = false;
        
        traceRequest(LOCATION, "fetch");
    }

    /**
     * Constructed once for each fieldnum.
     * @param JDBCMap - contains argument column nums
     * @param resultJDBCMap - contains result column nums
     */
    public JDBCFetchRequest(MappingClass mappingClass, 
                int fieldNum,
                String fetchString,
                int[] JDBCMap,
                int[] resultJDBCMap,
                int[] objectFieldTypes,
                int[] parameterJDBCTypes,
                int[] resultSetJDBCTypes) {
                     
        super(mappingClass, fieldNum);
        
        _storeMap = JDBCMap;
        _fetchMap = resultJDBCMap;
        _relationshipMap = null;
      	// A single-field fetch replaces only fieldNum and fills no relationship fields.
      	_replaceFields = new int[]{fieldNum};
        _relationshipFields = null;
        _objectFieldTypes = objectFieldTypes;
        
        _statementString = fetchString;
        
        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = resultSetJDBCTypes;
        
        _hasDiscriminator = false;
        
        traceRequest(LOCATION, "fetch");
    }

    /**
     * Constructed once for each fieldnum.
     * Simplified fetch request without statement: only the given field
     * is filled in as relationship field, no parameters are bound.
     */
    public JDBCFetchRequest(MappingClass mappingClass, int fieldNum,
            				int[] objectFieldTypes ) {

        // No statement string or maps are set here. When _statement is null, bind only records pc
        // and sm, and execute only fills fieldNum as a relationship field from this request.
        super(mappingClass, fieldNum);

        _objectFieldTypes = objectFieldTypes;
        _relationshipFields = new int[]{fieldNum};
       
        traceRequest(LOCATION, "fetch");
    }
    
    
    
    /**
     * Binds actual parameters into this request so that it can be run.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm) {
   		final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        try {
	        _pc = pc;
    	    _sm = sm;
    	    
    	    if (_statement != null) {
		    	// The request is reused across instances. Clearing first ensures no parameter from
		    	// an earlier bind survives.
		    	_statement.clearParameters();
        		_jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(),
                	this, pc.jdoGetObjectId());
	    	}
    	    
    	}
    	catch (SQLException ex) {
	        sqlException(LOCATION, METHOD, ex, _statementString);
    	}
    	if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Runs this JDBCRequest with parameters bound previously.
     * @return null indicating that no reusable object is provided.
     */
    public Object execute() {
        final String METHOD = "execute()";
		_bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

		// Calling execute before bind returns null without any work.
		if (_sm == null) {
			// error, but not the responsibility here
			return null;
		}
        
        if (_statement != null) {

	        try {
    	        _resultSet = _statement.executeQuery();
        	    // Only the first row is used; any further rows are ignored. No row at all is
        	    // reported as object-not-found for pc's id.
        	    if (_resultSet.next()) {
            	    _sm.replaceFields(_replaceFields, this);
	            }
    	        else {
        		    objectNotFoundException(LOCATION, METHOD, _pc.jdoGetObjectId());
            	}
            }
	        catch (SQLException ex) {
    	        sqlException(LOCATION, METHOD, ex, _statementString);
        	}
        }
        
        // Relationship fields are filled even when no statement ran, and after the replace fields
        // when one did.
        if (_relationshipFields != null) {
	        /* fill in relationship fields */
            _sm.replaceFields(_relationshipFields, this);
        }

		if (_bePath) {
            LOCATION.exiting();
        }
        return null;
    }

}
