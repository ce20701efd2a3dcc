/*
 * Dept implements PersistenceCapable by hand with five fields numbered 0 to 4: the int key id,
 * name, and the collections staff, rooms and items. name goes through the state manager only when
 * jdoFlags call for it. The three collections are mediated whenever a state manager is attached,
 * so each getter can have its collection loaded on demand and each setter reports the replacement.
 * Identity is application identity through a DeptKey holding the id.
 */
package example.rel;

import java.util.Collection;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A department: its staff as a 1:n bag with a count column, its rooms as a 1:n set and its
 * items as an interface-typed set over a link table holding persistent and serialized values.
 */
public class Dept implements PersistenceCapable {

    int id;
    String name;
    /**
     * Declared as a Collection rather than a Set, matching the class comment's bag of staff.
     */
    Collection staff;
    Set rooms;
    Set items;

    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;

    /**
     * Positions in this array are the field numbers used by every switch below.
     */
    private static final String[] jdoFieldNames = {"id", "name", "staff", "rooms", "items"};
    private static final Class[] jdoFieldTypes = {int.class, String.class, Collection.class, Set.class, Set.class};
    /**
     * id has only mediated writes. name is checked against the flags. The three collections are
     * mediated both ways.
     */
    private static final byte[] jdoFieldFlags = {MEDIATE_WRITE | SERIALIZABLE,
        CHECK_READ | CHECK_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE};
    /**
     * Zero because Dept has no persistent superclass.
     */
    protected static final int jdoInheritedFieldCount = 0;

    static {
        JDOImplHelper.registerClass(Dept.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new Dept());
    }

    public Dept() {
    }

    public Dept(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        // name is field 1, loaded through the state manager only when the flags require it and it
        // is not yet loaded.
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

    public Collection getStaff() {
        // The flags are not consulted for staff. Whenever a state manager is attached and field 2
        // is not loaded, it supplies the collection.
        if (jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 2))
            return (Collection) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 2, staff);
        return staff;
    }

    public void setStaff(Collection staff) {
        // The state manager receives both the old and the new collection, so it can track the
        // replacement.
        if (jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 2, this.staff, staff);
        else
            this.staff = staff;
    }

    public Set getRooms() {
        // Same loading rule as staff, for field 3.
        if (jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 3))
            return (Set) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 3, rooms);
        return rooms;
    }

    public void setRooms(Set rooms) {
        // The replacement set is reported to the state manager as field 3.
        if (jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 3, this.rooms, rooms);
        else
            this.rooms = rooms;
    }

    public Set getItems() {
        // Same loading rule, for field 4.
        if (jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 4))
            return (Set) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 4, items);
        return items;
    }

    public void setItems(Set items) {
        // The replacement set is reported as field 4.
        if (jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 4, this.items, items);
        else
            this.items = items;
    }

    /**
     * Returns 5, the count from which a subclass would number its fields.
     */
    protected static int jdoGetManagedFieldCount() {
        return jdoFieldNames.length;
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
    }

    public synchronized void jdoReplaceStateManager(StateManager sm) {
        // The first state manager is stored directly. Later changes are decided by the current
        // one.
        jdoStateManager = jdoStateManager == null ? sm : jdoStateManager.replacingStateManager(this, sm);
    }

    public void jdoProvideField(int n) {
        // Field numbers outside 0 to 4 throw.
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedIntField(this, n, id); break;
            case 1: jdoStateManager.providedStringField(this, n, name); break;
            case 2: jdoStateManager.providedObjectField(this, n, staff); break;
            case 3: jdoStateManager.providedObjectField(this, n, rooms); break;
            case 4: jdoStateManager.providedObjectField(this, n, items); break;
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
            // The values come back as Object and are cast to the field's declared type.
            case 2: staff = (Collection) jdoStateManager.replacingObjectField(this, n); break;
            case 3: rooms = (Set) jdoStateManager.replacingObjectField(this, n); break;
            case 4: items = (Set) jdoStateManager.replacingObjectField(this, n); break;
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
        // other must be a Dept, or the cast throws.
        for (int i = 0; i < ns.length; i++) jdoCopyField((Dept) other, ns[i]);
    }

    protected void jdoCopyField(Dept other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: id = other.id; break;
            case 1: name = other.name; break;
            // Only the reference is copied, so both instances share the same collection object.
            case 2: staff = other.staff; break;
            case 3: rooms = other.rooms; break;
            case 4: items = other.items; break;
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
        Dept pc = new Dept();
        // A new instance starts as LOAD_REQUIRED.
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Dept pc = (Dept) jdoNewInstance(sm);
        // The key's id is set before any field is loaded, so the instance is identified at once.
        pc.id = ((DeptKey) oid).id;
        return pc;
    }

    public Object jdoNewObjectIdInstance() {
        return new DeptKey();
    }

    public Object jdoNewObjectIdInstance(String s) {
        return new DeptKey(s);
    }

    /**
     * Writes this instance's id into the given DeptKey.
     */
    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        ((DeptKey) oid).id = id;
    }

    /**
     * The key field is field number 0, id.
     */
    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        ((DeptKey) oid).id = fs.fetchIntField(0);
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        // Hands the key's id back to the consumer as field 0.
        fc.storeIntField(0, ((DeptKey) oid).id);
    }
}
