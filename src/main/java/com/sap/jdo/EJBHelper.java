package com.sap.jdo;

import javax.transaction.Transaction;

/**
 * The environment-specific part of the runtime inside an EJB container: access to the container's
 * JTA transaction and the joining of a persistence manager to it. Registered with EJBImplHelper.
 */
public interface EJBHelper
{
   /**
    * The JTA transaction of the calling thread, or null if there is none.
    */
   public Transaction getTransaction();

   /**
    * Synchronizes the persistence manager's transaction with the active JTA transaction, if any.
    */
   public void registerOnActiveJTATransaction(PersistenceManagerInternal pmi);
}
