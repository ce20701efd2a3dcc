/*
 * Hands out prepared JDBC requests for mapping classes and fields, keeping each request kind in
 * its own in-memory map so that repeated lookups return the same instance. On a map miss, a getter
 * asks the delegate reader for a stored request when the cache property is on; otherwise it builds
 * one with the delegate factory and, with the property on, writes it to the reader. It then
 * prepares the request and stores it. Extent and query requests skip the maps and are fetched and
 * prepared on every call. close closes all held requests and empties the maps, so later getters
 * rebuild them.
 */
package com.sap.jdo.sql.jdbc.request.factory;

import com.sap.jdo.JDODefaultProperties;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.query.QueryTree;
import com.sap.jdo.sql.Request;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.jdbc.JDBCQueryRequest;
import com.sap.jdo.sql.jdbc.JDBCStoreManager;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDeleteRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDiscriminatorRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCExistenceRequest;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.Query;

/**
 *
 * <B>JDBCRequestCache</B> implements the {@link RequestFactory} interface.
 *
 */
public class JDBCRequestCache implements RequestFactory
{
    /** Instance for trace location. */
    private static final Location LOCATION = Location.getLocation(JDBCRequestCache.class);
    
    /** Indicates that tracing on path level is enabled. */
    private boolean _bePath;

    /** Indicates that tracing on debug level is enabled. */
    private boolean _beDebug;
    
    /** Indicates whether requests are read from and written to the request reader. */
    private boolean _cache = JDODefaultProperties.CACHE_DEFAULT_VALUE;
    
    /** Undefined field number default value. */
    static final int UNDEFINED = -1;

    /** used PersistenceManager */
    private PersistenceManagerInternal _pm;
    /** used StoreManager */
    private JDBCStoreManager _srm;

    /** delegate RequestFactory to create new Requests */
    private JDBCRequestFactory _rf;

    /** delegate RequestReader to read stored Requests */
    private JDBCRequestReader _rr;

    /**
     * Insert requests, one per MappingClass object, keyed by the class itself; filled by
     * getInsertRequest, walked by getInsertRequestIterator and emptied by close.
     */
    private final HashMap _insertRequests = new HashMap();
    /**
     * Update requests keyed by the MappingClass when the field number is UNDEFINED and by a
     * FieldID otherwise, so this map holds both key kinds and a class-level and a field-level
     * request for one class are separate entries.
     */
    private final HashMap _updateRequests = new HashMap();
    /**
     * Delete requests keyed by the MappingClass itself; there is no field-level variant.
     */
    private final HashMap _deleteRequests = new HashMap();
    /**
     * Fetch requests, keyed like the update map: the MappingClass for the class-level call, a
     * FieldID for a given field.
     */
    private final HashMap _fetchRequests = new HashMap();
    /**
     * Verify requests, using the same mixed MappingClass/FieldID keys as the update and fetch
     * maps.
     */
    private final HashMap _verifyRequests = new HashMap();
    /**
     * Update-verify requests with the mixed key scheme; kept apart from the update map so an
     * update and an update-verify request for the same key never replace each other.
     */
    private final HashMap _updateVerifyRequests = new HashMap();
    /**
     * Discriminator requests, one per MappingClass object, keyed by the class itself.
     */
    private final HashMap _discriminatorRequests = new HashMap();
    /**
     * Existence requests, keyed by FieldID(mappingClass, UNDEFINED) rather than by the class
     * itself, so at most one entry per MappingClass object arises.
     */
    private final HashMap _existenceRequests = new HashMap();

    /**
     * This map and the next two hold per-field read requests; each is keyed by a FieldID built
     * from the caller's field number, including -1 if that is what is passed.
     */
    private final HashMap _singleFKRequests = new HashMap();
    private final HashMap _singleInterfaceRequests = new HashMap();
    private final HashMap _simpleSingleFKRequests = new HashMap();
    
    /**
     * Single-FK update requests made with nullValuesOnly false; requests made with true go to the
     * next map, so one FieldID can have a request in each.
     */
    private final HashMap _singleFKUpdateRequests = new HashMap();
    private final HashMap _singleFKUpdateNullRequests = new HashMap();
    /**
     * This map and the next hold per-field update requests keyed by FieldID.
     */
    private final HashMap _singleInterfaceUpdateRequests = new HashMap();
    private final HashMap _simpleSingleFKUpdateRequests = new HashMap();

    /**
     * The four double-FK maps split a field's requests by operation (read, update, insert,
     * delete), each keyed by FieldID, so one field can own up to four separate requests.
     */
    private final HashMap _doubleFKRequests = new HashMap();
    private final HashMap _doubleFKUpdateRequests = new HashMap();
    private final HashMap _doubleFKInsertRequests = new HashMap();
    private final HashMap _doubleFKDeleteRequests = new HashMap();

    /**
     * The four double-interface maps follow the same split by operation as the double-FK maps,
     * each keyed by FieldID.
     */
    private final HashMap _doubleInterfaceRequests = new HashMap();
    private final HashMap _doubleInterfaceUpdateRequests = new HashMap();
    private final HashMap _doubleInterfaceInsertRequests = new HashMap();
    private final HashMap _doubleInterfaceDeleteRequests = new HashMap();

    /**
     * Update and delete requests of the SerData kind, each keyed by FieldID and held apart from
     * the plain double-interface update and delete maps.
     */
    private final HashMap _doubleInterfaceUpdateSerDataRequests = new HashMap();
    private final HashMap _doubleInterfaceDeleteSerDataRequests = new HashMap();

    /**
     * Keyed by FieldID; filled by getDoubleDeleteRequest and getSingleUpdateRequest respectively.
     */
    private final HashMap _doubleDeleteRequests = new HashMap();
    private final HashMap _singleUpdateRequests = new HashMap();
    
    /**
     * Constructor.
     * @param pm PersistenceManagerInternal instance that uses this RequestReader
     * @param srm StoreManager instance the created Requests work on
     * @param rf delegated RequestFactory
     * @param rr delegated RequestReader
     * @param properties Properties to configure this RequestFactory
     */
    public JDBCRequestCache (PersistenceManagerInternal pm, JDBCStoreManager srm, 
            JDBCRequestFactory rf, JDBCRequestReader rr, Properties properties) {
        // Signature text handed to the path-level entering trace; nothing else uses it.
        final String METHOD = "<init>(PersistenceManagerInternal pm, JDBCStoreManager srm, " +
                "JDBCRequestFactory rf, JDBCRequestReader rr, Properties properties)";
        // The path-level flag is read once here, and only this constructor consults it.
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD, new Object[] {pm, srm, rf, rr, properties});
        }
        // The getters later pass _srm and _pm to each request's prepare and turn to _rr and _rf on
        // a map miss.
        _pm = pm;
        _srm = srm;
        _rf = rf;
        _rr = rr;
        // setProperties assigns _cache unconditionally, so the field initializer's default is
        // replaced; a null properties object ends construction with a NullPointerException before
        // the exiting trace.
        setProperties(properties);
        if (_bePath) {
            LOCATION.exiting();
        }
    }

    private void setProperties(Properties properties)
    {
        // Boolean's string constructor yields true only for "true" in any letter case, so a value
        // such as "yes" or "1" turns the reader off; a missing key falls back to the text of the
        // default value.
        _cache = (new Boolean(
                properties.getProperty("com.sap.jdo.sql.mapping.cache", 
                                       JDODefaultProperties.CACHE_DEFAULT_VALUE.toString())
                )).booleanValue();
    }

    // ************************************************************************
    // **************************** Insert Requests ***************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getInsertRequest
     */
    public synchronized Request getInsertRequest (MappingClass mappingClass)
    {
        // Passed as the method name to traceRR, traceRF and traceRC.
        final String METHOD = "getInsertRequest(MappingClass mappingClass)";
        // First level is this instance's map; a hit returns the request prepared on an earlier
        // call and skips reader, factory and prepare.
        JDBCInsertRequest request = (JDBCInsertRequest)_insertRequests.get(mappingClass);
        if (request == null) {
            // Second level, only with the cache property on; the reader answers null when it holds
            // nothing for this class, which sends control to the factory branch.
            if (_cache) {
                request = (JDBCInsertRequest)_rr.getInsertRequest(mappingClass);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass);
            } else {
                // Third level: the factory builds the request and, with the property on, it is
                // written to the reader, so after close empties the maps a later lookup can come
                // back from the reader instead of the factory.
                request = (JDBCInsertRequest)_rf.getInsertRequest(mappingClass);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass);
            }
            // prepare gets this cache together with the store and persistence managers and runs
            // for a request from either source, but never for a map hit.
            request.prepare(this, _srm, _pm);
            // The request is prepared before it is put into the map. If prepare throws, nothing is
            // cached here and the next call starts over, although a freshly built request will
            // already have been written to the reader when _cache is on. The casts above require
            // the reader or factory to return a JDBCInsertRequest; anything else fails with a
            // ClassCastException.
            _insertRequests.put(mappingClass, request);
        } else {
            // Map hit: only a debug trace, the request is returned as is.
            traceRC(METHOD, request, mappingClass);
        }
        // Every caller asking with the same MappingClass object gets this same instance until
        // close.
        return request;
    }

    /**
     * Live view of the map's values; HashMap iterators are fail-fast, so a getInsertRequest that
     * adds an entry, or a close, while this iterator is in use makes its next step throw
     * ConcurrentModificationException.
     */
    public Iterator getInsertRequestIterator () 
    {
        return _insertRequests.values().iterator();
    }

    // ************************************************************************
    // **************************** Update Requests ***************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getUpdateRequest
     */
    public synchronized Request getUpdateRequest (MappingClass mappingClass)
    {
        // UNDEFINED makes the two-argument form key by the MappingClass itself, so this call and
        // getUpdateRequest(mc, -1) share one map entry.
        return getUpdateRequest(mappingClass, UNDEFINED);
    }

    /**
     * 
     * @see JDBCRequestFactory#getUpdateRequest
     */
    public synchronized Request getUpdateRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getUpdateRequest(MappingClass mappingClass, int fieldNum)";
        // Example: field 3 gives FieldID(mc, 3) hashing to mc.hashCode() + 4, while -1 uses mc
        // itself; FieldID compares the MappingClass by reference, so two distinct but equal
        // MappingClass objects get separate entries.
        Object id = fieldNum == UNDEFINED ? (Object)mappingClass : (Object)new FieldID(mappingClass, fieldNum);
        JDBCUpdateRequest request = (JDBCUpdateRequest)_updateRequests.get(id);
        if (request == null) {
            if (_cache) {
                // The reader and factory receive the raw fieldNum, -1 included, not the map key.
                request = (JDBCUpdateRequest)_rr.getUpdateRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                request = (JDBCUpdateRequest)_rf.getUpdateRequest(mappingClass, fieldNum);
                if (_cache) {
                    // The write-back happens before prepare, on the request just built by the
                    // factory.
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // After prepare the request is put under the id used for the lookup, so the next call
            // with the same class object and field number is a map hit.
            request.prepare(this, _srm, _pm);
            _updateRequests.put(id, request);
        } else {
            // The hit trace also prints the field number, -1 for the class-level form.
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Yields both class-level and field-level update requests, since they share this map.
     */
    public Iterator getUpdateRequestIterator () 
    {
        return _updateRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getUpdateVerifyRequest
     */
    public synchronized Request getUpdateVerifyRequest (MappingClass mappingClass)
    {
        // Class-level form; with UNDEFINED the key is the MappingClass itself.
        return getUpdateVerifyRequest(mappingClass, UNDEFINED);
    }

    /**
     * 
     * @see JDBCRequestFactory#getUpdateVerifyRequest
     */
    public synchronized Request getUpdateVerifyRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getUpdateVerifyRequest(MappingClass mappingClass, int fieldNum)";
        // Same key rule as getUpdateRequest but a separate map, so the update request for (mc, 3)
        // and the update-verify request for (mc, 3) are distinct objects.
        Object id = fieldNum == UNDEFINED ? (Object)mappingClass : (Object)new FieldID(mappingClass, fieldNum);
        JDBCUpdateVerifyRequest request = (JDBCUpdateVerifyRequest)_updateVerifyRequests.get(id);
        if (request == null) {
            if (_cache) {
                // The reader is asked by class and raw field number, and only with the property
                // on.
                request = (JDBCUpdateVerifyRequest)_rr.getUpdateVerifyRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // A factory-built request reaches the reader only when the property is on.
                request = (JDBCUpdateVerifyRequest)_rf.getUpdateVerifyRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            request.prepare(this, _srm, _pm);
            // The key object has the same form, class or FieldID, as the one used for the lookup.
            _updateVerifyRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    // ************************************************************************
    // **************************** Delete Requests ***************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getDeleteRequest
     */
    public synchronized Request getDeleteRequest (MappingClass mappingClass)
    {
        // Passed to the three trace helpers.
        final String METHOD = "getDeleteRequest(MappingClass mappingClass)";
        // No field number: one delete request per MappingClass object, found with the class as
        // key.
        JDBCDeleteRequest request = (JDBCDeleteRequest)_deleteRequests.get(mappingClass);
        if (request == null) {
            if (_cache) {
                // The reader is asked by class only, matching the key.
                request = (JDBCDeleteRequest)_rr.getDeleteRequest(mappingClass);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass);
            } else {
                // Built by the factory when the reader is off or has no stored delete request for
                // the class.
                request = (JDBCDeleteRequest)_rf.getDeleteRequest(mappingClass);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass);
            }
            // The map entry holds the request after prepare, so later hits skip it.
            request.prepare(this, _srm, _pm);
            _deleteRequests.put(mappingClass, request);
        } else {
            traceRC(METHOD, request, mappingClass);
        }
        return request;
    }

    /**
     * Covers only classes already requested through getDeleteRequest since the last close;
     * fail-fast like the other iterators.
     */
    public Iterator getDeleteRequestIterator () 
    {
        return _deleteRequests.values().iterator();
    }

    // ************************************************************************
    // ***************************** Fetch Requests ***************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getFetchRequest
     */
    public synchronized Request getFetchRequest (MappingClass mappingClass)
    {
        // Class-level fetch; UNDEFINED keys the entry by the MappingClass itself.
        return getFetchRequest(mappingClass, UNDEFINED);
    }

    /**
     * 
     * @see JDBCRequestFactory#getFetchRequest
     */
    public synchronized Request getFetchRequest (MappingClass mappingClass, 
                                                 int fieldNum)
    {
        final String METHOD = "getFetchRequest(MappingClass mappingClass, int fieldNum)";
        // Example: getFetchRequest(mc) and getFetchRequest(mc, -1) hit the same entry, while
        // getFetchRequest(mc, 0) keys FieldID(mc, 0) with hash mc.hashCode() + 1.
        Object id = fieldNum == UNDEFINED ? (Object)mappingClass : (Object)new FieldID(mappingClass, fieldNum);
        JDBCFetchRequest request = (JDBCFetchRequest)_fetchRequests.get(id);
        if (request == null) {
            if (_cache) {
                // With the property on, a stored fetch request found by the reader is used as is,
                // apart from prepare.
                request = (JDBCFetchRequest)_rr.getFetchRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory path, reached when the property is off or the reader returned null.
                request = (JDBCFetchRequest)_rf.getFetchRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // The request is prepared before it becomes visible to later calls through the map.
            request.prepare(this, _srm, _pm);
            _fetchRequests.put(id, request);
        } else {
            // A hit returns the earlier instance without any further prepare.
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    // ************************************************************************
    // ************************** Verify Requests *****************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getVerifyRequest
     */
    public synchronized Request getVerifyRequest (MappingClass mappingClass) 
    {
        // Class-level verify request, keyed by the MappingClass itself.
        return getVerifyRequest(mappingClass, UNDEFINED);
    }

    /**
     * 
     * @see JDBCRequestFactory#getVerifyRequest
     */
    public synchronized Request getVerifyRequest (MappingClass mappingClass, 
                                                  int fieldNum)
    {
        final String METHOD = "getVerifyRequest(MappingClass mappingClass, int fieldNum)";
        // A lookup with a FieldID only matches FieldID keys, since FieldID.equals returns false
        // for a bare MappingClass.
        Object id = fieldNum == UNDEFINED ? (Object)mappingClass : (Object)new FieldID(mappingClass, fieldNum);
        JDBCVerifyRequest request = (JDBCVerifyRequest)_verifyRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader lookup by class and raw field number, property permitting.
                request = (JDBCVerifyRequest)_rr.getVerifyRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback for the same arguments.
                request = (JDBCVerifyRequest)_rf.getVerifyRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // prepare runs once for this key; after close clears the map, the next miss prepares
            // the newly obtained request again.
            request.prepare(this, _srm, _pm);
            _verifyRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    // ************************************************************************
    // ********************* Discriminator Requests ***************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getDiscriminatorRequest
     */
    public synchronized Request getDiscriminatorRequest (MappingClass mappingClass)
    {
        final String METHOD = "getDiscriminatorRequest(MappingClass mappingClass)";
        // Keyed by the class itself, one entry per MappingClass object.
        JDBCDiscriminatorRequest request = (JDBCDiscriminatorRequest)_discriminatorRequests.get(mappingClass);
        if (request == null) {
            if (_cache) {
                // The reader is consulted only with the property on.
                request = (JDBCDiscriminatorRequest)_rr.getDiscriminatorRequest(mappingClass);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass);
            } else {
                // Factory fallback; with the property on, the result is written back right after.
                request = (JDBCDiscriminatorRequest)_rf.getDiscriminatorRequest(mappingClass);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass);
            }
            // Prepared before being stored, so map hits return a ready request.
            request.prepare(this, _srm, _pm);
            _discriminatorRequests.put(mappingClass, request);
        } else {
            traceRC(METHOD, request, mappingClass);
        }
        return request;
    }

    // ************************************************************************
    // ********************* Extent Requests **********************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getExtentRequest
     */
    public synchronized Request getExtentRequest (MappingClass mappingClass, 
                                                  boolean subclasses)
    {
        final String METHOD = "getExtentRequest(MappingClass mappingClass, boolean subclasses)";
        // Extent requests are never put in a map: each call starts from null and asks the reader
        // or factory again, so two calls can return different objects.
        JDBCExtentRequest request = null;
        if (_cache) {
            // The reader is asked with the class and the subclasses flag together.
            request = (JDBCExtentRequest)_rr.getExtentRequest(mappingClass, subclasses);
        }
        if (request != null) {
            traceRR(METHOD, request, mappingClass, subclasses);
        } else {
            // Reached when the property is off or the reader had nothing; with the property on,
            // the new request is then written to the reader.
            request = (JDBCExtentRequest)_rf.getExtentRequest(mappingClass, subclasses);
            if (_cache) {
                _rr.writeRequest(request);
            }
        }
        // prepare runs on every call, including for a request the reader returns again on a later
        // call.
        request.prepare(this, _srm, _pm);
        // The caller receives a request this cache does not hold, so close does not close it.
        return request;
    }

    // ************************************************************************
    // ********************* Existence Requests *******************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getExistenceRequest
     */
    public synchronized Request getExistenceRequest (MappingClass mappingClass)
    {
        final String METHOD = "getExistenceRequest(MappingClass mappingClass)";
        // The key is FieldID(mappingClass, -1), whose hash is mappingClass.hashCode() + (-1) + 1,
        // the class's own hash; a null mappingClass is rejected here with
        // JDOFatalDataStoreException before any lookup.
        Object id = new FieldID(mappingClass, UNDEFINED);

        JDBCExistenceRequest request = (JDBCExistenceRequest)_existenceRequests.get(id);
        if (request == null) {
            if (_cache) {
                // The reader and factory are asked by class only; the field number lives only in
                // the key.
                request = (JDBCExistenceRequest)_rr.getExistenceRequest(mappingClass);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass);
            } else {
                // Built by the factory on a reader miss or with the property off.
                request = (JDBCExistenceRequest)_rf.getExistenceRequest(mappingClass);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass);
            }
            // Prepared and stored under the FieldID, so later calls for the same class object are
            // map hits.
            request.prepare(this, _srm, _pm);
            _existenceRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass);
        }
        return request;
    }

    /**
     * Live view over the existence map's values, one per class requested since the last close.
     */
    public Iterator getExistenceRequestIterator () 
    {
        return _existenceRequests.values().iterator();
    }

    // ************************************************************************
    // ********************* Query Requests ***********************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getQueryRequest
     */
    public synchronized Request getQueryRequest (MappingClass mappingClass,
                                                 Class candidateClass,
                                                 QueryTree queryTree,
                                                 Query query,
                                                 boolean subclasses)
    {
        final String METHOD = "getQueryRequest(MappingClass mappingClass, Class candidateClass, " +
            "QueryTree queryTree, Query query, boolean subclasses)"; 
        // Query requests bypass the maps like extent requests: each call goes to the reader or
        // factory and prepares the result again.
        JDBCQueryRequest request = null;
        if (_cache) {
            // The reader gets the full description: mapping class, candidate class, query tree,
            // JDO Query and subclasses flag.
            request = (JDBCQueryRequest)
                _rr.getQueryRequest(mappingClass, candidateClass, queryTree, query, subclasses);
        }
        if (request != null) {
            // The trace shows query.hashCode() instead of the query, and computes it only with
            // debug tracing on.
            traceRR(METHOD, request, mappingClass, query, subclasses);
        } else {
            // Factory path with the same five arguments.
            request = (JDBCQueryRequest)
                _rf.getQueryRequest(mappingClass, candidateClass, queryTree, query, subclasses);
            if (_cache) {
                // Unlike every other getter, the write-back also passes subclasses and
                // query.hashCode(); query must be non-null here when the property is on, else the
                // hashCode call throws NullPointerException.
                _rr.writeRequest(request, subclasses, query.hashCode());
            }
            traceRF(METHOD, request, mappingClass, query, subclasses);
        }
        // prepare runs on each call; the returned request is not tracked, so close never closes
        // it.
        request.prepare(this, _srm, _pm);
        return request;
    }

    // ************************************************************************
    // **************************** FK Requests *******************************
    // ************************************************************************
    /**
     * 
     * @see JDBCRequestFactory#getSingleFKRequest
     */
    public synchronized Request getSingleFKRequest (MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getSingleFKRequest(MappingClass mappingClass, int fieldNum)";
        // Always a FieldID, even for fieldNum -1; a null mappingClass fails here in the FieldID
        // constructor before the map is touched.
        Object id = new FieldID(mappingClass, fieldNum);
        // Lookup by value: a fresh FieldID holding the same class object and field number finds
        // the stored entry.
        JDBCSingleFKRequest request = (JDBCSingleFKRequest)_singleFKRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader consulted only with the property on.
                request
                    = (JDBCSingleFKRequest)_rr.getSingleFKRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback; written back to the reader when the property is on.
                request
                    = (JDBCSingleFKRequest)_rf.getSingleFKRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared once per key, then stored.
            request.prepare(this, _srm, _pm);
            _singleFKRequests.put(id, request);
        } else {
            // Hit path; the trace shows class and field number.
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * 
     * @see JDBCRequestFactory#getSingleInterfaceRequest
     */
    public synchronized Request getSingleInterfaceRequest (MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getSingleInterfaceRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key from the caller's field number; interface requests live in their own map, so
        // (mc, 2) here is unrelated to (mc, 2) in the single-FK map.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCSingleInterfaceRequest request
            = (JDBCSingleInterfaceRequest)_singleInterfaceRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader lookup by class and field, property permitting.
                request
                    = (JDBCSingleInterfaceRequest)_rr.getSingleInterfaceRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory-built when the reader is off or empty for this key.
                request
                    = (JDBCSingleInterfaceRequest)_rf.getSingleInterfaceRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // prepare receives this cache and this instance's store and persistence managers.
            request.prepare(this, _srm, _pm);
            _singleInterfaceRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * 
     * @see JDBCRequestFactory#getSimpleSingleFKRequest
     */
    public synchronized Request getSimpleSingleFKRequest (MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getSimpleSingleFKRequest(MappingClass mappingClass, int fieldNum)";
        // Same FieldID keying as the other single-field requests, in a map of its own.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCSimpleSingleFKRequest request
            = (JDBCSimpleSingleFKRequest)_simpleSingleFKRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Property on: a stored request from the reader is taken over.
                request
                    = (JDBCSimpleSingleFKRequest)_rr.getSimpleSingleFKRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Otherwise the factory builds it and, with the property on, the reader stores it.
                request
                    = (JDBCSimpleSingleFKRequest)_rf.getSimpleSingleFKRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared before it is put, so a map hit never needs prepare again.
            request.prepare(this, _srm, _pm);
            _simpleSingleFKRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleFKRequest
     */
    public synchronized Request getDoubleFKRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleFKRequest(MappingClass mappingClass, int fieldNum)";
        // Key for the double-FK read request of this field.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleFKRequest request
            = (JDBCDoubleFKRequest)_doubleFKRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader lookup only with the property on.
                request = (JDBCDoubleFKRequest)
                    _rr.getDoubleFKRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback when the reader is off or returned null.
                request = (JDBCDoubleFKRequest)
                    _rf.getDoubleFKRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared and stored under the FieldID.
            request.prepare(this, _srm, _pm);
            _doubleFKRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleInterfaceRequest
     */
    public synchronized Request getDoubleInterfaceRequest (MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleInterfaceRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key; double-interface reads are held apart from the double-FK ones.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleInterfaceRequest request
            = (JDBCDoubleInterfaceRequest)_doubleInterfaceRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Property-gated reader lookup.
                request 
                    = (JDBCDoubleInterfaceRequest)_rr.getDoubleInterfaceRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback, then write-back with the property on.
                request 
                    = (JDBCDoubleInterfaceRequest)_rf.getDoubleInterfaceRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared, then kept for this key until close.
            request.prepare(this, _srm, _pm);
            _doubleInterfaceRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * 
     * @see JDBCRequestFactory#getSingleFKUpdateRequest
     */
    public synchronized Request getSingleFKUpdateRequest (
            MappingClass mappingClass, int fieldNum, boolean nullValuesOnly)
    {
        // Trace output from this method shows class and field number but not nullValuesOnly.
        final String METHOD = "getSingleFKUpdateRequest(MappingClass mappingClass, int fieldNum)";
        // nullValuesOnly picks the map: true selects _singleFKUpdateNullRequests, false
        // _singleFKUpdateRequests. Example: (mc, 2, true) and (mc, 2, false) use equal FieldIDs
        // yet yield two independent requests.
        HashMap singleFKUpdateRequests 
            = nullValuesOnly ? _singleFKUpdateNullRequests : _singleFKUpdateRequests;
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCSingleFKUpdateRequest request
            = (JDBCSingleFKUpdateRequest)singleFKUpdateRequests.get(id);
        if (request == null) {
            if (_cache) {
                // The flag also goes to the reader and factory, so each map only receives requests
                // built for its own flag value.
                request = (JDBCSingleFKUpdateRequest)_rr.getSingleFKUpdateRequest(
                    mappingClass, fieldNum, nullValuesOnly);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                request = (JDBCSingleFKUpdateRequest)_rf.getSingleFKUpdateRequest(
                    mappingClass, fieldNum, nullValuesOnly);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            request.prepare(this, _srm, _pm);
            // Stored in the map chosen above, the same one the lookup used.
            singleFKUpdateRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Only requests made with nullValuesOnly false; those made with true come from
     * getSingleFKUpdateNullRequestIterator.
     */
    public Iterator getSingleFKUpdateRequestIterator () 
    {
        return _singleFKUpdateRequests.values().iterator();
    }

    /**
     * Live view of the null-values-only map.
     */
    public Iterator getSingleFKUpdateNullRequestIterator ()
    {
        return _singleFKUpdateNullRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getSingleInterfaceUpdateRequest
     */
    public synchronized Request getSingleInterfaceUpdateRequest (MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getSingleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key into the single-interface update map.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCSingleInterfaceUpdateRequest request = (JDBCSingleInterfaceUpdateRequest)
            _singleInterfaceUpdateRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader lookup gated by the property.
                request 
                    = (JDBCSingleInterfaceUpdateRequest)_rr.getSingleInterfaceUpdateRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback when nothing stored was found.
                request 
                    = (JDBCSingleInterfaceUpdateRequest)_rf.getSingleInterfaceUpdateRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared, then put under the same FieldID.
            request.prepare(this, _srm, _pm);
            _singleInterfaceUpdateRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live, fail-fast view over these update requests.
     */
    public Iterator getSingleInterfaceUpdateRequestIterator () 
    {
        return _singleInterfaceUpdateRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getSimpleSingleFKUpdateRequest
     */
    public synchronized Request getSimpleSingleFKUpdateRequest (MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getSimpleSingleFKUpdateRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key; unlike getSingleFKUpdateRequest there is no null-values flag, so one map
        // serves all calls.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCSimpleSingleFKUpdateRequest request = (JDBCSimpleSingleFKUpdateRequest)
            _simpleSingleFKUpdateRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader consulted only with the property on.
                request 
                    = (JDBCSimpleSingleFKUpdateRequest)_rr.getSimpleSingleFKUpdateRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory-built otherwise, and written back with the property on.
                request 
                    = (JDBCSimpleSingleFKUpdateRequest)_rf.getSimpleSingleFKUpdateRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared before storing, so later hits skip prepare.
            request.prepare(this, _srm, _pm);
            _simpleSingleFKUpdateRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view over the simple single-FK update requests.
     */
    public Iterator getSimpleSingleFKUpdateRequestIterator () 
    {
        return _simpleSingleFKUpdateRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleFKUpdateRequest
     */
    public synchronized Request getDoubleFKUpdateRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleFKUpdateRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key for the double-FK update of this field, separate from its read, insert and
        // delete requests.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleFKUpdateRequest request
            = (JDBCDoubleFKUpdateRequest)_doubleFKUpdateRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader consulted only with the cache property on.
                request = (JDBCDoubleFKUpdateRequest)
                    _rr.getDoubleFKUpdateRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback, written back when the property is on.
                request = (JDBCDoubleFKUpdateRequest)
                    _rf.getDoubleFKUpdateRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // prepare, then stored for later hits.
            request.prepare(this, _srm, _pm);
            _doubleFKUpdateRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Iterates the double-FK update requests obtained since the last close.
     */
    public Iterator getDoubleFKUpdateRequestIterator () 
    {
        return _doubleFKUpdateRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleInterfaceUpdateRequest
     */
    public synchronized Request getDoubleInterfaceUpdateRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNum)";
        // Key into the plain double-interface update map, which is distinct from the SerData
        // update map for the same field.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleInterfaceUpdateRequest request
            = (JDBCDoubleInterfaceUpdateRequest)_doubleInterfaceUpdateRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Property-gated reader lookup.
                request = (JDBCDoubleInterfaceUpdateRequest)_rr.getDoubleInterfaceUpdateRequest(
                    mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback on a reader miss.
                request = (JDBCDoubleInterfaceUpdateRequest)
                    _rf.getDoubleInterfaceUpdateRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared before being put.
            request.prepare(this, _srm, _pm);
            _doubleInterfaceUpdateRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view; adding entries or closing during iteration makes it throw, as with the other
     * iterators.
     */
    public Iterator getDoubleInterfaceUpdateRequestIterator () 
    {
        return _doubleInterfaceUpdateRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleFKInsertRequest
     */
    public synchronized Request getDoubleFKInsertRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleFKInsertRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key; an insert request for (mc, 4) here is unrelated to the double-FK update
        // request for (mc, 4).
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleFKInsertRequest request
            = (JDBCDoubleFKInsertRequest)_doubleFKInsertRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader lookup gated by the property.
                request = (JDBCDoubleFKInsertRequest)_rr.getDoubleFKInsertRequest(
                    mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback and write-back.
                request = (JDBCDoubleFKInsertRequest)
                    _rf.getDoubleFKInsertRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared once, then kept until close.
            request.prepare(this, _srm, _pm);
            _doubleFKInsertRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view over the double-FK insert requests.
     */
    public Iterator getDoubleFKInsertRequestIterator () 
    {
        return _doubleFKInsertRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleInterfaceInsertRequest
     */
    public synchronized Request getDoubleInterfaceInsertRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleInterfaceInsertRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key into the double-interface insert map.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleInterfaceInsertRequest request
            = (JDBCDoubleInterfaceInsertRequest)_doubleInterfaceInsertRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Stored request from the reader, if the property is on and it has one.
                request = (JDBCDoubleInterfaceInsertRequest)
                    _rr.getDoubleInterfaceInsertRequest(mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Built by the factory otherwise.
                request = (JDBCDoubleInterfaceInsertRequest)
                    _rf.getDoubleInterfaceInsertRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared, then stored under the key.
            request.prepare(this, _srm, _pm);
            _doubleInterfaceInsertRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view over the double-interface insert requests.
     */
    public Iterator getDoubleInterfaceInsertRequestIterator () 
    {
        return _doubleInterfaceInsertRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleDeleteRequest
     */
    public synchronized Request getDoubleDeleteRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleDeleteRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key; this delete map is not split by FK or interface kind.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleDeleteRequest request
            = (JDBCDoubleDeleteRequest)_doubleDeleteRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader lookup only with the property on.
                request = (JDBCDoubleDeleteRequest)_rr.getDoubleDeleteRequest(
                    mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback for the same class and field.
                request = (JDBCDoubleDeleteRequest)
                    _rf.getDoubleDeleteRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared before storing.
            request.prepare(this, _srm, _pm);
            _doubleDeleteRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view over the double-delete requests.
     */
    public Iterator getDoubleDeleteRequestIterator () 
    {
        return _doubleDeleteRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getSingleUpdateRequest
     */
    public synchronized Request getSingleUpdateRequest (MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getSingleUpdateRequest(MappingClass mappingClass, int fieldNum)";
        Object id = new FieldID(mappingClass, fieldNum);
        // Declared as Request rather than the concrete type, but each cast still requires a
        // JDBCSingleUpdateRequest.
        Request request = (JDBCSingleUpdateRequest)_singleUpdateRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader lookup gated by the property.
                request = (JDBCSingleUpdateRequest)_rr.getSingleUpdateRequest(
                    mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback, written back with the property on.
                request = (JDBCSingleUpdateRequest)
                    _rf.getSingleUpdateRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // prepare is called through the Request type here.
            request.prepare(this, _srm, _pm);
            _singleUpdateRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view over the single-update requests.
     */
    public Iterator getSingleUpdateRequestIterator () 
    {
        return _singleUpdateRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleFKDeleteRequest
     */
    public synchronized Request getDoubleFKDeleteRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleFKDeleteRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key for the double-FK delete of this field.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleFKDeleteRequest request
            = (JDBCDoubleFKDeleteRequest)_doubleFKDeleteRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader consulted only with the property on.
                request = (JDBCDoubleFKDeleteRequest)_rr.getDoubleFKDeleteRequest(
                    mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory-built on a reader miss.
                request = (JDBCDoubleFKDeleteRequest)
                    _rf.getDoubleFKDeleteRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared, then stored.
            request.prepare(this, _srm, _pm);
            _doubleFKDeleteRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view over the double-FK delete requests.
     */
    public Iterator getDoubleFKDeleteRequestIterator () 
    {
        return _doubleFKDeleteRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleInterfaceDeleteRequest
     */
    public synchronized Request getDoubleInterfaceDeleteRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleInterfaceDeleteRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key into the plain double-interface delete map, separate from the SerData delete
        // map.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleInterfaceDeleteRequest request
            = (JDBCDoubleInterfaceDeleteRequest)_doubleInterfaceDeleteRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Property-gated reader lookup.
                request = (JDBCDoubleInterfaceDeleteRequest)_rr.getDoubleInterfaceDeleteRequest(
                    mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback.
                request = (JDBCDoubleInterfaceDeleteRequest)
                    _rf.getDoubleInterfaceDeleteRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared before being put.
            request.prepare(this, _srm, _pm);
            _doubleInterfaceDeleteRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view over the double-interface delete requests.
     */
    public Iterator getDoubleInterfaceDeleteRequestIterator () 
    {
        return _doubleInterfaceDeleteRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleInterfaceDeleteSerDataRequest
     */
    public synchronized Request getDoubleInterfaceDeleteSerDataRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = "getDoubleInterfaceDeleteSerDataRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key for the SerData delete request of this field.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleInterfaceDeleteSerDataRequest request
            = (JDBCDoubleInterfaceDeleteSerDataRequest)_doubleInterfaceDeleteSerDataRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader lookup only with the property on.
                request = (JDBCDoubleInterfaceDeleteSerDataRequest)_rr.getDoubleInterfaceDeleteSerDataRequest(
                    mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Factory fallback and write-back.
                request = (JDBCDoubleInterfaceDeleteSerDataRequest)
                    _rf.getDoubleInterfaceDeleteSerDataRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared, then kept until close.
            request.prepare(this, _srm, _pm);
            _doubleInterfaceDeleteSerDataRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view over the SerData delete requests.
     */
    public Iterator getDoubleInterfaceDeleteSerDataRequestIterator () 
    {
        return _doubleInterfaceDeleteSerDataRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#getDoubleInterfaceUpdateSerDataRequest
     */
    public synchronized Request getDoubleInterfaceUpdateSerDataRequest (
            MappingClass mappingClass, int fieldNum)
    {
        final String METHOD = 
            "getDoubleInterfaceUpdateSerDataRequest(MappingClass mappingClass, int fieldNum)";
        // FieldID key for the SerData update request of this field.
        Object id = new FieldID(mappingClass, fieldNum);
        JDBCDoubleInterfaceUpdateSerDataRequest request = (JDBCDoubleInterfaceUpdateSerDataRequest)
            _doubleInterfaceUpdateSerDataRequests.get(id);
        if (request == null) {
            if (_cache) {
                // Reader consulted only with the property on.
                request = (JDBCDoubleInterfaceUpdateSerDataRequest)_rr.getDoubleInterfaceUpdateSerDataRequest(
                    mappingClass, fieldNum);
            }
            if (request != null) {
                traceRR(METHOD, request, mappingClass, fieldNum);
            } else {
                // Built by the factory when nothing stored was found.
                request = (JDBCDoubleInterfaceUpdateSerDataRequest)
                    _rf.getDoubleInterfaceUpdateSerDataRequest(mappingClass, fieldNum);
                if (_cache) {
                    _rr.writeRequest(request);
                }
                traceRF(METHOD, request, mappingClass, fieldNum);
            }
            // Prepared before storing, so a later hit returns it directly.
            request.prepare(this, _srm, _pm);
            _doubleInterfaceUpdateSerDataRequests.put(id, request);
        } else {
            traceRC(METHOD, request, mappingClass, fieldNum);
        }
        return request;
    }

    /**
     * Live view over the SerData update requests.
     */
    public Iterator getDoubleInterfaceUpdateSerDataRequestIterator () 
    {
        return _doubleInterfaceUpdateSerDataRequests.values().iterator();
    }

    /**
     * 
     * @see JDBCRequestFactory#close
     */
    public void close () 
    {
        final String METHOD = "close()";
        // The debug flag is sampled at close time and used for the per-request error trace and the
        // final count.
        _beDebug = LOCATION.beDebug();
        
        boolean exceptionOccurred = false;
        // Counts requests whose close returned normally; with five held requests of which one
        // throws, the final trace reports 4.
        int closed = 0;
        // The value views of all 27 maps, gathered before anything is cleared.
        List allRequests = getAllRequest();
        for (int j = 0; j < allRequests.size(); j++) {
            // Each element is one map's live values collection.
            Collection requests = (Collection)allRequests.get(j);
            Iterator i = requests.iterator();
            while (i.hasNext()) {
                // Exceptions are caught per request, so one failing close does not keep the rest
                // from being closed; the message is logged only at debug level and this method
                // does not rethrow it.
                try {
                    ((Request)i.next()).close();
                    closed++;
                } catch (Exception e) {
                    if (_beDebug) {
                        LOCATION.debugT(METHOD, "SQL error occured while closing reuqest: ", 
                            new Object[] {e.getMessage()});
                    }
                    exceptionOccurred = true;
                }
            }
        }
        // Maps are cleared only after every request has been visited, because the collected views
        // are backed by these maps and clearing first would leave nothing to close; afterwards
        // every getter misses and falls back to the reader or factory.
        _insertRequests.clear();
        _updateRequests.clear();
        _deleteRequests.clear();
        _fetchRequests.clear();
        _verifyRequests.clear();
        _updateVerifyRequests.clear();
        _discriminatorRequests.clear();
        _existenceRequests.clear();
        _singleFKRequests.clear();
        _singleInterfaceRequests.clear();
        _simpleSingleFKRequests.clear();
        _singleFKUpdateRequests.clear();
        _singleFKUpdateNullRequests.clear();
        _singleInterfaceUpdateRequests.clear();
        _simpleSingleFKUpdateRequests.clear();
        _doubleFKRequests.clear();
        _doubleFKUpdateRequests.clear();
        _doubleFKInsertRequests.clear();
        _doubleFKDeleteRequests.clear();
        _doubleInterfaceRequests.clear();
        _doubleInterfaceUpdateRequests.clear();
        _doubleInterfaceInsertRequests.clear();
        _doubleInterfaceDeleteRequests.clear();
        _doubleInterfaceUpdateSerDataRequests.clear();
        _doubleInterfaceDeleteSerDataRequests.clear();
        _doubleDeleteRequests.clear();
        _singleUpdateRequests.clear();
        if (_beDebug) {
            // Reports the number of requests closed without an exception.
            LOCATION.debugT(METHOD, "{0} request(s) closed", new Object[] {new Integer(closed)});
        }
    }

    /**
     * Returns one live value view per map, not copies, starting with inserts; close walks them in
     * this order, so requests are closed map by map.
     */
    private List getAllRequest () 
    {
        // A list of Collections; close casts each element back to Collection.
        List requests = new ArrayList();
        requests.add(_insertRequests.values());
        requests.add(_updateRequests.values());
        requests.add(_deleteRequests.values());
        requests.add(_fetchRequests.values());
        requests.add(_verifyRequests.values());
        requests.add(_updateVerifyRequests.values());
        requests.add(_existenceRequests.values());
        requests.add(_discriminatorRequests.values());
        requests.add(_singleFKRequests.values());
        requests.add(_singleInterfaceRequests.values());
        requests.add(_simpleSingleFKRequests.values());
        requests.add(_singleFKUpdateRequests.values());
        requests.add(_singleFKUpdateNullRequests.values());
        requests.add(_singleInterfaceUpdateRequests.values());
        requests.add(_simpleSingleFKUpdateRequests.values());
        requests.add(_doubleFKRequests.values());
        requests.add(_doubleFKUpdateRequests.values());
        requests.add(_doubleFKInsertRequests.values());
        requests.add(_doubleFKDeleteRequests.values());
        requests.add(_doubleInterfaceRequests.values());
        requests.add(_doubleInterfaceUpdateRequests.values());
        requests.add(_doubleInterfaceInsertRequests.values());
        requests.add(_doubleInterfaceDeleteRequests.values());
        requests.add(_doubleInterfaceUpdateSerDataRequests.values());
        requests.add(_doubleInterfaceDeleteSerDataRequests.values());
        requests.add(_doubleDeleteRequests.values());
        requests.add(_singleUpdateRequests.values());

        return requests;
    }
    
    // ************************************************************************
    // *********************************** Tracing ****************************
    // ************************************************************************
    private void traceRR (String methodName, Request request, 
                          MappingClass mappingClass)
    {
        // The level is checked on each call, so the argument array is built only when debug output
        // is on; "stored" marks a request taken from the reader.
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Found stored Request {0} for {1}", 
                            new Object[] {request, mappingClass});
        }
    }
    
    private void traceRF (String methodName, Request request, 
                          MappingClass mappingClass)
    {
        // "Added new" marks a request built by the factory, the branch that also writes it to the
        // reader when the property is on.
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Added new Request {0} for {1}", 
                            new Object[] {request, mappingClass});
        }
    }
    
    private void traceRC (String methodName, Request request, 
                          MappingClass mappingClass)
    {
        // "Found cached" marks a hit in this instance's own map.
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Found cached Request {0} for {1}", 
                            new Object[] {request, mappingClass});
        }
    }
    
    private void traceRR (String methodName, Request request, 
                          MappingClass mappingClass, int fieldNum)
    {
        // Field-level variant; the field number is boxed into an Integer for the message pattern.
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Found stored Request {0} for {1} and {2}",
                            new Object[] {request, mappingClass, new Integer(fieldNum)});
        }
    }
    
    private void traceRF (String methodName, Request request, 
                          MappingClass mappingClass, int fieldNum)
    {
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Added new Request {0} for {1} and {2}", 
                            new Object[] {request, mappingClass, new Integer(fieldNum)});
        }
    }
    
    private void traceRC (String methodName, Request request, 
                          MappingClass mappingClass, int fieldNum)
    {
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Found cached Request {0} for {1} and {2}", 
                            new Object[] {request, mappingClass, new Integer(fieldNum)});
        }
    }
    
    private void traceRR (String methodName, Request request, 
                          MappingClass mappingClass, boolean subclasses)
    {
        // Used by getExtentRequest; the subclasses flag is boxed for the pattern.
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Found stored Request {0} for {1} and {2}", 
                            new Object[] {request, mappingClass, new Boolean(subclasses)});
        }
    }
    
    private void traceRR (String methodName, Request request, 
                          MappingClass mappingClass, Query query, boolean subclasses)
    {
        // Used by getQueryRequest; query.hashCode() is evaluated only inside this level check, so
        // a null query fails here only with debug tracing on.
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Found stored Request {0} for {1} and {2} and {3}", 
                            new Object[] {request, mappingClass, new Integer(query.hashCode()), 
                                          new Boolean(subclasses)});
        }
    }
    
    private void traceRF (String methodName, Request request, 
                          MappingClass mappingClass, Query query, boolean subclasses)
    {
        // Same format for a factory-built query request.
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Added new Request {0} for {1} and {2} and {3}", 
                            new Object[] {request, mappingClass, new Integer(query.hashCode()), 
                                          new Boolean(subclasses)});
        }
    }
    
    private void traceRC (String methodName, Request request, 
                          MappingClass mappingClass, Query query, boolean subclasses)
    {
        if (LOCATION.beDebug()) {
            LOCATION.debugT(methodName, "Found cached Request {0} for {1} and {2} and {3}", 
                            new Object[] {request, mappingClass, new Integer(query.hashCode()), 
                                          new Boolean(subclasses)});
        }
    }
    
    // ************************************************************************
    // ********************** inner class FieldID *****************************
    // ************************************************************************
    /**
     * This class represents an identification for requests, that are executing
     * on a class and a concrete field.
     * @see #_updateRequests
     */
    static class FieldID
    {
        /**
         * Both fields are package-visible and mutable; reassigning either after the FieldID has
         * been used as a key would change its hash and strand the entry.
         */
        MappingClass _mappingClass = null;
        int _fieldNum = 0;

        /**
         * Constructs a FieldID instance
         * @param mappingClass MappingClass that belongs to the request
         * @param fieldNum number of the field that belongs to the request
         */
        FieldID (MappingClass mappingClass, int fieldNum)
        {
            // Rejecting null here keeps hashCode from throwing later on _mappingClass.hashCode().
            if (mappingClass == null) {
                // should not happen!
                throw new JDOFatalDataStoreException(
                    "ASSERT: mapping class must not be null in FieldID");
            }
            this._mappingClass = mappingClass;
            this._fieldNum = fieldNum;
        }

        /**
         * equality of MappingClass and fieldNumber
         * @param fieldID objec to compare
         * @return true if mapping class and field equals to the object to compare with
         */
        public boolean equals (Object fieldID)
        {
            // instanceof is false for null and for a bare MappingClass, so such arguments are
            // never equal.
            if (!(fieldID instanceof FieldID)) {
                return false;
            }
            // The MappingClass is compared by reference, not with equals; FieldID(mc, 2) equals
            // another FieldID(mc, 2) only when both hold the very same mc object.
            return ((FieldID)fieldID)._mappingClass == this._mappingClass
                    && ((FieldID)fieldID)._fieldNum == this._fieldNum;
        }
        
        /**
         * 
         * @return returns the hash code
         */
        public int hashCode ()
        {
            // Example: a class hashing to 100 with field 5 gives 106, and with field -1 gives 100;
            // the sum wraps on int overflow as Java arithmetic does. Equal FieldIDs hold the same
            // object and number, so their hashes match; a different class hashing to 101 with
            // field 4 also gives 106, but equals keeps the two apart.
            return this._mappingClass.hashCode() + this._fieldNum + 1;
        }
    }
}
