/*
 * Adapts the JDO transaction of a managed connection's persistence manager to the connector
 * LocalTransaction contract. begin takes the persistence manager from the connection and starts
 * its transaction; commit checks the status and wraps the commit in that transaction's own
 * Synchronization callbacks; rollback undoes it. The fields _pm and _transactionStarted carry
 * state between calls, so each commit or rollback must follow a begin. Any JDOException is
 * rethrown as a NestedResourceException.
 */
package com.sap.jdo.jca.spi;

import com.sap.jdo.common.ExtendedTransaction;
import com.sap.jdo.jca.NestedResourceException;
import com.sap.tc.logging.Location;

import javax.jdo.JDOException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.Status;
import javax.transaction.Synchronization;

public class SAPJDOServerLocalTransaction implements LocalTransaction {

   private SAPJDOManagedConnection   _managedConnection;

   /**
    * Holds the persistence manager captured by begin; it is reset to null after a successful
    * commit or rollback.
    */
   private PersistenceManager _pm = null;
   /**
    * Guards call order: true only from a successful begin until a successful commit or rollback.
    */
   private boolean  _transactionStarted = false;

   private static final Location LOCATION = Location.getLocation(SAPJDOServerLocalTransaction.class);
   
   /**
    * Constructor.
    * @param managedConnection The managed connection which controlls the connection of this local transaction.
    * @throws ResourceException
    */
   public SAPJDOServerLocalTransaction(SAPJDOManagedConnection managedConnection) throws ResourceException {
      final String METHOD = "<init>(SAPJDOManagedConnection managedConnection)";
      LOCATION.entering(METHOD, new Object[]{managedConnection});
      
      _managedConnection = managedConnection;
      
      // Identity hash codes let log lines tie this instance to its managed connection.
      LOCATION.debugT(METHOD, "SAPJDOServerLocalTransaction{0}.SAPJDOServerLocalTransaction(SAPJDOManagedConnection{1})", 
                               new Object[]{new Integer(System.identityHashCode(this)),
                                            new Integer(System.identityHashCode(_managedConnection))});
                                                                                     
      LOCATION.exiting();
   }

    /**
     * @throws ResourceException
     */
   public void begin() throws ResourceException {
      final String METHOD = "begin()";
      LOCATION.entering(METHOD);
      
      // A second begin without a commit or rollback in between is rejected.
      if (_transactionStarted) throw new ResourceException("The transaction has already been started");
      
      try {

         LOCATION.debugT(METHOD, "SAPJDOServerLocalTransaction{0}.begin() _managedConnection = {1}", 
                                  new Object[]{new Integer(System.identityHashCode(this)),
                                               new Integer(System.identityHashCode(_managedConnection))});
                                               
         // The field is read directly here, and rollback later uses this captured reference.
         _pm = _managedConnection._persistenceManager;

         _pm.currentTransaction().begin();
         // Set only after begin succeeds, so a failed begin leaves the flag false and begin can be
         // called again.
         _transactionStarted = true;
      } catch (JDOException e){
         throw new NestedResourceException("Exception when trying to start the transaction: " + e.getMessage(), e);
      }
      LOCATION.exiting();
   }

    /**
     * @throws ResourceException
     */
   public void commit() throws ResourceException {
      final String METHOD = "commit()";
      LOCATION.entering(METHOD);
      if (!_transactionStarted) throw new ResourceException("Can not commit a transaction which was not started");
      
      try {
         LOCATION.debugT(METHOD, "SAPJDOServerLocalTransaction{0}.commit() _managedConnection = {1}", 
                                  new Object[]{new Integer(System.identityHashCode(this)),
                                               new Integer(System.identityHashCode(_managedConnection))});

         // The cast requires the transaction to be an ExtendedTransaction; a ClassCastException is
         // not a JDOException and passes out unwrapped.
         ExtendedTransaction currentTA = (ExtendedTransaction)_managedConnection.getPersistenceManager().currentTransaction();
         Synchronization synch = currentTA.getOwnSynchronization();

         int status = currentTA.getStatus();

         // Prepared and marked-for-rollback get their own messages before the general not-active
         // check. JDOUserException is a JDOException, so these are wrapped below, and the flag
         // stays true so rollback is still allowed.
         if(status == Status.STATUS_PREPARED) 
            throw new javax.jdo.JDOUserException("Transaction_is_prepared"); 

         if(status == Status.STATUS_MARKED_ROLLBACK) 
            throw new javax.jdo.JDOUserException("Transaction_marked_for_rollback"); 

         if(status != Status.STATUS_ACTIVE)
            throw new javax.jdo.JDOUserException("Status_not_active");

         // Inform on commit.
         synch.beforeCompletion();
          
         // Runs between beforeCompletion and afterCompletion; afterCompletion gets the status read
         // after the commit.
         currentTA.commit();

         // Inform after commit.
         synch.afterCompletion(currentTA.getStatus());

         // Clearing both fields lets a new begin run on this instance.
         _pm = null;
         _transactionStarted = false;
      } catch (JDOException e){
         throw new NestedResourceException("Exception when trying to commit the transaction: " + e.getMessage(), e);
      }
      LOCATION.exiting();
   }

    /**
     * @throws ResourceException
     */
   public void rollback() throws ResourceException {
      final String METHOD = "rollback()";
      LOCATION.entering(METHOD);
      
      if (!_transactionStarted) throw new ResourceException("Can not rollback a transaction which was not started");
      
      try {
         LOCATION.debugT(METHOD, "SAPJDOServerLocalTransaction{0}.rollback() _managedConnection = {1}", 
                                  new Object[]{new Integer(System.identityHashCode(this)),
                                               new Integer(System.identityHashCode(_managedConnection))});
            
         // If this throws, _pm and the flag are kept, so rollback can be tried again.
         _pm.currentTransaction().rollback();
         
         _pm = null;
         _transactionStarted = false;
      } catch (JDOException e){
         throw new NestedResourceException("Exception when trying to rollback the transaction: " + e.getMessage(), e);
      }
      LOCATION.exiting();
   }
}
