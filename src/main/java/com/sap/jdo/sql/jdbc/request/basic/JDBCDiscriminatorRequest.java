package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.sql.jdbc.request.JDBCSingleStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.sql.SQLException;

/**
 * The class implements the functionality to read the class name associated 
 * with a table row.
 */
public class JDBCDiscriminatorRequest extends JDBCSingleStatementRequest {

    private static final Location LOCATION = Location.getLocation(JDBCDiscriminatorRequest.class);

    private boolean _bePath;
    private boolean _beDebug;

    protected transient Class _rootPCClass;
    protected transient Object        _oid;

    /**
     * Create an instance of a discriminator request object.
     *
     * @param mappingClass the class this request is bound to
     * @param discriminatorString the SQL string fetching the discriminator value 
     * for the instance
     * @param JDBCMap the mapping of the key fields to the index 
     * of the columns in the mapping table (all attributes are keys in this statement)  
     * @param parameterJDBCTypes the JDBC-Types for the parameters
     */
    public JDBCDiscriminatorRequest (MappingClass mappingClass,
                                     String       discriminatorString,
                                     int[]        JDBCMap,
                                     int[]        parameterJDBCTypes) {
        super( mappingClass, JDBCFetchRequest.UNDEFINED );

        _statementString      = discriminatorString;
        // Key fields go to statement parameters through _storeMap. The result is read by column
        // position in execute(), so no fetch map is needed.
        _storeMap             = JDBCMap;
        _storeMap1            = null;
        _storeMap2            = null;
        _fetchMap             = null;
        _parameterJDBCTypes   = parameterJDBCTypes;
        _resultSetJDBCTypes   = null;

        _hasDiscriminator = false;

        traceRequest(LOCATION, "discriminator");
    }

    /**
     * Binds the discriminator statement to a specific instance.
     *
     * @param rootPCClass the class of the persistence capable object    
     * @param oid the identity of the object 
     */
    public void bind (Class rootPCClass, Object oid) {
        final String METHOD = "bind(Class, Object)";
        
        // Logging Statements
        _bePath = LOCATION.bePath();
        
        _beDebug = LOCATION.beDebug();
        
        if (_bePath) LOCATION.entering(METHOD);
        if (_beDebug) LOCATION.debugT(METHOD, "Class rootPCClass = {0}, Object oid = {1}", new Object[] { rootPCClass, oid});
        // Logging Statements End --------------------------------------------

        try {
            _rootPCClass = rootPCClass;
            _oid         = oid;
    
            // Without a prepared statement, the class and oid are still stored but no parameter is
            // set.
            if ( _statement != null ) {
                // Clearing first ensures no value from an earlier bind is left in a parameter that
                // this oid does not set.
                _statement.clearParameters();
                _jdoImplHelper.copyKeyFieldsFromObjectId ( rootPCClass, this, _oid );
            }
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e);
        }

        
        // Logging Statements
        if (_bePath) LOCATION.exiting();
        // Logging Statements End --------------------------------------------
        
    }

    /**
     * Executes the discriminator statements to read the associated class name
     * for the specific instance.
     *
     * @return the class associated with that row
     */
    public Object execute () {
        final String METHOD = "execute()";
        
        // Logging Statements
        _bePath = LOCATION.bePath();
        
        if (_bePath) LOCATION.entering(METHOD);
        // Logging Statements End --------------------------------------------

        Class pcClass = null;
        
        try {
            // The result set stays open after this method and is released by close().
            _resultSet = _statement.executeQuery();
            if (_resultSet.next()) {
                // Only the first column of the first row is used, as the class UID.
                String UID = _resultSet.getString(1);

                 MappingModel mm = _mappingClass.getDeclaringModel();
                 // The UID is resolved with the root class's loader, so the class is looked up in
                 // the same loader as the root class.
                 MappingClass mc = mm.getMappingClassFromUID( UID , _rootPCClass.getClassLoader());

                if ( mc != null ) {
                    pcClass = (Class)mc.getJavaClass();
                }

                // A row whose UID maps to no class, or to a class without a Java class, is
                // reported as an unknown object class.
                if ( pcClass == null ) {
                    objectClassNotFoundException(LOCATION, METHOD, _oid, UID);
                }
            } else {
                // No row means that no instance with this oid exists in the table.
                objectNotFoundException(LOCATION, METHOD, _oid);
            }
        } catch (SQLException e){
            sqlException(LOCATION, METHOD, e);
        }

        
        // Logging Statements
        if (_bePath) LOCATION.exiting();
        // Logging Statements End --------------------------------------------
        
        return pcClass;
    }
    
}
