package com.sap.jdo.jca.spi;

import java.util.Vector;

import javax.transaction.Synchronization;

/**
 * Implementation of the whole set Synchronization Transaction callbacks as a chain.
 * This class act as an propagator of the Synchronization callbacks to all registered
 * Callbacks.
 * @see <code>javax.transaction.Synchronization</code>
 */
public class SynchronizationImpl implements Synchronization{

   /**
    * Callbacks run last-added first. Duplicates are kept and each is called, remove drops one
    * occurrence, and an empty chain does nothing. A throwing callback stops the rest.
    */
   private Vector _synchObjects = new Vector();

   public void beforeCompletion() {
      for (int i=_synchObjects.size()-1; i>=0; i--)
        ((Synchronization)_synchObjects.get(i)).beforeCompletion();
   }

   public void afterCompletion(int status) {
      for (int i=_synchObjects.size()-1; i>=0; i--)
        ((Synchronization)_synchObjects.get(i)).afterCompletion(status);
   }
   
   public void add(Synchronization synchOjb){
      _synchObjects.add(synchOjb);
   }

   public boolean remove(Synchronization synchOjb){
      return _synchObjects.remove(synchOjb);
   }
   
   public int size(){
      return _synchObjects.size();
   }

}
