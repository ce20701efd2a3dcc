/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

import javax.transaction.Synchronization;

/** JDO 1.0 member set exactly (no setRollbackOnly). */
public interface Transaction {
    void begin();
    void commit();
    void rollback();
    boolean isActive();

    void setNontransactionalRead(boolean nontransactionalRead);
    boolean getNontransactionalRead();
    void setNontransactionalWrite(boolean nontransactionalWrite);
    boolean getNontransactionalWrite();
    void setRetainValues(boolean retainValues);
    boolean getRetainValues();
    void setRestoreValues(boolean restoreValues);
    boolean getRestoreValues();
    void setOptimistic(boolean optimistic);
    boolean getOptimistic();

    void setSynchronization(Synchronization sync);
    Synchronization getSynchronization();
    PersistenceManager getPersistenceManager();
}
