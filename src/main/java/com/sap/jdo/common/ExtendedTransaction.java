package com.sap.jdo.common;

import javax.jdo.Transaction;
import javax.transaction.Synchronization;

/**
 * The transaction of a PersistenceManager as the JCA adapter uses it: status codes of
 * javax.transaction.Status, a synchronization of the adapter, a synchronization of its own that
 * hands the callbacks on to the adapter's, and a begin that joins a JTA transaction.
 */
public interface ExtendedTransaction
   extends Transaction
{
   /**
    * Begins this transaction and completes it together with the given JTA transaction.
    */
   public void begin(javax.transaction.Transaction jtaTransaction);

   public int getStatus();

   public boolean isSynchronizedWithServerTransaction();

   public void setSynchronizedWithServerTransaction(boolean synchronizedWithServerTransaction);

   public void setJcaSynchronization(Synchronization jcaSynchronization);

   public Synchronization getJcaSynchronization();

   public Synchronization getOwnSynchronization();
}
