/*
 * Keeps a persistent bag of elements, where duplicates are allowed, as a HashMap from each
 * element's key to an EntryPair holding the element and its count. The key is the element's JDO
 * object id, or the element itself when it has no id or is not PersistenceCapable, and size tracks
 * the total including duplicates. Public mutators notify the owning StateManagerInternal through
 * makeDirty and trackUpdates and record changes in added/removed and in addedElements,
 * changedElements and removedElements; the *Internal methods change the contents without recording
 * anything. The getAdded/Changed/RemovedColElements methods compute differences against a last
 * image, using the tracked lists when that image is a clone of this collection and comparing whole
 * maps otherwise. Elements that are not PersistenceCapable are also listed in nonPCObjects when
 * the element type calls for it.
 */
package com.sap.jdo.common.sco;

import com.sap.jdo.SCOCollection;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.model.jdo.RuntimeJDOModelFactoryImpl;
import com.sap.jdo.common.model.jdo.util.TypeSupport;
import com.sap.jdo.common.sco.sap.SCOCollectionElements;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.PersistenceCapable;

public class ScoCollection
        extends AbstractCollection
        implements SCOCollection, Cloneable, Serializable, SCOCollectionElements {

    //
    // implementation static members
    //
    private final static String _CollectionSco = "ScoCollection";
    /**
     * Cached class objects, loaded lazily through loadClass on first use and shared by every
     * instance; the constructors use this one and equals uses objectClass.
     */
    static Class persistenceCapableClass;
    static Class objectClass;

    //
    // implementation members
    //

    // the sco owner fields
    private transient StateManagerInternal owner;
    /**
     * -1 means no owner; setOwner sets it together with owner, and unsetOwner and readObject put
     * it back to -1.
     */
    private transient int fieldNumber = -1;

    //
    // implement the SCO specification
    //
    private transient Class elementType;
    /**
     * The constructors throw when asked for true, so this stays false.
     */
    private transient boolean allowNulls;

    // incremental update case
    private transient ArrayList added = new ArrayList();
    private transient ArrayList removed = new ArrayList();

    //
    // data
    //
    private HashMap elementsCount = null;
    /**
     * Total element count including duplicates, i.e. the sum of all EntryPair counts; it is
     * serialized with elementsCount, while the change lists are transient.
     */
    private int size = 0;

    // needed for the iterator
    private transient int modCount = 0;

    //
    // full update case
    //
    private transient ArrayList changedElements = new ArrayList();
    /**
     * addedElements and changedElements hold keys (oids), while removedElements holds element
     * objects; the getAdded/Changed/Removed methods read them when the last image is a clone of
     * this collection.
     */
    private transient ArrayList addedElements = new ArrayList();
    private transient ArrayList removedElements = new ArrayList();
    /**
     * Created only for element types that are not PersistenceCapable and set to null by setOwner
     * for value types; while it exists, non-PC elements are listed here instead of being tracked
     * in addedElements, changedElements and removedElements.
     */
    private transient ArrayList nonPCObjects = null;

    //
    // implement cloneable
    //
    private transient Object clonedInstance = null;

    //-----------------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------------
    public ScoCollection(Class elementType, boolean allowNulls) {
        this.elementType = elementType;
        // Nulls are rejected up front, so every element stored later has a key.
        if (true == allowNulls) {
            throw new UnsupportedOperationException("Null values are not yet supported");
        }
        this.allowNulls = allowNulls;

        elementsCount = new HashMap();
        // nonPCObjects exists only when elementType is neither PersistenceCapable nor one of its
        // subtypes; e.g. String elements get a list, implementers of PersistenceCapable do not.
        if (!(persistenceCapableClass == null ? (persistenceCapableClass =
                        loadClass("javax.jdo.spi.PersistenceCapable")) : persistenceCapableClass)
                .isAssignableFrom(elementType)) {
            nonPCObjects = new ArrayList();
        }
    }

    /**
     * Same as the two-argument constructor, with the map presized to initialCapacity.
     */
    public ScoCollection(Class elementType, boolean allowNulls, int initialCapacity) {
        this.elementType = elementType;
        if (true == allowNulls) {
            throw new UnsupportedOperationException("Null values are not yet supported");
        }
        this.allowNulls = allowNulls;

        elementsCount = new HashMap(initialCapacity);
        if (!(persistenceCapableClass == null ? (persistenceCapableClass =
                        loadClass("javax.jdo.spi.PersistenceCapable")) : persistenceCapableClass)
                .isAssignableFrom(elementType)) {
            nonPCObjects = new ArrayList();
        }
    }

    /**
     * Same again, passing loadFactor to the HashMap as well.
     */
    public ScoCollection(Class elementType,
                         boolean allowNulls,
                         int initialCapacity,
                         float loadFactor) {
        this.elementType = elementType;
        if (true == allowNulls) {
            throw new UnsupportedOperationException("Null values are not yet supported");
        }
        this.allowNulls = allowNulls;

        elementsCount = new HashMap(initialCapacity, loadFactor);
        if (!(persistenceCapableClass == null ? (persistenceCapableClass =
                        loadClass("javax.jdo.spi.PersistenceCapable")) : persistenceCapableClass)
                .isAssignableFrom(elementType)) {
            nonPCObjects = new ArrayList();
        }
    }

    //-----------------------------------------------------------------------------
    // ScoCollection implementation
    //-----------------------------------------------------------------------------
    public boolean add(Object o) {
        SCOHelper.debug(_CollectionSco, "add");

        // The checks run before makeDirty, so a rejected element leaves the owner untouched; add
        // always returns true because a bag accepts duplicates.
        SCOHelper.assertNullsAllowed(o, allowNulls);
        SCOHelper.assertElementType(o, elementType);

        makeDirty();
        addHashMap(o, false);
        trackUpdates(true);
        return true;
    }

    public boolean remove(Object o) {
        SCOHelper.debug(_CollectionSco, "remove");

        makeDirty();

        // An absent element yields false, but makeDirty has already run and delHashMap has still
        // recorded the element in removed or cancelled it from added.
        if (true == delHashMap(o, false)) {
            trackUpdates(true);
            return true;
        } else {
            return false;
        }
    }

    public void clear() {
        SCOHelper.debug(_CollectionSco, "clear");

        makeDirty();
        // modCount is bumped before super.clear, so the iterator that AbstractCollection.clear
        // creates starts from the new value; each iterator.remove then goes through delHashMap,
        // one occurrence at a time.
        modCount++;
        super.clear();
        if (nonPCObjects != null) {
            nonPCObjects.clear();
        }
        // The removals cancel earlier public adds out of added and addedElements; if either list
        // is still non-empty after everything is removed, clear throws JDOFatalDataStoreException
        // instead of reporting the update.
        if (added.isEmpty() && addedElements.isEmpty()) {
            trackUpdates(true);
        } else {
            throw new JDOFatalDataStoreException("Error during deletion");
        }
    }


    public boolean addAll(Collection c) {
        SCOHelper.debug(_CollectionSco, "addAll");

        // Every element is checked before anything changes; errors are gathered in an array sized
        // to c, and validateResult is called after each element with the count so far.
        Throwable[] errors = new Throwable[c.size()];
        int errorCount = 0;
        for (Iterator iter = c.iterator(); iter.hasNext(); ) {
            Object o = iter.next();
            try {
                SCOHelper.assertNullsAllowed(o, allowNulls);
                SCOHelper.assertElementType(o, elementType);
            } catch (Throwable e) {
                errors[errorCount++] = e;
            }
            SCOHelper.validateResult(errorCount, errors);
        }

        makeDirty();
        modCount++;
        // AbstractCollection.addAll calls add for each element, so each one is tracked and the
        // owner is notified per element; since add returns true, modified is true exactly when c
        // is non-empty.
        boolean modified = super.addAll(c);
        trackUpdates(modified);
        return modified;
    }

    public boolean removeAll(Collection c) {
        SCOHelper.debug(_CollectionSco, "removeAll");

        boolean modified = false;
        makeDirty();
        Iterator e = c.iterator();
        while (e.hasNext()) {
            Object o = e.next();
            // contains walks this collection's iterator; each element of c that is present removes
            // one occurrence, so an element listed twice in c removes two occurrences, and
            // modified takes the result of the latest removal.
            if (true == contains(o)) {
                modified = delHashMap(o, false);
            }
            // ignore it if not in here
        }
        if (modified) {
            modCount++;
        }
        trackUpdates(modified);
        return modified;
    }

    public boolean retainAll(Collection c) {
        SCOHelper.debug(_CollectionSco, "retainAll");

        boolean modified = false;
        makeDirty();
        // AbstractCollection.retainAll drops each element not in c through this collection's
        // iterator, so the removals are tracked by delHashMap; nonPCObjects is then trimmed
        // against c as well.
        modified = super.retainAll(c);
        if (nonPCObjects != null) {
            nonPCObjects.retainAll(c);
        }
        if (modified) {
            modCount++;
        }
        trackUpdates(modified);
        return modified;
    }

    public void addInternal(Object o) {
        if (o instanceof EntryPair) {
            // an entry pair is stored directly, keyed by the oid of its object
            EntryPair pair = (EntryPair) o;
            // An EntryPair is stored as is under its object's key, replacing any pair already
            // there, and size grows by its count, e.g. a pair (3, x) adds 3; nothing goes into the
            // change lists.
            size += pair.getCount();
            Object oid;
            Object obj = pair.getObject();
            if (obj instanceof PersistenceCapable) {
                oid = ((PersistenceCapable) obj).jdoGetObjectId();
                if (oid == null) {
                    oid = obj;
                }
            } else {
                if (nonPCObjects != null) {
                    nonPCObjects.add(obj);
                }
                oid = obj;
            }
            elementsCount.put(oid, pair);
        } else {
            // addHashMap tracks a non-PersistenceCapable element in nonPCObjects
            addHashMap(o, true);
        }
        modCount++;
    }


    public void addAllInternal(Collection c) {

        // From another ScoCollection the EntryPair instances themselves are put into this map, so
        // both collections share them, and size is set to the source's size rather than added to
        // it.
        if (c instanceof ScoCollection) {
            // directly copy the hash map
            ScoCollection scoC = (ScoCollection) c;
            for (Iterator it = scoC.elementsCount.keySet().iterator();
                    it.hasNext(); ) {
                Object o = it.next();
                elementsCount.put(o, scoC.elementsCount.get(o));
                if (nonPCObjects != null) {
                    // The source's values are EntryPairs, and the object inside decides whether
                    // the element is listed in nonPCObjects.
                    Object obj = ((EntryPair) scoC.elementsCount.get(o)).getObject();
                    if (!(obj instanceof PersistenceCapable)) {
                        nonPCObjects.add(obj);
                    }
                }
            }
            size = scoC.size;
        } else {
            Iterator it = c.iterator();
            while (it.hasNext()) {
                addHashMap(it.next(), true);
            }
        }
        modCount++;
    }

    public void removeInternal(Object o) {
        // Removes one occurrence without recording a change, then drops the element, or the object
        // inside an EntryPair, from nonPCObjects.
        delHashMap(o, true);
        if (nonPCObjects != null) {
            if (o instanceof EntryPair) {
                o = ((EntryPair) o).getObject();
                if (!(o instanceof PersistenceCapable)) {
                    // nothing to do
                }
            }
            nonPCObjects.remove(o);
        }
        modCount++;
    }

    //-----------------------------------------------------------------------------
    // SCOCollectionElement
    //-----------------------------------------------------------------------------
    public void resetElements() {
        // Forgets every recorded change while the contents stay as they are.
        added.clear();
        removed.clear();
        addedElements.clear();
        changedElements.clear();
        removedElements.clear();
    }

    /**
     * Get all the elements which are in this collection and not in the parameter.
     */
    public HashMap getAddedColElements(Object lastImage) {

        // Without a last image and without nonPCObjects, the live map itself is returned, so every
        // element counts as added and changes to the result change this collection.
        if ((lastImage == null) && (nonPCObjects == null)) {
            return elementsCount;
        }

        // With nonPCObjects in use, or when the last image is a clone of this collection, only the
        // keys collected in addedElements are looked up.
        if ((nonPCObjects != null) || (isClonedLastImage(lastImage))) {
            HashMap result = new HashMap();
            for (Iterator it = addedElements.iterator(); it.hasNext(); ) {
                Object o = it.next();
                result.put(o, elementsCount.get(o));
            }
            return result;
        } else {
            if (addedElements == null) {
                return null;
            } else {
                ScoCollection last;
                // Any other Collection is first loaded into a temporary ScoCollection so that both
                // sides are keyed the same way.
                if (lastImage instanceof ScoCollection) {
                    last = (ScoCollection) lastImage;
                } else {
                    last = new ScoCollection(elementType,
                            allowNulls,
                            ((Collection) lastImage).
                            size());
                    last.addAllInternal((Collection) lastImage);
                }
                HashMap result = new HashMap();
                // Keys present here but missing from last are reported, e.g. this {A:2, B:1}
                // against last {A:1} gives {B}; A's count change is left to getChangedColElements.
                for (Iterator it = elementsCount.keySet().iterator(); it.
                        hasNext(); ) {
                    Object o = it.next();
                    EntryPair lastCount = (EntryPair) last.elementsCount.get(o);
                    if (lastCount == null) {
                        result.put(o, elementsCount.get(o));
                    }
                }
                return result;
            }
        }
    }

    /**
     * Get all the elements which have changed between this and the parameter.
     */
    public HashMap getChangedColElements(Object lastImage) {
        if (lastImage == null) {
            return null;
        } else if (isClonedLastImage(lastImage)) {
            return getChangedElements(changedElements, (ScoCollection) lastImage);
        } else if (changedElements == null) {
            return null;
        } else {
            ScoCollection last;
            if (lastImage instanceof ScoCollection) {
                last = (ScoCollection) lastImage;
            } else {
                last = new ScoCollection(elementType,
                        allowNulls,
                        ((Collection) lastImage).
                        size());
                last.addAllInternal((Collection) lastImage);
            }
            // Otherwise every key of this map is compared with the last image.
            return getChangedElements(elementsCount.keySet(), last);
        }
    }

    /**
     * Keeps a key only when both sides hold it with different counts and returns this side's pair;
     * e.g. last {A:1} against now {A:3, B:1} gives {A:3}, and the new B is not included.
     */
    private HashMap getChangedElements(Collection c, ScoCollection last) {
        HashMap result = new HashMap();
        for (Iterator it = c.iterator(); it.hasNext(); ) {
            Object o = it.next();
            EntryPair lastPair = (EntryPair) last.elementsCount.get(o);
            if (lastPair != null) {
                EntryPair pair = (EntryPair) elementsCount.get(o);
                if ((pair != null) && (pair.getCount() != lastPair.getCount())) {
                    result.put(o, pair);
                }
            }
        }
        return result;
    }

    /**
     * Get all the elements which are in the parameter and not in this collection.
     * The returned objects are the elements themselves, not their oids.
     */
    public Collection getRemovedElements(Object lastImage) {
        if (lastImage == null) {
            return null;
        } else if (isClonedLastImage(lastImage)) {
            // For a clone image the tracked list is returned directly.
            return removedElements;
        } else {

            ArrayList removedElementsOid = new java.util.ArrayList();

            ScoCollection last;
            if (lastImage instanceof ScoCollection) {
                last = (ScoCollection) lastImage;
            } else {
                last = new ScoCollection(elementType,
                        allowNulls,
                        ((Collection) lastImage).
                        size());
                last.addAllInternal((Collection) lastImage);
            }

            // ArrayList.removeAll drops every key still present here, leaving the keys of elements
            // that are gone.
            removedElementsOid.addAll(last.getElementsOid());
            removedElementsOid.removeAll(getElementsOid());

            // The result is stored in the removedElements field before being returned.
            removedElements = new ArrayList();

            // map the oids back to the elements
            for (Iterator it = removedElementsOid.iterator(); it.hasNext(); ) {
                // Keys are mapped back through last's pairs, so the returned objects are the last
                // image's element instances.
                removedElements.add(((EntryPair) last.elementsCount.get(it.next())).getObject());
            }
        }
        return removedElements;
    }

    public void clearInternal() {
        // Empties the map, nonPCObjects and the change lists without notifying the owner or
        // bumping modCount.
        elementsCount.clear();
        if (nonPCObjects != null) {
            nonPCObjects.clear();
        }
        resetElements();
    }

    //-----------------------------------------------------------------------------
    // Cloneable
    //-----------------------------------------------------------------------------
    public Object clone() throws CloneNotSupportedException {
        SCOHelper.debug(_CollectionSco, "clone");

        // super.clone copies fields shallowly; the map is then rebuilt with cloned EntryPairs so
        // counts in the clone change independently, while the element objects stay shared.
        ScoCollection obj = (ScoCollection) super.clone();
        obj.elementsCount = new HashMap(elementsCount.size());
        for (Iterator it = elementsCount.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            obj.elementsCount.put(entry.getKey(), ((EntryPair) entry.getValue()).clone());
        }

        obj.size = size;
        // The clone inherited owner and fieldNumber, so these always match and the clone ends up
        // without an owner; its changes then do not mark the original's field dirty.
        obj.unsetOwner(owner, fieldNumber);
        // Linking back lets isClonedLastImage recognise the clone when it is later passed as a
        // last image.
        obj.setClonedInstance(this);
        obj.resetElements();
        obj.modCount = 0;
        if (nonPCObjects != null) {
            // ArrayList.clone gives the clone its own list holding the same elements.
            obj.nonPCObjects = (ArrayList) this.nonPCObjects.clone();
        }
        return obj;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Transient fields come back null or zero, so the change lists are recreated and
        // fieldNumber returns to -1; owner stays null until setOwner, and nonPCObjects, also
        // transient, stays null.
        in.defaultReadObject();
        fieldNumber = -1;
        added = new ArrayList();
        removed = new ArrayList();
        changedElements = new ArrayList();
        addedElements = new ArrayList();
        removedElements = new ArrayList();
    }

    private void setClonedInstance(Object obj) {
        this.clonedInstance = obj;
    }

    private boolean isClonedLastImage(Object lastImage) {
        // True only when lastImage is a ScoCollection that was cloned from this very instance.
        return ((!(lastImage instanceof ScoCollection)) ||
                !((ScoCollection) lastImage).isClonedFrom(this)) ? false : true;
    }

    private boolean isClonedFrom(Object obj) {
        return clonedInstance == obj ? true : false;
    }

    //-----------------------------------------------------------------------------
    // implementation
    //-----------------------------------------------------------------------------
    private void addHashMap(Object o, boolean internal) {
        Object oid;
        EntryPair val;

        if (o == null) {
            throw new UnsupportedOperationException("Null values are not yet supported");
        }
        // The key is the JDO object id, or the object itself when it is not PersistenceCapable or
        // has no id yet.
        if (o instanceof PersistenceCapable) {
            oid = ((PersistenceCapable) o).jdoGetObjectId();
            if (oid == null) {
                oid = o;
            }
        } else {
            oid = o;
        }
        // A public add first cancels a pending removal of the same object; only when there is none
        // is the object recorded in added.
        if (false == internal) {
            if (!(removed.remove(o))) {
                added.add(o);
            }
        }
        // New key: e.g. adding PC object p with id X to an empty collection puts X into
        // addedElements, unless p was in removedElements, which is cancelled instead, and stores
        // the pair (1, p); size becomes 1.
        if (null == (val = (EntryPair) elementsCount.get(oid))) {
            if ((nonPCObjects != null) && (!(o instanceof PersistenceCapable))) {
                nonPCObjects.add(o);
            } else if (false == internal) {
                if (!(removedElements.remove(o))) {
                    addedElements.add(oid);
                }
            }
            elementsCount.put(oid, new EntryPair(1, o));
            size++;
        } else {
            // Known key: the count grows by one in place, and the key goes to changedElements
            // unless it is already in addedElements; a non-PC element listed in nonPCObjects is
            // appended again, so that list keeps one entry per occurrence.
            if ((nonPCObjects != null) && (!(o instanceof PersistenceCapable))) {
                nonPCObjects.add(o);
            } else if (false == internal) {
                if (!(addedElements.contains(oid))) {
                    changedElements.add(oid);
                }
            }
            elementsCount.put(oid, ((EntryPair) elementsCount.get(oid)).incrementCount());
            size++;
        }
    }

    private boolean delHashMap(Object o, boolean internal) {
        Object oid;
        EntryPair val;
        boolean changed = false;

        if (o == null) {
            throw new UnsupportedOperationException("Null values are not yet supported");
        }

        if (o instanceof PersistenceCapable) {
            oid = ((PersistenceCapable) o).jdoGetObjectId();
            if (oid == null) {
                oid = o;
            }
        } else {
            oid = o;
        }


        // added and removed are updated before the lookup, so removing an element that is not here
        // still records it in removed unless it cancels an entry in added.
        if (false == internal) {
            if (!(added.remove(o))) {
                removed.add(o);
            }
        }
        if (null == (val = (EntryPair) elementsCount.get(oid))) {
            // object not in collection, nothing to delete
            return changed;
        } else {
            // Last occurrence: the key leaves the map. A key found in addedElements is dropped
            // from it and reaches removedElements only if changedElements also held it; otherwise
            // the element object is recorded as removed.
            if (val.count == 1) {
                elementsCount.remove(oid);
                size--;
                if ((nonPCObjects != null) && (!(o instanceof PersistenceCapable))) {
                    nonPCObjects.remove(o);
                } else {
                    if (false == internal) {
                        if (!(addedElements.remove(oid)) || changedElements.remove(oid)) {
                            removedElements.add(o);
                        }
                    }
                }
            } else {
                // Several occurrences: the count drops by one in place and the key is appended to
                // changedElements, possibly again; a non-PC element loses one entry from
                // nonPCObjects.
                if ((nonPCObjects != null) && (!(o instanceof PersistenceCapable))) {
                    nonPCObjects.remove(o);
                } else {
                    if (false == internal) {
                        changedElements.add(oid);
                    }
                }
                elementsCount.put(oid, ((EntryPair) elementsCount.get(oid)).decrementCount());
                size--;
            }
            changed = true;
        }
        return changed;
    }

    //-----------------------------------------------------------------------------
    // owner handling
    //-----------------------------------------------------------------------------
    public void unsetOwner(Object owner, int fieldNumber) {
        // Only the current owner with the same field number can detach this collection; other
        // calls are ignored.
        if ((this.owner == owner) && (this.fieldNumber == fieldNumber)) {
            this.owner = null;
            this.fieldNumber = -1;
        }
    }

    //-----------------------------------------------------------------------------
    // internal methods
    //-----------------------------------------------------------------------------
    private void makeDirty() {
        // An unowned collection, such as a clone, changes without notifying anyone.
        if (owner != null) {
            owner.makeDirty(fieldNumber);
        }
    }

    private void trackUpdates(boolean modified) {
        // The owner is handed this collection only when the operation changed something.
        if (modified && owner != null) {
            owner.trackUpdates(fieldNumber, this);
        }
    }
    //-----------------------------------------------------------------------------
    // owner handling
    //-----------------------------------------------------------------------------
    public void setOwner(Object writeOwner, int fieldNumber) {
        // The first StateManagerInternal to claim the collection keeps it; later calls and owners
        // of other types are ignored.
        if ((owner == null) && (writeOwner instanceof StateManagerInternal)) {
            owner = (StateManagerInternal) writeOwner;
            this.fieldNumber = fieldNumber;
            try {
                // The model comes from the class loader of the owner's persistence-capable class;
                // for value element types nonPCObjects is dropped, so their elements are tracked
                // in addedElements, changedElements and removedElements from then on.
                JDOModel jdoModel = RuntimeJDOModelFactoryImpl.getInstance().
                        getJDOModel(((StateManagerInternal) writeOwner).
                        getPCClass().getClassLoader());
                if (TypeSupport.isValueType(jdoModel, elementType) == true) {
                    nonPCObjects = null;
                }
            } catch (JDOModelException e) {
                throw new JDOFatalInternalException("Error during JDOModel access.", e);
            }
        }
    }

    public Object getOwner() {
        return SCOHelper.getOwner(owner);
    }

    public String getFieldName() {
        return SCOHelper.getFieldName(owner, fieldNumber);
    }

    //-----------------------------------------------------------------------------
    // specific methods
    //-----------------------------------------------------------------------------
    public Class getElementType() {
        return this.elementType;
    }

    public boolean allowNulls() {
        return this.allowNulls;
    }

    public Collection getAdded() {
        // Returns the live list, not a copy; getRemoved does the same.
        return this.added;
    }

    public Collection getRemoved() {
        return this.removed;
    }

    public void reset() {
        // Clears only added and removed; resetElements clears the other change lists.
        added.clear();
        removed.clear();
    }

    public Iterator iterator() {
        // The iterator captures the current modCount and compares it on each next and remove.
        return new CollectionScoIterator(this, modCount);
    }

    public int size() {
        // The running total including duplicates, not the number of distinct keys.
        return size;
    }

    //-----------------------------------------------------------------------------
    // private methods
    //-----------------------------------------------------------------------------
    private Collection getElementsOid() {
        ArrayList result = new java.util.ArrayList();

        for (Iterator it = elementsCount.keySet().iterator(); it.hasNext(); ) {
            Object o = it.next();
            EntryPair pair = (EntryPair) elementsCount.get(o);

            // Keys of non-PC elements are skipped, so getRemovedElements reports only
            // PersistenceCapable elements.
            if (pair.getObject() instanceof PersistenceCapable) {
                // only for pc objects return the oid for the removed elements
                result.add(o);
            }
        }
        return result;
    }

    //-----------------------------------------------------------------------------
    // Object
    //-----------------------------------------------------------------------------

    public boolean equals(Object obj) {
        // A size mismatch means inequality, unless the other collection reports Integer.MAX_VALUE,
        // which Collection.size returns for collections too large to count.
        if ((obj == null) || (!(obj instanceof Collection)) ||
                ((size != ((Collection) obj).size()) && ((((Collection) obj).size()) !=
                Integer.MAX_VALUE))) {
            return false;
        } else {
            ScoCollection col;
            if (obj instanceof ScoCollection) {
                col = (ScoCollection) obj;
            } else {
                // Any other collection is loaded into a temporary ScoCollection with element type
                // Object so it is keyed and counted the same way.
                col = new ScoCollection(objectClass == null ? (objectClass =
                                loadClass("java.lang.Object")) : objectClass, false,
                        ((Collection) obj).size());
                col.addAllInternal((Collection) obj);
            }
            // Each key here must appear in col with the same count; e.g. this {a:2, b:1} equals
            // the list [a, b, a].
            for (Iterator it = elementsCount.keySet().iterator(); it.hasNext(); ) {
                Object oid = it.next();
                EntryPair colPair = (EntryPair) col.elementsCount.get(oid);
                if ((colPair == null) ||
                        (((EntryPair) elementsCount.get(oid)).getCount() != colPair.getCount())) {
                    return false;
                }
            }
            return true;
        }
    }

    //-----------------------------------------------------------------------------
    // Helper
    //-----------------------------------------------------------------------------
    class CollectionScoIterator
            implements Iterator {
        private ScoCollection collection;
        private Iterator it;
        private Object actual;
        private Object returnObj;
        /**
         * index counts how often returnObj has been handed out for the current key, and size is
         * that key's count.
         */
        private int index;
        private int size;
        private int expectedModCount;

        private CollectionScoIterator(ScoCollection collection,
                                      int expectedModCount) {
            this.collection = collection;
            // The keys are copied into a list first, so removals through remove() do not disturb
            // the key iterator.
            it = new ArrayList(collection.elementsCount.keySet()).iterator();
            this.expectedModCount = expectedModCount;
            index = 0;
            size = 0;
        }

        public boolean hasNext() {
            // More is left while keys remain or the current element still has occurrences to hand
            // out.
            return it.hasNext() || (index + 1 < size) ? true : false;
        }

        public Object next() {
            // modCount here is the enclosing collection's field.
            if (expectedModCount != modCount) {
                throw new ConcurrentModificationException();
            } else if (++index < size) {
                return returnObj;
            } else {
                actual = it.next();
                EntryPair pair = (EntryPair) collection.elementsCount.get(actual);
                size = pair.count;
                index = 0;
                return (returnObj = pair.getObject());
            }
        }

        public void remove() {
            if (expectedModCount != modCount) {
                throw new ConcurrentModificationException();
            }
            collection.makeDirty();
            collection.delHashMap(returnObj, false);
            collection.trackUpdates(true);
            // Shrinking size and stepping index back keeps the remaining occurrences due: after
            // removing one of 2, size is 1 and index -1, so the next call returns the object once
            // more.
            size--;
            index--;
        }
    }

    public Collection getAddedSetElements(Object lastImage) {
        // Always throws, since this collection is a bag and not a set.
        throw new JDOFatalInternalException("ScoCollection is not a set!");
    }

    public Collection getNonPCObjects() {
        // Returns the live list, or null when none is kept.
        return (nonPCObjects);
    }

    /**
     * An empty last list counts as none, since a list read back without a serialized row is
     * empty; so no row is kept for an empty list. Returns 0 when the lists are equal or neither
     * side has a non-empty one, 1 when only this side has a non-empty list, 2 when both have
     * non-empty lists that differ, and 3 when the last image had a non-empty list but this one is
     * absent or empty. lastImage must be a ScoCollection or null.
     */
    public byte getNonPCObjectsChanges(Object lastImage) {
        ArrayList lastCol = null;
        if (lastImage != null) {
            lastCol = ((ScoCollection) lastImage).nonPCObjects;
        }
        if (lastCol != null && lastCol.size() == 0) {
            lastCol = null;
        }
        if ((nonPCObjects != null) &&
                (nonPCObjects.size() != 0) &&
                (lastCol != null)) {
            // ArrayList.equals compares element by element in order, so the same elements in
            // another order count as a change (2).
            if (nonPCObjects.equals(lastCol)) {
                return 0;
            } else {
                return 2;
            }
        } else if (((nonPCObjects == null) ||
                (nonPCObjects.size() == 0)) &&
                (lastCol != null)) {
            return 3;
        } else if (nonPCObjects != null && nonPCObjects.size() != 0 && lastCol == null) {
            return 1;
        } else {
            return 0;
        }
    }

    public static class EntryPair
            implements Serializable, Cloneable {
        private int count;
        private Object obj;

        public EntryPair(int count, Object obj) {
            this.count = count;
            this.obj = obj;
        }

        /**
         * Both count methods mutate in place and return this, so putting the result back stores
         * the same instance again.
         */
        private EntryPair incrementCount() {
            count++;
            return this;
        }

        private EntryPair decrementCount() {
            count--;
            return this;
        }

        public Object clone()
                throws CloneNotSupportedException {
            // Shallow: the copy has its own count but shares the element object.
            return super.clone();
        }

        public int getCount() {
            return count;
        }

        public Object getObject() {
            return obj;
        }
    }

    static Class loadClass(final String className) {
        try {
            // A missing class is rethrown as NoClassDefFoundError, an Error that callers need not
            // declare.
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
