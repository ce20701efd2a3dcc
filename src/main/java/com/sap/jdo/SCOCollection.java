package com.sap.jdo;

import java.util.Collection;

/**
 * The Collection interface for all internal collection type instances represented
 * by non persistent instances.
 *
 */
public interface SCOCollection extends Collection, SCO {

   /////////////////////////////////////////////////////////////////////////////
   // Collection interface extensions
   
   void reset();
   /**
    * Internal variants sit beside the add, addAll, clear and remove inherited from Collection;
    * they change the elements without dirtying the owner or tracking the change.
    */
   void addInternal(Object o);
   void addAllInternal(Collection c);
   void clearInternal();
   void removeInternal(Object o);
   Collection getAdded();
   Collection getRemoved();
   Class getElementType();
   boolean allowNulls();
   
}
