package com.sap.jdo.jca.spi;

import com.sap.jdo.EJBHelper;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.common.ExtendedTransaction;
import com.sap.tc.logging.Location;

import java.util.Hashtable;
import java.util.Properties;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManagerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * EJBHelper implementation used in the EJB environment.
 */
public class SAPJDOEJBHelper implements EJBHelper {
    /**
     * The class is cached in sapJdoEjbHelperClass while the static fields are still being
     * initialized. This works only because the cache fields below have no initializers. An
     * explicit "= null" there would run later and wipe the value stored here.
     */
    private final static Location LOCATION = Location.getLocation(SAPJDOEJBHelper.sapJdoEjbHelperClass==
                                       null?
                                       (sapJdoEjbHelperClass=
                                       loadClass("com.sap.jdo.jca.spi.SAPJDOEJBHelper")):
                                       SAPJDOEJBHelper.sapJdoEjbHelperClass
                                       );
    private boolean _bePath;
    private boolean _beDebug;
    private boolean _beInfo;
    public final static String JNDI_NAME_OF_TRANSACTIONMANAGER = "TransactionManager";

    /**
     * The map is static, so every helper instance shares it. Keys are Properties objects, which
     * compare by content, so equal property sets map to the same factory. Hashtable rejects a null
     * key, so a null properties argument throws NullPointerException.
     */
    private static Hashtable _persistenceManagerFactories = new Hashtable();
    /**
     * The manager is looked up once per instance and then reused. It stays null after a failed
     * lookup, so the next call tries again.
     */
    private TransactionManager _transactionManager; // provide lazy lookup of the transaction manager

    /**
     * Returns a persistence manager factory for the specified properties.
     * @param properties with which to obtain a unique factory
     */
    public PersistenceManagerFactory getPersistenceManagerFactory(Properties properties){
        return (PersistenceManagerFactory)_persistenceManagerFactories.get(properties);
    }


    /**
     * Looks up the UserTransaction from JNDI.
     * @return the user transaction, or null if the lookup fails
     */

    public UserTransaction getUserTransaction() {
        String METHOD = "getUserTransaction()";
        _bePath  = LOCATION.bePath();
        _beDebug = LOCATION.beDebug();
        _beInfo  = LOCATION.beInfo();
        if (_bePath) { LOCATION.entering(METHOD); }
        try {
            Hashtable env = new Hashtable();
            env.put("domain", "true");
            Context ctx = new InitialContext(env);
            Object obj;
            try {
                obj = ctx.lookup("UserTransaction");
            } finally {
                ctx.close();
            }
            // loadClass throws an Error, not a NamingException, so a missing class escapes this
            // catch.
            UserTransaction ut = (UserTransaction) PortableRemoteObject.narrow(obj, userTransactionClass==null? (userTransactionClass=loadClass("javax.transaction.UserTransaction")): userTransactionClass);
            if (_beDebug) { LOCATION.debugT(METHOD, "user transaction is: {0}.", new Object[] { ut } ); }
            if (_bePath) {
                LOCATION.exiting(); // exiting METHOD
            }
            return ut;
        } catch (NamingException lookup) {
            LOCATION.catching(METHOD, lookup);
            // On failure the caller gets null and the exit is not traced.
            return null;
        }
    } // getUserTransaction()

    /**
     * Returns the current transaction of the transaction manager, which is
     * looked up from JNDI on first use.
     * @return the current transaction, or null if it cannot be obtained
     */

    public Transaction getTransaction() {
        Transaction t = null;
        String METHOD = "getTransaction()";
        _bePath  = LOCATION.bePath();
        _beInfo = LOCATION.beInfo();
        _beDebug = LOCATION.beDebug();
        if (_bePath) { LOCATION.entering(METHOD); }
        try {
            if (_transactionManager == null) {
                Context ctx = new InitialContext();
                Object obj = ctx.lookup(JNDI_NAME_OF_TRANSACTIONMANAGER);
                _transactionManager = (TransactionManager) PortableRemoteObject.narrow(obj, transactionManagerClass==null? (transactionManagerClass=loadClass("javax.transaction.TransactionManager")): transactionManagerClass);
            }
            t = _transactionManager.getTransaction();
            if (_beDebug) { LOCATION.debugT(METHOD, "Transaction context is: {0}.", new Object[] { t } ); }
            if (_bePath) {
                LOCATION.exiting(); // exiting METHOD
            }
            return t;
        } catch (Exception th) {
            LOCATION.catching(METHOD,th);
            return null;
        }
    } // getTransaction()


    /**
     * Returns the JTA transaction status unchanged.
     * @param status actual implementation specific value obtained from specific transaction object
     * @return the same status value
     */
    public int translateStatus(int status) {
        // Callers receive the javax.transaction.Status codes unchanged.
        return status;
    }

    /**
     * Returns the cached factory with the same properties as the given one;
     * if none is cached yet, the given factory is cached and returned.
     *
     * @param pmf the factory to look up or cache
     * @return the cached factory for the properties of pmf
     */
    public PersistenceManagerFactory replacePersistenceManagerFactory(PersistenceManagerFactory pmf) {
        _beInfo = LOCATION.beInfo ( );
        // The factory's own properties are the key. The first factory registered for a property
        // set wins, and later equal ones are replaced by it.
        PersistenceManagerFactory found;
        synchronized (_persistenceManagerFactories) {
            found = getPersistenceManagerFactory(pmf.getProperties());
            if (found == null) {
                _persistenceManagerFactories.put(pmf.getProperties(), pmf);
                found = pmf;
            }
        }
        if (_beInfo) {
            String METHOD = "replacePersistenceManagerFactory(PersistenceManagerFactory)";
            // True means an earlier cached factory is returned instead of the argument.
            LOCATION.infoT(METHOD, "replaced = ", new Object[] { new Boolean(found!=pmf) });
            LOCATION.infoT(METHOD, "replaced = ", new Object[] { pmf } );
            LOCATION.infoT(METHOD, "replaced = ", new Object[] { found } );
        }
        return found;
    }


    /**
     * Does not enlist anything.
     *
     * @param component a user JDO element
     * @return always null
     */
    public Object enlistBeforeCompletion(Object component){
        // Null tells the caller that nothing was enlisted. delistBeforeCompletion accepts that
        // null and ignores it.
        return null;
    }

    /**
     * Does nothing.
     *
     * @param im the object returned by enlistBeforeCompletion
     */
    public void delistBeforeCompletion(Object im) {/* empty method */ };

    public void registerOnActiveJTATransaction(PersistenceManagerInternal pmi) {
        String METHOD = "registerOnActiveJTATransaction(PersistenceManagerInternal)";
        _bePath = LOCATION.bePath();
        _beDebug = LOCATION.beDebug();
        _beInfo = LOCATION.beInfo();
        if (_bePath) {
            LOCATION.entering(METHOD,new Object[] { pmi } );
        }
        // The cast requires currentTransaction to return an ExtendedTransaction; any other type
        // throws ClassCastException.
        ExtendedTransaction jdoTA = (ExtendedTransaction) pmi.currentTransaction();
        // if there is already an synchronized JDO transaction skip this code
        // otherwise, if a JTA transaction exists in a valid state then synchronize the JDO transaction with it.
        if (! jdoTA.isSynchronizedWithServerTransaction() ) {
            // Null means either that no transaction is bound to the thread or that the lookup
            // failed. In both cases the JDO transaction stays unsynchronized.
            Transaction serverTA = getTransaction();
            // if there is no JTA transaction we will continue with a JDO transaction NOT synchronized with a JTA one.
            if (serverTA != null) {
                // jta ta is != null
                int serverTAStatus;
                try {
                    serverTAStatus = serverTA.getStatus();
                }
                catch (SystemException sExc) {
                    LOCATION.catching(METHOD, sExc);
                    JDOFatalInternalException jdoExc = new JDOFatalInternalException("SAPJDOEJBHelper.registerOnActiveJTATransaction(PersistenceManagerInternal pmi): catched SystemException. ", sExc);
                    LOCATION.throwing(METHOD, jdoExc);
                    throw jdoExc;
                } // catch (SystemException sExc)
                // Any status other than ACTIVE, such as marked for rollback or committing, is
                // treated as fatal. Only an active JTA transaction may be joined.
                if (serverTAStatus == javax.transaction.Status.STATUS_ACTIVE) {
                    // jta is active
                    jdoTA = (ExtendedTransaction) pmi.currentTransaction();
                    // A JDO transaction that is already active is left alone and is not marked as
                    // synchronized. The next call then repeats this check.
                    if (! jdoTA.isActive() ) {
                        // jdo ta is not active
                        jdoTA.begin(serverTA);
                        // The flag is set only after begin succeeds. If begin throws, the next
                        // call tries to synchronize again.
                        jdoTA.setSynchronizedWithServerTransaction(true);
                        if (_beInfo) {
                            LOCATION.infoT(METHOD,
                                           "PersistenceManagerInternal{0}s TransactionImpl{1} now synchronized with JTA transaction {2}.",
                                           new Object[] {new Integer(System.identityHashCode(pmi)),
                                           new Integer(System.identityHashCode(jdoTA)),serverTA} );
                        }
                    } // if ( ! jdoTA.isActive() )
                } // if (serverTAStatus == javax.transaction.Status.STATUS_ACTIVE)
                else {
                    JDOFatalInternalException jdoExc = new JDOFatalInternalException(
                                                               new StringBuffer("SAPJDOEJBHelper.registerOnActiveJTATransaction(PersistenceManagerInternal")
                                                               .append (new Integer(System.identityHashCode(pmi)))
                                                               .append ("): JTA transaction is not in status ACTIVE!").toString());
                    LOCATION.throwing(METHOD, jdoExc);
                    throw jdoExc;
                } // else
            } // if (serverTA != null)
        } // if (! jdoTA.isSynchronizedWithServerTransaction() )
        else
        {
            // JDO transaction is already synchronized
            if (_beInfo) {
                LOCATION.infoT(METHOD,
                               "PersistenceManagerInternal{0}s TransactionImpl{1} already synchronized with JTA transaction.",
                               new Object[] {new Integer(System.identityHashCode(pmi)),
                               new Integer(System.identityHashCode(jdoTA))} );
            }
        }
        if (_bePath) {
            LOCATION.exiting(); // exiting METHOD
        }
    } // public void registerOnActiveJTATransaction(PersistenceManagerInternal pmi)

     // loads a class by name, turning a missing class into a NoClassDefFoundError
     static Class loadClass(String className) {
        try {
             // Wrapping the checked exception in an Error lets this method be called from field
             // initializers and expressions.
             return Class.forName(className);
        } catch (ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
     }

     /**
      * These fields must stay without initializers. LOCATION's initializer assigns
      * sapJdoEjbHelperClass before this declaration is reached, and an initializer here would
      * overwrite that value.
      */
     static Class userTransactionClass;
     static Class transactionManagerClass;
     static Class sapJdoEjbHelperClass;

} // end of class SAPJDOEJBHelper
