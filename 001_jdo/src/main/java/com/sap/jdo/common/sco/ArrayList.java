package com.sap.jdo.common.sco;

import com.sap.jdo.SCOCollection;
import com.sap.jdo.StateManagerInternal;

import java.util.Collection;
import java.util.Iterator;

/**
 * A java.util.ArrayList that reports changes to its owner: the mutators dirty the owner's field
 * before the change, keep the added and removed elements until reset, and ask the owner to track
 * the update afterwards. The internal variants do neither.
 */
public class ArrayList
        extends java.util.ArrayList
        implements SCOCollection {

    private final static String _ArrayList = "ArrayList";

    // the sco owner fields
    private transient StateManagerInternal owner;
    private transient int fieldNumber = -1;

    private transient Class elementType;
    private transient boolean allowNulls;

    // incremental update case
    private transient java.util.ArrayList added = new java.util.ArrayList();
    private transient java.util.ArrayList removed = new java.util.ArrayList();

    //-----------------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------------
    public ArrayList(Class elementType, boolean allowNulls) {
        super();
        this.elementType = elementType;
        this.allowNulls = allowNulls;
    }

    public ArrayList(Class elementType, boolean allowNulls, int initialCapacity) {
        super(initialCapacity);
        this.elementType = elementType;
        this.allowNulls = allowNulls;
    }

    //-----------------------------------------------------------------------------
    // List implementation
    //-----------------------------------------------------------------------------
    public boolean add(Object o) {
        SCOHelper.debug(_ArrayList, "add");

        assertElement(o);
        makeDirty();
        super.add(o);
        trackAdded(o);
        trackUpdates(true);
        return true;
    }

    public void add(int index, Object o) {
        SCOHelper.debug(_ArrayList, "add");

        assertElement(o);
        makeDirty();
        super.add(index, o);
        trackAdded(o);
        trackUpdates(true);
    }

    public Object set(int index, Object o) {
        SCOHelper.debug(_ArrayList, "set");

        assertElement(o);
        makeDirty();
        Object old = super.set(index, o);
        trackRemoved(old);
        trackAdded(o);
        trackUpdates(true);
        return old;
    }

    public boolean addAll(Collection c) {
        return addAllAt(size(), c);
    }

    public boolean addAll(int index, Collection c) {
        return addAllAt(index, c);
    }

    private boolean addAllAt(int index, Collection c) {
        SCOHelper.debug(_ArrayList, "addAll");

        for (Iterator it = c.iterator(); it.hasNext(); ) {
            assertElement(it.next());
        }
        makeDirty();
        boolean modified = super.addAll(index, c);
        for (Iterator it = c.iterator(); it.hasNext(); ) {
            trackAdded(it.next());
        }
        trackUpdates(modified);
        return modified;
    }

    public boolean remove(Object o) {
        SCOHelper.debug(_ArrayList, "remove");

        makeDirty();
        boolean modified = super.remove(o);
        if (modified) {
            trackRemoved(o);
        }
        trackUpdates(modified);
        return modified;
    }

    public Object remove(int index) {
        SCOHelper.debug(_ArrayList, "remove");

        makeDirty();
        Object old = super.remove(index);
        trackRemoved(old);
        trackUpdates(true);
        return old;
    }

    public boolean retainAll(Collection c) {
        SCOHelper.debug(_ArrayList, "retainAll");

        makeDirty();
        for (Iterator it = super.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (!c.contains(o)) {
                trackRemoved(o);
            }
        }
        boolean modified = super.retainAll(c);
        trackUpdates(modified);
        return modified;
    }

    public void clear() {
        SCOHelper.debug(_ArrayList, "clear");

        makeDirty();
        for (Iterator it = super.iterator(); it.hasNext(); ) {
            trackRemoved(it.next());
        }
        super.clear();
        trackUpdates(true);
    }

    //-----------------------------------------------------------------------------
    // SCOCollection implementation
    //-----------------------------------------------------------------------------
    public void addInternal(Object o) {
        super.add(o);
    }

    public void addAllInternal(Collection c) {
        super.addAll(size(), c);
    }

    public void removeInternal(Object o) {
        super.remove(o);
    }

    public void clearInternal() {
        super.clear();
        reset();
    }

    public void reset() {
        added.clear();
        removed.clear();
    }

    public Collection getAdded() {
        return added;
    }

    public Collection getRemoved() {
        return removed;
    }

    public Class getElementType() {
        return elementType;
    }

    public boolean allowNulls() {
        return allowNulls;
    }

    //-----------------------------------------------------------------------------
    // owner handling
    //-----------------------------------------------------------------------------
    public void setOwner(Object owner, int fieldNumber) {
        // Only the first StateManagerInternal owner is taken.
        if ((this.owner == null) && (owner instanceof StateManagerInternal)) {
            this.owner = (StateManagerInternal) owner;
            this.fieldNumber = fieldNumber;
        }
    }

    public void unsetOwner(Object owner, int fieldNumber) {
        if ((this.owner == owner) && (this.fieldNumber == fieldNumber)) {
            this.owner = null;
            this.fieldNumber = -1;
        }
    }

    public Object getOwner() {
        return SCOHelper.getOwner(owner);
    }

    public String getFieldName() {
        return SCOHelper.getFieldName(owner, fieldNumber);
    }

    //-----------------------------------------------------------------------------
    // internal methods
    //-----------------------------------------------------------------------------
    private void assertElement(Object o) {
        SCOHelper.assertNullsAllowed(o, allowNulls);
        SCOHelper.assertElementType(o, elementType);
    }

    /**
     * An add cancels a pending remove of the same element and the other way round.
     */
    private void trackAdded(Object o) {
        if (!removed.remove(o)) {
            added.add(o);
        }
    }

    private void trackRemoved(Object o) {
        if (!added.remove(o)) {
            removed.add(o);
        }
    }

    private void makeDirty() {
        if (owner != null) {
            owner.makeDirty(fieldNumber);
        }
    }

    private void trackUpdates(boolean s) {
        if (s && owner != null) {
            owner.trackUpdates(fieldNumber, this);
        }
    }

    //-----------------------------------------------------------------------------
    // Cloneable
    //-----------------------------------------------------------------------------
    /**
     * The copy has no owner and its own, empty added and removed lists.
     */
    public Object clone() {
        ArrayList obj = (ArrayList) super.clone();
        obj.owner = null;
        obj.fieldNumber = -1;
        obj.added = new java.util.ArrayList();
        obj.removed = new java.util.ArrayList();
        return obj;
    }
}
