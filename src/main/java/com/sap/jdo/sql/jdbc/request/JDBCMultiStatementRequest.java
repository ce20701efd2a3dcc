/*
 * Prepares one JDBC statement for each SQL string in _statementStrings and drives them together in
 * batch mode, one string per mapping table. prepare must run first: it calls the superclass
 * preparation, resets the batch counter and builds the _statements array in the same order as the
 * strings. addBatch queues the current parameters on every statement and counts the entry.
 * executeBatch sends the queued entries statement by statement and resets the count, and close
 * releases result sets and statements. The per-table arrays filled by subclasses are indexed the
 * same way as _statementStrings, as traceRequest shows.
 */
package com.sap.jdo.sql.jdbc.request;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPStoreManager;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The class implements requests which may consist of multiple statements.
 */
public abstract class JDBCMultiStatementRequest extends JDBCRequest {

    private static final Location LOCATION = Location.getLocation(JDBCMultiStatementRequest.class);
    
    /**
     * These trace flags are refreshed from LOCATION at the start of each method rather than cached
     * once, so a change of trace severity takes effect on the next call.
     */
    private boolean _beInfo;
    private boolean _bePath;
    private boolean _beDebug;

    /**
     * Index i here matches index i in _statements and in every ...ForTable array.
     */
    protected String[]              _statementStrings;
    protected int[][]               _storeMapsForTable;
    protected int[][]               _fetchMapsForTable;
    protected int[][][]             _relationshipMapsForTable;
    protected int[][]               _provideFieldsForTable;
    protected int[][]               _replaceFieldsForTable;
    protected int[][]               _parameterJDBCTypesForTable;
    protected int[][]               _resultSetJDBCTypesForTable;

    protected int[]                 _relationshipFields;

    protected boolean               _hasDiscriminator;
    protected boolean               _subclasses;

    /**
     * Transient and rebuilt by prepare; clone clears them so two copies never share open JDBC
     * objects.
     */
    protected transient PreparedStatement[] _statements;
    protected transient ResultSet[]         _resultSets;
    /**
     * Number of addBatch calls since the last executeBatch or prepare: three binds give 3, and
     * executeBatch then runs each statement's batch once.
     */
    protected transient int                 _count;
 
    /**
     * Creates an instance of a request.
     *
     * @param mappingClass - the class this request is bound to
     * @param fieldNum - the number of the field this request is bound to
     */
    protected JDBCMultiStatementRequest (MappingClass mappingClass, int fieldNum) {
        super(mappingClass, fieldNum);
    }
    
    /**
     * Creates a clone of the current request.
     *
     * @return - the clone of the request
     */
    public Object clone () {
        JDBCMultiStatementRequest request = (JDBCMultiStatementRequest)super.clone();

        // The clone starts without statements or result sets, so it must be prepared itself, and
        // closing one copy cannot close JDBC objects the other still uses.
        request._statements = null;
        request._resultSets = null;
        request._count      = 0;

        return  request;
    }

    /**
     * Does all the preparation work before bind and execute can be called.
     *
     * @param rf - the request factory 
     * @param srm - the store manager
     * @param pm - the persistence manager
     */
    public void prepare (RequestFactory rf, SAPStoreManager srm, PersistenceManagerInternal pm) {
        final String METHOD = "prepare(RequestFactory, SAPStoreManager, PersistenceManagerInternal)";
        
        _bePath = LOCATION.bePath();
        
        if (_bePath) LOCATION.entering(METHOD);

        super.prepare(rf, srm, pm);

        // Reset so entries counted before a repeated prepare are not executed against the new
        // statements.
        _count = 0;

        // Without statement strings, _statements is left as it was, which is null for a fresh
        // instance, and the batch loops are skipped.
        if ( _statementStrings != null ) {
            _statements = new PreparedStatement[_statementStrings.length];
        
            for (int idx = 0; idx < _statementStrings.length; idx++) {
                _statements[idx] = prepareStatement(_statementStrings[idx]);
            }
        }

        if (_bePath) LOCATION.exiting();
    }

    /**
     * Adds the current request to a batch.
     */
    protected void addBatch () {
        final String METHOD = "addBatch()";
        
        _bePath = LOCATION.bePath();
        
        _beDebug = LOCATION.beDebug();
        
        if (_bePath) LOCATION.entering(METHOD);

        if (_beDebug) LOCATION.debugT(METHOD, "REQUEST#{0}", new Object[] { new Integer(_id)});

        // Declared outside the try so the catch block can report the SQL string of the statement
        // that failed.
        int idx = 0;
        try {
            if (_statements != null) {
                for ( idx=0; idx < _statements.length; idx++ ) {
                    // Each statement gets one entry per call, so all statements hold the same
                    // number of queued entries, which _count records.
                    _statements[idx].addBatch();
                }
            }
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e, _statementStrings[idx]);
        }

        // Incremented once per call, whatever the number of statements.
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

        // Nothing is queued since the last execute or prepare, so no call reaches the database.
        if ( _count == 0 ) return;

        int idx = 0;
        try {
            if (_statements != null) {
                // Statements execute in array order, that is table order; if one throws, the later
                // ones are not executed in this call.
                for ( idx=0; idx < _statements.length; idx++ ) {
                    _statements[idx].executeBatch();
                }
            }
        } catch (SQLException e) {
            sqlException(LOCATION, METHOD, e, _statementStrings[idx]);
        } finally {
            // Reset in finally so entries of a failed batch are not counted again on the next
            // call.
            _count = 0;
        }

        if (_bePath) LOCATION.exiting();
    }
    
    /**
     * Closes the result sets and the statements.
     */
    public void close() {
        final String METHOD = "close()";
       
        // Each result set is closed on its own and an SQLException is only logged, so one failure
        // does not stop the rest; an entry is nulled only after a successful close.
        if ( _resultSets != null ) {
            for ( int i = 0; i < _resultSets.length; i++ ) {
                if ( _resultSets[i] != null ) try {
                    _resultSets[i].close();
                    _resultSets[i] = null;
                } catch (SQLException e) {
                    LOCATION.catching(METHOD, e);
                }
            }
        }
        
        // Statements are closed after the result sets they produced, with the same per-element
        // handling.
        if ( _statements != null ) {
            for ( int i = 0; i < _statements.length; i++ ) {
                if ( _statements[i] != null ) try {
                    _statements[i].close();
                    _statements[i] = null;
                } catch (SQLException e) {
                    LOCATION.catching(METHOD, e);
                }
            }
        }
    }

    /**
     * Generates the traces.
     *
     * @param location - the location where the traces have to be written
     * @param requestName - the name of the request
     */
    protected void traceRequest(Location location, String requestName) {
    
        _beInfo = location.beInfo();
        
        if (_beInfo) {
            if ( _statementStrings != null ) {
                for ( int i = 0; i < _statementStrings.length; i++ ) {
                    if ( _statementStrings[i] != null ) {
                        location.infoT("<init>", "REQUEST#{2}: String {1}String = {0}", new Object[] { _statementStrings[i], requestName , new Integer(_id) });
                    }
                    // The provide-field array for table i is traced right after that table's
                    // statement string; null arrays or entries are skipped.
                    if ( _provideFieldsForTable != null && _provideFieldsForTable[i] != null ) {
                        location.infoT("<init>", "REQUEST#{1}: int[] provideFields = {0}", new Object[] { JDBCRequest.jdoFieldNumsToString(_provideFieldsForTable[i],
                            _mappingClass.getJDOClass()), new Integer(_id) });
                    }
                }
            }
            // Relationship fields belong to the request as a whole, so they are traced once after
            // all tables.
            if ( _relationshipFields != null ) {
                location.infoT("<init>", "REQUEST#{1}: int[] relationshipFields = {0}", new Object[] { JDBCRequest.jdoFieldNumsToString(_relationshipFields,
                    _mappingClass.getJDOClass()), new Integer(_id) });
            }
        }
    }
    
}
