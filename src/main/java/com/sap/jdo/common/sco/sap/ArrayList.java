package com.sap.jdo.common.sco.sap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Keeps added and removed in step with the list, so they hold the net change since the last
 * resetElements. Removing an element still pending in added cancels it instead of recording it in
 * removed, and the reverse holds for adding.
 */
public class ArrayList extends com.sap.jdo.common.sco.ArrayList {
    private transient Vector added = new Vector();
    private transient Vector removed = new Vector();
    private transient Object clonedInstance = null;

	private static final String _ArrayList = "ArrayList";
    
    public ArrayList(
        Class elementType,
        boolean allowNulls) {
        super(elementType, allowNulls);
    }

    public ArrayList(Class elementType, boolean allowNulls, int initialCapacity) {
        super(elementType, allowNulls, initialCapacity);
    }
    
    /**
     * super.set runs first because its return value is the replaced element. That element is
     * treated as removed and the new one as added.
     */
    public Object set(int index, Object element) {
        Object o = super.set(index, element);
        if(!added.remove(o))
            removed.add(o);
        if (!removed.remove(element))
            added.add(element);
        return o;
    }
    
    public boolean add(Object o) {
        if (!removed.remove(o))
            added.add(o);
        return super.add(o);
    }
    
    public boolean remove(Object o) {
        if(super.remove(o)) {
            if(!added.remove(o))
                removed.add(o);
            return true;
        }
        
        return false;
    }
    
    public void add(int index, Object element) {
        super.add(index, element);
        if(!removed.remove(element))
            added.add(element);
    }
    
    public Object remove(int index) {
        Object obj = super.remove(index);
        if(!added.remove(obj))
            removed.add(obj);
        return obj;
    }
    
    /**
     * Contents are recorded before super.clear empties the list. Afterwards added is emptied
     * because nothing added since the last reset survives the clear.
     */
    public void clear() {
        Iterator iter = super.iterator();
        while(iter.hasNext()) {
            Object o = iter.next();
            if(!added.remove(o))
                removed.add(o);
        }
        added.clear();
        super.clear();
    }

	/**
	 * Append all elements of the collection c.
	 * @param c the collection containing elements
	 * @return true if the list has changed
	 * @see java.util.List#addAll(Collection)
	 */
	public boolean addAll(Collection c) {
		// Like add, each element of c cancels one pending occurrence in removed, or else is
		// appended to added.
		boolean modified = super.addAll(c);
		for (Iterator e = c.iterator(); e.hasNext();) {
			Object o = e.next();
			if (!removed.remove(o))
				added.add(o);
		}
		return modified;
	}

	/**
	 * Remove all elements contained in collection c from this list.
	 * @param c the collection containing elements
	 * @return true if the list has changed
	 * @see java.util.List#removeAll(Collection)
	 */
	public boolean removeAll(Collection c) {
		boolean modified = false;
		for (Iterator e = c.iterator(); e.hasNext();) {
			Object o = e.next();
			if (super.contains(o)) {
				super.removeInternal(o);
				if(!added.remove(o))
					removed.add(o);
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Inserts elements from collection c into this list.
	 * @param index The 0-based index where the element should be inserted.
	 * @param c The collection containing elements.
	 * @return true if this list has changed.
	 * @see java.util.List#addAll(int, Collection)
	 */
	public boolean addAll(int index, Collection c) {
		boolean modified = super.addAll(index, c);
		for (Iterator e = c.iterator(); e.hasNext();) {
			Object o = e.next();
			if (!removed.remove(o))
				added.add(o);
		}
		return modified;
	}

	/**
	 * Removes all elements from this list that are not contained in
	 * collection c.
	 * @param c the collection containing elements
	 * @return true if this list has changed
	 * @see java.util.List#retainAll(Collection)
	 */
	public boolean retainAll(Collection c) {
		// Elements that will be dropped are recorded first, since super.retainAll removes them
		// from the list.
		Iterator iter = super.iterator();
		while(iter.hasNext()) {
			Object o = iter.next();
			if(!c.contains(o))
				if(!added.remove(o))
					removed.add(o);
		}
		return super.retainAll(c);
	}
    
    public void resetElements() {
        added.clear();
        removed.clear();
    }
    
    /**
     * lastImage is ignored, and the live Vector field itself is returned rather than a copy.
     */
    public Object getAddedElements(Object lastImage) {
        return added;
    }
        
    public Object getRemovedElements(Object lastImage) {
        return removed;
    }
    
    public void clearInternal() {
        super.clearInternal();
        reset();
    }
    
	/**
	 * Return a shallow clone of this arraylist.
	 * @return a shallow clone of this arraylist.
	 * @see java.util.ArrayList#clone()
	 */
	public Object clone() {
        Object obj = super.clone();
        ((ArrayList)obj).setClonedInstance(this);
        return obj;
    }
    
    private void setClonedInstance(Object obj) {
        clonedInstance = obj;
    }
    
    private boolean isClonedFrom(Object obj) {
        return (clonedInstance == obj);
    }
    
}
