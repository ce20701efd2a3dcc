/*
 * Declares the storage contract used with PersistenceManagerInternal. Writes and field checks take
 * a StateManagerInternal with BitSets of loaded and modified fields. Object ids are created,
 * converted between internal and external form and mapped back to their persistence-capable class.
 * flush receives an Iterator of dirty instances together with the manager.
 */
package com.sap.jdo;

import com.sap.jdo.query.QueryResult;
import com.sap.jdo.query.QueryResultHelper;

import java.util.BitSet;
import java.util.Iterator;

import javax.jdo.Extent;
import javax.jdo.spi.PersistenceCapable;

/**
 * Storage backend used by the PersistenceManagers to persist, fetch and
 * query instances and to manage their object ids.
 *
 */
public interface StoreManager
{
   public Connector getConnector();
   public Connector getConnector(String userid, String password);
   
   public int insert(BitSet loadedFields, BitSet modifiedFields, StateManagerInternal sm);
   
   public int update(BitSet loadedFields, BitSet modifiedFields, StateManagerInternal sm);
   
   public int verifyFields(BitSet loadedFields, BitSet modifiedFields, StateManagerInternal sm);
   
   public int delete(BitSet loadedFields, BitSet modifiedFields, StateManagerInternal sm);
   
   /**
    * fetch names the fields to load as an int array of field numbers rather than a BitSet.
    */
   public void fetch(StateManagerInternal sm, int[] fieldNumbers);
   
   public Extent getExtent(Class pcClass, boolean subclasses, PersistenceManagerInternal pm);
   
   public Object createObjectId(StateManagerInternal sm, PersistenceManagerInternal pm);

   public Object getExternalObjectId(Object oid, PersistenceCapable pc);

   public Object getInternalObjectId(Object oid, PersistenceManagerInternal pm);
   
   public Class getPCClassForOid(Object oid, PersistenceManagerInternal pm);
   
   public boolean hasActualPCClass(Object oid);

   public Object newObjectIdInstance(Class pcClass, String toString);
   
   public void copyKeyFieldsFromObjectId(StateManagerInternal sm, Class pcClass);

   public void flush(Iterator dirtyInstances, PersistenceManagerInternal pm);

   public QueryResult newQueryResult(QueryResultHelper helper);
}
