package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.sql.jdbc.request.JDBCSingleStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;

/**
 * The JDBCFKRequest is the abstract base class of all request which handles foreign key related actions.
 */
public abstract class JDBCFKRequest extends JDBCSingleStatementRequest
{
   
    // ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------
    
    /**
     * protected constructor, only used for subclassing.
     * @param mappingClass MappingClass representing the corresponding java class
     */
    protected JDBCFKRequest(MappingClass mappingClass, int fieldNo)
    {
        // Both constructors only forward to JDBCSingleStatementRequest. This class adds no state
        // of its own.
        super(mappingClass, fieldNo);
    }
    
    /**
     * protected constructor, only used for subclassing.
     * @param mappingClass MappingClass representing the corresponding java class
     */
    protected JDBCFKRequest(MappingClass mappingClass, int fieldNo, boolean hasCountColumn)
    {
        super(mappingClass, fieldNo, hasCountColumn);
    }
}
