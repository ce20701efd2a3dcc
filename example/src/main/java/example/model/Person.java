/*
 * Person implements PersistenceCapable by hand. Its three fields are numbered 0 to 2 in the order
 * of jdoFieldNames, and subclasses continue that numbering. The state manager pushes values in
 * through jdoReplaceField and pulls them out through jdoProvideField. The accessors call the state
 * manager only when jdoFlags or the loaded state rule out the plain field. Identity is application
 * identity: the int id is copied to and from a PersonKey.
 */
package example.model;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A persistence-capable class in enhanced form: the key id, name in the default fetch group and
 * note outside it. Its accessors go through the state manager as an enhancer would make them.
 */
public class Person implements PersistenceCapable {

    int id;
    String name;
    String note;

    /**
     * Transient, so it is not serialized. A null value means the instance is not managed, and
     * every accessor then uses the plain fields.
     */
    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;

    private static final String[] jdoFieldNames = {"id", "name", "note"};
    private static final Class[] jdoFieldTypes = {int.class, String.class, String.class};
    /**
     * id has only mediated writes, which lets getId read it directly. name is checked against the
     * flags. note is always mediated, both reading and writing.
     */
    private static final byte[] jdoFieldFlags = {MEDIATE_WRITE | SERIALIZABLE,
        CHECK_READ | CHECK_WRITE | SERIALIZABLE, MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE};
    /**
     * Zero because there is no persistent superclass, so subclass fields start at 3.
     */
    protected static final int jdoInheritedFieldCount = 0;

    static {
        JDOImplHelper.registerClass(Person.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new Person());
    }

    public Person() {
    }

    public Person(int id, String name, String note) {
        this.id = id;
        this.name = name;
        this.note = note;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        // name is field 1. It is read through the state manager only when the flags require
        // loading and the field is not yet loaded.
        if (jdoFlags > READ_WRITE_OK && jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 1))
            return jdoStateManager.getStringField(this, jdoInheritedFieldCount + 1, name);
        return name;
    }

    public void setName(String name) {
        if (jdoFlags != READ_WRITE_OK && jdoStateManager != null)
            jdoStateManager.setStringField(this, jdoInheritedFieldCount + 1, this.name, name);
        else
            this.name = name;
    }

    public String getNote() {
        // note is outside the default fetch group, so the flags do not cover it. Whenever a state
        // manager is attached, its loaded state alone decides.
        if (jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 2))
            return jdoStateManager.getStringField(this, jdoInheritedFieldCount + 2, note);
        return note;
    }

    public void setNote(String note) {
        // Every write of note on a managed instance goes to the state manager.
        if (jdoStateManager != null)
            jdoStateManager.setStringField(this, jdoInheritedFieldCount + 2, this.note, note);
        else
            this.note = note;
    }

    public String toString() {
        // getName and getNote are used so that printing a hollow instance loads those fields. id
        // is read directly.
        return getClass().getSimpleName() + " " + id + " " + getName() + " (" + getNote() + ")";
    }

    protected static int jdoGetManagedFieldCount() {
        return jdoFieldNames.length;
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
    }

    public synchronized void jdoReplaceStateManager(StateManager sm) {
        // The first state manager is stored directly. After that, the current state manager
        // decides through replacingStateManager.
        jdoStateManager = jdoStateManager == null ? sm : jdoStateManager.replacingStateManager(this, sm);
    }

    public void jdoProvideField(int n) {
        // Subclass overrides handle their own numbers and pass the rest here, so any number
        // outside 0 to 2 throws.
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedIntField(this, n, id); break;
            case 1: jdoStateManager.providedStringField(this, n, name); break;
            case 2: jdoStateManager.providedStringField(this, n, note); break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoProvideFields(int[] ns) {
        // The call is virtual, so a subclass override also receives numbers from this loop.
        for (int i = 0; i < ns.length; i++) jdoProvideField(ns[i]);
    }

    public void jdoReplaceField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: id = jdoStateManager.replacingIntField(this, n); break;
            case 1: name = jdoStateManager.replacingStringField(this, n); break;
            case 2: note = jdoStateManager.replacingStringField(this, n); break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoReplaceFields(int[] ns) {
        for (int i = 0; i < ns.length; i++) jdoReplaceField(ns[i]);
    }

    public void jdoReplaceFlags() {
        // Flags are refreshed only while a state manager is attached.
        if (jdoStateManager != null) jdoFlags = jdoStateManager.replacingFlags(this);
    }

    public void jdoCopyFields(Object other, int[] ns) {
        // other must be a Person or a subclass of it, or the cast throws.
        for (int i = 0; i < ns.length; i++) jdoCopyField((Person) other, ns[i]);
    }

    protected void jdoCopyField(Person other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: id = other.id; break;
            case 1: name = other.name; break;
            case 2: note = other.note; break;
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
        // A new instance starts as LOAD_REQUIRED, so its default-fetch-group fields are fetched on
        // first read.
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Person pc = (Person) jdoNewInstance(sm);
        // jdoNewInstance(sm) is virtual, so on an Employee this yields an Employee with its id set
        // from the key.
        pc.id = ((PersonKey) oid).id;
        return pc;
    }

    public Object jdoNewObjectIdInstance() {
        return new PersonKey();
    }

    public Object jdoNewObjectIdInstance(String s) {
        // PersonKey(String) parses the string with Integer.parseInt, so a non-numeric string
        // throws NumberFormatException.
        return new PersonKey(s);
    }

    /**
     * Writes this instance's id into the given PersonKey.
     */
    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        ((PersonKey) oid).id = id;
    }

    /**
     * The key field is field number 0, id.
     */
    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        ((PersonKey) oid).id = fs.fetchIntField(0);
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        // Hands the key's id back to the consumer as field 0.
        fc.storeIntField(0, ((PersonKey) oid).id);
    }
}
