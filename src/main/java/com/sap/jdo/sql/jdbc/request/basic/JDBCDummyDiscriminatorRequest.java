package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

/**
 * The class implements a dummy discriminator request. It returns the root 
 * class given in bind without accessing the database.
 */
public class JDBCDummyDiscriminatorRequest extends JDBCDiscriminatorRequest {

    private static final Location LOCATION = Location.getLocation(JDBCDummyDiscriminatorRequest.class);

    private boolean _bePath;
    private boolean _beDebug;

    /**
     * Create an instance of a discriminator request object.
     *
     * @param mappingClass the class this request is bound to
     */
    public JDBCDummyDiscriminatorRequest (MappingClass mappingClass) {
        // Null SQL, key map and parameter types leave the inherited _statement unused by this
        // class, which never reads the database.
        super(mappingClass, null, null, null);
    }

    /**
     * Binds the statement to a specific instance.
     *
     * @param rootPCClass the class of the persistence capable object    
     * @param oid the identity of the object 
     */
    public void bind (Class rootPCClass, Object oid) {
         // Only the root class is kept. The oid is not stored, and no statement parameter is set.
         final String METHOD = "bind(Class, Object)";
         
        // Logging Statements
        _bePath = LOCATION.bePath();
        
        _beDebug = LOCATION.beDebug();
        
        if (_bePath) LOCATION.entering(METHOD);
        if (_beDebug) LOCATION.debugT(METHOD, "Class rootPCClass = {0}, Object oid = {1}", new Object[] { rootPCClass, oid});
        // Logging Statements End --------------------------------------------

         _rootPCClass = rootPCClass;
         
        // Logging Statements
        if (_bePath) LOCATION.exiting();
        // Logging Statements End --------------------------------------------
        
     }

    /**
     * Returns the root class.
     *
     * @return the class associated with that row
     */
    public Object execute () {
        // Returns whatever root class the last bind gave, without checking the row's actual class.
        // Before any bind, the result is null.
        final String METHOD = "execute()";
        
        // Logging Statements
        _bePath = LOCATION.bePath();
        
        if (_bePath) LOCATION.entering(METHOD);
        // Logging Statements End --------------------------------------------

        // Logging Statements
        if (_bePath) LOCATION.exiting();
        // Logging Statements End --------------------------------------------

        return _rootPCClass;
    }
    
}
