package com.sap.jdo.sql.jdbc.request.factory;

import com.sap.jdo.query.QueryTree;
import com.sap.jdo.sql.Request;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.jdbc.JDBCQueryRequest;
import com.sap.jdo.sql.jdbc.request.JDBCMultiStatementRequest;
import com.sap.jdo.sql.jdbc.request.JDBCSingleStatementRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDeleteRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDiscriminatorRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCExistenceRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCExtendedExtentRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCExtentRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCFetchRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCInsertRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCUpdateRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCUpdateVerifyRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCVerifyRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleDeleteRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKDeleteRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKInsertRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceDeleteRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceDeleteSerDataRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceInsertRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceUpdateSerDataRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSimpleSingleFKRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSimpleSingleFKUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleFKRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleFKUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleInterfaceRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleInterfaceUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleUpdateRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.Query;

/**
 * The purpose of this class is to cache Request templates and to clone these cached templates if
 * a new Request object is requested by the SQL generator. It further defines all accessor methods
 * being used by the SQL generator.
 */
public abstract class JDBCRequestCloneCache implements RequestFactory, Serializable {

    /**
     * The specific trace location for all tracing and logging
     */
    private static final Location LOCATION = Location
            .getLocation(JDBCRequestCloneCache.jdbcRequestCloneCacheClass == null
                    ? (jdbcRequestCloneCacheClass = classForName("com.sap.jdo.sql.jdbc.request.factory.JDBCRequestCloneCache"))
                    : JDBCRequestCloneCache.jdbcRequestCloneCacheClass);

    /**
     * This hashtable stores all cached insert requests.
     */
    private transient HashMap _insertRequests = new HashMap();

    /**
     * This hashtable stores all cached update requests.
     */
    private transient HashMap _updateRequests = new HashMap();

    /**
     * This hashtable stores all cached delete requests.
     */
    private transient HashMap _deleteRequests = new HashMap();

    /**
     * This hashtable stores all cached fetch requests.
     */
    private transient HashMap _fetchRequests = new HashMap();

    /**
     * This hashtable stores all cached verify requests.
     */
    private transient HashMap _verifyRequests = new HashMap();

    /**
     * This hashtable stores all cached updateVerify requests.
     */
    private transient HashMap _updateVerifyRequests = new HashMap();

    /**
     * This hashtable stores all cached discriminator requests.
     */
    private transient HashMap _discriminatorRequests = new HashMap();

    /**
     * This hashtable stores all cached extent requests that do not consider subclasses.
     */
    private transient HashMap _extentRequests = new HashMap();

    /**
     * This hashtable stores all cached extent requests that consider subclasses.
     */
    private transient HashMap _extentedExtentRequests = new HashMap();

    /**
     * This hashtable stores all cached existence requests.
     */
    private transient HashMap _existenceRequests = new HashMap();

    /**
     * This hashtable stores all cached singleFK requests.
     */
    private transient HashMap _singleFKRequests = new HashMap();

    /**
     * This hashtable stores all cached singleInterface requests.
     */
    private transient HashMap _singleInterfaceRequests = new HashMap();

    /**
     * This hashtable stores all cached simpleSingleFK requests.
     */
    private transient HashMap _simpleSingleFKRequests = new HashMap();

    /**
     * This hashtable stores all cached singleFKUpdate requests.
     */
    private transient HashMap _singleFKUpdateRequests = new HashMap();

    /**
     * This hashtable stores all cached singleInterfaceUpdate requests.
     */
    private transient HashMap _singleInterfaceUpdateRequests = new HashMap();

    /**
     * This hashtable stores all cached simpleSingleFKUpdate requests.
     */
    private transient HashMap _simpleSingleFKUpdateRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleFK requests.
     */
    private transient HashMap _doubleFKRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleFKUpdate requests.
     */
    private transient HashMap _doubleFKUpdateRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleFKInsert requests.
     */
    private transient HashMap _doubleFKInsertRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleFKDelete requests.
     */
    private transient HashMap _doubleFKDeleteRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleInterface requests.
     */
    private transient HashMap _doubleInterfaceRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleInterfaceUpdate requests.
     */
    private transient HashMap _doubleInterfaceUpdateRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleInterfaceInsert requests.
     */
    private transient HashMap _doubleInterfaceInsertRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleInterfaceDelete requests.
     */
    private transient HashMap _doubleInterfaceDeleteRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleInterfaceUpdateSerData requests.
     */
    private transient HashMap _doubleInterfaceUpdateSerDataRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleInterfaceDeleteSerData requests.
     */
    private transient HashMap _doubleInterfaceDeleteSerDataRequests = new HashMap();

    /**
     * This hashtable stores all cached doubleDelete requests.
     */
    private transient HashMap _doubleDeleteRequests = new HashMap();

    /**
     * This hashtable stores all cached singleUpdate requests.
     */
    private transient HashMap _singleUpdateRequests = new HashMap();

    /**
     * Recreates the empty transient caches after deserialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        _insertRequests = new HashMap();
        _updateRequests = new HashMap();
        _deleteRequests = new HashMap();
        _fetchRequests = new HashMap();
        _verifyRequests = new HashMap();
        _updateVerifyRequests = new HashMap();
        _discriminatorRequests = new HashMap();
        _extentRequests = new HashMap();
        _extentedExtentRequests = new HashMap();
        _existenceRequests = new HashMap();
        _singleFKRequests = new HashMap();
        _singleInterfaceRequests = new HashMap();
        _simpleSingleFKRequests = new HashMap();
        _singleFKUpdateRequests = new HashMap();
        _singleInterfaceUpdateRequests = new HashMap();
        _simpleSingleFKUpdateRequests = new HashMap();
        _doubleFKRequests = new HashMap();
        _doubleFKUpdateRequests = new HashMap();
        _doubleFKInsertRequests = new HashMap();
        _doubleFKDeleteRequests = new HashMap();
        _doubleInterfaceRequests = new HashMap();
        _doubleInterfaceUpdateRequests = new HashMap();
        _doubleInterfaceInsertRequests = new HashMap();
        _doubleInterfaceDeleteRequests = new HashMap();
        _doubleInterfaceUpdateSerDataRequests = new HashMap();
        _doubleInterfaceDeleteSerDataRequests = new HashMap();
        _doubleDeleteRequests = new HashMap();
        _singleUpdateRequests = new HashMap();
    }

    /**
     * Returns an insert request for the given mapping class. Insert requests
     * return the statements that are necessary to store the data of a mapping class in the database.
     * @param mappingClass the mappingClass of the data to store.
     * @return a request that stores the data of the given mapping class
     */
    public synchronized Request getInsertRequest(MappingClass mappingClass) {
        // Every cached getter follows the same pattern, and all of them are synchronized on this
        // instance. The lock guards the plain HashMaps, which are not thread safe, and it is also
        // held while the subclass generates a missing template. A slow generation therefore blocks
        // every other getter on the same factory. The maps are transient, so cached templates are
        // not written when the factory is serialized. The maps are private, and no shown method
        // removes an entry, so the first non-null template for a key stays for the life of the
        // object.
        final String METHOD = "getInsertRequest(MappingClass mappingClass)";

        // look for the Request in the hash table cache ...
        JDBCInsertRequest retval = (JDBCInsertRequest) _insertRequests.get(mappingClass);

        // A miss is either the first request for this key or an earlier request whose generator
        // returned null.
        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCInsertRequest) getInsertRequestImpl(mappingClass);
            // ... store in the cache
            if (null != retval) {
                // A null result is not stored. For a request type the subclass does not support,
                // the generator is asked again on every call.
                _insertRequests.put(mappingClass, retval);
            }
        } else {
            // Only cache hits are traced. A freshly generated template is returned without a trace
            // entry.
            trace(METHOD, retval, mappingClass);
        }
        // return a clone or null if not supported
        return ((retval != null) ? (Request) ((JDBCMultiStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getInsertRequestImpl(MappingClass mappingClass) {
        // Each default implementation throws instead of returning null. A subclass must override
        // every generator it supports, and must return null, not call super, to signal "not
        // supported". A missing override fails with JDOFatalInternalException the first time that
        // request type is asked for.
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Return an update request for the given mapping class.
     * @param mappingClass the mapping class for which an update request has to be returned
     * @return an update request.
     */
    public synchronized Request getUpdateRequest (MappingClass mappingClass) {
        // A field number of -1 means the request covers the whole mapping class. It is cached
        // under the MappingClass itself, so it shares the same entry as a direct call with -1.
        return getUpdateRequest(mappingClass, JDBCRequestCache.UNDEFINED);
    }

    /**
     * Return an update request for the field of the given mappingClass and field number.
     * @param mappingClass the mapping class for which an update request has to be returned.
     * @param fieldNum the field number of the field for which an update request has to be returned
     * @return an update request.
     */
    public synchronized Request getUpdateRequest (MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getUpdateRequest(MappingClass mappingClass, int fieldNum)";

        // look for the Request in the hash table cache ...
        Object id = fieldNum == JDBCRequestCache.UNDEFINED ? (Object) mappingClass : (Object) new FieldID (mappingClass, fieldNum);
        // For -1 the key is the MappingClass, which uses MappingClass.equals and hashCode.
        // Otherwise the key is a FieldID, which compares classes by reference. No FieldID with
        // field number -1 is ever built for this map, so the two key kinds never overlap. When
        // fieldNum is -1, no FieldID is built and its null check does not apply.
        JDBCUpdateRequest retval = (JDBCUpdateRequest) _updateRequests.get(id);

        // The generator receives the original fieldNum, including -1. It must handle the
        // whole-class case itself.
        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCUpdateRequest) getUpdateRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                // Stored under the same key object used for the lookup, so a later call with the
                // same class and field number hits this entry.
                _updateRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        // The cached template is never handed out. Each caller gets its own clone, so per-call
        // changes to the returned request do not reach the cache. The generator's result must be a
        // JDBCUpdateRequest, and it is cloned through JDBCMultiStatementRequest. A different type
        // fails with ClassCastException before anything is cached.
        return (retval != null ? (Request) ((JDBCMultiStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Return an update request for the given mapping class that contains verify statements to check for
     * differences between the mapping class and the storage.
     * @param mappingClass the mapping class for which an update request has to be returned
     * @return an update request that contains verify statements to check for differences between the
     * mapping class and the storage.
     */
    public synchronized Request getUpdateVerifyRequest (MappingClass mappingClass) {
        // Uses the same -1 convention as getUpdateRequest. The whole-class verify variant is keyed
        // by the MappingClass.
        return getUpdateVerifyRequest(mappingClass, JDBCRequestCache.UNDEFINED);
    }

    /**
     * Return an update request for the field of the given mappingClass and field number that contains
     * verify statements to check for differences between the mapping class and the storage.
     * @param mappingClass the mapping class for which an update request has to be returned.
     * @param fieldNum the field number of the field for which an update request has to be returned
     * @return an update request that contains verify statements to check for differences between the
     * field and the storage.
     */
    public synchronized Request getUpdateVerifyRequest (MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getUpdateVerifyRequest(MappingClass mappingClass, int fieldNum)";

        // look for the Request in the hash table cache ...
        Object id = fieldNum == JDBCRequestCache.UNDEFINED ? (Object) mappingClass : (Object) new FieldID (mappingClass, fieldNum);
        // Kept in its own map, so an update-verify template never replaces a plain update template
        // for the same class and field.
        JDBCUpdateVerifyRequest retval = (JDBCUpdateVerifyRequest) _updateVerifyRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCUpdateVerifyRequest) getUpdateVerifyRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _updateVerifyRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCMultiStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getUpdateVerifyRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns a delete request for the given MappingClass. This request deletes the data of the
     * MappingClass from the database.
     *
     * @param mappingClass
     * @return the request.
     */
    public synchronized Request getDeleteRequest (MappingClass mappingClass) {
        final String METHOD = "getDeleteRequest(MappingClass mappingClass)";

        // look for the statement Request in the hash table cache ...
        JDBCDeleteRequest retval = (JDBCDeleteRequest) _deleteRequests.get (mappingClass);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDeleteRequest) getDeleteRequestImpl(mappingClass);
            // ... store in the cache
            if (null != retval) {
                _deleteRequests.put (mappingClass, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass);
        }
        return (retval != null ? (Request) ((JDBCMultiStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDeleteRequestImpl(MappingClass mappingClass) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns a fetch request for the given mapping class. This
     * request is used to fetch data from the database which is joinable.
     *
     * @param mappingClass the mapping class for which data should be fetched.
     */
    public synchronized Request getFetchRequest (MappingClass mappingClass) {
        return getFetchRequest(mappingClass, JDBCRequestCache.UNDEFINED);
    }

    /**
     * Returns a fetch request for the fieldNum field of the given mapping class. This
     * request is used to fetch data from the database which is not joinable.
     *
     * @param mappingClass the mapping class to which the field belongs.
     * @param fieldNum the field number of the field for which data should be fetched.
     */
    public synchronized Request getFetchRequest (MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getFetchRequest(MappingClass mappingClass, int fieldNum)";

        // look for the statement Request in the hash table cache ...
        Object id = fieldNum == JDBCRequestCache.UNDEFINED ? (Object) mappingClass : (Object) new FieldID (mappingClass, fieldNum);
        // Keyed like the update cache: by MappingClass for -1, by FieldID otherwise. The javadocs
        // describe the whole-class form as the joinable fetch and the per-field form as the
        // non-joinable one.
        JDBCFetchRequest retval = (JDBCFetchRequest) _fetchRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCFetchRequest) getFetchRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _fetchRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        // Fetch and the requests below are cloned through JDBCSingleStatementRequest. Insert,
        // update, update-verify and delete are cloned through JDBCMultiStatementRequest.
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getFetchRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns a verify request for the given mapping class. This
     * request is used to verify the lock status of data in the database which is joinable.
     *
     * @param mappingClass the mapping class for which data should be verified.
     */
    public synchronized Request getVerifyRequest(MappingClass mappingClass) {
        // Uses the -1 convention. The whole-class verify request is cached under the MappingClass
        // itself.
        return getVerifyRequest(mappingClass, JDBCRequestCache.UNDEFINED);
    }

    /**
     * Returns a verify request for the fieldNum field of the given mapping class.   This
     * request is used to verify the lock status of data in the database which is not joinable.
     *
     * @param mappingClass the mapping class to which the field belongs.
     * @param fieldNum the field number of the field for which data should be verified.
     */
    public synchronized Request getVerifyRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getVerifyRequest(MappingClass mappingClass, int fieldNum)";

        // look for the statement Request in the hash table cache ...
        Object id = fieldNum == JDBCRequestCache.UNDEFINED ? (Object) mappingClass : (Object) new FieldID (mappingClass, fieldNum);
        // Verify templates have their own map, separate from fetch templates, even though both use
        // the same key scheme.
        JDBCVerifyRequest retval = (JDBCVerifyRequest) _verifyRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCVerifyRequest) getVerifyRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _verifyRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getVerifyRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns a query request for the provided query tree. Query requests are not cached.
     * @param mappingClass the mapping class of the candidate class for which the query request has to
     * be returned.
     * @param candidateClass the candidate class of the query
     * @param queryTree the query tree for which to return a query request
     * @param query the query
     * @param subclasses specifies whether sub classes of the candidate class should also be considered.
     * @return the query request returned by the query generator.
     */
    public synchronized Request getQueryRequest(MappingClass mappingClass, Class candidateClass, QueryTree queryTree, Query query, boolean subclasses) {
        final String METHOD = "getQueryRequest(MappingClass mappingClass, Class candidateClass, QueryTree queryTree, Query query, boolean subclasses)";
        // Query requests depend on the query tree and the query object, so nothing is looked up or
        // stored. Each call generates a fresh request and returns it without cloning. A null from
        // the generator is passed straight through.
        JDBCQueryRequest retval = (JDBCQueryRequest) getQueryRequestImpl(mappingClass, candidateClass, queryTree, query, subclasses);
        // Unlike the cached getters, this traces on every call, not just on a hit.
        trace(METHOD, retval, mappingClass, queryTree, query);
        return retval;
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getQueryRequestImpl(MappingClass mappingClass, Class candidateClass, QueryTree queryTree, Query query, boolean subClasses) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the discriminator request for the provided MappingClass.
     *
     * @param mappingClass the MappingClass
     */
    public synchronized Request getDiscriminatorRequest (MappingClass mappingClass) {
        final String METHOD = "getDiscriminatorRequest(MappingClass mappingClass)";

        // look for the discriminator Request in the hash table cache ...
        JDBCDiscriminatorRequest retval = (JDBCDiscriminatorRequest) _discriminatorRequests.get (mappingClass);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDiscriminatorRequest) getDiscriminatorRequestImpl(mappingClass);
            // ... store in the cache
            if (null != retval) {
                _discriminatorRequests.put (mappingClass, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDiscriminatorRequestImpl(MappingClass mappingClass) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the extent request for the provided mappingClass. The extent request is a request that
     * returns all persistent objects of a class, optionally regarding subclasses.
     *
     * @param mappingClass
     * @param subclasses
     */
    public synchronized Request getExtentRequest (MappingClass mappingClass, boolean subclasses) {
        final String METHOD = "getExtentRequest(MappingClass mappingClass, boolean subclasses)";

        // look for the extent Request in the hash table cache ...
        JDBCExtentRequest retval = subclasses ? (JDBCExtendedExtentRequest) _extentedExtentRequests.get (mappingClass) :
                (JDBCExtentRequest) _extentRequests.get (mappingClass);
        // ... not yet in the cache ...
        if (retval == null) {
            // On a miss, the subclasses flag goes to the generator. It also picks the map where
            // the result is stored, matching the map the lookup used.
            retval = (JDBCExtentRequest) getExtentRequestImpl(mappingClass, subclasses);
            if (null != retval) {
                // Requests that include subclasses and those that do not live in separate maps.
                // Both are keyed by the same MappingClass, so the two variants never replace each
                // other. The trace line does not record which variant was found.
                if (subclasses) {
                    // This map is filled from the generator's result under the JDBCExtentRequest
                    // type. Only the lookup casts it to JDBCExtendedExtentRequest. A generator
                    // that returns a plain extent request for subclasses=true would fail with
                    // ClassCastException on the next lookup, not here.
                    _extentedExtentRequests.put (mappingClass, retval);
                } else {
                    _extentRequests.put (mappingClass, retval);
                }
            }
        } else {
            trace(METHOD, retval, mappingClass);
        }
        // Both extent variants are cloned as single-statement requests.
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getExtentRequestImpl(MappingClass mappingClass, boolean subclasses) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns a statement that checks for existence of a persistent object of the given mappingClass.
     *
     * @param mappingClass
     */
    public synchronized Request getExistenceRequest (MappingClass mappingClass) {
        final String METHOD = "getExistenceRequest(MappingClass mappingClass)";

        // look for the existence Request in the hash table cache ...
        JDBCExistenceRequest retval = (JDBCExistenceRequest) _existenceRequests.get (mappingClass);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCExistenceRequest) getExistenceRequestImpl(mappingClass);
            // ... store in the cache
            if (null != retval) {
                _existenceRequests.put (mappingClass, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getExistenceRequestImpl(MappingClass mappingClass) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the singleFK request for the provided MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request is requested
     * @return the request
     */
    public synchronized Request getSingleFKRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getSingleFKRequest(MappingClass mappingClass, int fieldNum)";

        // look for the SingleFK Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        // Unlike update, fetch and verify, this cache always uses a FieldID, even for field number
        // -1. A null mapping class therefore throws from the FieldID constructor before the
        // lookup.
        JDBCSingleFKRequest retval = (JDBCSingleFKRequest) _singleFKRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCSingleFKRequest) getSingleFKRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _singleFKRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getSingleFKRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the singleInterface request for the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getSingleInterfaceRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getSingleInterfaceRequest(MappingClass mappingClass, int fieldNum)";

        // look for the SingleInterface Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        JDBCSingleInterfaceRequest retval = (JDBCSingleInterfaceRequest) _singleInterfaceRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCSingleInterfaceRequest) getSingleInterfaceRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _singleInterfaceRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getSingleInterfaceRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the simpleSingleFK request for the provided MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request is requested
     * @return the request
     */
    public synchronized Request getSimpleSingleFKRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getSimpleSingleFKRequest(MappingClass mappingClass, int fieldNum)";

        // Same key scheme as getSingleFKRequest, but kept in a separate map. A simple and a
        // non-simple single-FK template for the same field never collide.
        Object id = new FieldID (mappingClass, fieldNum);
        JDBCSimpleSingleFKRequest retval = (JDBCSimpleSingleFKRequest) _simpleSingleFKRequests.get(id);

        if (retval == null) {
            // Only non-null templates are stored. An unsupported field is regenerated on every
            // call.
            retval = (JDBCSimpleSingleFKRequest) getSimpleSingleFKRequestImpl(mappingClass, fieldNum);
            if (null != retval) {
                _simpleSingleFKRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getSimpleSingleFKRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns a request that contains statements to load all data from a double foreign key.
     *
     * @param fieldNum the field number of the field for which load statements should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleFKRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleFKRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleFK Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        JDBCDoubleFKRequest retval = (JDBCDoubleFKRequest) _doubleFKRequests.get(id);

        // Here the generator's result is stored even when it is null. HashMap accepts a null
        // value, and a later get still returns null. The next call therefore reaches the generator
        // again, just as in the other getters.
        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleFKRequest) getDoubleFKRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            _doubleFKRequests.put (id, retval);
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        // A null template yields null. A non-null one is cloned like the other single-statement
        // requests.
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleFKRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the request to load data from a double interface.
     *
     * @param fieldNum the field number of the field for which statements should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleInterfaceRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleInterfaceRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleInterface Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        // Load, update, insert and delete requests for the same double-interface field are kept in
        // separate maps. The same FieldID can appear in each of them without conflict.
        JDBCDoubleInterfaceRequest retval = (JDBCDoubleInterfaceRequest) _doubleInterfaceRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleInterfaceRequest) getDoubleInterfaceRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleInterfaceRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleInterfaceRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the singleFKUpdate request for the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getSingleFKUpdateRequest(MappingClass mappingClass, int fieldNum, boolean nullValuesOnly) {
        final String METHOD = "getSingleFKUpdateRequest(MappingClass mappingClass, int fieldNum)";

        // look for the singleFKUpdate Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        JDBCSingleFKUpdateRequest retval = (JDBCSingleFKUpdateRequest) _singleFKUpdateRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCSingleFKUpdateRequest) getSingleFKUpdateRequestImpl(mappingClass, fieldNum, nullValuesOnly);
            // ... store in the cache
            if (null != retval) {
                _singleFKUpdateRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request  getSingleFKUpdateRequestImpl(MappingClass mappingClass, int fieldNum, boolean nullValuesOnly) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Return the update request for the single interface field of the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getSingleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getSingleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNum)";

        // look for the SingleInterfaceUpdate Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        // Single-interface update templates are keyed by field, separate from single-interface
        // load templates.
        JDBCSingleInterfaceUpdateRequest retval = (JDBCSingleInterfaceUpdateRequest) _singleInterfaceUpdateRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCSingleInterfaceUpdateRequest) getSingleInterfaceUpdateRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _singleInterfaceUpdateRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request  getSingleInterfaceUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the simpleSingleFKUpdate request for the provided MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request is requested
     * @return the request
     */
    public synchronized Request getSimpleSingleFKUpdateRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getSimpleSingleFKUpdateRequest(MappingClass mappingClass, int fieldNum)";

        Object id = new FieldID (mappingClass, fieldNum);
        JDBCSimpleSingleFKUpdateRequest retval = (JDBCSimpleSingleFKUpdateRequest) _simpleSingleFKUpdateRequests.get(id);

        if (retval == null) {
            retval = (JDBCSimpleSingleFKUpdateRequest) getSimpleSingleFKUpdateRequestImpl(mappingClass, fieldNum);
            if (null != retval) {
                _simpleSingleFKUpdateRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getSimpleSingleFKUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the doubleFKUpdate request for the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleFKUpdateRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleFKUpdateRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleFKUpdate Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        JDBCDoubleFKUpdateRequest retval = (JDBCDoubleFKUpdateRequest) _doubleFKUpdateRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleFKUpdateRequest) getDoubleFKUpdateRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleFKUpdateRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleFKUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Return the request to update data of a double interface field. This method
     * first looks in the cache of double interface update requests for the requested field.
     * If it is not cached, the update request is created first.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleInterfaceUpdate Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        // The serialized-data variant of this update has its own map and generator. A field can
        // hold both kinds of template at once.
        JDBCDoubleInterfaceUpdateRequest retval = (JDBCDoubleInterfaceUpdateRequest) _doubleInterfaceUpdateRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleInterfaceUpdateRequest) getDoubleInterfaceUpdateRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleInterfaceUpdateRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleInterfaceUpdateSerDataRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Return the request to update serialized data of a double interface field. This method
     * first looks in the cache of double interface update serialized data requests for the
     * requested field. If it is not cached, the update request is created first.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleInterfaceUpdateSerDataRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleInterfaceUpdateSerDataRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleInterfaceUpdateSerData Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        // Keyed by the same FieldID as the plain double-interface update, but stored in its own
        // map.
        JDBCDoubleInterfaceUpdateSerDataRequest retval = (JDBCDoubleInterfaceUpdateSerDataRequest) _doubleInterfaceUpdateSerDataRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleInterfaceUpdateSerDataRequest) getDoubleInterfaceUpdateSerDataRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleInterfaceUpdateSerDataRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleInterfaceUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }


    /**
     * Returns the doubleFKInsert request for the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleFKInsertRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleFKInsertRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleFKInsert Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        // Double-FK insert, update, delete and load templates each use their own map, all keyed by
        // mapping class and field number.
        JDBCDoubleFKInsertRequest retval = (JDBCDoubleFKInsertRequest) _doubleFKInsertRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleFKInsertRequest) getDoubleFKInsertRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleFKInsertRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleFKInsertRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the doubleInterfaceInsert request for the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleInterfaceInsertRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleInterfaceInsertRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleInterfaceInsert Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        JDBCDoubleInterfaceInsertRequest retval = (JDBCDoubleInterfaceInsertRequest) _doubleInterfaceInsertRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleInterfaceInsertRequest) getDoubleInterfaceInsertRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleInterfaceInsertRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleInterfaceInsertRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the doubleDelete request for the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleDeleteRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleDeleteRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleDelete Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        JDBCDoubleDeleteRequest retval = (JDBCDoubleDeleteRequest) _doubleDeleteRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleDeleteRequest) getDoubleDeleteRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleDeleteRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleDeleteRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns a request to update a single field.
     * @param mappingClass the mapping class to which the field belongs.
     * @param fieldNum the fieldNum of the field
     * @return the request to update the field
     */
    public synchronized  Request getSingleUpdateRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getSingleUpdateRequest(MappingClass mappingClass, int fieldNum)";

        // look for the SingleUpdate Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        // This single-field update cache always uses a FieldID and never uses the -1 whole-class
        // form. A call with -1 is cached separately from getUpdateRequest(mappingClass).
        JDBCSingleUpdateRequest retval = (JDBCSingleUpdateRequest) _singleUpdateRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCSingleUpdateRequest) getSingleUpdateRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _singleUpdateRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        // The clone goes through JDBCSingleStatementRequest. The whole-class update request in
        // getUpdateRequest is cloned through JDBCMultiStatementRequest instead.
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);

    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected  Request getSingleUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the doubleFKDelete request for the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleFKDeleteRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleFKDeleteRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleFKDelete Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        JDBCDoubleFKDeleteRequest retval = (JDBCDoubleFKDeleteRequest) _doubleFKDeleteRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleFKDeleteRequest) getDoubleFKDeleteRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleFKDeleteRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleFKDeleteRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the doubleInterfaceDelete request for the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleInterfaceDeleteRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleInterfaceDeleteRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleInterfaceDelete Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        // The serialized-data delete variant below keeps its own map, so both delete forms can be
        // cached for the same field.
        JDBCDoubleInterfaceDeleteRequest retval = (JDBCDoubleInterfaceDeleteRequest) _doubleInterfaceDeleteRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleInterfaceDeleteRequest) getDoubleInterfaceDeleteRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleInterfaceDeleteRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleInterfaceDeleteRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    /**
     * Returns the doubleInterfaceDeleteSerData request for the given MappingClass and fieldNum.
     *
     * @param fieldNum the field number of the field for which the request should be returned.
     * @return the request.
     */
    public synchronized Request getDoubleInterfaceDeleteSerDataRequest(MappingClass mappingClass, int fieldNum) {
        final String METHOD = "getDoubleInterfaceDeleteSerDataRequest(MappingClass mappingClass, int fieldNum)";

        // look for the DoubleInterfaceDeleteSerData Request in the hash table cache ...
        Object id = new FieldID (mappingClass, fieldNum);
        JDBCDoubleInterfaceDeleteSerDataRequest retval = (JDBCDoubleInterfaceDeleteSerDataRequest) _doubleInterfaceDeleteSerDataRequests.get(id);

        if (retval == null) {
            // ... not yet in the cache ...
            retval = (JDBCDoubleInterfaceDeleteSerDataRequest) getDoubleInterfaceDeleteSerDataRequestImpl(mappingClass, fieldNum);
            // ... store in the cache
            if (null != retval) {
                _doubleInterfaceDeleteSerDataRequests.put (id, retval);
            }
        } else {
            trace(METHOD, retval, mappingClass, fieldNum);
        }
        return (retval != null ? (Request) ((JDBCSingleStatementRequest) retval).clone() : null);
    }

    /**
     * Not implemented here. Subclasses have to implement this.
     */
    protected Request getDoubleInterfaceDeleteSerDataRequestImpl(MappingClass mappingClass, int fieldNum) {
        throw new JDOFatalInternalException("must be implemented in subclass");
    }

    private void trace(String methodName, Request request, MappingClass mappingClass) {
        // The check avoids building the argument array when debug tracing is off. These helpers
        // run on every cache hit.
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Found cached Request {0} for {1}",
                    new Object[]{request, mappingClass});
        }
    }

    private void trace(String methodName, Request request, MappingClass mappingClass, int fieldNum) {
        if (LOCATION.beDebug()) {
            // debugT takes an Object array, so the field number is boxed before it is passed.
            LOCATION.debugT(methodName, "Found cached Request {0} for {1} and {2}",
                    new Object[]{request, mappingClass, new Integer(fieldNum)});
        }
    }

    private void trace(String methodName, Request request, MappingClass mappingClass,
                       QueryTree queryTree, Query query) {
        if (LOCATION.beDebug()) {
            // Used by getQueryRequest. The query tree and query object are included so the trace
            // shows what was generated.
            LOCATION.debugT(methodName, "Found cached Request {0} for {1} and {2} and {3}",
                    new Object[]{request, mappingClass, queryTree, query});
        }
    }

    /**
     * Helper class that is used in hash maps to identify a SQL generation request,
     * depending on mapping class and field number. Not all requests use the field number.
     */
    static class FieldID {

        MappingClass _mappingClass = null;

        int _fieldNum  = 0;

        /**
         * Both fields are set only here and never changed afterwards. A FieldID's hash stays
         * stable while it sits in a HashMap.
         */
        FieldID (MappingClass mappingClass, int fieldNum) {
            if (null == mappingClass) {
                // A FieldID without a mapping class cannot be hashed, because hashCode
                // dereferences it. It is rejected at construction instead. Every getter that
                // always builds a FieldID therefore throws here when given a null mapping class,
                // before the cache is even consulted.
                throw new JDOFatalDataStoreException("ASSERT: mapping class must not be null in FieldID");
            }
            _mappingClass = mappingClass;
            _fieldNum = fieldNum;
        }

        public boolean equals (Object fieldID) {
            if (!(fieldID instanceof FieldID)) return false;
            // Mapping classes are compared by reference, not with MappingClass.equals. Two
            // distinct MappingClass objects that describe the same class therefore produce
            // separate cache entries. Any other key type, including a bare MappingClass, never
            // equals a FieldID.
            return ((FieldID) fieldID)._mappingClass == _mappingClass &&
                    ((FieldID) fieldID)._fieldNum == _fieldNum;
        }

        public int hashCode () {
            // Must agree with equals. Two equal keys share the same mappingClass instance and
            // field number, so they always get the same hash. Example: if mappingClass.hashCode()
            // is 100 and fieldNum is 3, the hash is 104. With fieldNum -1 it is 100, the class's
            // own hash. The int sum simply wraps on overflow, which is harmless for hashing.
            return _mappingClass.hashCode() + _fieldNum + 1;
        }
    }

    /**
     * Holds the Class object for this type. The LOCATION initializer sets it the first time it
     * reads null. The field has no initializer of its own, so the value stored there during class
     * initialization is not overwritten later.
     */
    static Class jdbcRequestCloneCacheClass;
/**
 * Looks up a class by name for the static initializer above. A field initializer cannot throw a
 * checked exception, so the lookup failure is rethrown as an unchecked error.
 */
static Class classForName(String className) {
    try {
        return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
        // NoClassDefFoundError is an Error, so a failure here aborts initialization of
        // JDBCRequestCloneCache itself. Callers see it as a class loading problem, not as a JDO
        // exception.
        throw new NoClassDefFoundError(e.getMessage());
    }
}

}
