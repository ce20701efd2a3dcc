package com.sap.jdo.sql.jdbc.request;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPStoreManager;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.SQLException;

/**
 * The class implements requests, which can be converted into a single SQL statement.
 */
public abstract class JDBCSingleStatementRequest extends JDBCRequest {

    private static final Location LOCATION = Location.getLocation(JDBCSingleStatementRequest.class);

    private boolean _bePath;
    private boolean _beDebug;
    private boolean _beInfo;

    /**
     * _storeMap1 and _storeMap2 are only assigned in subclasses.
     */
    protected int[]     _storeMap1;
    protected int[]     _storeMap2;   
    protected boolean   _hasDiscriminator;
    protected boolean   _hasCountColumn=false;

    protected transient int _count;
   
    /**
     * Creates an instance of a request.
     *
     * @param mappingClass the class this request is bound to
     * @param fieldNum the number of the field this request is bound to
     */
    protected JDBCSingleStatementRequest (MappingClass mappingClass, int fieldNum) {
        super(mappingClass, fieldNum);
    }
    /**
     * Same as the two-argument constructor, but it also records whether the statement has a count
     * column. The other constructor leaves it false.
     */
    protected JDBCSingleStatementRequest (MappingClass mappingClass, int fieldNum, boolean hasCountColumn) {
        super(mappingClass, fieldNum);
        this._hasCountColumn=hasCountColumn;
    }

    /**
     * Creates a clone of the current request.
     *
     * @return the clone of the request
     */
    public Object clone () {
        JDBCSingleStatementRequest request = (JDBCSingleStatementRequest)super.clone();
        
        // The clone starts with an empty batch count.
        request._count = 0;

        return  request;
    }

    /**
     * Does all the preparation work before bind and execute can be called.
     *
     * @param rf the request factory 
     * @param srm the store manager
     * @param pm the persistence manager
     */
    public void prepare (RequestFactory rf, SAPStoreManager srm, PersistenceManagerInternal pm) {
        final String METHOD = "prepare(RequestFactory rf, SAPStoreManager srm, PersistenceManagerInternal pm)";
        
        _bePath = LOCATION.bePath();
        
        if (_bePath) LOCATION.entering(METHOD);

        super.prepare(rf, srm, pm);
        
        _count = 0;

        // The single statement is prepared from _statementString on every prepare() call.
        _statement = prepareStatement(_statementString);

        if (_bePath) LOCATION.exiting();
    }

    /**
     * Adds the current request to a batch.
     */
    protected void addBatch () {
        // Adds the current parameter values of _statement as one batch entry and counts it in
        // _count.
        final String METHOD = "addBatch()";
       
        _bePath = LOCATION.bePath();
        
        _beDebug = LOCATION.beDebug();
        
        if (_bePath) LOCATION.entering(METHOD);

        if (_beDebug) LOCATION.debugT(METHOD, "REQUEST#{0}", new Object[] { new Integer(_id)});

        try {
            _statement.addBatch();
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e);
        }

        _count++;

        if (_bePath) LOCATION.exiting();
    }

    /**
     * Executes the batch statements.
     */
    protected void executeBatch () {
        final String METHOD = "executeBatch()";
        
        _bePath = LOCATION.bePath();
        
        _beDebug = LOCATION.beDebug();
        
        if (_bePath) LOCATION.entering(METHOD);
        if (_beDebug) LOCATION.debugT(METHOD, "REQUEST#{1}: {0} entry(s) in batch", new Object[] { new Integer(_count), new Integer(_id)});

        // With nothing added since the last run, no empty batch is sent to the driver.
        if ( _count == 0 ) return;

        try {
            _statement.executeBatch();
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e);
        } finally {
            // The reset also happens on failure, so the next batch counts from zero.
            _count = 0;
        }

        if (_bePath) LOCATION.exiting();
    }

    /**
     * Closes the result set and the statement.
     */
    public void close() {
        final String METHOD = "close()";

        // The result set is closed before the statement, each in its own try so that one failure
        // does not skip the other. References are cleared only after a successful close.
        try {
            if ( _resultSet != null ) {
                _resultSet.close();
                _resultSet = null;
            }
        } catch (SQLException e) {
            LOCATION.catching(METHOD, e);
        }
        
        try {
            if ( _statement != null ) {
                _statement.close();
                _statement = null;
            }
        } catch (SQLException e) {
            LOCATION.catching(METHOD, e);
        }

    }

    /**
     * Generates the traces.
     *
     * @param location the location where the traces have to be written
     * @param requestName the name of the request
     */
    protected void traceRequest(Location location, String requestName) {
        
        _beInfo = location.beInfo();
        
        if (_beInfo) {
            if ( _statementString != null ) {
                location.infoT("<init>", "REQUEST#{2}: String {1}String = {0}", new Object[] { _statementString, requestName , new Integer(_id) });
            }

            if ( _provideFields != null && _provideFields != null ) {
                location.infoT("<init>", "REQUEST#{1}: int[] provideFields = {0}", new Object[] { JDBCRequest.jdoFieldNumsToString(_provideFields,
                    _mappingClass.getJDOClass()), new Integer(_id) });
            }
        }
        
    }

}
