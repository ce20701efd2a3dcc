package com.sap.jdo;

import java.util.Collection;
import java.util.Map;

/**
 * The Map interface for all internal map type instances represented
 * by non persistent instances.
 *
 */
public interface SCOMap extends Map, SCO {

   /////////////////////////////////////////////////////////////////////////////
   // Map interface extensions
   
   void reset();
   /**
    * Internal variants sit beside the put, putAll, clear and remove inherited from Map.
    */
   void putInternal(Object key, Object value);
   void putAllInternal(Map m);
   void clearInternal();
   void removeInternal(Object element);
   /**
    * Added and removed entries are reported as separate key and value collections.
    */
   Collection getAddedKeys();
   Collection getAddedValues();
   Collection getRemovedKeys();
   Collection getRemovedValues();
   Class getKeyType();
   Class getValueType();
   boolean allowNulls();
   
}
