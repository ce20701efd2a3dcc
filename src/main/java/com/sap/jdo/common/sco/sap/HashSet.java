package com.sap.jdo.common.sco.sap;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.model.jdo.RuntimeJDOModelFactoryImpl;
import com.sap.jdo.common.model.jdo.util.TypeSupport;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.PersistenceCapable;

/**
 * Only PersistenceCapable elements are tracked in added and removed. Other elements live in
 * nonPCObjects, which is null when the element type is assignable to PersistenceCapable or when
 * setOwner finds a value type.
 */
public class HashSet extends com.sap.jdo.common.sco.HashSet implements SCOCollectionElements{
    
    private transient java.util.HashSet added = new java.util.HashSet();
    private transient java.util.HashSet removed = new java.util.HashSet();
    private transient Object clonedInstance = null;
    private transient java.util.HashSet nonPCObjects = null;
    
    static Class persistenceCapableClass;
    
    public HashSet(Class elementType, boolean allowNulls) {
        super(elementType, allowNulls);
        // The PersistenceCapable class is looked up once and cached in the static field. For
        // elementType Object the check is false, since Object is not a PersistenceCapable, so
        // nonPCObjects is created.
        if ((HashSet.persistenceCapableClass != null 
            ? HashSet.persistenceCapableClass : (HashSet.persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable"))).isAssignableFrom(elementType) == false)
                nonPCObjects = new java.util.HashSet();
    }
    
    public HashSet(Class elementType, boolean allowNulls, int initialCapacity) {
        super(elementType, allowNulls, initialCapacity);
        if ((HashSet.persistenceCapableClass != null
        ? HashSet.persistenceCapableClass : (HashSet.persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable"))).isAssignableFrom(elementType) == false)
            nonPCObjects = new java.util.HashSet();
    }    

    public HashSet(Class elementType, boolean allowNulls, int initialCapacity, float loadFactor) {
        super(elementType, allowNulls, initialCapacity, loadFactor);
        if ((HashSet.persistenceCapableClass != null
        ? HashSet.persistenceCapableClass : (HashSet.persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable"))).isAssignableFrom(elementType) == false)
            nonPCObjects = new java.util.HashSet();
    }        
    
	/**
	 * Add element to this set.
	 * @param o the element
	 * @return true if the element was added
	 * @see java.util.Set#add(Object)
	 */
	public boolean add(Object o) {
		// Tracking happens only when the set actually changed, so adding an element already
		// present leaves added untouched.
		boolean modified = super.add(o);
		if (modified) {
            if (o instanceof PersistenceCapable) {	// if pc instance
                if (!removed.remove(o))
                    added.add(o);
            } 
            else {
                if(nonPCObjects != null)
                    nonPCObjects.add(o);
            }
        }
        return modified;
	}

	/**
    * Add All the elements of the collection to the set.
	 * @param c the Collection
	 * @return true if a element was added
	 * @see java.util.Set#addAll(Collection)
	 */
	public boolean addAll(Collection c) {
		boolean modified = false;
		for (Iterator i = c.iterator(); i.hasNext();) {
			Object o = i.next();
			// The contains check skips elements already present and duplicates within c, so each
			// element is tracked once.
			if (!super.contains(o)) { // not already contained -> add to elements
				super.add(o);
                if (o instanceof PersistenceCapable) { // if pc instance
                    if (!removed.remove(o))
                        added.add(o);
                }
                else {
                    if(nonPCObjects != null)
                        nonPCObjects.add(o);
                }
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Remove the element from this set.
	 * @param o the element
	 * @return true is the element was removed
	 * @see java.util.Set#remove(Object)
	 */
	public boolean remove(Object o) {
		boolean modified = super.remove(o);
		if (modified) {
			if (o instanceof PersistenceCapable) {
				// removed instance is persistent
				// if instance has been added before it is the same as not added
				// otherwise it is new in the removed set
				if (!added.remove(o))
					removed.add(o);
			} else {
				if(nonPCObjects != null)
                   nonPCObjects.remove(o);
            }
        }
		return modified;
	}

	/**
	 * Remove all elements contained in c from this set.
	 * @param c the collection containing element which
	 * shall be removed
	 * @return true is any element was removed
	 * @see java.util.Set#removeAll(Collection)
	 */
	public boolean removeAll(Collection c) {
		boolean modified = false;
		for (Iterator i = c.iterator(); i.hasNext();) {
			Object o = i.next();
			if (super.contains(o)) {
				// element is part of this set
				super.remove(o);
				modified = true;
				// check removed instance is pc instance
				if (o instanceof PersistenceCapable) {
				    // if instance has been added before it is the same as not added
					// otherwise it is new in the removed set
					if (!added.remove(o))
						removed.add(o);
				}
				else {
					if(nonPCObjects != null)
					    nonPCObjects.remove(o);
				}
			}
		}
		return modified;
	}

	/**
	 * Sets this collection to the intersection of itself
	 * with collection c.
	 * @param c the collection containing element which
	 * shall be retained
	 * @return true is this set was modified
	 * @see java.util.Set#retainAll(Collection)
	 */
	public boolean retainAll(Collection c) {
		for (Iterator i = super.iterator(); i.hasNext();) {
			Object o = i.next();
			if (!c.contains(o))
				// element is not in collection
				// check instance is pc instance
				if (o instanceof PersistenceCapable) {
					// if instance has been added before it is the same as not added
					// otherwise it is new in the removed set
					if (!added.remove(o))
						removed.add(o);
				}
		}
		// nonPCObjects is narrowed directly. Only PC instances are recorded as removed, and this
		// happens before super.retainAll drops them.
		if(nonPCObjects != null)
		    nonPCObjects.retainAll(c);
		return super.retainAll(c);
	}

	/**
	 * Remove all elements from this set.
	 * @see java.util.Set#clear()
	 */
	public void clear() {
		// previously tracked removals are kept
		// record all persistent instances of this set as removed
		for (Iterator i = super.iterator(); i.hasNext();) {
			// Elements added since the last flush are dropped from added instead of being
			// recorded as removed.
			Object o = i.next();
			if (o instanceof PersistenceCapable && !added.remove(o))
				removed.add(o);
		}
		// newly added and after clear removed elements are not interesting
		// either in added or removed set
		added.clear();
		if(nonPCObjects != null)
		    nonPCObjects.clear();
		
		super.clear();
	}
    
    public void resetElements() {
        added.clear();
        removed.clear();
    }

	/**
	 * Return the added elements.
	 * @param lastImage the last image of this set
	 * @return the added elements
	 */
	public Collection getAddedSetElements(Object lastImage) {
		// When lastImage is a clone made from this instance, the tracked set is returned as is.
		// Otherwise the added elements are recomputed, and with a null lastImage every current PC
		// element counts as added.
		if (isClonedLastImage(lastImage))
			return added;
		else {
			Collection addedPCs = new java.util.HashSet();
			for (Iterator it = iterator(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof PersistenceCapable) {
					addedPCs.add(o);
				}
			}
			if (lastImage != null) {
				// if the elements have a last image, consider this image
				for (Iterator it = ((Collection) lastImage).iterator(); it.hasNext();) {
					Object entry = it.next();
					if (contains(entry)) {
						addedPCs.remove(entry);
					}
				}
			}
			return addedPCs;
		}
	}

    /**
     * Return the added elements.
     * @param lastImage the last image of this set
     * @return the added elements
     */
    public HashMap getAddedColElements(Object lastImage) {
        // key is the object id of a persistent object, otherwise the object itself
        if(lastImage == null || isClonedLastImage(lastImage)) { 
                // Unlike getAddedSetElements, a null lastImage also uses the tracked set. Keys are
                // object ids, falling back to the instance when jdoGetObjectId returns null, and
                // each entry carries the count 1.
                HashMap addedSet = new HashMap(added.size());
                for (Iterator it = added.iterator(); it.hasNext(); ) {
                    Object o = it.next();
                    Object oid = o;
                    if(o instanceof PersistenceCapable) {				
                        oid = ((PersistenceCapable)o).jdoGetObjectId();
                        if(oid == null)
                            oid = o;
                    } 
                    addedSet.put(oid, new ScoCollection.EntryPair(1, o));
                }
                return addedSet;
        }
        else {
                HashMap addedSet = new HashMap(added.size());
                for (Iterator it = added.iterator(); it.hasNext(); ) {
                    Object o = it.next();
                    Object oid = o;
                    // Elements already present in lastImage are left out.
                    if (!((Collection)lastImage).contains(o)) {
                        if(o instanceof PersistenceCapable) {
                            oid = ((PersistenceCapable)o).jdoGetObjectId();
                            if(oid == null)
                                oid = o;
                        } 
                   
                        addedSet.put(oid, new ScoCollection.EntryPair(1, o));
                    }
                }
                return addedSet;
        }
    }

	/**
	 * Return the removed elements.
	 * @param lastImage the last image of this set
	 * @return the removed elements
	 */
	public Collection getRemovedElements(Object lastImage) {
		if (isClonedLastImage(lastImage))
			return removed;
		else {
			// With a null lastImage nothing is reported as removed; as in getAddedSetElements,
			// only PC elements are.
			Collection removedPCs = new java.util.HashSet();
			if (lastImage != null) {
				// if the elements have a last image, consider this image
				for (Iterator it = ((Collection)lastImage).iterator(); it.hasNext();) {
					Object entry = it.next();
					if (entry instanceof PersistenceCapable && !contains(entry)) {
							removedPCs.add(entry);
					}
				}
			}
			return removedPCs;
		}
	}
    
    public HashMap getChangedColElements(Object lastImage) {
        return null; // no changed elements for sets
    }
    
    public void clearInternal() {
        super.clearInternal();
        
        if(nonPCObjects != null)
            nonPCObjects.clear();
        
        resetElements();
    }
    
    public Object clone() {
        Object obj = super.clone();
        
        // The clone gets its own copy of this set's nonPCObjects, so later changes here do not
        // show in it.
        if(((HashSet)obj).nonPCObjects != null)
            ((HashSet)obj).nonPCObjects = (java.util.HashSet)nonPCObjects.clone();
        
        ((HashSet)obj).setClonedInstance(this);
        return obj;
    }
    
    private boolean isClonedLastImage(Object lastImage) {
        // This is an identity check, true only for a clone produced from this exact instance.
        return (lastImage instanceof HashSet && ((HashSet)lastImage).isClonedFrom(this));
    }
    
    private void setClonedInstance(Object obj) {
        clonedInstance = obj;
    }
    
    private boolean isClonedFrom(Object obj) {
        return (clonedInstance == obj);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        added = new java.util.HashSet();
        removed = new java.util.HashSet();
    }
    
	public Collection getNonPCObjects() {
		return nonPCObjects;
	}
	
    /**
     * lastImage must be null or one of these HashSets, otherwise the cast fails. An empty last set
     * counts as none, since a set read back without a serialized row is empty; so no row is kept
     * for an empty set. The result is 3 when this nonPCObjects is null or empty and the last one
     * is not. It is 0 when both are non-empty and equal, and 2 when both are non-empty and differ.
     * It is 1 when only this one is non-empty and 0 when neither is.
     */
    public byte getNonPCObjectsChanges(Object lastImage) {
        java.util.HashSet lastSet = null;
        if(lastImage != null)
            lastSet = ((HashSet)lastImage).nonPCObjects;
        if(lastSet != null && lastSet.size() == 0)
            lastSet = null;
    
        if((nonPCObjects == null || nonPCObjects.size() == 0) && (lastSet != null)) {
            return 3; // full removal
        }

        if((nonPCObjects != null && nonPCObjects.size() != 0) && (lastSet != null)) {
            if(nonPCObjects.equals(lastSet))
                return 0;
             else
                return 2; // full replacement
         }

        if((nonPCObjects == null) && (lastSet == null)) {
            return 0; // everything is also null  
        }

        if((nonPCObjects != null && nonPCObjects.size() != 0) && (lastSet == null)) {
            return 1;
        }

        return 0;
    }
    
    /**
	 * Add element to this set w/o adjusting added/delete set.
	 * @param o the element
	 */
	public void addInternal(Object o) {
        // This bypasses added and removed but keeps nonPCObjects in step with the contents.
        if(!(o instanceof PersistenceCapable) && nonPCObjects != null) {
            nonPCObjects.add(o);
        }
		super.addInternal(o);
	}
	
    public void addAllInternal(Collection c) {
    	for(Iterator it = c.iterator(); it.hasNext();)
			addInternal(it.next());
    }

	public void setOwner(Object owner, int fieldNumber) {
		super.setOwner(owner,fieldNumber);
		// The model is looked up with the owner's class loader. For value element types
		// nonPCObjects is dropped, and model errors become fatal.
		if (owner != null && owner instanceof StateManagerInternal) {
			try {
				JDOModel jdoModel = RuntimeJDOModelFactoryImpl.getInstance().
					getJDOModel(((StateManagerInternal)owner).getPCClass().getClassLoader());
				if (TypeSupport.isValueType(jdoModel, super.getElementType())) {
					nonPCObjects = null;
				}
			} 			
			catch(JDOModelException jme) {
				throw new JDOFatalInternalException("Error during JDOModel access.", jme);
			}
		}
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The checked exception becomes an error so the lookup can be used inside the
			// constructors' condition expressions.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
    
}
