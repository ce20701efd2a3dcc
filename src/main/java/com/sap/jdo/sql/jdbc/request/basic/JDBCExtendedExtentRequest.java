package com.sap.jdo.sql.jdbc.request.basic;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPStoreManager;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.util.NoSuchElementException;

import javax.jdo.JDOFatalUserException;

/**
 * This request represents a query on an "extended" extent.  The instances
 * of all classes named in the given array of class names are delivered,
 * one class extent after the other.  "Extended" means "extended by subclasses".
 */
public class JDBCExtendedExtentRequest extends JDBCExtentRequest {
    
    private static final Location LOCATION = 
        Location.getLocation(JDBCExtendedExtentRequest.class.getName());

    private boolean _bePath;
    private String[] _classNames;
    private transient JDBCExtentRequest _actualRequest = null;
    private transient int _actual = 0;
    
    /**
     * Constructed for each extended extent.
     * <p>
     * The extents of the classes in the given list are requested
     * one by one, each by its own extent request.
     */
    public JDBCExtendedExtentRequest(MappingClass mappingClass, 
            String[] classNames) {
        // All maps are null because this request never reads a result set itself. It only
        // delegates to one extent request per class name.
        super(mappingClass,
            null,
            null, // no ResultSetMap
            null, // no FKResultSetMap
            null, // no replaceFields
            null, // no relationship fields

            null, // no objectFieldTypes
            null,

            true);

        _classNames = classNames;

    }

    public void prepare(RequestFactory rf,
            SAPStoreManager srm,
            PersistenceManagerInternal pm) {

        _actualRequest = null;
        // Starts at -1 so the first increment in hasNext() selects class name 0. No statement of
        // its own is run here; each class's extent is read by a separate request.
        _actual = -1;
        
        _rf = rf;
        _srm = srm;
        _pm = pm;
    }

    
    /**
     * Tests whether another instance is available.
     * The extents of the listed classes are iterated one after the other;
     * when the actual extent is exhausted, the request for the next class
     * is obtained.
     * @return true if another instance is available, false otherwise.
     * @see java.util.Iterator#hasNext
     *
     */
    public boolean hasNext() {
        final String METHOD = "hasNext()";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        boolean hasNext = false;

        if (!super._closed) {
            while (true) {
                // while actualRequest cannot deliver, switch actualRequest
                if (_actualRequest != null && _actualRequest.hasNext()) {
                    hasNext = true;
                    break;
                }

                _actual++; // check for over-flow
                // Past the last class name the extended extent is exhausted. _actualRequest still
                // refers to the finished last request, and later calls keep returning false.
                if (_actual  >= _classNames.length) {
                    break;
                }

                
                try { // switch actualRequest
                    Class thisClass = (Class) _mappingClass.getJavaClass();
                    String thisClassName = _mappingClass.getName();
    
                    String actualClassName = _classNames [_actual];
    
                    // The mapping class's own name avoids a loader lookup. Other names are loaded
                    // through that class's loader, so every listed class must be visible to it, or
                    // the call fails with JDOFatalUserException.
                    Class actualClass = 
                        actualClassName.equals(thisClassName)
                            ? thisClass
                            : thisClass.getClassLoader().loadClass(actualClassName);
                    MappingClass actualMappingClass = 
                        _mappingClass.getDeclaringModel().getMappingClass(
                            actualClass);

                    // The new request is tested at the top of the next pass, so a class with an
                    // empty extent is skipped and the loop moves on to the following name.
                    _actualRequest = 
                        (JDBCExtentRequest) _rf.getExtentRequest(
                             actualMappingClass, false);
                } catch (ClassNotFoundException cnfe) {
                    throw new JDOFatalUserException(
                        "classes for extent inconsistent", cnfe);
                }  
            }
        }

        if (_bePath) {
            LOCATION.exiting(new Boolean(hasNext));
        }
        return hasNext;
    }

    /**
     * @see java.util.Iterator#next
     *
     */
    public Object next() {
        final String METHOD = "next()";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        // A true hasNext() leaves _actualRequest on a class with a pending row, so the element is
        // taken from it.
        if (super._closed || !hasNext()) {
            throw new NoSuchElementException();
        }

        Object next = _actualRequest.next();

        if (_bePath) {
            LOCATION.exiting();
        }
        return next;
    }

    
}
