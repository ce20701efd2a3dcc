/*
 * Deletes join-table rows for removed elements of a collection field whose elements are referenced
 * through an interface. Each row is matched by the owner's key columns, the UID string of the
 * element's mapping class, and the element's object id. bind adds one batch entry per removed
 * element, and execute sends the batch. The object id is bound as serialized bytes or as its
 * toString form, depending on the declared JDBC type of the second parameter.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

public class JDBCDoubleInterfaceDeleteRequest
    extends JDBCInterfaceRequest
{

    private final static Location LOCATION = Location.getLocation(JDBCDoubleInterfaceDeleteRequest.class);

    private boolean _bePath;

    /**
     * Only the M-side map is kept, since just the owner's key fields are copied through the
     * object-id helper. The element's reference columns are set directly in bind.
     */
    public JDBCDoubleInterfaceDeleteRequest(
        MappingClass mappingClass,
        int fieldNum,
        String deleteString,
        int[]FKMSideJDBCMap, 
        int []parameterJDBCTypes
        ) 
    {
        super(mappingClass, fieldNum);
        _statementString            = deleteString;
        _storeMap                   = FKMSideJDBCMap;
        _storeMap1                  = null;
        _storeMap2                  = null;
        _fetchMap                   = null;
        _parameterJDBCTypes         = parameterJDBCTypes;
        _resultSetJDBCTypes         = null;
        _hasDiscriminator           = false;
        traceRequest(LOCATION, "delete");
    }

    public void bind(
        PersistenceCapable pc, 
        StateManagerInternal sm,
        Collection addedElements, 
        Collection removedElements
        )
    {  
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal,"
                                    + " Collection, Collection)";

        _bePath = LOCATION.bePath();
        if (_bePath)
            LOCATION.entering(METHOD);

        // A null collection batches nothing, and each element in the collection adds exactly one
        // batch entry.
        if (removedElements != null)
        {
            Iterator i = removedElements.iterator();
            while (i.hasNext())
            {
                Object value = i.next();
                // The owner's key fields are copied again for every element, before parameters 1
                // and 2 are set for that element.
                _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
                try 
                {
                    if (value != null)
                    {
                        // An element that is not PersistenceCapable has no object id or mapping
                        // class to bind, so it is treated as an internal error.
                        if (!(value instanceof PersistenceCapable))
                            throw new JDOFatalInternalException(value.getClass()
                                                                + " is not PersistenceCapable");
                        PersistenceCapable ipc = (PersistenceCapable)value; 
                        MappingModel mm = _mappingClass.getDeclaringModel();
                        // The mapping class is looked up from the element's runtime class, so
                        // parameter 1 holds the UID of the concrete class and not of the
                        // interface.
                        MappingClass mc = mm.getMappingClass(ipc.getClass());
                        _statement.setString(1, mc.getUIDAsString());

                        // Index 1 of the zero-based type array describes JDBC parameter 2. For
                        // example, if _parameterJDBCTypes[1] is Types.VARBINARY, setBytes(2, …)
                        // receives the serialized id.
                        if (_parameterJDBCTypes[1] == Types.VARBINARY)
                        {
                            _statement.setBytes(2, serializeOid(ipc.jdoGetObjectId(), ipc.getClass()));
                        }
                        else if (_parameterJDBCTypes[1] == Types.VARCHAR)
                        {
                            _statement.setString(2, ipc.jdoGetObjectId().toString());
                        }
                        else
                        {
                            // Any other column type is a mapping error. The message gives the
                            // expected type codes and the actual one.
                            throw new JDOUserException("JDBC type of reference column is not VARBINARY: "
                                                         + Types.VARBINARY
                                                         +" or VARCHAR: "
                                                         +Types.VARCHAR
                                                         +". Type is " 
                                                         +_parameterJDBCTypes[1]
                                                         );
                        }
                    }
                }
                catch ( SQLException e )
                {
                    // SQL errors raised while binding are passed to sqlException together with
                    // this location and the method name.
                    sqlException(LOCATION, METHOD, e);
                }
                
                addBatch();
            }
        }

        if (_bePath)
            LOCATION.exiting();
    }

    public Object execute()
    {
        final String METHOD = "execute()";

        _bePath = LOCATION.bePath();
        if (_bePath)
            LOCATION.entering(METHOD);

        // Sends all deletes batched by bind in a single round and returns null.
        executeBatch();
            
        if (_bePath)
            LOCATION.exiting();

        return null;
    }

    public void storeObjectField(
        int fieldNum,
        Object value
        )
    {
        super.storeObjectField(fieldNum, value);
    }

    public Object fetchObjectField(int fieldNum)
    {
        // Fetching is not supported because this request only deletes rows.
        throw new UnsupportedOperationException();
    }

}
