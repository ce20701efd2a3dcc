package com.sap.jdo.jca.cci;

import com.sap.jdo.jca.spi.SAPJDOManagedConnection;
import com.sap.tc.logging.Location;

import java.util.Collection;

import javax.jdo.Extent;
import javax.jdo.JDOException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.resource.ResourceException;

/**
 * SAPJDOConnection provides the access to the underlying PersistenceManager 
 * in the mode which supports the PersistenceManager to be used in a Resource Manner.
 * 
 * All methods of the interface javax.jdo.PersistenceManager are supported,
 * except setMultithreaded.
 */
public class SAPJDOConnection implements PersistenceManager {
	
    // To get the object to which the Connection handle is referring to
    private SAPJDOManagedConnection _managedConnection; 
	private PersistenceManager _pm;
	private SAPJDOClientLocalTransaction _localTransaction;

	// The CCI-Factory, the object that created this connection
	protected SAPJDOConnectionFactory _cciFactory;

	/**
	 * connectionClass is declared below without an initializer, so it is still null here and
	 * loadClass always runs.
	 */
	private static final Location LOCATION 
			= Location.getLocation(
						(SAPJDOConnection.connectionClass == null)  ?
							(connectionClass = loadClass("com.sap.jdo.jca.cci.SAPJDOConnection"))
		       			    : SAPJDOConnection.connectionClass
	       		);

	private boolean _bePath;
	private boolean _beDebug;


	
	/**
	 * Creates a new <code>SAPJDOConnection</code> and stores a <code>SAPJDOManagedConnection</code> object any further.
	 * If the given SAPJDOManagedConnection is null this indicates a Exception.
	 * 
	 * @param managedConnection Connection to the PersistenceManager
	 */
	public SAPJDOConnection(SAPJDOManagedConnection managedConnection) throws ResourceException {
		final String METHOD = "<init>(SAPJDOManagedConnection)";
		if (_bePath)
			LOCATION.entering(METHOD, new Object [] {managedConnection});
		// _pm and the local transaction are both taken from this managed connection, so a null
		// argument fails with NullPointerException on the next line.
		_managedConnection = managedConnection;
		_pm = _managedConnection.getPersistenceManager();
		// Created after _pm is set. The transaction reads the persistence manager of the same
		// managed connection through getManagedConnection.
		_localTransaction = new SAPJDOClientLocalTransaction(this);

		if (_beDebug)
		    LOCATION.debugT(METHOD, "SAPJDOConnection{0}.SAPJDOConnection(SAPJDOManagedConnection{1}): _managedConnection = SAPJDOManagedConnection{1}, "
		    		+ "_persistenceManager = PeristenceManagerImpl{2}, _localTransation = SAPJDOClientLocalTransaction{3}",
		    		new Object [] {Integer.valueOf(System.identityHashCode(this)), Integer.valueOf(System.identityHashCode(_managedConnection)),
		    						Integer.valueOf(System.identityHashCode(_pm)), Integer.valueOf(System.identityHashCode(_localTransaction))});
		if (_bePath)
			LOCATION.exiting();
	    
	}

	public PersistenceManager getPMInternal() {
		return _pm;
	}

	/**
	 * Moves this handle to another managed connection. Null is rejected before any state changes.
	 * Otherwise the handle leaves the old connection's handle list before joining the new one, and
	 * the persistence manager is refreshed so later calls reach the new connection.
	 */
	public void associateConnection(SAPJDOManagedConnection newManagedConnection) throws ResourceException {
		final String METHOD = "associateConnection(SAPJDOManagedConnection newManagedConnection)";
		LOCATION.entering(METHOD, new Object [] {newManagedConnection});
		if (newManagedConnection != null) {
			LOCATION.debugT(METHOD,
				"SAPJDOConnection{0}.associateConnection(SAPJDOManagedConnection{1}): _newManagedConnection = {1}, _oldManagedConnection = {2}",
				new Object[] {Integer.valueOf(System.identityHashCode(this)), Integer.valueOf(System.identityHashCode(newManagedConnection)), Integer.valueOf(System.identityHashCode(_managedConnection)) });
			if (_managedConnection != null)
				_managedConnection.removeConnectionHandle(this);
			_managedConnection = newManagedConnection;
			_managedConnection.addConnectionHandle(this);
			_pm = _managedConnection.getPersistenceManager();

			// Without this, the local transaction's getters and setters would keep using the
			// transaction of the old connection.
			_localTransaction.associateConnection();
		} else {
			throw new ResourceException ("Not possible to associate Connection 'null'");
		}
		LOCATION.exiting();
	}

	public SAPJDOManagedConnection getManagedConnection() {
		return _managedConnection;
	}

	/**
	 * Checks, if this connection is invalid, what has not to be,
	 * as the connection can be reassociated.
	 */
	public void checkIfValid() throws JDOException {
		// A null managed connection marks an invalidated handle, for example after close. It stays
		// unusable until associateConnection assigns a new one.
		if (_managedConnection == null)
			throw new JDOException("Connection is invalid");
	}
		
	/**
	 * Invalidates this connection.
	 */
	public void invalidate() {
		final String METHOD = "invalidate()";
	    _bePath  = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

		if (_beDebug)
		    LOCATION.debugT(METHOD, "SAPJDOConnection{0}.invalidate(): _managedConnection was SAPJDOManagedConnection{1}, now is null",
		            new Object[] { Integer.valueOf(System.identityHashCode(this)), Integer.valueOf(System.identityHashCode(_managedConnection))});
		// _pm is cleared with it. The local transaction object is kept, but currentTransaction now
		// fails the validity check.
		_managedConnection = null;
		_pm = null;
		
		if (_bePath)
			LOCATION.exiting();
	}



	//////////////////////////////////////////////////////////
	// Functionality
	///////////////////////////////////////////////////////////

	
	//
	// Local Transactions
	//

	public Transaction currentTransaction() {
		final String METHOD = "currentTransaction()";
	    _bePath  = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

		if (_beDebug)
		    LOCATION.debugT(METHOD, "SAPJDOConnection{0}.currentTransaction(): SAPJDOManagedConnection{1}, returns SAPJDOClientLocalTransaction{2}",
		                                    new Object[] {Integer.valueOf(System.identityHashCode(this)), Integer.valueOf(System.identityHashCode(_managedConnection)),Integer.valueOf(System.identityHashCode(_localTransaction)) });
		// The same transaction wrapper is returned on every call. If the check fails, the entry
		// trace is written but no exit trace.
		checkIfValid();
			
		if (_bePath)
			LOCATION.exiting();

		return _localTransaction;
	}


	//
	// Close and fade
	// 
	/**
	 * Closes this connection and removes it from the ManagedConnection.
	 * Further accesses to the connection will throw an Exception, 
	 * as the ManagedConnection will be out of service for this handle.
	 */
	public void close() {
		final String METHOD = "close()";
	    _bePath  = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

		if (_beDebug)
		    LOCATION.debugT(METHOD, "SAPJDOConnection{0}.close(): SAPJDOManagedConnection{1}",
		        new Object[] {Integer.valueOf(System.identityHashCode(this)), Integer.valueOf(System.identityHashCode(_managedConnection))});
		        
		// A second close fails here with JDOException, because the first one invalidated the
		// handle.
		checkIfValid();

		try {
			// Invalidation happens only after removal succeeds. If removal throws, the handle
			// stays valid and the ResourceException is rethrown as the cause of a JDOException.
			_managedConnection.removeConnectionHandle(this);
			invalidate();
		} catch (ResourceException e) {
			handleException(e, LOCATION,METHOD, "Cannot close remove connection from managed connection");
		}
		if (_bePath)
			LOCATION.exiting();
	}
	
	/**
	 * Never returns normally. e becomes the cause of the thrown JDOException.
	 */
	private void handleException(Exception e, Location location, String METHOD, String msg) {
		JDOException jdoException = new JDOException(msg, e);
		location.throwing(METHOD, jdoException);
		throw jdoException;
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void deletePersistent(Object obj) {
		// Every delegating method checks validity first, so an invalidated handle raises
		// JDOException rather than a NullPointerException on the cleared _pm.
		checkIfValid();
		_pm.deletePersistent(obj);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void deletePersistentAll(Collection objects) {
		checkIfValid();
		_pm.deletePersistentAll(objects);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void deletePersistentAll(Object[] objects) {
	    checkIfValid();
		_pm.deletePersistentAll(objects);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void evict(Object obj) {
	    checkIfValid();
		_pm.evict(obj);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void evictAll() {
	    checkIfValid();
		_pm.evictAll();
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void evictAll(Collection objects) {
	    checkIfValid();
		_pm.evictAll(objects);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void evictAll(Object[] objects) {
	    checkIfValid();
		_pm.evictAll(objects);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Extent getExtent(Class persistenceCapableClass, boolean subclasses) {
	    checkIfValid();
		return _pm.getExtent(persistenceCapableClass, subclasses);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public boolean getIgnoreCache() {
	    checkIfValid();
		return _pm.getIgnoreCache();
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public boolean getMultithreaded() {
	    checkIfValid();
		return _pm.getMultithreaded();
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Object getObjectById(Object oid, boolean validate) {
	    checkIfValid();
		return _pm.getObjectById(oid, validate);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Object getObjectId(Object pc) {
	    checkIfValid();
		return _pm.getObjectId(pc);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Class getObjectIdClass(Class persistenceCapableClass) {
	    checkIfValid();
		return _pm.getObjectIdClass(persistenceCapableClass);
	}

	/**
	 * Returns the CCI connection factory that created this connection.
	 */
	public PersistenceManagerFactory getPersistenceManagerFactory() {
	    // Returns whatever setCciFactory last stored, which is null until it is called.
	    checkIfValid();
	    return _cciFactory;
	}
	
	
	
	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Object getTransactionalObjectId(Object pc) {
	    checkIfValid();
		return _pm.getTransactionalObjectId(pc);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Object getUserObject() {
	    checkIfValid();
		return _pm.getUserObject();
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public boolean isClosed() {
		// No validity check here: an invalidated handle reports closed instead of throwing.
		if (_managedConnection == null)
			return true;
		return _pm.isClosed();
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makeNontransactional(Object pc) {
	    checkIfValid();
		_pm.makeNontransactional(pc);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makeNontransactionalAll(Collection pcs) {
	    checkIfValid();
		_pm.makeNontransactionalAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makeNontransactionalAll(Object[] pcs) {
	    checkIfValid();
		_pm.makeNontransactionalAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makePersistent(Object pc) {
	    checkIfValid();
		_pm.makePersistent(pc);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makePersistentAll(Collection pcs) {
	    checkIfValid();
		_pm.makePersistentAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makePersistentAll(Object[] pcs) {
	    checkIfValid();
		_pm.makePersistentAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makeTransactional(Object pc) {
	    checkIfValid();
		_pm.makeTransactional(pc);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makeTransactionalAll(Collection pcs) {
	    checkIfValid();
		_pm.makeTransactionalAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makeTransactionalAll(Object[] pcs) {
	    checkIfValid();
		_pm.makeTransactionalAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makeTransient(Object pc) {
	    checkIfValid();
		_pm.makeTransient(pc);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makeTransientAll(Collection pcs) {
	    checkIfValid();
		_pm.makeTransientAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void makeTransientAll(Object[] pcs) {
	    checkIfValid();
		_pm.makeTransientAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Object newObjectIdInstance(Class persistentCapableClass, String keyAsString) {
	    checkIfValid();
		return _pm.newObjectIdInstance(persistentCapableClass, keyAsString);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Query newQuery() {
	    checkIfValid();
		return _pm.newQuery();
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Query newQuery(Class cls) {
	    checkIfValid();
		return _pm.newQuery(cls);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Query newQuery(Class cls, Collection cln) {
	    checkIfValid();
		return _pm.newQuery(cls, cln);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Query newQuery(Class cls, Collection cln, String filter) {
	    checkIfValid();
		return _pm.newQuery(cls, cln, filter);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Query newQuery(Class cls, String filter) {
	    checkIfValid();
		return _pm.newQuery(cls, filter);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Query newQuery(Extent cln) {
	    checkIfValid();
		return _pm.newQuery(cln);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Query newQuery(Extent cln, String filter) {
	    checkIfValid();
		return _pm.newQuery(cln, filter);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Query newQuery(Object compiledQuery) {
	    checkIfValid();
		return _pm.newQuery(compiledQuery);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public Query newQuery(String language, Object query) {
	    checkIfValid();
		return _pm.newQuery(language, query);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void refresh(Object pc) {
	    checkIfValid();
		_pm.refresh(pc);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void refreshAll() {
	    checkIfValid();
		_pm.refreshAll();
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void refreshAll(Collection pcs) {
	    checkIfValid();
		_pm.refreshAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void refreshAll(Object[] pcs) {
	    checkIfValid();
		_pm.refreshAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void retrieve(Object pc) {
	    checkIfValid();
		_pm.retrieve(pc);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void retrieveAll(Collection pcs) {
	    checkIfValid();
		_pm.retrieveAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void retrieveAll(Object[] pcs) {
	    checkIfValid();
		_pm.retrieveAll(pcs);
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void setIgnoreCache(boolean flag) {
	    checkIfValid();
		_pm.setIgnoreCache(flag);
	}
	
	/**
	 * @throws JDOUnsupportedOptionException always 
	 *   as Multithreaded is not supported in a managed environment
	 */
	public void setMultithreaded(boolean flag) {
	    // An invalidated handle gets JDOException from the check instead of the unsupported-option
	    // exception.
	    checkIfValid();
		throw new JDOUnsupportedOptionException("Multithreaded not supported in a managed environment.");
	}

	/**
	 * delegates to @see javax.jdo.PersistenceManager
	 */
	public void setUserObject(Object o) {
	    checkIfValid();
		_pm.setUserObject(o);
	}

	protected SAPJDOConnectionFactory getCciFactory() {
		return _cciFactory;
	}

	protected void setCciFactory(SAPJDOConnectionFactory newCciFactory) {
		_cciFactory = newCciFactory;
	}

    /**
     * Turns a checked ClassNotFoundException into an error, so it can be called from the static
     * initializer of LOCATION.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class connectionClass;
}
