/*
 * Wraps java.util.ArrayList so that each public mutator validates new elements, dirties the owning
 * field through SCOHelper, performs the change, records the net change in the added and removed
 * lists, and then reports the update. The owner binding is a single SCOHelper value that setOwner
 * creates and unsetOwner clears. While it is null, the dirty and tracking calls do nothing. The
 * Internal methods let the persistence layer load or clear contents without any of this. Callers
 * read getAdded and getRemoved and then call reset to start a new change cycle.
 */
package com.sap.jdo.common.sco;

import com.sap.jdo.SCOCollection;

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

    /**
     * Passed to SCOHelper.debug so that log lines read as ArrayList.add, ArrayList.set and so on.
     */
    private final static String _ArrayList = "ArrayList";

    // the sco owner and its field number, null if none
    private transient SCOHelper owner;

    /**
     * When elementType is null, SCOHelper.assertElementType skips the type check and accepts any
     * element.
     */
    private transient Class elementType;
    /**
     * When this is false, adding null throws NullPointerException before the owner is dirtied.
     */
    private transient boolean allowNulls;

    // incremental update case
    private transient java.util.ArrayList added = new java.util.ArrayList();
    /**
     * These are lists, not sets, so an element added twice appears twice, and trackAdded and
     * trackRemoved cancel only one matching entry each.
     */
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
        // java.util.ArrayList throws IllegalArgumentException for a negative initialCapacity.
        super(initialCapacity);
        this.elementType = elementType;
        this.allowNulls = allowNulls;
    }

    //-----------------------------------------------------------------------------
    // List implementation
    //-----------------------------------------------------------------------------
    public boolean add(Object o) {
        SCOHelper.debug(_ArrayList, "add");

        // The element is validated first, so a rejected element leaves both the owner and the list
        // untouched.
        assertElement(o);
        SCOHelper.makeDirty(owner);
        super.add(o);
        trackAdded(o);
        // Reported as modified unconditionally, because an ArrayList add always changes the list.
        SCOHelper.trackUpdates(owner, this, true);
        return true;
    }

    public void add(int index, Object o) {
        SCOHelper.debug(_ArrayList, "add");

        assertElement(o);
        SCOHelper.makeDirty(owner);
        // An index out of range throws IndexOutOfBoundsException here, after the owner was already
        // dirtied, so nothing is tracked.
        super.add(index, o);
        trackAdded(o);
        SCOHelper.trackUpdates(owner, this, true);
    }

    public Object set(int index, Object o) {
        SCOHelper.debug(_ArrayList, "set");

        assertElement(o);
        SCOHelper.makeDirty(owner);
        Object old = super.set(index, o);
        // A replacement is recorded as a removal of the old element plus an addition of the new
        // one. Replacing a with b gives removed [a] and added [b]. Replacing a with an equal a
        // cancels out: trackRemoved puts a into removed and trackAdded takes it out again.
        trackRemoved(old);
        trackAdded(o);
        SCOHelper.trackUpdates(owner, this, true);
        return old;
    }

    public boolean addAll(Collection c) {
        // Appending is the same as inserting at index size().
        return addAllAt(size(), c);
    }

    public boolean addAll(int index, Collection c) {
        return addAllAt(index, c);
    }

    private boolean addAllAt(int index, Collection c) {
        SCOHelper.debug(_ArrayList, "addAll");

        // Every element of c is checked before any change, so one bad element leaves the list
        // unchanged.
        for (Iterator it = c.iterator(); it.hasNext(); ) {
            assertElement(it.next());
        }
        SCOHelper.makeDirty(owner);
        boolean modified = super.addAll(index, c);
        // c is walked a second time to record each added element. For an empty c, modified is
        // false and no update is reported.
        for (Iterator it = c.iterator(); it.hasNext(); ) {
            trackAdded(it.next());
        }
        SCOHelper.trackUpdates(owner, this, modified);
        return modified;
    }

    public boolean remove(Object o) {
        SCOHelper.debug(_ArrayList, "remove");

        SCOHelper.makeDirty(owner);
        // Only the first equal element is removed. When none matches, nothing is recorded, but the
        // owner has still been dirtied.
        boolean modified = super.remove(o);
        if (modified) {
            trackRemoved(o);
        }
        SCOHelper.trackUpdates(owner, this, modified);
        return modified;
    }

    public Object remove(int index) {
        SCOHelper.debug(_ArrayList, "remove");

        SCOHelper.makeDirty(owner);
        // Removal by index either changes the list or throws, so the removal is reported as
        // modified.
        Object old = super.remove(index);
        trackRemoved(old);
        SCOHelper.trackUpdates(owner, this, true);
        return old;
    }

    public boolean retainAll(Collection c) {
        SCOHelper.debug(_ArrayList, "retainAll");

        SCOHelper.makeDirty(owner);
        // Elements are recorded before super.retainAll removes them, using the same contains test.
        // Each duplicate is recorded separately, so retaining {b} from [a, a, b] puts a into
        // removed twice.
        for (Iterator it = super.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (!c.contains(o)) {
                trackRemoved(o);
            }
        }
        boolean modified = super.retainAll(c);
        SCOHelper.trackUpdates(owner, this, modified);
        return modified;
    }

    public void clear() {
        SCOHelper.debug(_ArrayList, "clear");

        SCOHelper.makeDirty(owner);
        // Every current element is recorded as removed before the list is emptied. The update is
        // reported even when the list was already empty.
        for (Iterator it = super.iterator(); it.hasNext(); ) {
            trackRemoved(it.next());
        }
        super.clear();
        SCOHelper.trackUpdates(owner, this, true);
    }

    //-----------------------------------------------------------------------------
    // SCOCollection implementation
    //-----------------------------------------------------------------------------
    public void addInternal(Object o) {
        // Internal additions are neither validated nor recorded.
        super.add(o);
    }

    public void addAllInternal(Collection c) {
        super.addAll(size(), c);
    }

    public void removeInternal(Object o) {
        // Removes only the first equal element.
        super.remove(o);
    }

    public void clearInternal() {
        super.clear();
        // Unlike the other internal methods, clearInternal also discards the pending change
        // history.
        reset();
    }

    public void reset() {
        added.clear();
        removed.clear();
    }

    public Collection getAdded() {
        // The live lists are returned, so later mutations show through and reset empties them for
        // any caller still holding them.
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
        // SCOHelper keeps an existing binding, so only the first StateManagerInternal owner is
        // taken.
        this.owner = SCOHelper.setOwner(this.owner, owner, fieldNumber);
    }

    public void unsetOwner(Object owner, int fieldNumber) {
        // The binding is dropped only when both the owner (compared by identity) and the field
        // number match.
        this.owner = SCOHelper.unsetOwner(this.owner, owner, fieldNumber);
    }

    public Object getOwner() {
        return SCOHelper.getOwner(owner);
    }

    public String getFieldName() {
        // Null when no owner is bound. Otherwise the field number is resolved against the field
        // names of the persistence-capable superclasses, which are counted first.
        return SCOHelper.getFieldName(owner);
    }

    //-----------------------------------------------------------------------------
    // internal methods
    //-----------------------------------------------------------------------------
    private void assertElement(Object o) {
        // A null passes when nulls are allowed, because assertElementType ignores null.
        SCOHelper.assertNullsAllowed(o, allowNulls);
        SCOHelper.assertElementType(o, elementType);
    }

    /**
     * An add cancels a pending remove of the same element and the other way round.
     */
    private void trackAdded(Object o) {
        // Calling remove(a) and then add(a) leaves both lists empty, since the add only withdraws
        // the pending removal.
        if (!removed.remove(o)) {
            added.add(o);
        }
    }

    private void trackRemoved(Object o) {
        // The mirror of trackAdded: a pending addition of the same element is withdrawn instead of
        // recording a removal.
        if (!added.remove(o)) {
            removed.add(o);
        }
    }

    //-----------------------------------------------------------------------------
    // Cloneable
    //-----------------------------------------------------------------------------
    /**
     * The copy has no owner and its own, empty added and removed lists.
     */
    public Object clone() {
        // java.util.ArrayList.clone copies the backing array but not the elements, and it keeps
        // elementType and allowNulls.
        ArrayList obj = (ArrayList) super.clone();
        // Without these resets the copy would share the owner binding and the tracking lists with
        // this instance.
        obj.owner = null;
        obj.added = new java.util.ArrayList();
        obj.removed = new java.util.ArrayList();
        return obj;
    }
}
