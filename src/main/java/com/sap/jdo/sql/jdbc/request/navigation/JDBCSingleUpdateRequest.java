/*
 * Builds one batched SQL update for a single field of a mapped class. The constructor fixes the
 * statement text, the store map, the null map and the parameter types, and leaves every fetch map
 * null. Each bind call writes one row's parameters, copies the owner's key fields out of its
 * object id through this request's store methods, and adds the row to the batch. execute then runs
 * the whole batch and returns null, so each row must be bound before execute is called.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.SQLException;

import javax.jdo.spi.PersistenceCapable;

public class JDBCSingleUpdateRequest extends JDBCFKRequest  {
    // ------------------------- Members of Class -----------------------------
    private static final Location LOCATION = Location.getLocation(JDBCSingleUpdateRequest.class);

    /**
     * Whether path tracing is on; bind and execute read it again on entry so that exiting is
     * traced exactly when entering was.
     */
    private boolean            _bePath;

    // parameter indexes that are always bound to SQL NULL
    protected int[]                       _nullMap;

    public JDBCSingleUpdateRequest(MappingClass mappingClass, int fieldNum, String statementString,
                                   int[] storeMap, int[] nullMap, int[] parameterJDBCTypes, byte[] nullValueTreatment, Object[] defaultValues,
                                   boolean hasCountColumn) {
        super(mappingClass, fieldNum, hasCountColumn);
        _statementString = statementString;

        _statementString = statementString;
        _storeMap  = storeMap;
        _storeMap1 = null;
        _storeMap2 = null;

        _fetchMap = null;

        _nullMap = nullMap;
        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = null;
        _hasDiscriminator = false;
        _nullValueTreatment = nullValueTreatment;
        _defaultValues = defaultValues;
        _checkNullValues = true;

        traceRequest(LOCATION, "update");
    }

    public void bind(PersistenceCapable jdoPC, StateManagerInternal stateManager) {
        String METHOD = "bind(PersistenceCapable, StateManagerInternal, Object)";
        _bePath = LOCATION.bePath();
        if (_bePath)
            LOCATION.entering(METHOD);
        try {
            // When there is a count column it is parameter 1, and it is always bound to 0.
            if (_hasCountColumn)
                _statement.setInt(1, 0);
            for (int i=0; i<_nullMap.length; i++) {
                // JDBC parameter indexes start at 1 and the type array at 0, so a null-map entry
                // of 3 takes its type from _parameterJDBCTypes[2].
                _statement.setNull(_nullMap[i], _parameterJDBCTypes[_nullMap[i]-1]);
            }

            _jdoImplHelper.copyKeyFieldsFromObjectId(stateManager.getPCClass(), this, stateManager.getExternalObjectId());
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e);
        }

        addBatch();

        if (_bePath)
            LOCATION.exiting();
    }

    public Object execute() {
        String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        if (_bePath)
            LOCATION.entering(METHOD);

        executeBatch();

        if (_bePath)
            LOCATION.exiting();

        return null;
    }

    /**
     * This request stores object-typed key fields of the owner and fetches no object fields.
     */
    public void storeObjectField(int no, Object value) {
        super.storeObjectField(no, value);
    }

    /**
     * Nothing is read back by this request, so any call throws.
     */
    public Object fetchObjectField(int no) {
        throw new UnsupportedOperationException();
    }
}
