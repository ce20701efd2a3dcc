/*
 * Box adds three managed fields after Item's four and keeps the same numbering scheme, so the JDO
 * runtime can address any field by one absolute number. Each per-field method subtracts the
 * inherited count to find a local slot, handles slots 0 to 2 itself and passes every other number
 * up to Item.
 */
package com.sap.jdo.sql.mapping.pc;

import java.util.Collection;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A persistence-capable subclass in enhanced form: a plain field, a reference to an item and a
 * collection of Objects.
 */
public class Box extends Item {

    int size;
    Item holder;
    Collection notes;

    private static final String[] jdoFieldNames = {"size", "holder", "notes"};
    private static final Class[] jdoFieldTypes = {int.class, Item.class, Collection.class};
    private static final byte[] jdoFieldFlags = {CHECK_READ | CHECK_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE, MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE};
    /**
     * This evaluates to 4 and is set before the static block runs, so Box's fields are numbered 4
     * (size), 5 (holder) and 6 (notes), and the managed count is 7.
     */
    protected static final int jdoInheritedFieldCount = Item.jdoGetManagedFieldCount();

    static {
        // Item is registered as the persistence-capable superclass, and a prototype instance is
        // registered so the helper can create new instances.
        JDOImplHelper.registerClass(Box.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, Item.class, new Box());
    }

    protected static int jdoGetManagedFieldCount() {
        return jdoInheritedFieldCount + jdoFieldNames.length;
    }

    /**
     * For example, n=5 gives slot 1, which is holder; n=2 gives -2, which falls through to Item,
     * whose own offset of 0 maps it to related.
     */
    public void jdoProvideField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedIntField(this, n, size); break;
            case 1: jdoStateManager.providedObjectField(this, n, holder); break;
            case 2: jdoStateManager.providedObjectField(this, n, notes); break;
            default: super.jdoProvideField(n);
        }
    }

    public void jdoReplaceField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: size = jdoStateManager.replacingIntField(this, n); break;
            case 1: holder = (Item) jdoStateManager.replacingObjectField(this, n); break;
            case 2: notes = (Collection) jdoStateManager.replacingObjectField(this, n); break;
            default: super.jdoReplaceField(n);
        }
    }

    /**
     * The caller must pass a Box, because the cast fails for a plain Item.
     */
    protected void jdoCopyField(Item other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: size = ((Box) other).size; break;
            case 1: holder = ((Box) other).holder; break;
            case 2: notes = ((Box) other).notes; break;
            default: super.jdoCopyField(other, n);
        }
    }

    /**
     * Item's jdoNewInstance(sm, oid) calls this method virtually, so a Box is also built when an
     * object id is given.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        Box pc = new Box();
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }
}
