/*
 * A hand-written persistence-capable root class that implements the PersistenceCapable contract
 * directly. It numbers its three managed fields from 0 and, in its static initializer, registers
 * their names, types and flags with JDOImplHelper, together with a prototype whose jdoNewInstance
 * methods create further instances. Once a StateManager is set through jdoReplaceStateManager, the
 * provide and replace methods pass every field value through it; the status queries answer null or
 * false while none is set. PersonKey carries the id field as application identity.
 */
package com.sap.jdo.common.model.jdo.pc;

import java.util.Collection;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A persistence-capable root class in enhanced form, with a collection field.
 */
public class Person implements PersistenceCapable {

    int id;
    String name;
    Collection friends;

    /**
     * Null while no state manager manages the object; the status methods test for this before
     * delegating.
     */
    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;

    private static final String[] jdoFieldNames = {"id", "name", "friends"};
    private static final Class[] jdoFieldTypes = {int.class, String.class, Collection.class};
    private static final byte[] jdoFieldFlags = {MEDIATE_WRITE | SERIALIZABLE,
        CHECK_READ | CHECK_WRITE | SERIALIZABLE, MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE};
    /**
     * Zero for the root; subclasses read jdoGetManagedFieldCount() to place their own numbers
     * after id, name and friends.
     */
    protected static final int jdoInheritedFieldCount = 0;

    static {
        JDOImplHelper.registerClass(Person.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new Person());
    }

    protected static int jdoGetManagedFieldCount() {
        return jdoFieldNames.length;
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
    }

    /**
     * The first state manager is taken as given; any later change goes through the current one,
     * which returns the manager to keep.
     */
    public synchronized void jdoReplaceStateManager(StateManager sm) {
        jdoStateManager = jdoStateManager == null ? sm : jdoStateManager.replacingStateManager(this, sm);
    }

    /**
     * Numbers outside 0 to 2 reach default and throw, so a subclass must handle its own numbers
     * before calling up. A state manager must already be set.
     */
    public void jdoProvideField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedIntField(this, n, id); break;
            case 1: jdoStateManager.providedStringField(this, n, name); break;
            case 2: jdoStateManager.providedObjectField(this, n, friends); break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoProvideFields(int[] ns) {
        for (int i = 0; i < ns.length; i++) jdoProvideField(ns[i]);
    }

    public void jdoReplaceField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: id = jdoStateManager.replacingIntField(this, n); break;
            case 1: name = jdoStateManager.replacingStringField(this, n); break;
            case 2: friends = (Collection) jdoStateManager.replacingObjectField(this, n); break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoReplaceFields(int[] ns) {
        for (int i = 0; i < ns.length; i++) jdoReplaceField(ns[i]);
    }

    public void jdoReplaceFlags() {
        if (jdoStateManager != null) jdoFlags = jdoStateManager.replacingFlags(this);
    }

    public void jdoCopyFields(Object other, int[] ns) {
        // The cast and the virtual jdoCopyField call let a subclass copy its own fields by the
        // same numbers; other must be a Person.
        for (int i = 0; i < ns.length; i++) jdoCopyField((Person) other, ns[i]);
    }

    protected void jdoCopyField(Person other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: id = other.id; break;
            case 1: name = other.name; break;
            case 2: friends = other.friends; break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoMakeDirty(String fieldName) {
        if (jdoStateManager != null) jdoStateManager.makeDirty(this, fieldName);
    }

    public Object jdoGetObjectId() {
        return jdoStateManager == null ? null : jdoStateManager.getObjectId(this);
    }

    public Object jdoGetTransactionalObjectId() {
        return jdoStateManager == null ? null : jdoStateManager.getTransactionalObjectId(this);
    }

    public boolean jdoIsDirty() {
        return jdoStateManager != null && jdoStateManager.isDirty(this);
    }

    public boolean jdoIsTransactional() {
        return jdoStateManager != null && jdoStateManager.isTransactional(this);
    }

    public boolean jdoIsPersistent() {
        return jdoStateManager != null && jdoStateManager.isPersistent(this);
    }

    public boolean jdoIsNew() {
        return jdoStateManager != null && jdoStateManager.isNew(this);
    }

    public boolean jdoIsDeleted() {
        return jdoStateManager != null && jdoStateManager.isDeleted(this);
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        Person pc = new Person();
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

    /**
     * The oid must be a PersonKey; its id fills the id of the instance made by jdoNewInstance(sm),
     * which a subclass may override.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Person pc = (Person) jdoNewInstance(sm);
        pc.id = ((PersonKey) oid).id;
        return pc;
    }

    public Object jdoNewObjectIdInstance() {
        return new PersonKey();
    }

    public Object jdoNewObjectIdInstance(String s) {
        // Parses the string as an int, so non-numeric text fails with NumberFormatException.
        return new PersonKey(s);
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        ((PersonKey) oid).id = id;
    }

    /**
     * Field number 0 is id, the only key field.
     */
    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        ((PersonKey) oid).id = fs.fetchIntField(0);
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        fc.storeIntField(0, ((PersonKey) oid).id);
    }
}
