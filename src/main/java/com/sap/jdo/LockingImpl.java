package com.sap.jdo;

import com.sap.jdo.jca.cci.SAPJDOConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Map;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.naming.InitialContext;

/**
 *
 * Implementation fassade for the <i>locking</i> functionality.<br/>
 * This class is implemented as a lazy singleton, which means that the creation
 * of the single class instance is deferred until the first method use. Access to
 * the single instance is made available through the static method {@link #getInstance}
 * of the class.<br/>
 * The locking server class is resolved reflectively when the single instance
 * is created.
 */
public class LockingImpl
	implements LockingInternal
{
	/*
	 ************************
	 * STATIC MEMBER FIELDS *
	 ************************
	 */
	public static final String TABLE_LOCKING_JNDI_NAME = "TableLocking";

	// Fields used for reflective calls to the locking server
	public static Class 	__dataLockingClass		 						 	= null;
	/**
	 * Set by the private constructor. Every public method below invokes one of these on _locking.
	 */
	public static Method	__lockMethod                                 		= null;
	public static Method	__unLockMethod                               		= null;
	public static Method	__unLockAsynchronousMethod                          = null;
	public static Method	__unLockAllMethod                            		= null;
	public static Method	__unLockAllAsynchronousMethod                       = null;
	public static Method	__assertLifetimeMethod                   			= null;
	public static Method	__getCurrentOwnerMethod                        		= null;
	/**
	 * Holds the cause when the locking class or one of its methods cannot be resolved, and is
	 * passed on as the cause of the fatal exception.
	 */
	public static Throwable	__e                                              	= null;

	/*
	 *****************
	 * MEMBER FIELDS *
	 *****************
	 */
	private Object _locking;

	/*
	 ***************
	 * CONSTRUCTOR *
	 ***************
	 */
	/**
	 * This method is an accessor to the single class instance.
	 * <br>
	 * @return 		<code>LockingImpl</code>	the single class instance.
	 */
	public static LockingImpl getInstance()
	{
		// The JVM initializes the holder class on this first access, exactly once and
		// thread-safely, so the constructor runs only then. If the constructor throws, the
		// holder's initialization fails and every later call fails with NoClassDefFoundError.
		return LockingSingleton.INSTANCE; // gets initialized only on the first call of a static method

	} // getInstance()

	/*
	 * Singleton pattern realization support - lazy instance creation holder.
	 * This class is responsible for the single instance holding and is initialized
	 * only on the first call of a static method on its 'owning' class.
	 */
	private static class LockingSingleton
	{
		/**
		 * Created during initialization of the holder class, not of LockingImpl.
		 */
		static final LockingImpl INSTANCE = new LockingImpl();

	} // class LockingSingleton

	/**
	 * Fails with JDOFatalDataStoreException if the lock server class, any of the seven methods or
	 * the JNDI entry is missing. No instance exists without all of them.
	 */
	private LockingImpl()
	{
		// resolve the locking server methods reflectively
		final String methodNameLock = "lock";
		final String methodNameUnlock = "unlock";
		// Uses the same names as the synchronous forms. getMethod picks the overload by the
		// trailing boolean parameter.
		final String methodNameUnlockASync = "unlock";
		final String methodNameUnlockAll = "unlockAll";
		final String methodNameUnlockAllASync = "unlockAll";
		final String methodNameAssertLifetime = "assertLifetime";
		final String methodNameGetCurrentOwner = "getCurrentOwner";
		try
		{
			__dataLockingClass = Class.forName("com.sap.engine.services.applocking.TableLocking");

			// The parameter order lifetime, connection, table name, key map, mode must match the
			// argument arrays built in process(). Method.invoke unboxes the wrapped Byte and
			// Character.
			__lockMethod = __dataLockingClass.getMethod
				(methodNameLock,
				 new Class[] {byte.class, Connection.class, String.class, Map.class, char.class});

			__unLockMethod = __dataLockingClass.getMethod
				(methodNameUnlock,
				 new Class[] {byte.class, Connection.class, String.class, Map.class, char.class});

			__unLockAsynchronousMethod = __dataLockingClass.getMethod
				(methodNameUnlockASync,
				 new Class[] {byte.class, Connection.class, String.class, Map.class, char.class, boolean.class});

			__unLockAllMethod = __dataLockingClass.getMethod
				(methodNameUnlockAll,
				 new Class[] {byte.class});

			__unLockAllAsynchronousMethod = __dataLockingClass.getMethod
				(methodNameUnlockAllASync,
				 new Class[] {byte.class, boolean.class});

			__assertLifetimeMethod = __dataLockingClass.getMethod
				(methodNameAssertLifetime,
				 new Class[] {byte.class});

			__getCurrentOwnerMethod = __dataLockingClass.getMethod
				(methodNameGetCurrentOwner,
				 new Class[] {byte.class});

		}
		catch (NoSuchMethodException e)
		{
			__dataLockingClass = null;
			__e = e;
		}
		catch (ClassNotFoundException e)
		{
			__dataLockingClass = null;
			__e = e;
		}

		// __e is non-null here, because only the two catch blocks clear the class.
		if (__dataLockingClass == null)
			throw new JDOFatalDataStoreException("locking not defined", __e);

		// a missing locking service is a fatal error
		try
		{
			// The bound object is the receiver of every reflective call, so it must be an instance
			// of the class loaded above.
			_locking = new InitialContext().lookup(TABLE_LOCKING_JNDI_NAME);
		}
		catch (Exception e)
		{
			throw new JDOFatalDataStoreException("locking not available", e);
		}
	}

    /**
	 * Resolves the SAP store manager behind the given persistence manager.
	 */
	 private SAPStoreManager getSAPStoreManager(PersistenceManager persistenceManager)
	{
		// The casts assume the persistence manager is an SAPJDOConnection whose internal store
		// manager is a StoreManagerAdapter. Anything else fails with ClassCastException.
		PersistenceManagerInternal pm = (PersistenceManagerInternal) ((SAPJDOConnection)persistenceManager).getPMInternal();
		StoreManagerAdapter sma = (StoreManagerAdapter) pm.getStoreManager();
		return sma.getSAPStoreManager();
	}


 	/**
	 * Calls the given locking server method once for every table the
	 * object's class is mapped to, passing the primary key values of the object.
	 */
	private void process(Method method, byte lifetime, SAPStoreManager storeManager, Object object, char mode, Boolean asynchronous)
	{
		// Despite the name oid in the public methods, the argument is the persistence-capable
		// instance itself. Its object id is read here.
		PersistenceCapable pc = (PersistenceCapable) object;
		Class pcClass = pc.getClass();
		Object oid = pc.jdoGetObjectId();

		LockingRequest lr = storeManager.getLockingRequest(pc);

		String[] tableNames;
		Map[] primaryKeyMaps;

		synchronized (lr)
		{
			// Fills lr's per-table key maps with the key field values of oid through its
			// store*Field callbacks. Both arrays are then read under the same monitor as the fill.
			JDOImplHelper.getInstance().copyKeyFieldsFromObjectId(pcClass, lr, oid);
			tableNames = lr.getTableNames();
			primaryKeyMaps = lr.getPrimaryKeyMapNames();
		}

		// one locking call per mapped table
		for (int i = 0; i < tableNames.length; i++)
		{
			// Tables are processed in mapping order. If one call throws, the tables before it have
			// already been handled and are not reverted here.
			try
			{
				// A null flag selects the five-argument server method, and a non-null one is
				// appended as the sixth argument. The flag and the Method passed in must therefore
				// agree.
				if (asynchronous == null)
				{
					invoke(method, new Object[] {new Byte(lifetime), storeManager.getConnection(), tableNames[i], primaryKeyMaps[i], new Character(mode)});
				}
				else
				{
					invoke(method, new Object[] {new Byte(lifetime), storeManager.getConnection(), tableNames[i], primaryKeyMaps[i], new Character(mode), asynchronous });
				}
			}
			catch (JDOFatalUserException e)
			{
				// enhance the message by the OID
				throw new JDOFatalUserException("object locked: " + oid, e.getNestedExceptions());
			}
		}
	}

	private Object invoke(Method method, Object[] arguments)
	{
		try
		{
			// Void server methods return null.
			return method.invoke(_locking, arguments);
		}
		catch (InvocationTargetException e)
		{
			// Runtime exceptions, including all JDO exceptions, pass through unchanged so callers
			// see the server's own type. Checked exceptions and errors are wrapped.
			Throwable targetException = e.getTargetException();
			if (targetException instanceof RuntimeException)
				throw (RuntimeException) targetException;
			else
				throw new SAPJDOLockingException("Lock exception", targetException);
		}
		catch (IllegalAccessException e)
		{
			throw new JDOFatalInternalException("unexcpected exception occured while calling lock server", e);
		}
	}


    /**
      * Locks the given object.<br>
      * @param pm the PM to use for locking.
      * @param oid the object to be locked.
      * @param mode defining the mode of the lock to be set.
      * @exception JDOFatalDataStoreException if performing a rollback on the lock (tx.setRollbackOnly()) is not
      * possible
      */
	public void lock(byte lifetime, PersistenceManager pm, Object oid, char mode) throws JDOUserException, JDOFatalDataStoreException
	{
		// Null is rejected before the cast in getSAPStoreManager.
		if (pm != null)
			lock(lifetime, getSAPStoreManager(pm), oid, mode);
		else
			throw new JDOUserException("PersistenceManager must not be null");
	}

	/**
	 * Locks the given object.<br>
	 *
	 * @param storeManager the store manager to use for locking.
	 * @param oid the object to be locked.
	 * @param mode defining the mode of the lock to be set.
	 * @exception JDOFatalDataStoreException if performing a rollback on the lock (tx.setRollbackOnly()) is not
	 * possible
	 */
	public void lock(byte lifetime, SAPStoreManager storeManager, Object oid, char mode) throws JDOUserException, JDOFatalDataStoreException
	{
		// Null as the flag selects the five-argument form in process().
		process(__lockMethod, lifetime, storeManager, oid, mode, null);
	}

	/**
	 * Unlocks the given object he caller must be the owner of the lock
	 * to be unlocked and the appropriate lock itself must be owned by the caller.
	 * The object is marked for rollback, if no matching lock is
	 * registered and the caller did not create the lock registration or is
	 * not connected the backend storage.
	 * the actual number of locks as requested by
	 * {@link #lock lock()}. Only the caller
	 * can control the lifetime of locks and this using
	 * transactions or the user session understanding.
	 * @param pm the PM to use for locking.
	 * @param oid the object to be unlocked.
	 * @param mode defining the mode of the lock.
	 * @exception JDOFatalDataStoreException
	 *     if performing a rollback on the lock
	 *     (tx.setRollbackOnly()) is not possible.
	 */
	 public void unlock(byte lifetime, PersistenceManager pm, Object oid, char mode) throws JDOFatalDataStoreException
	{
		if (pm != null)
			unlock(lifetime, getSAPStoreManager(pm), oid, mode);
		else
			throw new JDOUserException("PersistenceManager must not be null");
	}

 	/**
	 * Unlocks the given object.
	 * The object is marked for rollback, if no matching lock is
 	 * registered and the caller did not create the lock registration or is
 	 * not connected the backend storage.
	 * the actual number of locks as requested by
	 * {@link #lock lock()}. Only the caller
 	 * can control the lifetime of locks and this using
 	 * transactions or the user session understanding.
	 *
	 * @param storeManager the store manager to use for locking.
	 * @param oid the object to be unlocked.
	 * @param mode defining the mode of the lock.
	 * @exception JDOFatalDataStoreException
	 *     if performing a rollback on the lock
	 *     (tx.setRollbackOnly()) is not possible.
	 */
	public void unlock(byte lifetime, SAPStoreManager storeManager, Object oid, char mode) throws JDOFatalDataStoreException
	{
		process(__unLockMethod, lifetime, storeManager, oid, mode, null);
	}
	  /**
	   * Unlocks the given object.<br>
   	   * ATTENTION: This method can only be called if the special locking mechanism via
   	   * the lock server is used, not if the standarad JDO locking mechanism is used
   	   * for which using this method is not applicable!<br>
	   * The object is marked for rollback, if no matching lock is
	   * registered and the caller did not create the lock registration or is
	   * not connected the backend storage.
	   * the actual number of locks as requested by
	   * {@link #lock lock()}. Only the caller
	   * can control the lifetime of locks and this using
	   * transactions or the user session understanding.
	   * @param pm
	   * @param oid the object to be unlocked.
	   * @param mode defining the mode of the lock.
	   * @param asynchronous for lifetime transaction is only supported for non-cumalative locks.
       *    An async unlocking returns immediately and the unlocking is done in the background.
       * @exception JDOFatalDataStoreException if performing a rollback on the lock (tx.setRollbackOnly()) is not
       *     possible
	   */
	  public void unlock(byte lifetime, PersistenceManager pm, Object oid, char mode, boolean asynchronous)
	  	throws JDOFatalDataStoreException
	  {
		if (pm == null)
			throw new JDOUserException("PersistenceManager must not be null");

		  unlock(lifetime, getSAPStoreManager(pm), oid, mode, asynchronous);
	  }
	/**
	 * Unlocks the given object.
   	 * ATTENTION: This method can only be called if the special locking mechanism via
   	 * the lock server is used, not if the standarad JDO locking mechanism is used
   	 * for which using this method is not applicable!<br>
	 * The object is marked for rollback, if no matching lock is
	 * registered and the caller did not create the lock registration or is
	 * not connected the backend storage.
	 * the actual number of locks as requested by
	 * {@link #lock lock()}. Only the caller
	 * can control the lifetime of locks and this using
	 * transactions or the user session understanding.
	 *
 	 * @param storeManager 	the store manager to use for locking.
	 * @param oid 			the object to be unlocked.
	 * @param mode 			defining the mode of the lock.
	 *
	 * @exception JDOFatalDataStoreException
	 *     if performing a rollback on the lock
	 *     (tx.setRollbackOnly()) is not possible.
	 */
	public void unlock(byte lifetime, SAPStoreManager storeManager, Object oid, char mode, boolean asynchronous)
		throws JDOFatalDataStoreException
	{
		// The wrapped flag selects the six-argument form in process().
		process(__unLockAsynchronousMethod, lifetime, storeManager, oid, mode, new Boolean(asynchronous));
	}

	/**
	 * Unlocks all objects owned by the caller according to his
	 * {@link #getCurrentOwner getCurrentOwner()}.<br>
	 * Caution should be used in multi-threaded environments, in
	 * which only a part of the locks to be unlocked by the calling
	 * thread will be asked to be unlocked.
	 *
	 * @exception JDOFatalDataStoreException
	 *     if performing a rollback on the lock
	 *     (tx.setRollbackOnly()) is not possible.
	 */
	public void unlockAll(byte lifetime) throws JDOFatalDataStoreException
	{
		// No store manager or connection is passed. The server selects the locks by the caller's
		// current owner.
		invoke(__unLockAllMethod, new Object[] {new Byte(lifetime)});
	}

	/**
   * Unlocks all objects owned by the caller according to his
	 * {@link #getCurrentOwner getCurrentOwner()}.<br>
   * ATTENTION: This method can only be called if the special locking mechanism via
     * the lock server is used, not if the standarad JDO locking mechanism is used
     * for which using this method is not applicable!<br>
	 * Caution should be used in multi-threaded environments, in
	 * which only a part of the locks to be unlocked by the calling
	 * thread will be asked to be unlocked.
	 * @param lifetime
	 * @param asynchronous for lifetime transaction is only supported for non-cumalative locks.
	 *            An async unlocking returns immediately and the
	 *            unlocking is done in the background.
	 * @exception JDOFatalDataStoreException
	 *     if performing a rollback on the lock
	 *     (tx.setRollbackOnly()) is not possible.
	 *
	 */
	public void unlockAll(byte lifetime, boolean asynchronous) throws JDOFatalDataStoreException
	{
		invoke(__unLockAllAsynchronousMethod, new Object[] {new Byte(lifetime), new Boolean(asynchronous)});
	}


	/**
   * Asserts the lifetime, that is, it checks for the correct association
	 * between a persistence manager and a database connection at the current time.
	 * In other words: It tests whether the lifetime of this locking handle
   * has not expired yet.
   * ATTENTION: This method can only be called if the special locking mechanism via
     * the lock server is used, not if the standarad JDO locking mechanism is used
     * for which using this method is not applicable!<br>
	 * The user should also use this method to gather whether he  is
	 * connected to the backend storage <B>now</B> and hence the state is
	 * strongly connected to the user.
	 * @param lifetime
	 * @exception JDOFatalDataStoreException if a locking facility handle
	 * on this locking id not exists or the connection relations of a said
	 * transaction at this time does not match.
	 */
	public void assertLifetime(byte lifetime) throws JDOFatalDataStoreException
	{
		invoke(__assertLifetimeMethod, new Object[] {new Byte(lifetime)});
	}


	/**
   * Method yielding the calling user's current "lock owner".
   * ATTENTION: This method can only be called if the special locking mechanism via
     * the lock server is used, not if the standarad JDO locking mechanism is used
     * for which using this method is not applicable!<br>
	 * The user should also use this method for gathering whether he  is
	 * connected to the backend storage <B>now</B> and hence the state is
	 * strongly connected to the user.
	 *
	 * @param lifetime
	 * @return String which identifies the owner of a transaction this is
	 * checked against during transaction repetition
	 *
	 * @exception JDOFatalDataStoreException if a locking facility handle
	 * on this locking id not exists or the connection relations of a said
	 * transaction at this time does not match
	 */
	public String getCurrentOwner(byte lifetime) throws JDOFatalDataStoreException
	{
		// The server's result is cast unchecked, so a non-String result raises ClassCastException.
		return (String)invoke(__getCurrentOwnerMethod, new Object[] {new Byte(lifetime)});
	}

}
