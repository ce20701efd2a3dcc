package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.request.JDBCSingleStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.SQLException;

import javax.jdo.spi.PersistenceCapable;

/**
 * This JDBCRequest determines whether a persistent-capable instance is
 * persistent.
 */
public class JDBCExistenceRequest extends JDBCSingleStatementRequest {
    private static final Location LOCATION = Location.getLocation(JDBCExistenceRequest.class);

    private boolean _bePath;
    
    /**
     * Constructed once for each unique query.
     */
    public JDBCExistenceRequest(MappingClass mappingClass, 
        String existenceString, int[] JDBCMap, int[] parameterJDBCTypes) {
        super(mappingClass,
            JDBCFetchRequest.UNDEFINED);  // no fieldNum for class level request
        
        _statementString = existenceString;
        _storeMap = JDBCMap;
        _storeMap1 = null;
        _storeMap2 = null;
        _fetchMap = null;
        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = null;
        
        _hasDiscriminator = false;

        traceRequest(LOCATION, "existence");
        
    }

    /**
     * Binds actual parameters into this request so that it can be run.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
        // Re-read on every call, so tracing follows the current log configuration rather than a
        // value fixed when the request was built.
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        _pc = pc;
        _sm = sm;
        
        // The key fields of pc's object id become the statement parameters, with this request
        // taking the values. pc must already have an object id.
        _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(),
                this, pc.jdoGetObjectId());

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

        try {
            _resultSet = _statement.executeQuery();
            /*
             * Here we do NOT replace/ fill in RelationshipFields because
             * we do NOT need them to be aware of "existence".
             */

            if (!_resultSet.next()) {
                // An empty result means no row exists for this key. The row's columns are never
                // read; only whether a row exists matters.
                objectNotFoundException(LOCATION,
                    METHOD, _pc.jdoGetObjectId());
            }
        }
        catch (SQLException ex) {
            sqlException(LOCATION, METHOD, ex);
        }

        if (_bePath) {
            LOCATION.exiting();
        }
        // Always null, whether or not the row was found.
        return null;
    }

}
