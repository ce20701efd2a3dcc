/*
 * Persists JDO instances to a relational database over one JDBC connection, opened either from a
 * driver URL or from a DataSource. Each write or read looks up the MappingClass of the instance's
 * class, may take a lock server lock, gets a request from a JDBCRequestCache and binds the
 * instance and its StateManager to it. Inserts, deletes and pessimistic updates are only bound
 * here, and flush() later runs them group by group in a fixed order. Fetches, verifications,
 * existence checks and optimistic updates execute at once. Queries run either in Java memory or as
 * JDBC query requests, and close() shuts queries, extents, the cache and the connection in that
 * order. Most public methods bracket their work between enterResourceContext and
 * exitResourceContext, which only act when the DataSource constructor created a context.
 */
package com.sap.jdo.sql.jdbc;

import com.sap.engine.interfaces.resourcecontext.ResourceContext;
import com.sap.engine.interfaces.resourcecontext.ResourceContextException;
import com.sap.engine.interfaces.resourcecontext.ResourceContextFactory;
import com.sap.engine.services.connector.resource.impl.ResourceContextFactoryImpl;
import com.sap.jdo.Connector;
import com.sap.jdo.JDODefaultProperties;
import com.sap.jdo.Locking;
import com.sap.jdo.LockingInternal;
import com.sap.jdo.LockingRequest;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPJDOHelper;
import com.sap.jdo.SAPStoreManager;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.query.BasicQueryResult;
import com.sap.jdo.common.query.util.scope.ParameterTable;
import com.sap.jdo.query.QueryResult;
import com.sap.jdo.query.QueryResultHelper;
import com.sap.jdo.query.QueryTree;
import com.sap.jdo.sql.Request;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDeleteRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDiscriminatorRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCExistenceRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCFetchRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCInsertRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCUpdateRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCUpdateVerifyRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCVerifyRequest;
import com.sap.jdo.sql.jdbc.request.factory.JDBCRequestCache;
import com.sap.jdo.sql.jdbc.request.factory.JDBCRequestFactory;
import com.sap.jdo.sql.jdbc.request.factory.JDBCRequestReader;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.impl.MappingModelImpl;
import com.sap.tc.logging.Location;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;
import javax.sql.DataSource;

/**
 * One instance owns one JDBC connection and one request cache for its lifetime. The connector, the
 * extent set and the query set are created lazily on first use; everything else is set up by the
 * constructors.
 */
public class JDBCStoreManager implements SAPStoreManager {

    /*
     * Copies of the switches inside the Location, refreshed at the start of
     * the methods that use them.
     */
    private boolean                             _beDebug                  ;
    private boolean                             _bePath                   ;
    private boolean                             _beInfo                   ;

    /**
     * Shared by all instances; the three switches above are read from it, and every trace in this
     * class goes through it.
     */
    static private final Location LOCATION = Location.getLocation( JDBCStoreManager.class );

    /**
     * Property to inform the JDBCStoreManager which query algorithmus should be
     * used.
     * <code>Boolean.TRUE</code> mean, the query will always be executed in
     * memory, <code>Boolean.FALSE</code> means, the JDBCStoreManager decide
     * itself by analysing the query.
     */
    public static final String                  forceMemoryQueryKey       = "com.sap.jdo.query.memory";

    /**
     * Property to inform the JDBCStoreManager how to handle an empty string.
     */
    public static final String                  storeEmptyString          = "com.sap.jdo.sql.emptyString";

    /**
     * Informs the JDBCStoreManager to store empty string as empty string in the 
     * relational table. This option is default.
     */
    public static final String                  emptyStringNone           = "none";

    /**
     * Informs the JDBCStoreManager to store empty string as null value in the 
     * relational table.
     */    
    public static final String                  emptyStringNull           = "null";

    /**
     * Informs the JDBCStoreManager to store empty string as a space in the 
     * relational table instead of empty strings.
     */
    public static final String                  emptyStringSpace          = "space";

    /**
     * Used internal for NONE option.
     */
    public static final int                     EMPTY_STRING_NONE         = 0;    
    
    /**
     * Used internal for NULL option.
     */
    public static final int                     EMPTY_STRING_NULL         = 1;

    /**
     * Used internal for SPACE option.
     */
    public static final int                     EMPTY_STRING_SPACE        = 2;    
    
    /**
     * External property for using LockServer.
     */
    private Boolean                             _useLockServer            = JDODefaultProperties.USE_LOCKSERVER_DEFAULT_VALUE;

    /**
     * External property controls using Java memory for queries. Regardless it
     * should be done or not.
     */
    private Boolean                             _forceMemoryQuery         = Boolean.FALSE;

    /*
     * Empty strings can be stored as they are, as NULL or as SPACE.
     * The default is NONE. 
     */
    private int _storeEmtpyStringAs = EMPTY_STRING_NONE;

    /**
     * Database Connection for this StoreManager
     */
    private Connection                          _connection;

    /**
     * Connector for this StoreManager
     */
    private JDBCConnector                       _connector;

    /**
     * Representation of mapping model for this StoreManager.
     */
    private MappingModel                        _mm;

    /**
     * In this cache all Request are stored to avoid creating them again and again.
     */
    private JDBCRequestCache                    _rc;

    /**
     * Parent PersistenceManager.
     */
    private PersistenceManagerInternal          _pm;

    /**
     * Table of Extents created with this StoreManager.
     */
    private Set                                 _extents;

    /**
     * Table of Queries created with this StoreManager.
     */
    private Set                                 _queries;

    /**
     * Locking strategie used by this StoreManager
     */
    private LockingInternal                     _locking;

    /** 
     * Resource context for this StoreManager.
     */
    private Object                              _resourceContext;

    /**
     * Opens the connection through DriverManager. No resource context is created on this path, so
     * _resourceContext stays null and every enterResourceContext and exitResourceContext call on
     * this instance does nothing.
     */
    public JDBCStoreManager(
        final PersistenceManagerInternal    pm,
        final String                        URL,
        final String                        userName,
        final String                        password,
        final String                        driverName,
        final Properties                    properties
    ) {
        final String METHOD = "<init>(PersistenceManagerInternal pm, String URL, "
                + "String userName, String password, String driverName, "
                + "Properties properties)";
        _bePath = LOCATION.bePath();
        _beDebug = LOCATION.beDebug();
        _beInfo = LOCATION.beInfo();

        if(_bePath){
            // The password is traced as a row of asterisks, never in clear text.
            LOCATION.entering(METHOD, new Object[] { pm, URL, userName, "*****", driverName,
                    properties });
        }

        if (_beDebug) {
            LOCATION.debugT(METHOD,
                    "JDBCStoreManager{}: PersistenceManagerImpl{}.", new Object[] {
                            new Integer(System.identityHashCode(this)),
                            new Integer(System.identityHashCode(pm)) });
        }

        // Properties are read first, so an invalid empty-string setting aborts construction with a
        // JDOUserException before any driver is loaded or connection opened.
        setProperties(properties);
        // _pm must be set before createModelFactories, which hands it to the request cache.
        _pm = pm;
        // With a null driverName no class is loaded, and the connection relies on a driver that
        // DriverManager can already find for the URL.
        if (driverName != null) {
            try {
                Class.forName(driverName);
            } catch (ClassNotFoundException e) {
                LOCATION.catching(METHOD, e);
                // handleJDOFatalUserException always throws, so a missing driver class ends
                // construction here with a fatal user exception that wraps the
                // ClassNotFoundException.
                handleJDOFatalUserException(e, "JDBC-Driver not found.", LOCATION, METHOD);
            }
        }
        try {
            _connection = DriverManager.getConnection(URL, userName, password);
        } catch (SQLException e) {
            LOCATION.catching(METHOD, e);
            // The SQLException is wrapped in a non-fatal JDOUserException, which ends
            // construction.
            handleJDOUserException(e, "Cannot create JDBC-Connection.", LOCATION, METHOD);
        }
        // Covers a driver that returns null instead of throwing; this path throws a
        // JDOUserException with no nested cause.
        if (_connection == null) {
           handleJDOUserException(
               null, "Cannot create JDBC-Connection.", LOCATION, METHOD);
        }

        if (_beInfo) {
            LOCATION.infoT(METHOD, "JDBCStoreManager{0}: JDBC connection created.",
                    new Object[] {new Integer(System.identityHashCode(this)) });
        }        
        // Builds the mapping model and the request cache. This must run before any insert, fetch,
        // flush or query, since all of them dereference _mm or _rc.
        createModelFactories(properties, _connection);
        // Sets _locking from the lock server switch read in setProperties, so it has to come after
        // setProperties.
        getLocking();
        if(_bePath) {
            LOCATION.exiting();
        }
    } // constructor


    /**
     * Gets the connection from a DataSource inside a newly created resource context. Unlike the
     * URL constructor, this leaves _resourceContext non-null, so every bracketed method really
     * enters and exits it.
     */
    public JDBCStoreManager(
        final PersistenceManagerInternal    pm,
        final DataSource                    ds,
        final Properties                    properties
    ) {
        final String METHOD = "<init>(PersistenceManagerInternal pm, DataSource ds, "
                + "Properties properties)";
        _bePath = LOCATION.bePath();
        _beInfo = LOCATION.beInfo();

        if (_bePath) {
            LOCATION.entering(METHOD, new Object[] { pm, ds, properties });
        }

        setProperties(properties);       
        _pm = pm;
        
        /* createResourceContext
         */
        ResourceContextFactory rcf = ResourceContextFactoryImpl.getInstance();
        // The context is kept as a plain Object and cast back to ResourceContext in
        // enterResourceContext and exitResourceContext.
        _resourceContext = rcf.createContext("JDOPersistenceManager", "StoreManager", false);
        
        // The finally exits the context even when getConnection throws, so enter and exit stay
        // paired.
        this.enterResourceContext();
            try {
                _connection = ds.getConnection();
            }catch(SQLException e){
                LOCATION.catching(METHOD, e);
                handleJDOUserException(e, "Cannot create JDBC-Connection.", LOCATION, METHOD);
            }finally {
                this.exitResourceContext();
            }            

        // Same null guard as the URL constructor: a DataSource returning null ends construction
        // with a JDOUserException.
        if(_connection == null){
            handleJDOUserException(
                null, "Cannot create JDBC-Connection", LOCATION, METHOD);
        }
        if(_beInfo){
            LOCATION.infoT(METHOD, "JDBCStoreManager{0}: JDBC connection created.",
                    new Object [] { new Integer(System.identityHashCode(this))  });                        
                    
        }
        createModelFactories(properties, _connection);
        getLocking();
        if(_bePath){
            LOCATION.exiting();
        }
    } //constructor
    
    /**
     * Reads the EmptyString property and initialize tye according value.
     * 
     * @param properties properties to read value from
     * @return value found for the specified key
     * @throws JDOUserException if the value does not match 
     *   to a valid string.
     */
    private static int getEmptyStringProperty(
        final Properties properties
    ) {
        // A missing key yields "none", so the default is EMPTY_STRING_NONE. Matching is exact and
        // case-sensitive: "null" gives EMPTY_STRING_NULL, while "NULL" or " space" reaches the
        // else branch and throws.
        final String value = properties.getProperty(JDBCStoreManager.storeEmptyString, 
            JDBCStoreManager.emptyStringNone);
        final int result;              
        if (JDBCStoreManager.emptyStringNone.equals(value)) {
            result = JDBCStoreManager.EMPTY_STRING_NONE;
        } else if (JDBCStoreManager.emptyStringNull.equals(value)) {
            result = JDBCStoreManager.EMPTY_STRING_NULL;
        } else if (JDBCStoreManager.emptyStringSpace.equals(value)) {
            result = JDBCStoreManager.EMPTY_STRING_SPACE;
        } else {
            // The message repeats the rejected value and the property key, e.g. "Value: blank is
            // not allowed for property: com.sap.jdo.sql.emptyString".
            final JDOUserException jdoExc 
                = new JDOUserException("Value: " + value
                    + " is not allowed for property: " + JDBCStoreManager.storeEmptyString);
            LOCATION.throwing("getEmptyStringProperty(Properties)", jdoExc);
            throw jdoExc;
        }          
        return result;
    } // getEmptyStringProperty(Properties)

    /**
     * Reads the three external switches. new Boolean(String) is true only for "true" in any letter
     * case, so "yes" or "1" turns a switch off instead of failing. The lock server default comes
     * from JDODefaultProperties, and the memory query default is the field's current value, which
     * is FALSE at construction.
     */
    private void setProperties( Properties properties){
        _useLockServer = new Boolean(properties.getProperty("com.sap.jdo.locking.useLockServer", 
                JDODefaultProperties.USE_LOCKSERVER_DEFAULT_VALUE.toString()));
        _forceMemoryQuery = new Boolean(properties.getProperty(JDBCStoreManager.forceMemoryQueryKey,
                _forceMemoryQuery.toString()));
        // This can throw, and since it runs last, the two Boolean fields have already been updated
        // when it does.
        _storeEmtpyStringAs = getEmptyStringProperty(properties);
    }

    /**
     * Resolves the runtime mapping model for the properties and builds the request cache from the
     * request factory and reader for the same properties. The cache receives this store manager
     * and _pm, so _pm must be assigned first.
     */
    private void createModelFactories(
        final Properties properties,
        final Connection connection        
    ) {
        _mm = MappingModelImpl.getRuntimeMappingModelImpl(properties);

        /* initialize global factories
         */
        _rc = new JDBCRequestCache(_pm, this,
                JDBCRequestFactory.getInstance(properties),
                JDBCRequestReader.getInstance(properties), properties);

    }

    /**
     * Stores the helper's locking object in _locking when the lock server is enabled, and null
     * otherwise. A null _locking turns lockShared, lockExclusive and unLockAll into no-ops.
     */
    private void getLocking()
    {
        if (_useLockServer.booleanValue()) {
            _locking = (LockingInternal) SAPJDOHelper.getLocking();
        } else {
            _locking = null;
        }
    }

    /**
     * The query algorithmus can be set explicitly.
     * if <code>true</code> all queries will be executed in memory.
     * if <code>false</code> the query algorithmus will decide for each query 
     * separaly how the query will be executed
     */
    public void forceMemoryQuery(
        final boolean force
    ) {
        // Overrides the property value for every later newQueryResult call, since the flag is read
        // there on each call. Results already returned are not affected.
        _forceMemoryQuery = new Boolean(force);
    }

    /**
     * Get the connector object, creating it on first use.
     * @return the connector
     */
    public Connector getConnector()
    {
        // Created once on first use; later calls return the same connector.
        if (_connector == null) {
            _connector = new JDBCConnector(this);
        }
        return _connector;
    }

    /**
     * Get the connector object, creating it with the given credentials on first use.
     * @return the connector
     */
    public Connector getConnector(
        final String userid,
        final String password
    ) {        
        // The credentials only matter on the call that creates the connector. If any getConnector
        // variant has already run, userid and password are ignored and the existing connector is
        // returned.
        if (_connector == null) {
            _connector = new JDBCConnector(this, userid, password);
        }        
        return _connector;
    }
    
    /**
     * Get the relational connection used by the runtime
     */
    public Connection getConnection() {
        // Returns the connection opened by the constructor, the same one that close() closes.
        return _connection;
    }

    /**
     * Queues an insert: takes an exclusive lock, binds the instance to the class's cached insert
     * request and returns without touching the database. The row is written when flush() runs the
     * insert groups. loadedFields and dirtyFields are only traced.
     */
    public int insert(
        final BitSet               loadedFields,
        final BitSet               dirtyFields,
        final PersistenceCapable   pc,
        final StateManager         sm
    ) {
        final String METHOD = "insert(BitSet loadedFields, BitSet dirtyFields, PersistenceCapable pc, StateManager sm)";
        _bePath = LOCATION.bePath();
        if(_bePath){
            LOCATION.entering(METHOD, new Object [] {loadedFields, dirtyFields});
        }

        this.enterResourceContext();
        try {
            final MappingClass mc = _mm.getMappingClass(pc.getClass());
            // The helper always throws, so the steps below never see a null mapping class.
            if (mc == null) {
                handleJDOFatalUserException(
                    null, "no metadata found for class " + pc.getClass().getName(),
                    LOCATION, METHOD);
            }
            // The lock comes before binding, so a lock failure leaves nothing bound for flush to
            // execute.
            lockExclusive(pc);
            final JDBCInsertRequest ir = (JDBCInsertRequest) _rc.getInsertRequest(mc);
            if (ir == null) {
                // Thrown directly rather than through a helper, so no throwing trace is written
                // for this case.
                throw new JDOFatalDataStoreException("insert request not found");
            }
            ir.bind(pc, (StateManagerInternal) sm);
    
            /* do not store immediately
             */
        }finally{
            // In finally, so the context is left even when the metadata lookup, locking or binding
            // throws.
            this.exitResourceContext();    
        }
        
        if(_bePath){
            LOCATION.exiting();
        }
        // Always 1. Failures surface as exceptions, either here or later in flush().
        return 1;
    } // insert(BitSet, BitSet, PersistenceCapable, StateManager)


    /**
     * Writes the default-fetch-group fields, and the transaction mode of _pm picks the path.
     * Pessimistic binds a plain update request that flush() executes later; optimistic binds an
     * update-verify request and executes it at once. Example: with getOptimistic() true the
     * statement runs inside this call, and with false nothing reaches the database until flush().
     */
    public int updateDFG(
        final PersistenceCapable   pc,
        final StateManager         sm
    ) {
        final String METHOD = "updateDFG(PersistenceCapable pc, StateManager sm)";
        _bePath = LOCATION.bePath();
        _beDebug = LOCATION.beDebug();
        
        if(_bePath){
            LOCATION.entering(METHOD);
        }
        
        this.enterResourceContext();
            try {

                final MappingClass mc = _mm.getMappingClass(pc.getClass());            
                if (mc == null) {
                    handleJDOFatalUserException(
                        null, "no metadata found for class " + pc.getClass().getName(),
                        LOCATION , METHOD);
                }
                lockExclusive(pc);
                // Read on every call, so changing the transaction mode between calls changes the
                // path taken for the same instance.
                final boolean optimisticTransaction = _pm.currentTransaction().getOptimistic();
                if (optimisticTransaction == false) {
                    final JDBCUpdateRequest ur = (JDBCUpdateRequest) _rc.getUpdateRequest(mc);
                    if (ur == null) {
                        handleJDOFatalDataStoreException(
                            null, "update request not found", LOCATION, METHOD);
                    }
                    ur.bind(pc, (StateManagerInternal) sm);
                    /* do not store immediately
                     */
                }
                else { // optimisticTransaction == true
                    final JDBCUpdateVerifyRequest uvr 
                        = (JDBCUpdateVerifyRequest) _rc.getUpdateVerifyRequest(mc);
                    if (uvr == null) {
                        handleJDOFatalDataStoreException(
                            null, "update verify request not found", LOCATION , METHOD);
                    }
                    uvr.bind(pc, (StateManagerInternal) sm);
                    uvr.execute(); // executed immediately
                }
            }finally{
                this.exitResourceContext();
            }
            
        if(_bePath){
            LOCATION.exiting();
        }
        return 1;
    }

    /**
     * Works like updateDFG, but for one field outside the default fetch group. fieldNum is passed
     * to the cache to select the update or update-verify request, and the same
     * pessimistic-deferred, optimistic-immediate split applies.
     */
    public int updateNonDFG(
        final PersistenceCapable   pc,
        final StateManager         sm,
        final int                  fieldNum
    ) {
        final String METHOD = "updateNonDFG(PersistenceCapable pc, StateManager sm, int fieldNum)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD, new Object[]{new Integer(fieldNum)});                       
        }

        this.enterResourceContext();
        try {
            final MappingClass mc = _mm.getMappingClass(pc.getClass());
            if (mc == null) {
                handleJDOFatalUserException(
                    null, "no metadata found for class " + pc.getClass().getName(),
                    LOCATION, METHOD);
            }
            lockExclusive(pc);
            // Optimistic mode executes the verifying update now, so a conflict shows up from this
            // call, not from flush().
            final boolean optimisticTransaction = _pm.currentTransaction().getOptimistic();
            if (optimisticTransaction == false) {
                final JDBCUpdateRequest ur
                    = (JDBCUpdateRequest) _rc.getUpdateRequest(mc, fieldNum);
                if (ur == null) {
                    handleJDOFatalDataStoreException(
                        null, "update request not found", LOCATION, METHOD);
                }
                ur.bind(pc, (StateManagerInternal) sm);
                /* do not store immediately
                 */
            }
            else { // optimisticTransaction == true
                final JDBCUpdateVerifyRequest uvr
                    = (JDBCUpdateVerifyRequest) _rc.getUpdateVerifyRequest(mc, fieldNum);
                if (uvr == null) {
                    handleJDOFatalDataStoreException(
                        null, "update verify request not found", LOCATION , METHOD);
                }
                uvr.bind(pc, (StateManagerInternal) sm);
                uvr.execute(); // executed immediately
            }
        }finally{
            this.exitResourceContext();    
        }
        
        if(_bePath){
            LOCATION.exiting();
        }
        return 1;
    } // updateNonDFG(PersistenceCapable, StateManager, int)


    /**
     * Queues a delete the same way insert queues an insert: exclusive lock, bind, return 1. The
     * statement runs in flush(), in the delete groups that follow every insert and update group.
     */
    public int delete(
        final BitSet               loadedFields,
        final BitSet               dirtyFields,
        final PersistenceCapable   pc,
        final StateManager         sm
    ) {
        final String METHOD = "delete(BitSet loadedFields, BitSet dirtyFields, PersistenceCapable pc, StateManager sm)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD, new Object[] {loadedFields, dirtyFields});
        }
        
        this.enterResourceContext();
            try{            
                final MappingClass mc = _mm.getMappingClass(pc.getClass());
                if (mc == null) {
                    handleJDOFatalUserException(
                        null, "no metadata found for class " + pc.getClass().getName(),
                        LOCATION, METHOD);
                }
                lockExclusive(pc);
                final JDBCDeleteRequest dr = (JDBCDeleteRequest) _rc.getDeleteRequest(mc);
                if (dr == null) {
                    handleJDOFatalDataStoreException(
                        null, "delete request not found", LOCATION, METHOD);
                }
                dr.bind(pc, (StateManagerInternal) sm);
    
                /* do not store immediately
                 */
            }
            finally{
                this.exitResourceContext();
            }

        if(_bePath){
            LOCATION.exiting();        
        }
        return 1;
    }

    /**
     * Checks the instance's row by binding the existence request and executing it at once. Unlike
     * the write and fetch methods, it takes no lock.
     */
    public void verifyExistence(
        final PersistenceCapable   pc,
        final StateManager         sm
    ) {
        final String METHOD = "verifyExistence(PersistenceCapable pc, StateManager sm)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD);
        }
        
        this.enterResourceContext();
            try{
        
                final MappingClass mc = _mm.getMappingClass(pc.getClass());
                if (mc == null) {
                    handleJDOFatalUserException(
                        null, "no metadata found for class " + pc.getClass().getName(),
                        LOCATION, METHOD);
                }
                final JDBCExistenceRequest er
                    = (JDBCExistenceRequest) _rc.getExistenceRequest(mc);
                if (er == null) {
                    handleJDOFatalDataStoreException(
                        null, "existence request not found", LOCATION, METHOD);
                }
                er.bind(pc, (StateManagerInternal) sm);
                er.execute();
        }finally{
            this.exitResourceContext();
        }            
        if(_bePath){
            LOCATION.exiting();
        }
    } // verifyExistence(PersistenceCapable, StateManager)

    /**
     * Loads the default fetch group at once: it takes a shared lock, then binds the class's fetch
     * request to the instance and its StateManager and executes it.
     */
    public void fetchDFG(
        final PersistenceCapable   pc,
        final StateManager         sm
    ) {
        final String METHOD = "fetchDFG(PersistenceCapable pc, StateManager sm)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD);
        }
        
        this.enterResourceContext();
            try {    
        
                final MappingClass mc = _mm.getMappingClass(pc.getClass());
                if (mc == null) {
                    handleJDOFatalUserException(
                        null, "no metadata found for class " + pc.getClass().getName(),
                        LOCATION, METHOD);
                }                    
                // A shared lock is only taken when the lock server is enabled and the instance's
                // own transaction is active; otherwise the fetch runs without one.
                lockShared(pc);
                final JDBCFetchRequest fr = (JDBCFetchRequest) _rc.getFetchRequest(mc);
                if (fr == null) {
                    handleJDOFatalDataStoreException(
                        null, "fetch request not found", LOCATION, METHOD);
                }
                fr.bind(pc, (StateManagerInternal) sm);
                fr.execute();
        }
        finally{
            this.exitResourceContext();
        }
        if(_bePath){
            LOCATION.exiting();
        }
    } // fetchDFG(PersistenceCapable, StateManager)

     
    /**
     * Loads a single field outside the default fetch group through the fetch request the cache
     * returns for fieldNum, under a shared lock, and executes it at once.
     */
    public void fetchNonDFG(
        final PersistenceCapable   pc,
        final StateManager         sm,
        final int                  fieldNum
    ) {
        final String METHOD = "fetchNonDFG(PersistenceCapable pc, StateManager sm, int fieldNum)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD, new Object[] {new Integer(fieldNum)} );
        }
        
        this.enterResourceContext();
            try{
                final MappingClass mc = _mm.getMappingClass(pc.getClass());
                if (mc == null) {
                    // Thrown directly instead of through handleJDOFatalUserException. The
                    // exception type is the same, but no throwing trace is written.
                    throw new JDOFatalUserException(
                        "no metadata found for class " + pc.getClass().getName());
                            
                }
                lockShared(pc);
                final JDBCFetchRequest fr
                    = (JDBCFetchRequest) _rc.getFetchRequest(mc, fieldNum);
                if (fr == null) {
                    handleJDOFatalDataStoreException(
                        null, "fetch request not found",  LOCATION, METHOD);
                }
                fr.bind(pc, (StateManagerInternal) sm);
                fr.execute();
            }finally{
                this.exitResourceContext();
            }
        if(_bePath){
            LOCATION.exiting();
        }        
    } // fetchNonDFG(PersistenceCapable, StateManager, int)


    /**
     * Executes the class's verify request at once for the default fetch group. No lock is taken,
     * unlike fetchDFG.
     */
    public void verifyDFG(
        final PersistenceCapable   pc,
        final StateManager         sm
    ) {
        final String METHOD = "verifyDFG(PersistenceCapable pc, StateManager sm)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD);
        }
        
        this.enterResourceContext();
            try{
                final MappingClass mc = _mm.getMappingClass(pc.getClass());
                if (mc == null) {
                    handleJDOFatalUserException(
                        null, "no metadata found for class " + pc.getClass().getName(),
                        LOCATION, METHOD);
                }
                // The request comes from the cache by mapping class alone; the field variant below
                // passes a field number as well.
                final JDBCVerifyRequest vr
                    = (JDBCVerifyRequest) _rc.getVerifyRequest(mc);
                if (vr == null) {
                    handleJDOFatalDataStoreException(
                        null, "verify request not found", LOCATION, METHOD);
                }
                vr.bind(pc, (StateManagerInternal) sm);
                vr.execute();
            }finally{
                this.exitResourceContext();
            }        
        if(_bePath){
            LOCATION.exiting();
        }
    } // verifyDFG(PersistenceCapable, StateManager)


    /**
     * Verifies a single field outside the default fetch group through the verify request for
     * fieldNum, executed immediately and without a lock.
     */
    public void verifyNonDFG(
        final PersistenceCapable   pc,
        final StateManager         sm,
        final int                  fieldNum
    ) {
        final String METHOD = "verifyNonDFG(PersistenceCapable pc, StateManager sm, int fieldNum)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD, new Object[] {new Integer(fieldNum)});
        }
        
        this.enterResourceContext();
            try {
                final MappingClass mc = _mm.getMappingClass(pc.getClass());
                if (mc == null) {
                    handleJDOFatalUserException(
                        null, "no metadata found for class " + pc.getClass().getName(),
                        LOCATION, METHOD);
                }
                    final JDBCVerifyRequest vr
                        = (JDBCVerifyRequest) _rc.getVerifyRequest(mc, fieldNum);
                    if (vr == null) {
                        handleJDOFatalDataStoreException(
                            null, "verify request not found", LOCATION, METHOD);
                    }
                    vr.bind(pc, (StateManagerInternal) sm);
                    vr.execute();
            }finally{
                this.exitResourceContext();
            }        
        if(_bePath){
            LOCATION.exiting();
        }
    } // verifyNonDFG(PersistenceCapable, StateManager, int)


    /**
     * Asks the database which concrete class an object id belongs to. The request is found by the
     * root class's mapping and bound with the class and oid instead of an instance. Its execute()
     * result is cast to Class, and no lock is taken.
     */
    public Class fetchDiscriminator(
        final Class                rootPCClass,
        final Object               oid
    ) {
        final String METHOD = "fetchDiscriminator(Class rootPCClass, Object oid)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD,  new Object[] {rootPCClass, oid});
        }
        
        this.enterResourceContext();
        // Assigned only inside the try; if anything throws first, the exception leaves the method
        // and the return is never reached.
        final Class result;
            try{
                final MappingClass mc = _mm.getMappingClass(rootPCClass);
                if (mc == null) {
                    handleJDOFatalUserException(
                        null, "no metadata found for class " + rootPCClass.getName(),
                        LOCATION, METHOD);
                }
                final JDBCDiscriminatorRequest dr
                    = (JDBCDiscriminatorRequest) _rc.getDiscriminatorRequest(mc);
                if (dr == null) {
                    handleJDOFatalDataStoreException(
                        null, "fetch discriminator request not found", LOCATION, METHOD);
                }
                dr.bind(rootPCClass, oid);
                result = (Class) dr.execute();
            }finally{
                this.exitResourceContext();
            }        
        if(_bePath){
            LOCATION.exiting();
        }
        return result;
    }

    /**
     * Creates a new JDBCExtent on every call, even for the same class and flag, and records it in
     * _extents so close() can call closeAll on it. It runs outside the resource context and, when
     * metadata is missing, throws JDOFatalDataStoreException rather than a user exception.
     */
    public Extent getExtent(
        final Class                pcClass,
        final boolean              subclasses,
        final PersistenceManager   pm
    ) {
        final String METHOD = "getExtent(Class pcClass, boolean subclasses, PersistenceManager pm)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD, new Object[] {pcClass, new Boolean( subclasses), pm} );
        }
        
        final MappingClass mc = _mm.getMappingClass(pcClass);
        if (mc == null) {
            handleJDOFatalDataStoreException(
                null, "no metadata found for class " + pcClass.getName(), LOCATION, METHOD);
        }
        // register pc class
        SAPJDOHelper.registerPCClass(pcClass);
        final Extent e = new JDBCExtent(pcClass, subclasses, (PersistenceManagerInternal) pm,
                _rc, mc);
        // The set is created lazily; closeExtents handles it still being null when no extent was
        // ever requested.
        if (_extents == null) {
            _extents = new HashSet();
        }
        _extents.add(e);
        if(_bePath){
            LOCATION.exiting();
        }
        return e;
    } // getExtent

    /**
     * Produces the result of one query execution. It checks that metadata exists and that the
     * query belongs to this store manager's persistence manager, and flushes pending changes when
     * needed. It then picks in-memory evaluation or a JDBC query request, and records the query in
     * _queries so close() can close its results.
     */
    public QueryResult newQueryResult(
        final QueryResultHelper    qrh
    ) {
        final String METHOD = "newQueryResult(QueryResultHelper qrh)";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD, new Object[] { qrh } );
        }

        this.enterResourceContext();
        final QueryResult qr;
            try{
                final QueryTree qt = qrh.getQueryTree();
                final Query q = qrh.getQuery();
                final Object candidates = qrh.getCandidates();
                // getParameterValues must return a ParameterTable for this cast to succeed.
                final ParameterTable parameters = (ParameterTable) qrh.getParameterValues();
                
                final Class candidateClass = qt.getCandidateClass();
                final MappingClass mc = _mm.getMappingClass(candidateClass);
                
                if (mc == null) {
                    handleJDOFatalUserException(
                        null, "no metadata found for class " + candidateClass.getName() ,
                        LOCATION, METHOD);                }
                
                // Compared by identity: the query's persistence manager must be the very wrapper
                // object that _pm currently hands out, otherwise the call fails as an internal
                // error.
                if (_pm.getCurrentWrapper() != q.getPersistenceManager()) {
                    handleJDOFatalInternalException(
                        null, "JDBCStoreManager has different persistence manager to query",
                        LOCATION, METHOD);
                }
                
                // Pending changes are flushed only when a transaction is active and the query does
                // not ignore the cache, so the database query can see them. With ignoreCache true,
                // or outside a transaction, queued statements stay queued.
                if (_pm.currentTransaction().isActive() && !q.getIgnoreCache()) {
                    /* flush all cached instances
                     */
                    _pm.flush();
                }
                // Example: candidates given as a Collection of instances always go to
                // BasicQueryResult. An Extent goes the JDBC way, unless memory queries were forced
                // by the property or by forceMemoryQuery(true).
                if ((candidates instanceof Collection) || _forceMemoryQuery.booleanValue()) {
                    /* Java memory should always be used
                     * - forced by property
                     * - parameter is not Extent but collection of elements
                     */
                    qr = new BasicQueryResult(qrh);
                }
                else {
                    /* Java memory may be used if
                     * - JDBC request indicates the use
                     */
                    final boolean subClasses = ((Extent) candidates).hasSubclasses();
                    
                    // Candidates that are not a Collection are taken to be an Extent. Its subclass
                    // flag, together with mapping, class, tree and query, selects the cached query
                    // request.
                    final Request r = _rc.getQueryRequest(mc, candidateClass, qt, q,subClasses);
                    
                    // The request may still decide on memory evaluation; in that case its
                    // parameters are never set and it is not executed.
                    if (((JDBCQueryRequest) r).forceMemoryQuery()) {
                        qr = new BasicQueryResult(qrh); 
                    } else {
                        ((JDBCQueryRequest) r).setParameters(parameters);
                        qr = (QueryResult) r.execute();
                    }
                }
                // Queries are recorded even when evaluated in memory. Because this is a HashSet,
                // running the same Query object again keeps a single entry.
                if (_queries == null) {
                    _queries = new HashSet();
                }
                _queries.add(q);
            }
            finally {
                this.exitResourceContext();
            }            
        if(_bePath){
            LOCATION.exiting();
        }
        return qr;
    } // newQueryResult

    /**
     * Returns the locking request for the instance's mapping class. The finally exits the resource
     * context after the return value has been computed.
     */
    public LockingRequest getLockingRequest(
        final PersistenceCapable   pc
    ) {
        this.enterResourceContext();
        try{
            final MappingClass mappingClass = _mm.getMappingClass(pc.getClass());
            if (mappingClass == null) {
                String METHOD = "getLockingRequest(PersistenceCapable pc)";
                handleJDOFatalUserException(
                    null, "no metadata found for class " + pc.getClass().getName(),
                    LOCATION, METHOD);

            }        
            return LockingRequest.getLockingRequest(mappingClass);
        }finally{
            this.exitResourceContext();
        }    
    }

    /**
     * Executes every queued request group in a fixed order: the three insert groups, then the FK,
     * interface and plain update groups, then the delete groups, ending with plain deletes.
     * Reordering changes which rows exist when each statement runs. If one request throws, the
     * remaining groups are skipped, but the resource context is still left.
     */
    public void flush() {
        final String METHOD = "flush()";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD);
        }
        
        this.enterResourceContext();
            try{
                Iterator i;
                
                // Double FK inserts run first, ahead of the double interface inserts and the plain
                // inserts.
                i = _rc.getDoubleFKInsertRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getDoubleInterfaceInsertRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getInsertRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                // Update groups start here, after all three insert groups. The FK updates that set
                // null run before the FK updates that set values.
                i = _rc.getSingleFKUpdateNullRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getSingleFKUpdateRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getSimpleSingleFKUpdateRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                // Plain updates follow the three single FK update groups and precede the interface
                // and double FK updates.
                i = _rc.getUpdateRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getSingleUpdateRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getSingleInterfaceUpdateRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getDoubleInterfaceUpdateRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getDoubleFKUpdateRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                // The double interface serialized-data updates are the last update group.
                i = _rc.getDoubleInterfaceUpdateSerDataRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                // Deletes begin only after every insert and update group has run.
                i = _rc.getDoubleDeleteRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getDoubleFKDeleteRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getDoubleInterfaceDeleteRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                i = _rc.getDoubleInterfaceDeleteSerDataRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
                // Plain deletes come last, after the double, double FK and double interface delete
                // groups.
                i = _rc.getDeleteRequestIterator();
                while (i.hasNext()) {
                    ((Request) i.next()).execute();
                }
            }finally{
                this.exitResourceContext();
            }
        if(_bePath){
            LOCATION.exiting();
        }
    }

    /**
     * Closes query results, then extents, then the request cache, and finally the JDBC connection,
     * all inside the resource context. A SQLException while closing the connection becomes a
     * JDOFatalDataStoreException. An exception earlier in the sequence skips the remaining steps.
     */
    public void close() {
        final String METHOD = "close()";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD);
        }
        
        this.enterResourceContext();
            try{
                closeQueries();
                closeExtents();
                // The cache is closed before the connection.
                if (_rc != null) {
                    _rc.close();
                }
                try {
                    _connection.close();
                    // Logged at info level without checking _beInfo, unlike the constructors'
                    // connection message.
                    LOCATION.infoT(METHOD, "JDBCStoreManager{0}: JDBC connection closed.",
                            new Object [] { new Integer(System.identityHashCode(this))  });                    
                        
                } catch (SQLException e) {
                    handleJDOFatalDataStoreException(
                        e, "Cannot close database connection.", LOCATION, METHOD);
                }
            }finally{
                this.exitResourceContext();
            }            
        if(_bePath){
            LOCATION.exiting();
        }
    } // close

    /**
     * Calls closeAll on every extent made by getExtent and traces how many; with none made, the
     * count is 0. The set is kept afterwards, so a second call closes the same extents again.
     */
    private void closeExtents() {
        final String METHOD = "closeExtents()";
        _beDebug = LOCATION.beDebug();
        
        int closed = 0;
        if (_extents != null) {
            final Iterator i = _extents.iterator();
            while (i.hasNext()) {
                ((Extent) i.next()).closeAll();
                closed++;
            }
        }
        if(_beDebug){
            LOCATION.debugT(METHOD, "{0} extent(s) closed", new Object[] { new Integer(closed) });
        }
    } // closeExtents

    /**
     * Calls closeAll on every Query that newQueryResult recorded and traces the count. As with
     * extents, the set is not cleared.
     */
    private void closeQueries() {
        final String METHOD = "closeQueries()";
        _beDebug = LOCATION.beDebug();
        
        int closed = 0;
        if (_queries != null) {
            final Iterator i = _queries.iterator();
            while (i.hasNext()) {
                ((Query) i.next()).closeAll();
                closed++;
            }
        }
        if(_beDebug){
            LOCATION.debugT(METHOD, "{0} query(ies) closed", new Object[] { new Integer( closed) });
        }
    } // closeQueries

    
    /** Enters the resource context that belongs to the current store manager,
     *  if one was created.
     */
    public void enterResourceContext() {
        final String METHOD = "enterResourceContext()";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD);
        }
        
        // Null for instances built from a URL, which makes the call a no-op. With a context
        // present, every enter must be matched by exitResourceContext, which is why callers place
        // the exit in finally.
        if(_resourceContext != null) {
            try{
                ((ResourceContext) _resourceContext).enterMethod("JDBCStoreManager.enter/exitResourceContext");
            }catch(ResourceContextException e){
                // A ResourceContextException becomes a JDOFatalInternalException whose message
                // names this instance by its identity hash.
                handleJDOFatalInternalException(
                    e, "JDBCStoreManager" + System.identityHashCode(this) +
                    ".enterResourceContext(): caught ResourceContextException.", LOCATION, METHOD);
            }
        }
        if(_bePath)
            LOCATION.exiting();        
    }

    /** Exit the resource context that belongs to the current store manager,
     *  if one was created.
     */
    public void exitResourceContext() {
        final String METHOD = "exitResourceContext()";
        _bePath = LOCATION.bePath();
        
        if(_bePath){
            LOCATION.entering(METHOD);
        }
        
        // Uses the same method name string as enterResourceContext, so the enter and exit calls
        // refer to the same method.
        if(_resourceContext != null) {
            try {
                ((ResourceContext) _resourceContext).exitMethod("JDBCStoreManager.enter/exitResourceContext", true);
            }catch(ResourceContextException e){
                // Failures on exit are reported the same way as on enter.
                handleJDOFatalInternalException(
                    e, "JDBCStoreManager" + System.identityHashCode(this) +
                    ".exitResourceContext(): caught ResourceContextException.", LOCATION, METHOD);
            }
        }
        
        if(_bePath){
            LOCATION.exiting();
        }
    }

    /**
     * Requests a shared lock through lock(); it does nothing when the lock server is disabled.
     */
    public void lockShared(
        final PersistenceCapable    pc
    ) {
        if (_locking != null) {
            lock(pc, Locking.MODE_SHARED);
        }
    }

    /**
     * Requests an exclusive cumulative lock through lock(); insert, both update methods and delete
     * call it before binding their requests.
     */
    public void lockExclusive(
        final PersistenceCapable    pc
    ) {
        if (_locking != null) {
            lock(pc, Locking.MODE_EXCLUSIVE_CUMULATIVE);
        }
    }

    /**
     * Locks only while the instance's own persistence manager has an active transaction, with
     * transaction lifetime, passing this store manager along with the instance. Example: outside a
     * transaction, fetchDFG and insert take no lock even with the lock server on.
     */
    private void lock(
        final PersistenceCapable    pc,
        final char                  lockMode
    ) {
        if ((_locking != null) && pc.jdoGetPersistenceManager().currentTransaction().isActive()) {
            _locking.lock(Locking.LIFETIME_TRANSACTION, this, pc, lockMode);
        }
    }
    
    /**
     * Releases every transaction-lifetime lock through the locking object; a no-op when the lock
     * server is off.
     */
    public void unLockAll() {
        if (_locking != null) {
            // Passes the same lifetime that lock() uses.
            _locking.unlockAll(Locking.LIFETIME_TRANSACTION);
        }
    }

    /**
     * Builds a JDOFatalDataStoreException, nesting nestedExc when given and turning a null message
     * into an empty string, then traces it and always throws. Although declared void, it never
     * returns, so callers do not continue past it.
     */
    private void handleJDOFatalDataStoreException(
        final Exception     nestedExc,
        final String        msg,
        final Location      location,
        final String        method
    ) {
        final JDOFatalDataStoreException jdoExc = nestedExc != null
                ? new JDOFatalDataStoreException(msg == null ? "" : msg, nestedExc)
                : new JDOFatalDataStoreException(msg == null ? "" : msg);
        location.throwing(method, jdoExc);
        throw jdoExc;
    }

    /**
     * Same pattern for JDOFatalInternalException, used for resource context failures and
     * persistence manager mismatches.
     */
    private void handleJDOFatalInternalException(
        final Exception     nestedExc,
        final String        msg,
        final Location      location,
        final String        method
    ) {
        final JDOFatalInternalException jdoExc = nestedExc != null
                ? new JDOFatalInternalException(msg == null ? "" : msg, nestedExc)
                : new JDOFatalInternalException(msg == null ? "" : msg);
        location.throwing(method, jdoExc);
        throw jdoExc;
    }

    /**
     * Same pattern for JDOFatalUserException, used for missing metadata and a missing driver
     * class.
     */
    private void handleJDOFatalUserException(
        final Exception     nestedExc,
        final String        msg,
        final Location      location,
        final String        method
    ) {
        final JDOFatalUserException jdoExc = nestedExc != null
                ? new JDOFatalUserException(msg == null ? "" : msg, nestedExc)
                : new JDOFatalUserException(msg == null ? "" : msg);
        location.throwing(method, jdoExc);
        throw jdoExc;
    }

    /**
     * Same pattern for the non-fatal JDOUserException, used when no JDBC connection can be
     * created.
     */
    private void handleJDOUserException(
        final Exception     nestedExc,
        final String        msg,
        final Location      location,
        final String        method
    ) {
        final JDOUserException jdoExc = nestedExc != null
                ? new JDOUserException(msg == null ? "" : msg, nestedExc)
                : new JDOUserException(msg == null ? "" : msg);
        location.throwing(method, jdoExc);
        throw jdoExc;
    }
}
