/*
 * Tracks the transaction state of one persistence manager and drives its connector through begin,
 * flush and commit or rollback. Local commit() and rollback() call the connector directly. The JTA
 * form of begin instead registers a synchronization that runs the same flush before completion,
 * then commits or rolls back afterwards. Only complete() moves status out of ACTIVE, and it
 * notifies the persistence manager before the user synchronization.
 */
package com.sap.jdo.common;

import com.sap.jdo.Connector;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * The transaction of one PersistenceManagerImpl, demarcated on the connector of its store manager.
 * Its status follows javax.transaction.Status: NO_TRANSACTION before the first begin, ACTIVE
 * (MARKED_ROLLBACK when the connector is set rollback only) until completion, then COMMITTED or
 * ROLLEDBACK until the next begin. A commit that fails is rolled back.
 */
public class TransactionImpl implements ExtendedTransaction {

  private final PersistenceManagerImpl pm;

  private boolean optimistic;
  private boolean retainValues;
  private boolean restoreValues;
  private boolean nontransactionalRead;
  private boolean nontransactionalWrite;

  private int status = Status.STATUS_NO_TRANSACTION;

  /**
   * True only while commit() runs its flush, its connector commit and any rollback after a
   * failure. The finally block clears it even when these throw, and the JTA path never sets it.
   */
  private boolean committing = false;

  private Synchronization synchronization;

  private Synchronization jcaSynchronization;

  /**
   * This class only clears it, when the JTA transaction completes; everywhere else it is set
   * through the setter.
   */
  private boolean synchronizedWithServerTransaction = false;

  /**
   * Hands the callbacks on to the JCA synchronization, if one is set.
   */
  private final Synchronization ownSynchronization = new Synchronization() {
    public void beforeCompletion() {
      if (jcaSynchronization != null) {
        jcaSynchronization.beforeCompletion();
      }
    }

    public void afterCompletion(int status) {
      if (jcaSynchronization != null) {
        jcaSynchronization.afterCompletion(status);
      }
    }
  };

  /**
   * The option flags are copied from the factory once, so later changes on the factory do not
   * reach this transaction.
   */
  TransactionImpl(PersistenceManagerImpl pm, PersistenceManagerFactoryImpl pmf) {
    this.pm = pm;
    optimistic = pmf.getOptimistic();
    retainValues = pmf.getRetainValues();
    restoreValues = pmf.getRestoreValues();
    nontransactionalRead = pmf.getNontransactionalRead();
    nontransactionalWrite = pmf.getNontransactionalWrite();
  }

  private Connector connector() {
    return pm.getConnector();
  }

  boolean insideCommit() {
    return committing;
  }

  public void begin() {
    pm.assertIsOpen();
    // Only ACTIVE is refused, so begin is allowed again after COMMITTED or ROLLEDBACK. Status is
    // set only after the connector begin returns, so a failing connector begin leaves the status
    // unchanged.
    if (isActive()) {
      throw new JDOUserException("The transaction is already active.");
    }
    connector().begin(optimistic);
    status = Status.STATUS_ACTIVE;
  }

  /**
   * The JTA transaction's completion flushes and then commits or rolls back this transaction,
   * and tells the JCA synchronization.
   */
  public void begin(javax.transaction.Transaction jtaTransaction) {
    begin();
    try {
      jtaTransaction.registerSynchronization(new Synchronization() {
        public void beforeCompletion() {
          beforeCommit();
          ownSynchronization.beforeCompletion();
        }

        public void afterCompletion(int jtaStatus) {
          synchronizedWithServerTransaction = false;
          if (jtaStatus == Status.STATUS_COMMITTED) {
            // The flush already ran in beforeCompletion, so only the connector commit and the
            // status change remain.
            connector().commit();
            complete(true);
          }
          else {
            // rollback() asserts ACTIVE, so it relies on status still being ACTIVE when the JTA
            // transaction completes.
            rollback();
          }
          ownSynchronization.afterCompletion(jtaStatus);
        }
      });
    }
    catch (Exception e) {
      // If registration fails, the transaction that was just begun is rolled back so that it does
      // not stay ACTIVE with no completion callback.
      rollback();
      throw new JDOFatalInternalException("Cannot synchronize with the JTA transaction.", e);
    }
  }

  public void commit() {
    assertActive();
    // Set before beforeCommit so that code reached from the flush sees insideCommit() as true.
    committing = true;
    try {
      beforeCommit();
      connector().commit();
    }
    catch (RuntimeException e) {
      // A failure in the flush or the connector commit ends as ROLLEDBACK and the original
      // exception is rethrown. If rollback itself throws, its exception replaces the original.
      rollback();
      throw e;
    }
    finally {
      committing = false;
    }
    // Reached only when the commit succeeds, after committing has been cleared.
    complete(true);
  }

  public void rollback() {
    assertActive();
    try {
      connector().rollback();
    }
    finally {
      // Runs in finally, so status leaves ACTIVE even when the connector rollback throws.
      complete(false);
    }
  }

  /**
   * The user synchronization runs first, so changes it makes are still flushed. The connector's
   * beforeCompletion runs last, after the flush.
   */
  private void beforeCommit() {
    if (synchronization != null) {
      synchronization.beforeCompletion();
    }
    pm.flush();
    connector().beforeCompletion();
  }

  private void complete(boolean commit) {
    // For example, complete(false) stores ROLLEDBACK and passes the same code to afterCompletion.
    int completed = commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK;
    status = completed;
    pm.afterCompletion(commit);
    if (synchronization != null) {
      synchronization.afterCompletion(completed);
    }
  }

  private void assertActive() {
    if (!isActive()) {
      throw new JDOUserException("The transaction is not active.");
    }
  }

  public boolean isActive() {
    return status == Status.STATUS_ACTIVE;
  }

  public int getStatus() {
    // MARKED_ROLLBACK is computed here and never stored, and the connector is queried only while
    // the transaction is ACTIVE.
    if (isActive() && connector().getRollbackOnly()) {
      return Status.STATUS_MARKED_ROLLBACK;
    }
    return status;
  }

  public void setOptimistic(boolean optimistic) {
    // The connector receives this flag at begin, so changing it mid-transaction would have no
    // effect.
    if (isActive()) {
      throw new JDOUserException("Optimistic cannot be changed in an active transaction.");
    }
    this.optimistic = optimistic;
  }

  public boolean getOptimistic() {
    return optimistic;
  }

  public void setRetainValues(boolean retainValues) {
    this.retainValues = retainValues;
  }

  public boolean getRetainValues() {
    return retainValues;
  }

  public void setRestoreValues(boolean restoreValues) {
    this.restoreValues = restoreValues;
  }

  public boolean getRestoreValues() {
    return restoreValues;
  }

  public void setNontransactionalRead(boolean nontransactionalRead) {
    this.nontransactionalRead = nontransactionalRead;
  }

  public boolean getNontransactionalRead() {
    return nontransactionalRead;
  }

  public void setNontransactionalWrite(boolean nontransactionalWrite) {
    this.nontransactionalWrite = nontransactionalWrite;
  }

  public boolean getNontransactionalWrite() {
    return nontransactionalWrite;
  }

  public void setSynchronization(Synchronization synchronization) {
    this.synchronization = synchronization;
  }

  public Synchronization getSynchronization() {
    return synchronization;
  }

  public PersistenceManager getPersistenceManager() {
    return pm.getCurrentWrapper();
  }

  public boolean isSynchronizedWithServerTransaction() {
    return synchronizedWithServerTransaction;
  }

  public void setSynchronizedWithServerTransaction(boolean synchronizedWithServerTransaction) {
    this.synchronizedWithServerTransaction = synchronizedWithServerTransaction;
  }

  public void setJcaSynchronization(Synchronization jcaSynchronization) {
    this.jcaSynchronization = jcaSynchronization;
  }

  public Synchronization getJcaSynchronization() {
    return jcaSynchronization;
  }

  public Synchronization getOwnSynchronization() {
    return ownSynchronization;
  }
}
