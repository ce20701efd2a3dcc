/*
 * Makes a contact with one String field persistence-capable: the static block registers the single
 * field num, number 0, which is also the key copied to and from PhoneKey. getNum reads the field
 * directly, so values reach it only through the constructor, jdoReplaceField, jdoCopyField or
 * jdoNewInstance with an oid. The state manager reads and writes num by number, and instances it
 * creates start with LOAD_REQUIRED flags.
 */
package example.rel;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A persistent contact.
 */
public class Phone implements PersistenceCapable, Contact {

    /**
     * Field 0 and the identity key; flagged MEDIATE_WRITE only, and the class has no setter for
     * it.
     */
    String num;

    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;

    private static final String[] jdoFieldNames = {"num"};
    private static final Class[] jdoFieldTypes = {String.class};
    private static final byte[] jdoFieldFlags = {MEDIATE_WRITE | SERIALIZABLE};
    protected static final int jdoInheritedFieldCount = 0;

    static {
        JDOImplHelper.registerClass(Phone.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new Phone());
    }

    public Phone() {
    }

    public Phone(String num) {
        this.num = num;
    }

    /**
     * No state-manager check: an instance made from an oid already holds the key, so no load is
     * needed.
     */
    public String getNum() {
        return num;
    }

    public String toString() {
        return "Phone " + num;
    }

    protected static int jdoGetManagedFieldCount() {
        return jdoFieldNames.length;
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
    }

    public synchronized void jdoReplaceStateManager(StateManager sm) {
        // The first manager is set directly; later changes are delegated to the current one, under
        // the instance lock.
        jdoStateManager = jdoStateManager == null ? sm : jdoStateManager.replacingStateManager(this, sm);
    }

    public void jdoProvideField(int n) {
        // Only number 0 is valid; any other number throws IllegalArgumentException.
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedStringField(this, n, num); break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoProvideFields(int[] ns) {
        for (int i = 0; i < ns.length; i++) jdoProvideField(ns[i]);
    }

    public void jdoReplaceField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: num = jdoStateManager.replacingStringField(this, n); break;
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
        // Casts other to Phone and copies the num reference for each listed number.
        for (int i = 0; i < ns.length; i++) jdoCopyField((Phone) other, ns[i]);
    }

    protected void jdoCopyField(Phone other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: num = other.num; break;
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
        Phone pc = new Phone();
        // Stays LOAD_REQUIRED until the state manager replaces the flags in jdoReplaceFlags.
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Phone pc = (Phone) jdoNewInstance(sm);
        // Copies the String key from the PhoneKey; an oid of another type fails the cast.
        pc.num = ((PhoneKey) oid).num;
        return pc;
    }

    public Object jdoNewObjectIdInstance() {
        return new PhoneKey();
    }

    public Object jdoNewObjectIdInstance(String s) {
        return new PhoneKey(s);
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        ((PhoneKey) oid).num = num;
    }

    /**
     * Field number 0 is num, the only field.
     */
    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        ((PhoneKey) oid).num = fs.fetchStringField(0);
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        fc.storeStringField(0, ((PhoneKey) oid).num);
    }
}
