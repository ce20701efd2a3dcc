/*
 * Item implements the JDO PersistenceCapable contract by hand, as root of a hierarchy whose four
 * fields are numbered 0 to 3. Every state query and identity lookup goes through jdoStateManager:
 * with none attached, the object counts as transient and answers null or false. Field access is
 * dispatched per number through the provide, replace and copy switches, which subclasses extend.
 * The key field id is moved to and from ItemKey.
 */
package com.sap.jdo.sql.mapping.pc;

import java.util.Collection;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A persistence-capable root class in enhanced form: plain fields, a collection of items and a
 * reference of type Object.
 */
public class Item implements PersistenceCapable {

    int id;
    String name;
    Collection related;
    Object note;

    /**
     * The field stays null until jdoNewInstance or jdoReplaceStateManager sets it, and every
     * method below checks it or relies on it.
     */
    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;

    private static final String[] jdoFieldNames = {"id", "name", "related", "note"};
    private static final Class[] jdoFieldTypes = {int.class, String.class, Collection.class, Object.class};
    /**
     * Only id is MEDIATE_WRITE without MEDIATE_READ, so it is readable directly, as a key field;
     * name is checked on both read and write; related and note are always mediated.
     */
    private static final byte[] jdoFieldFlags = {MEDIATE_WRITE | SERIALIZABLE, CHECK_READ | CHECK_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE, MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE};
    /**
     * The value is 0 because Item has no persistent superclass, so absolute and local field
     * numbers coincide here.
     */
    protected static final int jdoInheritedFieldCount = 0;

    static {
        JDOImplHelper.registerClass(Item.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new Item());
    }

    protected static int jdoGetManagedFieldCount() {
        return jdoFieldNames.length;
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
    }

    /**
     * When a manager is already attached, that manager decides the replacement, so a second
     * manager cannot take over the object unasked; synchronized keeps two concurrent replacements
     * from both seeing null.
     */
    public synchronized void jdoReplaceStateManager(StateManager sm) {
        jdoStateManager = jdoStateManager == null ? sm : jdoStateManager.replacingStateManager(this, sm);
    }

    public void jdoProvideField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedIntField(this, n, id); break;
            case 1: jdoStateManager.providedStringField(this, n, name); break;
            case 2: jdoStateManager.providedObjectField(this, n, related); break;
            case 3: jdoStateManager.providedObjectField(this, n, note); break;
            // Any number outside 0 to 3 ends here, including numbers that a subclass did not
            // claim.
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    /**
     * Each call dispatches virtually, so on a Box the numbers 4 to 6 reach Box's override.
     */
    public void jdoProvideFields(int[] ns) {
        for (int i = 0; i < ns.length; i++) jdoProvideField(ns[i]);
    }

    public void jdoReplaceField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: id = jdoStateManager.replacingIntField(this, n); break;
            case 1: name = jdoStateManager.replacingStringField(this, n); break;
            case 2: related = (Collection) jdoStateManager.replacingObjectField(this, n); break;
            case 3: note = jdoStateManager.replacingObjectField(this, n); break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoReplaceFields(int[] ns) {
        for (int i = 0; i < ns.length; i++) jdoReplaceField(ns[i]);
    }

    public void jdoReplaceFlags() {
        if (jdoStateManager != null) jdoFlags = jdoStateManager.replacingFlags(this);
    }

    /**
     * The cast requires other to be an Item, and the virtual jdoCopyField lets a subclass copy its
     * own fields.
     */
    public void jdoCopyFields(Object other, int[] ns) {
        for (int i = 0; i < ns.length; i++) jdoCopyField((Item) other, ns[i]);
    }

    protected void jdoCopyField(Item other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: id = other.id; break;
            case 1: name = other.name; break;
            case 2: related = other.related; break;
            case 3: note = other.note; break;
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
        Item pc = new Item();
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

    /**
     * Because jdoNewInstance(sm) is virtual, a subclass instance is created and gets its id from
     * the ItemKey; an oid of any other type fails the cast.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Item pc = (Item) jdoNewInstance(sm);
        pc.id = ((ItemKey) oid).id;
        return pc;
    }

    public Object jdoNewObjectIdInstance() {
        return new ItemKey();
    }

    public Object jdoNewObjectIdInstance(String s) {
        return new ItemKey(s);
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        ((ItemKey) oid).id = id;
    }

    /**
     * Field number 0 is id's absolute number, which is the same in Item and every subclass.
     */
    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        ((ItemKey) oid).id = fs.fetchIntField(0);
    }

    /**
     * This writes the key from the oid into field 0 through the consumer and leaves this instance
     * unchanged.
     */
    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        fc.storeIntField(0, ((ItemKey) oid).id);
    }
}
