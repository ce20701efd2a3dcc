package com.sap.jdo;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;

/**
 * This interface is the common interface for local and remote
 * locking of objects.<BR>
 *
 * The following lock modes are distinguished:<BR>
 * <UL>
 *   <LI>S - SHARED</LI>
 *   <LI>E - EXCLUSIVE_CUMULATIVE</LI>
 *   <LI>X - EXCLUSIVE_NONCUMULATIVE</LI>
 * </UL>
 * Shared locks are cumulated, that is more than one owner can acquire
 * a shared lock for the same object and the object remains locked
 * until the last owner unlocks it.<BR>
 *
 * The EXCLUSIVE_CUMULATIVE lock is non-shared, that is, only one owner
 * can acquire this kind of lock for the same object. This lock is
 * cumulated, that is, only the last owner to unlock it will make it
 * available again or when unlocking the lock, the user has to owner
 * the matching lock for this object and this kind of lock.<BR>
 *
 * A lock is owned by a certain persistence manager
 * and its connection to the back-end storage, thus being
 * effective either during the lifetime of the
 * transaction or during the whole user session.<BR>
 *
 * In order to verify the lifetime of a lock, a user can validate the
 * lifetime by calling the {@link #assertLifetime assertLifetime()}
 * method. In case of a non-valid lifetime a
 * {@link javax.jdo.JDOFatalDataStoreException} is thrown.<BR>
 *
 * If an owner is unsure who is holding a lock, the current lock
 * owners can be queried using the
 * {@link #getCurrentOwner getCurrentOwner()} method.<BR>
 *
 * <B>ATTENTION:</B><I>This is only valid if the special locking mechanism via
 * the lock server is used, not if the standarad JDO locking mechanism is used
 * for which using the above methods is not applicable!</I><BR>
 */
public interface Locking
{
    /** a shared, cumulative lock */
    public static final char MODE_SHARED = 'S';
    /** an exclusive, cumulative lock */
    public static final char MODE_EXCLUSIVE_CUMULATIVE = 'E';
	/** an exclusive, non-cumulative lock */
	public static final char MODE_EXCLUSIVE_NONCUMULATIVE = 'X';

	// =========================================================================
    // wildcard character definition
	// =========================================================================
	/**the character denoting one character in a pattern to be replaced*/
	public static final char WILDCARD_CHARACTER_SINGLE = 	'@';
	/**The character denoting zero or multiple characters in a pattern to be replaced */
	public static final char WILDCARD_CHARACTER_MULTI = 	'*';

	/**The character to be used for filling up key values to consist of more than one value. */
	public static final char FILL_CHARACTER = ' ';

    /** the transaction-based lifetime of the lock */
    public static final byte LIFETIME_TRANSACTION = 1;

    /** the user-session-based lifetime of the lock */
    public static final byte LIFETIME_USERSESSION = 2;

    /** Locks the given object.<br>
     * ATTENTION: This method can only be called if the special locking mechanism via
     * the lock server is used, not if the standarad JDO locking mechanism is used
     * for which using this method is not applicable!<br>
     * @param lifetime
     * @param pm the persistence manager to use for locking.
     * @param oid the object to be locked.
     * @param mode defining the mode of the lock to be set.
     * @exception JDOUserException if the lock could not successfully be acquired.
     * In this case the user might retry
     * @exception JDOFatalDataStoreException if performing a rollback on the lock (tx.setRollbackOnly()) is not
     * possible
     */
    public void lock(
	byte lifetime,  PersistenceManager pm, Object oid, char mode )
	    throws JDOUserException, JDOFatalDataStoreException;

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
     * @param lifetime
     * @param pm the persistence manager to use for locking.
     * @param oid the object to be unlocked.
     * @param mode defining the mode of the lock.
     * @exception JDOFatalDataStoreException if performing a rollback on the lock (tx.setRollbackOnly()) is not
     *     possible.
     *
     **/
    public void unlock(byte lifetime, 
    	    PersistenceManager pm,  Object oid, char mode )
		throws JDOFatalDataStoreException;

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
     * @param lifetime
     * @param pm the persistence manager to use for locking.
     * @param oid the object to be unlocked.
     * @param mode defining the mode of the lock.
      * @param asynchronous for lifetime transaction is only supported for non-cumalative locks.
          An async unlocking returns immediately and the unlocking is done in the background.
       * @exception JDOFatalDataStoreException if performing a rollback on the lock (tx.setRollbackOnly()) is not
      *     possible.
      *
      **/
     public void unlock(byte lifetime, 
     	    PersistenceManager pm,  Object oid, char mode, boolean asynchronous)
 		throws JDOFatalDataStoreException;

    /**
     * Unlocks all objects owned by the caller according to his
	 * {@link #getCurrentOwner getCurrentOwner()}.<br>
     * ATTENTION: This method can only be called if the special locking mechanism via
     * the lock server is used, not if the standarad JDO locking mechanism is used
     * for which using this method is not applicable!<br>
	 * Caution should be used in multi-threaded environments, in
	 * which only a part of the locks to be unlocked by the calling
	 * thread will be asked to be unlocked.
     * @exception JDOFatalDataStoreException if performing a rollback on the lock (tx.setRollbackOnly()) is not
     *     possible.
     */
    public void unlockAll(byte lifetime) throws JDOFatalDataStoreException;
    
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
          *    An async unlocking returns immediately and the unlocking is done in the background.
     * @exception JDOFatalDataStoreException if performing a rollback on the lock (tx.setRollbackOnly()) is not
     *     possible.
     */
     public void unlockAll(byte lifetime, boolean asynchronous) throws JDOFatalDataStoreException;
 

     /**
     * Asserts the lifetime, that is, it checks for the correct association
     * between a persistence manager and a database Connection at the current time.
     * In other words: It tests whether the lifetime of this locking handle has not expired yet.
     * ATTENTION: This method can only be called if the special locking mechanism via
     * the lock server is used, not if the standarad JDO locking mechanism is used
     * for which using this method is not applicable!<br>
     * The user should also use this method to gather whether he  is connected to the backend storage <B>now</B> and hence
     * the state is strongly connected to the user.
     * @exception JDOFatalDataStoreException if a locking facility handle on this locking id
     * not exists or the Connection relations of a said
     * transaction at this time does not match.
     */
    public void assertLifetime(byte lifetime) throws JDOFatalDataStoreException;

    /**
     * Method yielding the calling user's current "lock owner".
     * ATTENTION: This method can only be called if the special locking mechanism via
     * the lock server is used, not if the standarad JDO locking mechanism is used
     * for which using this method is not applicable!<br>
     * The user should also use this method for gathering whether he  is connected to the backend storage
     * <B>now</B> and hence the state is strongly connected to the user.
     * @param lifetime specifying the lifetime of the lock owner
     * @return String which identifies the owner of a transaction this is checked against
     * during transaction repetition
     * @exception JDOFatalDataStoreException if a locking facility handle on this locking id
     * not exists or the Connection relations of a said
     * transaction at this time does not match.
     */
    public String getCurrentOwner(byte lifetime) throws JDOFatalDataStoreException;
}
