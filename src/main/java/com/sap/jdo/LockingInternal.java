package com.sap.jdo;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalUserException;

/**
 * This interface is the common interface internally used for local
 * locking of objects.<BR>
 *
 * For more information on locking, see the
 * {@link Locking Locking interface}.
 *
 * @see Locking
 *
 */
public interface LockingInternal extends Locking
{
	/** 
	  * Locks the given object.<br>
  	  * ATTENTION: This method can only be called if the special locking mechanism via
      * the lock server is used, not if the standarad JDO locking mechanism is used
      * for which using this method is not applicable!<br>
	  * @param mode defining the mode of the lock to be set.
	  * @param oid the object to be locked.
	  * @param storeManager the store manager to use for locking.
	  * @exception JDOFatalDataStoreException if performing a rollback
	  *     on the lock (tx.setRollbackOnly()) is not possible.
	  */
	public void lock(byte lifetime, SAPStoreManager storeManager, Object oid, char mode) throws JDOFatalUserException, JDOFatalDataStoreException;
	
	/**
	 * Unlocks the given object he caller must be the owner of the lock
	 * to be unlocked and the appropriate lock itself must be owned by the caller.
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
	 *
	 */
	public void unlock(byte lifetime, SAPStoreManager storeManager, Object oid, char mode) throws JDOFatalDataStoreException;
 
	/**
	 * Unlocks the given object he caller must be the owner of the lock
	 * to be unlocked and the appropriate lock itself must be owned by the caller.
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
	 * @param lifetime
     * @param storeManager the store manager to use for locking.
     * @param oid the object to be unlocked.
     * @param mode defining the mode of the lock.
     * @param asynchronous for lifetime transaction is only supported for non-cumalative locks.
	 *              An async unlocking returns immediately and the unlocking is done in the background.
     * @exception JDOFatalDataStoreException if performing a rollback on the lock (tx.setRollbackOnly()) is not
     *     possible.
     *
     **/
	public void unlock(byte lifetime, SAPStoreManager storeManager, Object oid, char mode, boolean asynchronous)
		throws JDOFatalDataStoreException;
}
