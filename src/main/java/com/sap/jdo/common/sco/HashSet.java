/*
 * Wraps java.util.HashSet so that add, remove, retainAll, clear and removal through its iterator
 * dirty the owning field, record net additions and removals, and report the update through
 * SCOHelper. Unlike the list, a call that leaves the set unchanged is neither recorded nor
 * reported, though the owner is still dirtied. The iterator walks a snapshot and sends removals
 * back through remove(Object). The Internal methods load contents without tracking, and readObject
 * rebuilds the tracking lists after deserialization.
 */
package com.sap.jdo.common.sco;

import com.sap.jdo.SCOCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * A java.util.HashSet that reports changes to its owner: the mutators dirty the owner's field
 * before the change, keep the added and removed elements until reset, and ask the owner to track
 * the update afterwards. The internal variants do neither.
 */
public class HashSet
        extends java.util.HashSet
        implements SCOCollection {

    /**
     * Passed to SCOHelper.debug so that log lines read as HashSet.add and so on.
     */
    private final static String _HashSet = "HashSet";

    // the sco owner and its field number, null if none
    private transient SCOHelper owner;

    /**
     * When elementType is null, the type check is skipped.
     */
    private transient Class elementType;
    private transient boolean allowNulls;

    // incremental update case
    private transient java.util.ArrayList added = new java.util.ArrayList();
    private transient java.util.ArrayList removed = new java.util.ArrayList();

    //-----------------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------------
    public HashSet(Class elementType, boolean allowNulls) {
        super();
        this.elementType = elementType;
        this.allowNulls = allowNulls;
    }

    public HashSet(Class elementType, boolean allowNulls, int initialCapacity) {
        // java.util.HashSet throws IllegalArgumentException for a negative initialCapacity, or, in
        // the next constructor, for a non-positive loadFactor.
        super(initialCapacity);
        this.elementType = elementType;
        this.allowNulls = allowNulls;
    }

    public HashSet(Class elementType, boolean allowNulls, int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        this.elementType = elementType;
        this.allowNulls = allowNulls;
    }

    //-----------------------------------------------------------------------------
    // Set implementation
    //-----------------------------------------------------------------------------
    public boolean add(Object o) {
        // addAll and removeAll are inherited, and their documented behaviour goes element by
        // element through add, remove(Object) or the iterator, so they are tracked too.
        SCOHelper.debug(_HashSet, "add");

        // Validation comes before dirtying, so a rejected element leaves the owner clean.
        SCOHelper.assertNullsAllowed(o, allowNulls);
        SCOHelper.assertElementType(o, elementType);
        SCOHelper.makeDirty(owner);
        boolean modified = super.add(o);
        // Only a real insertion is recorded, and re-adding a present element records nothing.
        // Calling remove(x) and then add(x) withdraws x from removed instead of adding it to
        // added.
        if (modified && !removed.remove(o)) {
            added.add(o);
        }
        // When modified is false, trackUpdates does nothing.
        SCOHelper.trackUpdates(owner, this, modified);
        return modified;
    }

    public boolean remove(Object o) {
        SCOHelper.debug(_HashSet, "remove");

        SCOHelper.makeDirty(owner);
        boolean modified = super.remove(o);
        // Removing an absent element records nothing, and removing an element still pending in
        // added just withdraws it.
        if (modified && !added.remove(o)) {
            removed.add(o);
        }
        SCOHelper.trackUpdates(owner, this, modified);
        return modified;
    }

    public boolean retainAll(Collection c) {
        SCOHelper.debug(_HashSet, "retainAll");

        SCOHelper.makeDirty(owner);
        boolean modified = false;
        // This walks the underlying iterator, not the snapshot from iterator(), so it.remove
        // bypasses remove(Object) and the tracking is done inline. For {a, b, c}, retaining {b}
        // records a and c as removed unless they were pending in added.
        for (Iterator it = super.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (!c.contains(o)) {
                it.remove();
                modified = true;
                if (!added.remove(o)) {
                    removed.add(o);
                }
            }
        }
        SCOHelper.trackUpdates(owner, this, modified);
        return modified;
    }

    public void clear() {
        SCOHelper.debug(_HashSet, "clear");

        SCOHelper.makeDirty(owner);
        // Every current element is recorded before super.clear empties the set. The update is
        // reported even for an empty set.
        for (Iterator it = super.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (!added.remove(o)) {
                removed.add(o);
            }
        }
        super.clear();
        SCOHelper.trackUpdates(owner, this, true);
    }

    /**
     * Iterates over a copy, so that a removal through the iterator goes through remove(Object)
     * and is tracked like any other.
     */
    public Iterator iterator() {
        // The snapshot is taken when iterator() is called, so later changes to the set never
        // disturb an iteration in progress.
        final java.util.ArrayList elements = new java.util.ArrayList(size());
        for (Iterator it = super.iterator(); it.hasNext(); ) {
            elements.add(it.next());
        }
        return new Iterator() {
            private final Iterator it = elements.iterator();
            private Object last;

            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                // last holds the most recent element so that remove() knows what to take out of
                // the set.
                return last = it.next();
            }

            public void remove() {
                // The snapshot iterator enforces the usual contract and throws
                // IllegalStateException before the set is touched when next was not called or the
                // element was already removed.
                it.remove();
                // Removal goes through the tracked remove(Object), so it dirties, records and
                // reports like a direct call.
                HashSet.this.remove(last);
            }
        };
    }

    //-----------------------------------------------------------------------------
    // SCOCollection implementation
    //-----------------------------------------------------------------------------
    public void addInternal(Object o) {
        // Internal additions are neither validated nor recorded.
        super.add(o);
    }

    public void addAllInternal(Collection c) {
        for (Iterator it = c.iterator(); it.hasNext(); ) {
            super.add(it.next());
        }
    }

    public void removeInternal(Object o) {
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
        // The live lists are returned, so reset also empties them for any caller still holding
        // them.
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
        // Only the first StateManagerInternal owner is taken, and later calls keep the existing
        // binding.
        this.owner = SCOHelper.setOwner(this.owner, owner, fieldNumber);
    }

    public void unsetOwner(Object owner, int fieldNumber) {
        // The binding is dropped only when the owner identity and the field number both match.
        this.owner = SCOHelper.unsetOwner(this.owner, owner, fieldNumber);
    }

    public Object getOwner() {
        return SCOHelper.getOwner(owner);
    }

    public String getFieldName() {
        return SCOHelper.getFieldName(owner);
    }

    //-----------------------------------------------------------------------------
    // Cloneable
    //-----------------------------------------------------------------------------
    /**
     * The copy has no owner and its own, empty added and removed lists.
     */
    public Object clone() {
        // java.util.HashSet.clone copies the table but not the elements, and it keeps elementType
        // and allowNulls.
        HashSet obj = (HashSet) super.clone();
        // Without these resets the copy would share the owner binding and the tracking lists with
        // this instance.
        obj.owner = null;
        obj.added = new java.util.ArrayList();
        obj.removed = new java.util.ArrayList();
        return obj;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Every instance field here is transient, and field initializers do not run on
        // deserialization. The result has no owner, a null elementType and allowNulls false, so
        // the tracking lists must be recreated here.
        in.defaultReadObject();
        added = new java.util.ArrayList();
        removed = new java.util.ArrayList();
    }
}
