/*
 * Makes a project persistence-capable with a Long object key and two collections, registering four
 * fields whose numbers are their indexes: id 0, name 1, members 2, contacts 3. getName and setName
 * consult the state manager only while jdoFlags differ from READ_WRITE_OK, while the collection
 * accessors defer to any attached state manager. The key travels as an object field through
 * providedObjectField, replacingObjectField and the object variants of the supplier and consumer
 * calls, and is copied to and from ProjKey.id. Without a state manager all accessors use the plain
 * fields.
 */
package example.rel;

import java.util.Collection;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A project with an object-typed key, its members as an m:n bag over a link table with a
 * count column and its contacts as an interface-typed bag over a link table.
 */
public class Proj implements PersistenceCapable {

    /**
     * Boxed key, field 0; null until set by the constructor, an oid or the state manager, and read
     * by getId without going through the state manager.
     */
    Long id;
    String name;
    Collection members;
    Collection contacts;

    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;

    /**
     * Index order fixes the field numbers and must match jdoFieldTypes, jdoFieldFlags and every
     * switch below.
     */
    private static final String[] jdoFieldNames = {"id", "name", "members", "contacts"};
    private static final Class[] jdoFieldTypes = {Long.class, String.class, Collection.class, Collection.class};
    private static final byte[] jdoFieldFlags = {MEDIATE_WRITE | SERIALIZABLE,
        CHECK_READ | CHECK_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE};
    protected static final int jdoInheritedFieldCount = 0;

    static {
        JDOImplHelper.registerClass(Proj.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new Proj());
    }

    public Proj() {
    }

    public Proj(long id, String name) {
        // Boxes the primitive id, so 5 becomes Long 5, the same type as ProjKey.id.
        this.id = Long.valueOf(id);
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        // Reads through the state manager only when flags exceed READ_WRITE_OK, one is attached
        // and field 1 is unloaded.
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

    public Collection getMembers() {
        // Defers on each read while a state manager is attached and field 2 is unloaded, whatever
        // jdoFlags holds.
        if (jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 2))
            return (Collection) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 2, members);
        return members;
    }

    public void setMembers(Collection members) {
        // Every write is routed through an attached state manager, with the old and new
        // collection, so it can record the change.
        if (jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 2, this.members, members);
        else
            this.members = members;
    }

    public Collection getContacts() {
        if (jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 3))
            return (Collection) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 3, contacts);
        return contacts;
    }

    public void setContacts(Collection contacts) {
        if (jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 3, this.contacts, contacts);
        else
            this.contacts = contacts;
    }

    protected static int jdoGetManagedFieldCount() {
        return jdoFieldNames.length;
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
    }

    public synchronized void jdoReplaceStateManager(StateManager sm) {
        jdoStateManager = jdoStateManager == null ? sm : jdoStateManager.replacingStateManager(this, sm);
    }

    public void jdoProvideField(int n) {
        switch (n - jdoInheritedFieldCount) {
            // The key is provided as an object, not a primitive, because the field is a Long.
            case 0: jdoStateManager.providedObjectField(this, n, id); break;
            case 1: jdoStateManager.providedStringField(this, n, name); break;
            case 2: jdoStateManager.providedObjectField(this, n, members); break;
            case 3: jdoStateManager.providedObjectField(this, n, contacts); break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoProvideFields(int[] ns) {
        for (int i = 0; i < ns.length; i++) jdoProvideField(ns[i]);
    }

    public void jdoReplaceField(int n) {
        switch (n - jdoInheritedFieldCount) {
            // Casts the replacing value to Long; a value of another type fails with
            // ClassCastException.
            case 0: id = (Long) jdoStateManager.replacingObjectField(this, n); break;
            case 1: name = jdoStateManager.replacingStringField(this, n); break;
            case 2: members = (Collection) jdoStateManager.replacingObjectField(this, n); break;
            case 3: contacts = (Collection) jdoStateManager.replacingObjectField(this, n); break;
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
        for (int i = 0; i < ns.length; i++) jdoCopyField((Proj) other, ns[i]);
    }

    protected void jdoCopyField(Proj other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: id = other.id; break;
            case 1: name = other.name; break;
            case 2: members = other.members; break;
            case 3: contacts = other.contacts; break;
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
        Proj pc = new Proj();
        // LOAD_REQUIRED makes getName consult the state manager until the flags are replaced.
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Proj pc = (Proj) jdoNewInstance(sm);
        // Takes the Long from the oid; the other fields stay unset until the state manager
        // replaces them.
        pc.id = ((ProjKey) oid).id;
        return pc;
    }

    public Object jdoNewObjectIdInstance() {
        return new ProjKey();
    }

    public Object jdoNewObjectIdInstance(String s) {
        return new ProjKey(s);
    }

    /**
     * Stores this instance's Long key into the ProjKey.
     */
    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        ((ProjKey) oid).id = id;
    }

    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        ((ProjKey) oid).id = (Long) fs.fetchObjectField(0);
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        // Passes the key as an object field, matching the object-typed id.
        fc.storeObjectField(0, ((ProjKey) oid).id);
    }
}
