/*
 * Supplies per-class field metadata for persistence-capable classes and a lookup from standard
 * Java collection and date types to their second-class-object replacements. The field flag and
 * field type methods walk the persistence-capable superclass chain through the standard
 * JDOImplHelper and build arrays with the topmost ancestor's fields first. The element type method
 * reads relationship metadata from the runtime JDO model instead. Each of these three results is
 * cached per class in instance maps guarded by the singleton's monitor. The tracked class map is
 * static and is filled lazily on the first getTrackedClass call.
 */
package com.sap.jdo;

import com.sap.jdo.common.model.jdo.RuntimeJDOModelFactoryImpl;
import com.sap.jdo.model.jdo.JDOArray;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOCollection;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOMap;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.model.jdo.JDOReference;
import com.sap.jdo.model.jdo.JDORelationship;

import java.util.HashMap;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.JDOImplHelper;

/**
 * Helper providing cached field metadata of persistence-capable classes,
 * including inherited fields, and the tracked SCO replacement types.
 *
 */
public class SAPJDOImplHelper {
   /**
    * Single shared instance; the constructor is private, so getInstance is the only way to reach
    * the three caches.
    */
   private static final SAPJDOImplHelper __sapJDOImplHelper = new SAPJDOImplHelper();
   /**
    * Standard registry of enhanced classes, consulted for declared field flags, declared field
    * types and each class's persistence-capable superclass.
    */
   private static final JDOImplHelper __jdoImplHelper = JDOImplHelper.getInstance();
   /**
    * Maps a declared Java type to the SCO class that replaces it; written only inside
    * initTrackClasses and read by getTrackedClass.
    */
   private static final HashMap __trackedClasses = new HashMap();
   /**
    * Volatile so that a thread reading true also sees every map entry written before the flag was
    * set.
    */
   private static volatile boolean __trackedClassesInitialized;

   private SAPJDOImplHelper() { }

   public static SAPJDOImplHelper getInstance() {
      return __sapJDOImplHelper;
   }

   /**
    * Caches keyed by Class; no entry is ever removed, and callers get the cached array itself, so
    * they must not change it.
    */
   private HashMap _fieldFlagsCache = new HashMap();
   private HashMap _fieldTypesCache = new HashMap();
   private HashMap _fieldElementTypesCache = new HashMap();

   /**
    * Returns the flags of a class's own and inherited managed fields, superclass fields first. For
    * example, if root A declares 2 fields and B extends A with 3, the loop starts with B's 3
    * flags. It then prepends A's 2 to make 5 and stops when A has no persistence-capable
    * superclass. Indexes 0 and 1 are A's, 2 to 4 are B's.
    */
   public synchronized byte[] getAllFieldFlags(Class pcClass)
   {
      byte[] allFieldFlags = (byte[])_fieldFlagsCache.get(pcClass);
      if (allFieldFlags != null)
         return allFieldFlags;
      
      allFieldFlags = __jdoImplHelper.getFieldFlags(pcClass);
      Class lpcClass = pcClass;
      // Each pass prepends the next ancestor's own array, so higher ancestors end up further left;
      // the loop ends when the registry returns null.
      for (;;)
      {
         Class persistenceCapableSuperclass = __jdoImplHelper.getPersistenceCapableSuperclass(lpcClass);
         if (persistenceCapableSuperclass == null)
            break;

         byte[] superFieldFlags = __jdoImplHelper.getFieldFlags(persistenceCapableSuperclass);
         byte[] fieldFlags = new byte[superFieldFlags.length + allFieldFlags.length];

         System.arraycopy(superFieldFlags, 0, fieldFlags, 0, superFieldFlags.length);
         System.arraycopy(allFieldFlags, 0, fieldFlags, superFieldFlags.length, allFieldFlags.length);
         allFieldFlags = fieldFlags;
         lpcClass = persistenceCapableSuperclass;
      }

      // The array is stored only once the whole chain is merged, and the method lock keeps other
      // threads from seeing a partial result.
      _fieldFlagsCache.put(pcClass, allFieldFlags);
      return allFieldFlags;
   }

   /**
    * Same merge as getAllFieldFlags but over field types, so both arrays are built in the same
    * superclass-first order.
    */
   public synchronized Class[] getAllFieldTypes(Class pcClass)
   {
      Class[] allFieldTypes = (Class[])_fieldTypesCache.get(pcClass);
      if (allFieldTypes != null)
         return allFieldTypes;
      
      allFieldTypes = __jdoImplHelper.getFieldTypes(pcClass);
      Class lpcClass = pcClass;
      for (;;)
      {
         Class persistenceCapableSuperclass = __jdoImplHelper.getPersistenceCapableSuperclass(lpcClass);
         if (persistenceCapableSuperclass == null)
            break;

         Class[] superFieldTypes = __jdoImplHelper.getFieldTypes(persistenceCapableSuperclass);
         Class[] fieldTypes = new Class[superFieldTypes.length + allFieldTypes.length];

         System.arraycopy(superFieldTypes, 0, fieldTypes, 0, superFieldTypes.length);
         System.arraycopy(allFieldTypes, 0, fieldTypes, superFieldTypes.length, allFieldTypes.length);
         allFieldTypes = fieldTypes;
         lpcClass = persistenceCapableSuperclass;
      }

      _fieldTypesCache.put(pcClass, allFieldTypes);
      return allFieldTypes;
   }

   /**
    * Returns, per field number, the element class of each collection relationship field. Reference
    * fields and fields without a relationship are left null. Array or map relationships throw
    * UnsupportedOperationException, and a model access failure becomes JDOFatalInternalException;
    * in both cases nothing is cached.
    */
   public synchronized Class[] getAllFieldElementTypes(Class pcClass)
   {
      Class[] allFieldElementTypes = (Class[])_fieldElementTypesCache.get(pcClass);
      if (allFieldElementTypes != null)
         return allFieldElementTypes;
      
      try {
         JDOModel jdoModel = RuntimeJDOModelFactoryImpl.getInstance().getJDOModel(pcClass.getClassLoader());
         JDOClass jdoClass = jdoModel.getJDOClass(pcClass.getName());
         JDOField[] jdoFields = jdoClass.getManagedFields();
         // Sized by the count of managed fields and filled at each field's getFieldNumber slot, so
         // slots not written stay null.
         allFieldElementTypes = new Class[jdoFields.length];
         for (int i = 0; i < jdoFields.length; i++)
         {
            JDOField jdoField = jdoFields[i];
            JDORelationship jdoRelationship = jdoField.getRelationship();
            if (jdoRelationship != null)
            {
               // Single-valued references get an explicit null; only collections record an element
               // type, cast from the model's type object to Class.
               if (jdoRelationship instanceof JDOReference)
                  allFieldElementTypes[jdoField.getFieldNumber()] = null;
               else if (jdoRelationship instanceof JDOCollection)
                  allFieldElementTypes[jdoField.getFieldNumber()] = (Class)((JDOCollection)jdoRelationship).getElementType();
               else if (jdoRelationship instanceof JDOArray)
                  throw new UnsupportedOperationException("RESTRICTION: arrays not (yet) supported");
               else if (jdoRelationship instanceof JDOMap)
                  throw new UnsupportedOperationException("RESTRICTION: maps not (yet) supported");
               else // unsupported relationship type
                  throw new JDOFatalInternalException("ASSERT: illegal type" + jdoRelationship.getClass());
            }
         }
      }
      catch (JDOModelException cannotAccessModelException)
      {
         throw new JDOFatalInternalException("could not access JDO model");
      }
      _fieldElementTypesCache.put(pcClass, allFieldElementTypes);
      return allFieldElementTypes;
   }

   /**
    * Returns the replacement class for the given declared type, or null when the type is not a
    * key; the first call fills the map.
    */
   public static Class getTrackedClass(Class type)
   {
      initTrackClasses();
      return (Class)__trackedClasses.get(type);
   }

   /**
    * Class objects for the map's keys and values, resolved through classForName the first time the
    * initializer needs each one and reused for later entries.
    */
   static Class javaUtilHashSetClass;
   static Class comSapJdoCommonScoSapHashSetClass;
   static Class javaUtilAbstractSetClass;
   static Class javaUtilSetClass;
   static Class comSapJdoCommonScoHashSetClass;
   static Class javaUtilAbstractCollectionClass;
   static Class comSapJdoCommonScoScoCollectionClass;
   static Class javaUtilCollectionClass;
   static Class javaUtilDateClass;
   static Class comSapJdoCommonScoDateClass;
   static Class javaSqlDateClass;
   static Class comSapJdoCommonScoSqlDateClass;
   static Class javaSqlTimeClass;
   static Class comSapJdoCommonScoSqlTimeClass;
   static Class javaSqlTimestampClass;
   static Class comSapJdoCommonScoSqlTimestampClass;

   /**
    * Fills the tracked map once. Each replacement class that appears as a value is also a key
    * mapping to itself, so looking up an already replaced type returns the same class.
    */
   private static void initTrackClasses()
   {
      // Unlocked fast path once the map is fully filled; the check is repeated under the lock so
      // only one thread fills it.
      if (__trackedClassesInitialized)
         return;
      synchronized (__trackedClasses)
      {
         // Second check under the lock: a thread that waited while another one filled the map
         // finds it non-empty and returns without adding entries again.
         if (__trackedClasses.size() != 0)
            return;

         // java.util.HashSet, AbstractSet and Set all map to com.sap.jdo.common.sco.sap.HashSet.
         __trackedClasses.put(javaUtilHashSetClass == null ? (javaUtilHashSetClass = classForName("java.util.HashSet")) : javaUtilHashSetClass,
         comSapJdoCommonScoSapHashSetClass == null ? (comSapJdoCommonScoSapHashSetClass = classForName("com.sap.jdo.common.sco.sap.HashSet")) : comSapJdoCommonScoSapHashSetClass);
         __trackedClasses.put(javaUtilAbstractSetClass == null ? (javaUtilAbstractSetClass = classForName("java.util.AbstractSet")) : javaUtilAbstractSetClass,
         comSapJdoCommonScoSapHashSetClass == null ? (comSapJdoCommonScoSapHashSetClass = classForName("com.sap.jdo.common.sco.sap.HashSet")) : comSapJdoCommonScoSapHashSetClass);
         __trackedClasses.put(javaUtilSetClass == null ? (javaUtilSetClass = classForName("java.util.Set")) : javaUtilSetClass,
         comSapJdoCommonScoSapHashSetClass == null ? (comSapJdoCommonScoSapHashSetClass = classForName("com.sap.jdo.common.sco.sap.HashSet")) : comSapJdoCommonScoSapHashSetClass);

         // The com.sap.jdo.common.sco.HashSet class is also sent to the sap HashSet, which in turn
         // maps to itself.
         __trackedClasses.put(comSapJdoCommonScoHashSetClass == null ? (comSapJdoCommonScoHashSetClass = classForName("com.sap.jdo.common.sco.HashSet")) : comSapJdoCommonScoHashSetClass,
         comSapJdoCommonScoSapHashSetClass == null ? (comSapJdoCommonScoSapHashSetClass = classForName("com.sap.jdo.common.sco.sap.HashSet")) : comSapJdoCommonScoSapHashSetClass);
         __trackedClasses.put(comSapJdoCommonScoSapHashSetClass == null ? (comSapJdoCommonScoSapHashSetClass = classForName("com.sap.jdo.common.sco.sap.HashSet")) : comSapJdoCommonScoSapHashSetClass,
         comSapJdoCommonScoSapHashSetClass == null ? (comSapJdoCommonScoSapHashSetClass = classForName("com.sap.jdo.common.sco.sap.HashSet")) : comSapJdoCommonScoSapHashSetClass);

         // The general collection types map to ScoCollection, which maps to itself.
         __trackedClasses.put(javaUtilAbstractCollectionClass == null ? (javaUtilAbstractCollectionClass = classForName("java.util.AbstractCollection")) : javaUtilAbstractCollectionClass,
         comSapJdoCommonScoScoCollectionClass == null ? (comSapJdoCommonScoScoCollectionClass = classForName("com.sap.jdo.common.sco.ScoCollection")) : comSapJdoCommonScoScoCollectionClass);
         __trackedClasses.put(javaUtilCollectionClass == null ? (javaUtilCollectionClass = classForName("java.util.Collection")) : javaUtilCollectionClass,
         comSapJdoCommonScoScoCollectionClass == null ? (comSapJdoCommonScoScoCollectionClass = classForName("com.sap.jdo.common.sco.ScoCollection")) : comSapJdoCommonScoScoCollectionClass);

         __trackedClasses.put(comSapJdoCommonScoScoCollectionClass == null ? (comSapJdoCommonScoScoCollectionClass = classForName("com.sap.jdo.common.sco.ScoCollection")) : comSapJdoCommonScoScoCollectionClass,
         comSapJdoCommonScoScoCollectionClass == null ? (comSapJdoCommonScoScoCollectionClass = classForName("com.sap.jdo.common.sco.ScoCollection")) : comSapJdoCommonScoScoCollectionClass);

         // Each date and time type maps to its matching com.sap.jdo.common.sco class, and that
         // class maps to itself.
         __trackedClasses.put(javaUtilDateClass == null ? (javaUtilDateClass = classForName("java.util.Date")) : javaUtilDateClass,
         comSapJdoCommonScoDateClass == null ? (comSapJdoCommonScoDateClass = classForName("com.sap.jdo.common.sco.Date")) : comSapJdoCommonScoDateClass);
         __trackedClasses.put(comSapJdoCommonScoDateClass == null ? (comSapJdoCommonScoDateClass = classForName("com.sap.jdo.common.sco.Date")) : comSapJdoCommonScoDateClass,
         comSapJdoCommonScoDateClass == null ? (comSapJdoCommonScoDateClass = classForName("com.sap.jdo.common.sco.Date")) : comSapJdoCommonScoDateClass);

         __trackedClasses.put(javaSqlDateClass == null ? (javaSqlDateClass = classForName("java.sql.Date")) : javaSqlDateClass,
         comSapJdoCommonScoSqlDateClass == null ? (comSapJdoCommonScoSqlDateClass = classForName("com.sap.jdo.common.sco.SqlDate")) : comSapJdoCommonScoSqlDateClass);
         __trackedClasses.put(comSapJdoCommonScoSqlDateClass == null ? (comSapJdoCommonScoSqlDateClass = classForName("com.sap.jdo.common.sco.SqlDate")) : comSapJdoCommonScoSqlDateClass,
         comSapJdoCommonScoSqlDateClass == null ? (comSapJdoCommonScoSqlDateClass = classForName("com.sap.jdo.common.sco.SqlDate")) : comSapJdoCommonScoSqlDateClass);
         __trackedClasses.put(javaSqlTimeClass == null ? (javaSqlTimeClass = classForName("java.sql.Time")) : javaSqlTimeClass,
         comSapJdoCommonScoSqlTimeClass == null ? (comSapJdoCommonScoSqlTimeClass = classForName("com.sap.jdo.common.sco.SqlTime")) : comSapJdoCommonScoSqlTimeClass);
         __trackedClasses.put(comSapJdoCommonScoSqlTimeClass == null ? (comSapJdoCommonScoSqlTimeClass = classForName("com.sap.jdo.common.sco.SqlTime")) : comSapJdoCommonScoSqlTimeClass,
         comSapJdoCommonScoSqlTimeClass == null ? (comSapJdoCommonScoSqlTimeClass = classForName("com.sap.jdo.common.sco.SqlTime")) : comSapJdoCommonScoSqlTimeClass);
         __trackedClasses.put(javaSqlTimestampClass == null ? (javaSqlTimestampClass = classForName("java.sql.Timestamp")) : javaSqlTimestampClass,
         comSapJdoCommonScoSqlTimestampClass == null ? (comSapJdoCommonScoSqlTimestampClass = classForName("com.sap.jdo.common.sco.SqlTimestamp")) : comSapJdoCommonScoSqlTimestampClass);
         __trackedClasses.put(comSapJdoCommonScoSqlTimestampClass == null ? (comSapJdoCommonScoSqlTimestampClass = classForName("com.sap.jdo.common.sco.SqlTimestamp")) : comSapJdoCommonScoSqlTimestampClass,
         comSapJdoCommonScoSqlTimestampClass == null ? (comSapJdoCommonScoSqlTimestampClass = classForName("com.sap.jdo.common.sco.SqlTimestamp")) : comSapJdoCommonScoSqlTimestampClass);
         // Set only after every put, so the unlocked fast path cannot return while the map is
         // still being filled.
         __trackedClassesInitialized = true;
      }
   } // initTrackClasses

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so initTrackClasses needs
    * no checked-exception handling; only the message is carried over.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch(ClassNotFoundException classNotFoundException)
      {
         throw new NoClassDefFoundError(classNotFoundException.getMessage());
      }
   } // classForName

}
