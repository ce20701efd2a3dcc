package com.sap.jdo;

import javax.transaction.Transaction;

/**
 * Static access to the one registered EJBHelper. The runtime counts as managed as soon as a helper
 * is registered; without one, getTransaction returns null and registerOnActiveJTATransaction does
 * nothing.
 */
public final class EJBImplHelper
{
   private static volatile EJBHelper __ejbHelper;

   private EJBImplHelper() { }

   public static void registerEJBHelper(EJBHelper ejbHelper) {
      __ejbHelper = ejbHelper;
   }

   public static boolean isManaged() {
      return __ejbHelper != null;
   }

   public static Transaction getTransaction() {
      final EJBHelper helper = __ejbHelper;
      return helper == null ? null : helper.getTransaction();
   }

   public static void registerOnActiveJTATransaction(PersistenceManagerInternal pmi) {
      final EJBHelper helper = __ejbHelper;
      if (helper != null) {
         helper.registerOnActiveJTATransaction(pmi);
      }
   }
}
