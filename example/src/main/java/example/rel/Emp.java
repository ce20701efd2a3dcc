/*
 * Makes an employee persistence-capable by routing field access through an attached StateManager.
 * The static block registers field names, types and flags with JDOImplHelper, and each field's
 * number is its index in those arrays. Getters and setters of name, hired and manager consult the
 * state manager only while jdoFlags differ from READ_WRITE_OK, while mentor, nicknames and contact
 * go through it whenever one is attached. The state manager moves values in and out by number
 * through jdoProvideField and jdoReplaceField, and builds identities from EmpKey through the
 * key-copy methods. Without a state manager every accessor reads and writes the plain field.
 */
package example.rel;

import java.util.Collection;
import java.util.Date;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * An employee, root of a class hierarchy stored with a discriminator: a tracked date, a reference
 * to a manager in its own row (default fetch group) and to a mentor outside the default fetch group,
 * nicknames stored serialized and an interface-typed contact.
 */
public class Emp implements PersistenceCapable {

    /**
     * Key field, number 0; copied to and from EmpKey.id and read by getId without going through
     * the state manager.
     */
    int id;
    String name;
    Date hired;
    Emp manager;
    /**
     * Field number 4, flagged MEDIATE_READ and MEDIATE_WRITE, so its accessors defer to an
     * attached state manager regardless of jdoFlags.
     */
    Emp mentor;
    Collection nicknames;
    Contact contact;

    /**
     * Null while the instance is not managed; set through jdoReplaceStateManager or jdoNewInstance
     * and tested by every accessor and status method.
     */
    protected transient StateManager jdoStateManager;
    /**
     * Compared against READ_WRITE_OK by the checked accessors; starts as LOAD_REQUIRED in
     * jdoNewInstance and is later set by the state manager in jdoReplaceFlags.
     */
    protected transient byte jdoFlags;

    /**
     * The order defines field numbers as index plus jdoInheritedFieldCount, so name is 1 and
     * contact is 6; jdoFieldTypes, jdoFieldFlags and every switch below must keep the same order.
     */
    private static final String[] jdoFieldNames = {"id", "name", "hired", "manager", "mentor", "nicknames", "contact"};
    private static final Class[] jdoFieldTypes = {int.class, String.class, Date.class, Emp.class, Emp.class, Collection.class, Contact.class};
    /**
     * CHECK flags mark fields whose accessors test jdoFlags first, MEDIATE flags mark fields whose
     * accessors defer to any attached state manager, and id gets only MEDIATE_WRITE.
     */
    private static final byte[] jdoFieldFlags = {MEDIATE_WRITE | SERIALIZABLE,
        CHECK_READ | CHECK_WRITE | SERIALIZABLE,
        CHECK_READ | CHECK_WRITE | SERIALIZABLE,
        CHECK_READ | CHECK_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE};
    /**
     * Zero, matching the null superclass passed at registration, so absolute field numbers equal
     * array indexes.
     */
    protected static final int jdoInheritedFieldCount = 0;

    static {
        // Registers the metadata with a null persistence-capable superclass and a prototype
        // instance on which the helper can call jdoNewInstance.
        JDOImplHelper.registerClass(Emp.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new Emp());
    }

    public Emp() {
    }

    /**
     * Writes the fields directly because a newly constructed object has no state manager yet.
     */
    public Emp(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        // Goes to the state manager only when flags are above READ_WRITE_OK, one is attached and
        // field 1 is not loaded; it receives the current value and returns the value to use.
        if (jdoFlags > READ_WRITE_OK && jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 1))
            return jdoStateManager.getStringField(this, jdoInheritedFieldCount + 1, name);
        return name;
    }

    public void setName(String name) {
        // Any flag value other than READ_WRITE_OK sends the write through an attached state
        // manager with the old and new value, so it can track the change; otherwise the field is
        // assigned directly.
        if (jdoFlags != READ_WRITE_OK && jdoStateManager != null)
            jdoStateManager.setStringField(this, jdoInheritedFieldCount + 1, this.name, name);
        else
            this.name = name;
    }

    public Date getHired() {
        if (jdoFlags > READ_WRITE_OK && jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 2))
            return (Date) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 2, hired);
        return hired;
    }

    public void setHired(Date hired) {
        if (jdoFlags != READ_WRITE_OK && jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 2, this.hired, hired);
        else
            this.hired = hired;
    }

    public Emp getManager() {
        if (jdoFlags > READ_WRITE_OK && jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 3))
            return (Emp) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 3, manager);
        return manager;
    }

    public void setManager(Emp manager) {
        if (jdoFlags != READ_WRITE_OK && jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 3, this.manager, manager);
        else
            this.manager = manager;
    }

    public Emp getMentor() {
        // No flags test here: with a state manager attached, an unloaded mentor is fetched through
        // it.
        if (jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 4))
            return (Emp) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 4, mentor);
        return mentor;
    }

    public void setMentor(Emp mentor) {
        // Every write goes to an attached state manager, whatever jdoFlags holds.
        if (jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 4, this.mentor, mentor);
        else
            this.mentor = mentor;
    }

    public Collection getNicknames() {
        if (jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 5))
            return (Collection) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 5, nicknames);
        return nicknames;
    }

    public void setNicknames(Collection nicknames) {
        if (jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 5, this.nicknames, nicknames);
        else
            this.nicknames = nicknames;
    }

    public Contact getContact() {
        if (jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount + 6))
            return (Contact) jdoStateManager.getObjectField(this, jdoInheritedFieldCount + 6, contact);
        return contact;
    }

    public void setContact(Contact contact) {
        if (jdoStateManager != null)
            jdoStateManager.setObjectField(this, jdoInheritedFieldCount + 6, this.contact, contact);
        else
            this.contact = contact;
    }

    public String toString() {
        // Uses getName so an unloaded name is fetched, and getSimpleName so a subclass shows its
        // own name; new Emp(7, "a") prints "Emp 7 a".
        return getClass().getSimpleName() + " " + id + " " + getName();
    }

    protected static int jdoGetManagedFieldCount() {
        // Seven for this class, the length of jdoFieldNames.
        return jdoFieldNames.length;
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
    }

    public synchronized void jdoReplaceStateManager(StateManager sm) {
        // The first manager is taken as given; later ones are requested from the current manager,
        // whose answer becomes the new one, and the method is synchronized so concurrent
        // replacements don't interleave.
        jdoStateManager = jdoStateManager == null ? sm : jdoStateManager.replacingStateManager(this, sm);
    }

    public void jdoProvideField(int n) {
        // Subtracting the inherited count maps an absolute number to this class's index; numbers
        // outside 0 to 6, such as 7, throw IllegalArgumentException.
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedIntField(this, n, id); break;
            case 1: jdoStateManager.providedStringField(this, n, name); break;
            case 2: jdoStateManager.providedObjectField(this, n, hired); break;
            case 3: jdoStateManager.providedObjectField(this, n, manager); break;
            case 4: jdoStateManager.providedObjectField(this, n, mentor); break;
            case 5: jdoStateManager.providedObjectField(this, n, nicknames); break;
            case 6: jdoStateManager.providedObjectField(this, n, contact); break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoProvideFields(int[] ns) {
        // Provides each listed field in array order; an invalid number stops the loop after the
        // earlier fields were already provided.
        for (int i = 0; i < ns.length; i++) jdoProvideField(ns[i]);
    }

    public void jdoReplaceField(int n) {
        // Each case asks the state manager for the new value and casts it to the field's declared
        // type, so a value of another type fails with ClassCastException.
        switch (n - jdoInheritedFieldCount) {
            case 0: id = jdoStateManager.replacingIntField(this, n); break;
            case 1: name = jdoStateManager.replacingStringField(this, n); break;
            case 2: hired = (Date) jdoStateManager.replacingObjectField(this, n); break;
            case 3: manager = (Emp) jdoStateManager.replacingObjectField(this, n); break;
            case 4: mentor = (Emp) jdoStateManager.replacingObjectField(this, n); break;
            case 5: nicknames = (Collection) jdoStateManager.replacingObjectField(this, n); break;
            case 6: contact = (Contact) jdoStateManager.replacingObjectField(this, n); break;
            default: throw new IllegalArgumentException("field " + n);
        }
    }

    public void jdoReplaceFields(int[] ns) {
        for (int i = 0; i < ns.length; i++) jdoReplaceField(ns[i]);
    }

    public void jdoReplaceFlags() {
        // Keeps the old flags when no state manager is attached.
        if (jdoStateManager != null) jdoFlags = jdoStateManager.replacingFlags(this);
    }

    public void jdoCopyFields(Object other, int[] ns) {
        // Casts other to Emp, so another class fails with ClassCastException; only references are
        // copied, not the referenced objects.
        for (int i = 0; i < ns.length; i++) jdoCopyField((Emp) other, ns[i]);
    }

    protected void jdoCopyField(Emp other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: id = other.id; break;
            case 1: name = other.name; break;
            case 2: hired = other.hired; break;
            case 3: manager = other.manager; break;
            case 4: mentor = other.mentor; break;
            case 5: nicknames = other.nicknames; break;
            case 6: contact = other.contact; break;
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
        Emp pc = new Emp();
        // LOAD_REQUIRED makes the checked getters consult the state manager until it replaces the
        // flags.
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Emp pc = (Emp) jdoNewInstance(sm);
        // Only the key is set from the oid; the other fields keep their defaults until the state
        // manager replaces them, and an oid that is not an EmpKey fails the cast.
        pc.id = ((EmpKey) oid).id;
        return pc;
    }

    public Object jdoNewObjectIdInstance() {
        return new EmpKey();
    }

    public Object jdoNewObjectIdInstance(String s) {
        return new EmpKey(s);
    }

    /**
     * Copies this instance's key into an existing EmpKey.
     */
    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        ((EmpKey) oid).id = id;
    }

    /**
     * Takes the value of field number 0, the key, from the supplier instead of from this instance.
     */
    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        ((EmpKey) oid).id = fs.fetchIntField(0);
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        // Hands the key of oid to the consumer as field 0, the reverse of the supplier variant.
        fc.storeIntField(0, ((EmpKey) oid).id);
    }
}
