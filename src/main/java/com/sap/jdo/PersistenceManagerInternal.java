/*
 * Declares the operations a persistence manager offers inside this implementation, on top of the
 * standard javax.jdo PersistenceManager. They include an open check, access to the StoreManager,
 * and getting and registering StateManagerInternal instances by object id or by instance. They
 * also cover class loading for persistence-capable and object-id classes, factories for
 * second-class collection and map instances, and flush. State managers, the store manager and
 * class descriptors reach the manager through these methods.
 */
package com.sap.jdo;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

/**
 * Represents the methods in a PersistenceManager that are for internal use
 * inside the SAP JDO implementation.
 *
 */
public interface PersistenceManagerInternal
   extends PersistenceManager
{
   public void assertIsOpen();

   public StoreManager getStoreManager();

   public StateManagerInternal getStateManager(Object oid, Class pcClass);
   
   public StateManagerInternal findStateManager(PersistenceCapable pc);
   
   public Class loadClass(String className, ClassLoader loader)
      throws ClassNotFoundException;

   public Class loadPCClassForObjectIdClass(Class oidClass)
      throws ClassNotFoundException;

   public Object getInternalObjectId(Object oid);

   /**
    * Registration records with a state manager its object id and two flags, one for persistent and
    * one for dirty; registerTransient takes only the state manager.
    */
   public void register(StateManagerInternal sm, Object oid, boolean persistent, boolean dirty);

   public void registerTransient(StateManagerInternal sm);

   public void deregister(Object oid);

   public void deregisterTransient(StateManagerInternal sm);

   public void replaceObjectId(Object oldOid, Object newOid);
   
   public void hereIsStateManager(StateManagerInternal sm, PersistenceCapable pc);

   public void markAsFlushed(StateManagerInternal sm);

   public boolean insideCommit();

   public Object newSCOInstanceInternal(Class fieldType);

   /**
    * Capacity and load factor are object types, so a caller can pass null for either; the
    * implementation decides what null means.
    */
   public Collection newCollectionInstanceInternal(
      Class declaredFieldType,
      Class collectionType,
      boolean ordered,
      Integer initialCapacity,
      Float loadFactor,
      Collection initialValue,
      Comparator comparator);

   public Map newMapInstanceInternal(
      Class declaredFieldType,
      Class mapType,
      Class valueType,
      boolean ordered,
      Integer initialCapacity,
      Float loadFactor,
      Map initialValue,
      Comparator comparator);

   public boolean isSupportedSCOType(Class fieldType);

   public void flush();

   public PersistenceManager getCurrentWrapper();

   public ClassDescriptor getClassDescriptor(Class clazz);

   public Collection getInsertedInstances();

}
