package com.sap.jdo;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Represents the methods of a state manager that are for internal use
 * inside the SAP JDO implementation: the store manager, the requests and the
 * second class objects call them beside those of javax.jdo.spi.StateManager.
 *
 */
public interface StateManagerInternal
   extends StateManager
{
   public PersistenceCapable getObject();

   public Class getPCClass();

   public Object getExternalObjectId();

   /**
    * With beforeImage true the values are those last read from or written to the store; a field
    * without such a value is not handed to the field manager.
    */
   public void provideField(int fieldNumber, FieldManager fieldManager, boolean beforeImage);

   public void provideFields(int[] fieldNumbers, FieldManager fieldManager, boolean beforeImage);

   /**
    * Fills the fields from the field manager as values read from the store.
    */
   public void replaceFields(int[] fieldNumbers, FieldManager fieldManager);

   /**
    * Called by a second class object before it changes, and by trackUpdates after the change.
    */
   public void makeDirty(int fieldNumber);

   public void trackUpdates(int fieldNumber, SCO sco);

   public void replaceSCOFields();

   public void preStore();

   public void flush(StoreManager storeManager);

   public boolean isFlushed();
}
