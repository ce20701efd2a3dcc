package com.sap.jdo.common.descriptor;

import com.sap.jdo.ClassDescriptor;
import com.sap.jdo.FieldDescriptor;
import com.sap.jdo.PersistenceManagerFactoryInternal;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.I18NHelper;
import javax.jdo.JDOException;

/**
 * Describes a Java class: its field descriptors by name, plus the managed, persistent and
 * relationship subsets, each as declared here and including inherited fields. initialize builds
 * them once; the constructor calls it, unless a subclass defers it. getFieldDescriptor later adds
 * descriptors for fields known only by reflection.
 */
public class ClassDescriptorImpl 
  extends TypeDescriptorImpl
  implements ClassDescriptor {

  /**
   * The Class object is loaded lazily through loadClass. If the lookup fails, a
   * NoClassDefFoundError is raised during static initialization.
   */
  private static final Location LOCATION = Location.getLocation(ClassDescriptorImpl.classDescriptorImplClass == null
    ? ClassDescriptorImpl.classDescriptorImplClass = loadClass("com.sap.jdo.common.descriptor.ClassDescriptorImpl")
    : ClassDescriptorImpl.classDescriptorImplClass);

  /**
   * Maps field names to descriptors. It holds the metadata fields declared here first. After
   * initialize it also holds the inherited ones. Reflection-only fields are added later by
   * getFieldDescriptor(String).
   */
  protected Map fieldDescriptors = new HashMap();

  protected FieldDescriptor[] declaredManagedFieldDescs;

  protected FieldDescriptor[] managedFieldDescs;

  protected FieldDescriptor[] declaredPersistentFieldDescs;

  protected FieldDescriptor[] persistentFieldDescs;

  protected FieldDescriptor[] declaredRelationshipFieldDescs;

  protected FieldDescriptor[] relationshipFieldDescs;

  protected ClassDescriptor superClassDesc;

  /**
   * Null when the class has no JDO metadata. Such a class is not persistence-capable, and its
   * declared field map stays empty.
   */
  protected JDOClass jdoClass;

  protected boolean hasInstanceCallbacks;

  protected PersistenceManagerFactoryInternal pmf;

  protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.descriptor.Bundle");

  /**
   * Creates a new instance of ClassDescriptorImpl.
   * 
   * @param name
   *          The name of the class.
   * @param cls
   *          The java class instance.
   * @param jdoClass
   *          The jdo class instance, from the meta data.
   */
  public ClassDescriptorImpl(String name, Class cls, JDOClass jdoClass,
    PersistenceManagerFactoryInternal pmf) {
    super(name, cls);

    // Remember the declaring JDOClass
    this.jdoClass = jdoClass;
    this.pmf = pmf;
    // Runs from the constructor, so subclass overrides of the initialize steps execute before the
    // subclass's own fields are assigned. pmf must already be set, because the field descriptors
    // read it.
    initialize();
  }

  /**
   * Order matters. The subset arrays are filtered from fieldDescriptors while it still holds only
   * declared fields. They also prepend the superclass arrays, so the superclass descriptor must be
   * set first. Inherited descriptors are merged last so they never enter the declared arrays.
   */
  protected void initialize() {

    // First, load the declaredFieldDescriptors.
    loadDeclaredFieldDescriptors();

    // Set the reference to the super class descriptor.
    initializeSuperClassDescriptor();

    initializeInstanceCallbacks();

    // Then initialize the persistent field descriptors,
    // which need the 'fieldDescriptors'.
    initializeManagedFieldDescs();
    initializePersistentFieldDescs();

    // Then initialize the relationship field descriptors,
    // which need the 'fieldDescriptors'.
    initializeRelationshipFieldDescs();

    // Now load the inherited fieldDescriptors and copy them to the map.
    loadInheritedFieldDescriptors();
  }

  public ClassDescriptor getSuperClassDescriptor() {
    return superClassDesc;
  }

  public boolean isPersistenceCapable() {
    return jdoClass != null;
  }

  public boolean hasInstanceCallbacks() {
    return hasInstanceCallbacks;
  }

  /**
   * Falls back to reflection for names without metadata and caches the result. Such a descriptor
   * has no JDOField and field number -1. Returns null when no class in the hierarchy declares the
   * name. Misses are not cached, so each miss repeats the search.
   */
  public FieldDescriptor getFieldDescriptor(String fieldName) {
    FieldDescriptor fieldDesc = (FieldDescriptor)fieldDescriptors
      .get(fieldName);
    if (fieldDesc == null) {
      Field field = getField(getJavaClass(), fieldName);
      if (field != null) {
        fieldDesc = createFieldDescriptor(field, this);
        fieldDescriptors.put(fieldName, fieldDesc);
      }
    }
    return fieldDesc;
  }

  /**
   * Returns null for a class without metadata. The number is resolved through jdoClass.getField
   * before the name lookup.
   */
  public FieldDescriptor getFieldDescriptor(int fieldNumber) {
    FieldDescriptor fieldDesc = null;
    if (jdoClass != null) {
      JDOField jdoField = jdoClass.getField(fieldNumber);
      fieldDesc = getFieldDescriptor(jdoField.getName());
    }
    return fieldDesc;
  }

  /**
   * Answers with the field descriptors for those fields defined in this class holding data that are
   * managed by the store manager.
   */
  public FieldDescriptor[] getDeclaredManagedFieldDescriptors() {
    return declaredManagedFieldDescs;
  }
  /**
   * Answers with the field descriptors for all fields defined in this class or inherited from
   * superclasses holding data that are managed by the store manager.
   */
  public FieldDescriptor[] getManagedFieldDescriptors() {
    return managedFieldDescs;
  }

  /**
   * Answers with the field descriptors for those fields defined in this class holding data that are
   * persistent.
   */
  public FieldDescriptor[] getDeclaredPersistentFieldDescriptors() {
    return declaredPersistentFieldDescs;
  }
  /**
   * Answers with the field descriptors for all fields defined in this class or inherited from
   * superclasses holding data that are persistent.
   */
  public FieldDescriptor[] getPersistentFieldDescriptors() {
    return persistentFieldDescs;
  }

  /**
   * Answers with the field descriptors for those fields defined in this class holding data that are
   * relationships.
   */
  public FieldDescriptor[] getDeclaredRelationshipFieldDescriptors() {
    return declaredRelationshipFieldDescs;
  }
  /**
   * Answers with the field descriptors for all fields defined in this class or inherited from
   * superclasses holding data that are relationships.
   */
  public FieldDescriptor[] getRelationshipFieldDescriptors() {
    return relationshipFieldDescs;
  }

  /**
   * Answers with the objectId class of the described class.
   * 
   * @return The objectId class, or <code>null</code> if the class is not persistence-capable.
   */
  public Class getObjectIdClass() {
    return jdoClass == null ? null : (Class)jdoClass.getObjectIdClass();
  }

  /**
   * Answers with the class loader of the described class.
   */
  public ClassLoader getClassLoader() {
    return getJavaClass().getClassLoader();
  }

  public JDOClass getJDOClass() {
    return jdoClass;
  }

  /**
   * Loads the descriptors of the fields declared in the metadata into fieldDescriptors.
   */
  protected void loadDeclaredFieldDescriptors() {

    if (jdoClass != null) {

      // Get the declaredFields of the class from the JDO metadata.
      JDOField[] jdoFields = jdoClass.getDeclaredFields();
      // Now create FieldDescriptors for each field and add them to the map.
      for (int i = 0; i < jdoFields.length; i++) {
        JDOField jdoField = jdoFields[i];
        // Keys are metadata field names, so a repeated name keeps only the last descriptor.
        FieldDescriptor fieldDesc = createFieldDescriptor(jdoField, this);
        fieldDescriptors.put(jdoField.getName(), fieldDesc);
      }
    }
    // else we leave the map empty
  }

  /**
   * Factory method to create field descriptor instances.
   * 
   * @param fieldInfo
   *          One of JDOField or Field describing the field.
   * @param classDesc
   *          The class descriptor creating the field descriptor.
   * @return The new field descriptor.
   */
  protected FieldDescriptor createFieldDescriptor(Object fieldInfo, ClassDescriptor classDesc) {
    if (fieldInfo instanceof JDOField) {
      return new FieldDescriptorImpl((JDOField)fieldInfo, classDesc);
    }
    else if (fieldInfo instanceof Field) {
      return new FieldDescriptorImpl((Field)fieldInfo, classDesc);
    }
    throw new IllegalArgumentException(msg.msg("EXC_IllegalArgument", fieldInfo));
  }

  /**
   * Load the superClassDesc.
   */
  protected void initializeSuperClassDescriptor() {
    Class superclass = getJavaClass().getSuperclass();

    // A direct subclass of Object gets no superclass descriptor and becomes the root for the
    // inherited arrays. Any other superclass descriptor comes from the factory and must already
    // answer its full arrays, because they are read right after.
    if (superclass != (objectClass == null ? objectClass = loadClass("java.lang.Object")
      : objectClass)) {
      superClassDesc = pmf.getClassDescriptor(superclass);
    }
  }

  /**
   * Load the hasInstanceCallbacks.
   */
  protected void initializeInstanceCallbacks() {
    // Building the descriptor runs the class's no-arg constructor. If that constructor is missing,
    // inaccessible or throws, the failure is only logged. newInstance stays null, isInstance(null)
    // is false, and hasInstanceCallbacks becomes false.
    Object newInstance = null;
    try {
      // Create a new instance of the class.
      newInstance = getJavaClass().newInstance();
    }
    catch (Exception e) {
      // The class needs to have an accessible no arg constructor.
      LOCATION.catching("initializeInstanceCallbacks",e);
    }
    // Check whether the class implements the javax.jdo.InstanceCallbacks interface.
    hasInstanceCallbacks = (instanceCallbacksClass == null 
      ? instanceCallbacksClass = loadClass("javax.jdo.InstanceCallbacks")
      : instanceCallbacksClass
      ).isInstance(newInstance);
  }

  /**
   * Loads the managedFieldDescs from all managed fieldDescriptors.
   */
  protected void initializeManagedFieldDescs() {

    // Parse all fieldDescriptors.
    List fields = new ArrayList();
    // At this stage the map holds only metadata descriptors, so getJDOField() is non-null. HashMap
    // order gives the declared array no defined field order; only the inherited part is guaranteed
    // to come before the declared part.
    for (Iterator i = fieldDescriptors.values().iterator(); i.hasNext();) {
      FieldDescriptor fieldDesc = (FieldDescriptor)i.next();

      if (fieldDesc.getJDOField().isManaged()) {
        // Found a field, that is managed.
        fields.add(fieldDesc);
      }
    }

    // Put all managed fieldDescs together in one array.
    declaredManagedFieldDescs = new FieldDescriptor[fields.size()];
    fields.toArray(declaredManagedFieldDescs);

    FieldDescriptor[] declared = declaredManagedFieldDescs;
    ClassDescriptor superDesc = this.getSuperClassDescriptor();
    // At the root, the full array is the same instance as the declared array.
    if (superDesc == null) {
      // at end of inheritance tree use the declared ones
      managedFieldDescs = declared;
    }
    else {
      // if not end of leaf, the return inherited ones and add the declared ones
      FieldDescriptor[] inherited = superDesc.getManagedFieldDescriptors();
      // Example: 2 managed fields in the superclass and 3 declared here give an array of 5. The
      // inherited fields sit at indexes 0-1 and the declared ones at 2-4.
      managedFieldDescs = new FieldDescriptor[inherited.length + declared.length];
      System.arraycopy(inherited, 0, managedFieldDescs, 0, inherited.length);
      System.arraycopy(declared, 0, managedFieldDescs, inherited.length, declared.length);
    }
  }

  /**
   * Loads the persistentFieldDescs from all persistent fieldDescriptors.
   */
  protected void initializePersistentFieldDescs() {

    // Parse all fieldDescriptors.
    List fields = new ArrayList();
    for (Iterator i = fieldDescriptors.values().iterator(); i.hasNext();) {
      FieldDescriptor fieldDesc = (FieldDescriptor)i.next();

      if (fieldDesc.getJDOField().isPersistent()) {
        // Found a field, that is persistent.
        fields.add(fieldDesc);
      }
    }

    // Put all persistent fieldDescs together in one array.
    declaredPersistentFieldDescs = new FieldDescriptor[fields.size()];
    fields.toArray(declaredPersistentFieldDescs);

    FieldDescriptor[] declared = declaredPersistentFieldDescs;
    ClassDescriptor superDesc = this.getSuperClassDescriptor();
    if (superDesc == null) {
      // at end of inheritance tree use the declared ones
      persistentFieldDescs = declared;
    }
    else {
      // if not end of leaf, the return inherited ones and add the declared ones
      FieldDescriptor[] inherited = superDesc.getPersistentFieldDescriptors();
      persistentFieldDescs = new FieldDescriptor[inherited.length + declared.length];
      System.arraycopy(inherited, 0, persistentFieldDescs, 0, inherited.length);
      System.arraycopy(declared, 0, persistentFieldDescs, inherited.length, declared.length);
    }
  }

  /**
   * Loads the relationshipFieldDescs from all persistent fieldDescriptors.
   */
  protected void initializeRelationshipFieldDescs() {
    // Parse all fieldDescriptors.
    List fields = new ArrayList();
    for (Iterator i = fieldDescriptors.values().iterator(); i.hasNext();) {
      FieldDescriptor fieldDesc = (FieldDescriptor)i.next();

      // Only relationships that are also persistent are included, so this is a subset of the
      // persistent descriptors.
      if (fieldDesc.getJDOField().isRelationship() && fieldDesc.getJDOField().isPersistent()) {
        // Found a field, that is a persistent relationship.
        fields.add(fieldDesc);
      }
    }

    // Put all persistent relationship fieldDescs together in one array.
    declaredRelationshipFieldDescs = new FieldDescriptor[fields.size()];
    fields.toArray(declaredRelationshipFieldDescs);

    FieldDescriptor[] declared = declaredRelationshipFieldDescs;
    ClassDescriptor superDesc = this.getSuperClassDescriptor();
    if (superDesc == null) {
      // at end of inheritance tree use the declared ones
      relationshipFieldDescs = declared;
    }
    else {
      // if not end of leaf, the return inherited ones and add the declared ones
      FieldDescriptor[] inherited = superDesc.getRelationshipFieldDescriptors();
      relationshipFieldDescs = new FieldDescriptor[inherited.length + declared.length];
      System.arraycopy(inherited, 0, relationshipFieldDescs, 0, inherited.length);
      System.arraycopy(declared, 0, relationshipFieldDescs, inherited.length, declared.length);
    }
  }

  /**
   * Recursively walks up the 'superClassDesc' hierarchy and inherit all
   * fieldDescriptors into the actual fieldDescriptors map.
   */
  protected Map loadInheritedFieldDescriptors() {
    // The cast requires the superclass descriptor to be a ClassDescriptorImpl. The recursion
    // returns each ancestor's whole map, so ancestors further up are covered too.
    if (superClassDesc != null) {
      // Enter the fieldDescriptors of the superClass in the actual map.
      // Field descriptors with the same name in the subclass are kept.
      Map inherited = ((ClassDescriptorImpl)superClassDesc).loadInheritedFieldDescriptors();
      for (Iterator i = inherited.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry)i.next();
        if (!fieldDescriptors.containsKey(entry.getKey())) {
          fieldDescriptors.put(entry.getKey(), entry.getValue());
        }
      }
    }

    return fieldDescriptors;
  }

  /**
   * Searches the field in the given class and its superclasses.
   * 
   * @return The field, or <code>null</code> if it does not exist.
   */
  protected Field getField(Class cls, String fieldName) {
    // Ends once getSuperclass returns null. The nearest declaring class wins, so a subclass field
    // hides a superclass field with the same name.
    Field field = null;
    if (cls != null) {
      field = getDeclaredField(cls, fieldName);
      if (field == null) {
        field = getField(cls.getSuperclass(), fieldName);
      }
    }
    return field;
  }

  /**
   * Looks up the field declared by the given class and makes it accessible.
   * 
   * @return The field, or <code>null</code> if the class does not declare it.
   */
  protected Field getDeclaredField(final Class cls, final String fieldName) {
    // Runs privileged so that a security manager checks this code's permissions rather than the
    // caller's. Only NoSuchFieldException turns into null; other exceptions propagate.
    Field field = (Field)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          return cls.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException ex) {
          // our recursive search algorithm (for both fields and methods)
          // walks up the class hierarchy and hopes for the best.
          // Thus it is legal to get an exception if the field,
          // which has not been found on this level,
          // also doesn't exist in its super classes.
          // The point is whether field retrieval should really end here
          // in case of an exception.
          // It is thus *not* necessary to throw an exception here.
          // Otherwise all fields down the inheritance tree
          // must be excluded from recursive search
          // in order to escape from an exception
          // caused by conflicts with identical fieldnames.
          LOCATION.traceThrowableT(Severity.DEBUG, "field " + fieldName + " does not exist", ex);
          return null;
        }
      }
    });
    // setAccessible runs in its own privileged block. A refusal becomes a JDOException naming the
    // field and this class.
    if (field != null && !field.isAccessible()) {
      try {
        setAccessible(field);
      }
      catch (SecurityException ex) {
        throw new JDOException(msg.msg("EXC_CannotChangeAccessibility", fieldName, getName()));
      }
    }
    return field;
  }

  static Class objectClass;
  static Class classDescriptorImplClass;
  static Class instanceCallbacksClass;

  /**
   * Turns a ClassNotFoundException into an unchecked Error, so the lazy initializers that call it
   * need no try block.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
