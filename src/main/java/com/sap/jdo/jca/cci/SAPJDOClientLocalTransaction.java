/*
 * Acts as the javax.jdo.Transaction for an SAPJDOConnection handle by working on the
 * PersistenceManager of the handle's current SAPJDOManagedConnection. associateConnection caches
 * that managed connection and the manager's current transaction in _transaction, and every
 * property getter and setter delegates to that cached object. begin, commit and rollback instead
 * fetch the PersistenceManager again from the managed connection on each call. commit and rollback
 * check the status first, then call the transaction's own Synchronization before and after
 * completing. Failures come out as JDOException or JDOUserException.
 */
package com.sap.jdo.jca.cci;

import com.sap.jdo.common.ExtendedTransaction;
import com.sap.jdo.jca.spi.SAPJDOManagedConnection;
import com.sap.tc.logging.Location;

import javax.jdo.JDOException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.resource.ResourceException;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Implementation of javax.jdo.Transaction for local transactions,
 * not managed through the TX-infrastructure.
 */
public class SAPJDOClientLocalTransaction implements Transaction {

	/**
	 * The handle this transaction belongs to; associateConnection reads its current managed
	 * connection.
	 */
	private SAPJDOConnection _connection;
	private SAPJDOManagedConnection _managedConnection;
	/**
	 * The underlying transaction cached by associateConnection, and the target of every property
	 * getter and setter.
	 */
	private Transaction _transaction;
	
    /**
     * On first use clientLocalTransactionClass is null, so loadClass runs and stores the Class.
     * That store survives because the field has no initializer of its own.
     */
    private static final Location LOCATION 
   			= Location.getLocation(
	       			(SAPJDOClientLocalTransaction.clientLocalTransactionClass == null)  ?
		       			(clientLocalTransactionClass = loadClass("com.sap.jdo.jca.cci.SAPJDOClientLocalTransaction"))
		       		: SAPJDOClientLocalTransaction.clientLocalTransactionClass
		       	);

	/**
	 * Both flags are re-read from LOCATION at the start of each method, so a change of log level
	 * takes effect on the next call.
	 */
	private boolean _bePath;
	private boolean _beDebug;

    /**
    * A client local transaction
    * @param    con         the connection this transaction is associated with
    * @throws   ResourceException
    *       Raised if something goes wrong 
    */
    public SAPJDOClientLocalTransaction(SAPJDOConnection con) throws ResourceException{
		final String METHOD = "<init>(SAPJDOConnection)";
	    _bePath  = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD, new Object [] {con});

		_connection = con;
		
		if (_beDebug)
		    LOCATION.debugT(METHOD, "SAPJDOClientLocalTransaction{0}.SAPJDOClientLocalTransaction(SAPJDOConnection{1})"
		    						,new Object [] {Integer.valueOf(System.identityHashCode(this)), Integer.valueOf(System.identityHashCode(_connection))});

		// Needs con.getManagedConnection() to be set already. SAPJDOConnection assigns its managed
		// connection before it constructs this object.
		associateConnection();

		if (_bePath)
			LOCATION.exiting();

	}

	/**
	 * Must run again whenever the handle switches to another managed connection, or the property
	 * methods keep using the old transaction. SAPJDOConnection.associateConnection does this after
	 * it replaces its own managed connection.
	 */
	void associateConnection() throws ResourceException {
	    _bePath  = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		final String METHOD = "associateConnection()";
		if (_bePath)
			LOCATION.entering(METHOD);

		_managedConnection = _connection.getManagedConnection();

		PersistenceManager pm = _managedConnection.getPersistenceManager();
		_transaction = pm.currentTransaction();

		if (_beDebug)
		    LOCATION.debugT(METHOD, "SAPJDOClientLocalTransaction{0}.associateConnection(): _transaction = SAPJDOClientLocalTransaction{1}, "
		            +  "from SAPJDOManagedConnection{2}s persistenceManager PersistenceManagerImpl{3}.",
		        new Object[] { Integer.valueOf(System.identityHashCode(this)), Integer.valueOf(System.identityHashCode(_transaction)),
		        				  Integer.valueOf(System.identityHashCode(_managedConnection)), Integer.valueOf(System.identityHashCode(pm))});

		if (_bePath)
			LOCATION.exiting();
		
	}

    public void begin(){
		final String METHOD = "begin()";
	    _bePath  = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

		if (_beDebug)
		    LOCATION.debugT(METHOD, "SAPJDOClientLocalTransaction{0}.begin(): SAPJDOConnection{1}, SAPJDOManagedConnection{2}",
		            new Object[] { Integer.valueOf(System.identityHashCode(this)), Integer.valueOf(System.identityHashCode(_connection)),
		                                Integer.valueOf(System.identityHashCode(_managedConnection))});
		    
		PersistenceManager pm = null;
		try {
			pm = _managedConnection.getPersistenceManager();
		} catch (ResourceException e) {
			// handleNestedException always throws, so pm is never null when it reaches the next
			// statement.
			handleNestedException(LOCATION, METHOD, e);
		}
		Transaction t = pm. currentTransaction();
		t.begin();

		if (_bePath)
			LOCATION.exiting();
		
    }

    public void commit(){
		final String METHOD = "commit()";
	    _bePath  = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

		if (_beDebug)
		    LOCATION.debugT(METHOD, "SAPJDOClientLocalTransaction{0}.commit()", new Object [] {Integer.valueOf(System.identityHashCode(this))} );
			
		PersistenceManager pm = null;
		try {
			pm = _managedConnection.getPersistenceManager();
		} catch (ResourceException e) {
			handleNestedException(LOCATION, METHOD, e );
		}

		// Requires the manager's transaction to be an ExtendedTransaction; any other type fails
		// here with ClassCastException.
		ExtendedTransaction currentTA = (ExtendedTransaction) pm.currentTransaction();
		Synchronization synch = currentTA.getOwnSynchronization();
		// The status has to be checked explicitly
		int status = currentTA.getStatus(); 
		// Only an active transaction may commit. Any other status throws JDOUserException
		// "Status_not_active" before the synchronization is called.
		if (status != Status.STATUS_ACTIVE)
			handleUserException(LOCATION, METHOD, "Status_not_active");

		// If commit throws after this call, afterCompletion is skipped and the exception reaches
		// the caller.
		synch.beforeCompletion();
		
		currentTA.commit();		

		// Give the resulting status to the synchronization
		synch.afterCompletion(currentTA.getStatus()); 

		
		if (_bePath)
			LOCATION.exiting();
    }

    public void rollback(){
		final String METHOD = "rollback()";
	    _bePath  = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

	    if (_beDebug)
	        LOCATION.debugT(METHOD, "SAPJDOClientLocalTransaction{0}.rollback()", new Object [] {Integer.valueOf(System.identityHashCode(this))} );
	    
		PersistenceManager pm;
		try {
			pm = _managedConnection.getPersistenceManager();
		} catch (ResourceException e) {
			// Here the ResourceException is wrapped directly, without the location.throwing log
			// entry that handleNestedException writes.
			throw new JDOException("Caught ResourceException: ",e);
		}

		ExtendedTransaction currentTA = (ExtendedTransaction) pm.currentTransaction();
		Synchronization synch = currentTA.getOwnSynchronization();
		// The status has to be checked explicitly
		int status = currentTA.getStatus(); 
		// Unlike commit, rollback also accepts STATUS_MARKED_ROLLBACK.
		if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
			handleUserException(LOCATION, METHOD, "Status_not_active");
		
		synch.beforeCompletion();

		pm.currentTransaction().rollback();

		// Give the resulting status to the synchronization
		synch.afterCompletion(currentTA.getStatus()); 
		
		if (_bePath)
			LOCATION.exiting();
    }

    public PersistenceManager getPersistenceManager(){
    	// Returns the connection handle rather than the underlying manager, so callers keep the
    	// handle's validity checks.
    	return _connection;
    }

    public boolean getNontransactionalRead(){
    	return _transaction.getNontransactionalRead();
    }

    public boolean getNontransactionalWrite(){
    	return _transaction.getNontransactionalWrite();
    }

    public boolean getOptimistic(){
    	return _transaction.getOptimistic();
    }

    public boolean getRestoreValues(){
    	return _transaction.getRestoreValues();
    }

    public boolean getRetainValues(){
    	return _transaction.getRetainValues();
    }

    public Synchronization getSynchronization(){
    	return _transaction.getSynchronization();
    }

    public boolean isActive(){
    	return _transaction.isActive();
    }

    public void setNontransactionalRead(boolean flag){
    	_transaction.setNontransactionalRead(flag);
    }

    public void setNontransactionalWrite(boolean flag){
    	_transaction.setNontransactionalWrite(flag);
     }

    /**
     * Setting false is always passed through. Setting true is refused whenever the factory's
     * UseLockServer is true.
     */
    public void setOptimistic(boolean flag){
		// Check, if UseLockServer == true
		if (flag && _managedConnection.getManagedConnectionFactory().getUseLockServer())
			throw new JDOUserException("Cannot set Optimistic to true as UseLockServer is true.");

    	_transaction.setOptimistic(flag);
    }

    public void setRestoreValues(boolean flag){
    	_transaction.setRestoreValues(flag);
    }

    public void setRetainValues(boolean flag){
    	_transaction.setRetainValues(flag);
    }

    public void setSynchronization(Synchronization sync){
    	_transaction.setSynchronization(sync);
    }
    
    /**
     * Maps a javax.transaction.Status code to its constant name. A code outside those constants,
     * for example 42, gives "STATUS_Invalid[42]".
     */
    public static String statusString (int st) {
         switch (st) {
          case Status.STATUS_ACTIVE              :   return "STATUS_ACTIVE";
          case Status.STATUS_COMMITTED           :   return "STATUS_COMMITTED";
          case Status.STATUS_COMMITTING          :   return "STATUS_COMMITTING";
          case Status.STATUS_MARKED_ROLLBACK     :   return "STATUS_MARKED_ROLLBACK";
          case Status.STATUS_NO_TRANSACTION      :   return "STATUS_NO_TRANSACTION";
          case Status.STATUS_PREPARED            :   return "STATUS_PREPARED";
          case Status.STATUS_PREPARING           :   return "STATUS_PREPARING";
          case Status.STATUS_ROLLEDBACK          :   return "STATUS_ROLLEDBACK";
          case Status.STATUS_ROLLING_BACK        :   return "STATUS_ROLLING_BACK";
          case Status.STATUS_UNKNOWN             :   return "STATUS_UNKNOWN";
          default: return    "STATUS_Invalid[" + st + "]";
        }
    }

	
    /**
     * Logs the exception through location.throwing and then always throws it, so the caller's code
     * after this call never runs.
     */
    private void handleUserException(Location location, String METHOD, String msg) {
    	JDOUserException jdoException = new JDOUserException(msg);
    	location.throwing(METHOD, jdoException);
    	throw jdoException;
    }
	
    /**
     * Keeps e as the cause and copies its message, which may be null.
     */
    private void handleNestedException(Location location, String METHOD, Exception e) {
    	JDOException jdoException = new JDOException(e.getMessage(), e);
    	location.throwing(METHOD, jdoException);
    	throw jdoException;
    }

    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError, which the LOCATION field
     * initializer can raise without a throws clause.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    

    static Class clientLocalTransactionClass;
}
