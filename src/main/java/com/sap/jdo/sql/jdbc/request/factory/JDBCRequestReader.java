/*
 * Persists JDBC request objects to disk with Java serialization and reads them back, so a request
 * built once can be loaded instead of built again. One reader exists per distinct Properties
 * content, and its settings choose between two layouts. In the first, each request has its own
 * file inside a directory named after the properties' hash code. In the second, every request is
 * appended to one shared file, which is loaded whole into the _requests map when the reader is
 * created. Both layouts build a key from the mapping class name plus either a field number and a
 * short identifier for the request's runtime class, or a query hash code and a subclasses flag;
 * the key is the file name in the first layout and the map key in the second. The protected
 * get...RequestImpl methods build the key for their request kind and attach the caller's
 * MappingClass to each hit.
 */
package com.sap.jdo.sql.jdbc.request.factory;

import com.sap.jdo.JDODefaultProperties;
import com.sap.jdo.query.QueryTree;
import com.sap.jdo.sql.Request;
import com.sap.jdo.sql.jdbc.JDBCQueryRequest;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.Query;

/**
 * Serialized request store. Instances are created only through getInstance and registered in
 * _instances; the class-to-identifier table is filled by the static initializer at the end before
 * any key can be built.
 */
public class JDBCRequestReader
    extends JDBCRequestCloneCache
{
    // private constants
    private static final Location LOCATION = Location.getLocation(
        com.sap.jdo.sql.jdbc.request.factory.JDBCRequestReader.class);

    /**
     * Maps each Properties object to its reader. HashMap lookup uses Properties.equals and
     * hashCode, which compare entries, so two distinct Properties objects with the same entries
     * share one reader and the same cache files.
     */
    private static final HashMap _instances = new HashMap();
    /**
     * Maps a request's exact runtime class to the short identifier that ends its key; filled only
     * by the static initializer. Lookups use request.getClass(), so a class not listed there gets
     * null, and its key then has no identifier part.
     */
    private static final Map __identifierForRequest = new HashMap();

    // private transient data
    private transient boolean _cache;
    /**
     * Base directory for every cache path below, taken as given from the cachePath property.
     */
    private transient String _cachePath;
    /**
     * True selects one file per request under _pathName; false selects the shared file _fileName
     * plus the in-memory _requests map.
     */
    private transient boolean _cacheSingleRequest;
    /**
     * Set only in single-request mode; it ends with a file separator so a key can be appended to
     * it directly.
     */
    private transient String _pathName;
    /**
     * Path of the shared file; set only when caching is on and single-request mode is off.
     */
    private transient String _fileName;
    /**
     * Key-to-Request map, created only by readAllRequests, so it exists only when caching is on
     * and single-request mode is off. The read and write methods use it whenever
     * _cacheSingleRequest is false.
     */
    private transient HashMap _requests;

    // private persistent data
    private Properties _properties;

    private JDBCRequestReader(Properties properties)
    {
        _properties = properties;
        // Must run before the _cache test below, which reads the fields it sets. When caching is
        // off, no directory is created and nothing is loaded.
        setProperties(_properties);
        if (_cache)
        {
            if (_cacheSingleRequest)
            {
                // The directory is named after the properties' content hash, so readers with
                // different settings write to separate directories. For example, cachePath /c and
                // hash 42 give /c/42/ where the separator is '/'.
                _pathName = getRequestPathName(_cachePath, properties.hashCode());
                File dir = new File(_pathName);
                // mkdirs also creates any missing parent directories. Later writes in this mode
                // open files directly inside this directory.
                dir.mkdirs();
            }
            else
            {
                // For example, cachePath /c and hash 42 give /c/42.ser.
                _fileName = getRequestFileName(_cachePath, properties.hashCode());
                // The whole shared file is loaded now, so later reads in this mode consult only
                // _requests and never touch the disk.
                readAllRequests();
            }
        }
    }    

    /**
     * Fills the three cache fields from properties. The two flags fall back to the
     * JDODefaultProperties defaults when their property is absent.
     */
    private void setProperties(Properties properties)
    {
        // extract all known properties
        _cache = (new Boolean
            (properties.getProperty("com.sap.jdo.sql.mapping.cache",
                                    JDODefaultProperties.CACHE_DEFAULT_VALUE.toString()))
            ).booleanValue();
        // new Boolean(String) gives true only for the text "true", ignoring case, so any other
        // value such as "yes" or "1" turns the flag off. The same holds for _cache above.
        _cacheSingleRequest = (new Boolean
            (properties.getProperty("com.sap.jdo.sql.mapping.cacheSingleRequest",
                                    JDODefaultProperties.CACHE_SINGLE_REQUEST_DEFAULT_VALUE.toString()))
            ).booleanValue();
        // No default is given, so a missing property leaves _cachePath null.
        _cachePath = properties.getProperty("com.sap.jdo.sql.mapping.cachePath");
    }

    /**
     * Returns the reader registered for these properties. On first use it creates the reader and
     * registers it; creating it also prepares the directory or loads the shared file. Later calls
     * with equal properties return the same object, so the first call fixes the settings.
     */
    static public JDBCRequestReader getInstance(Properties properties)
    {
        JDBCRequestReader instance = (JDBCRequestReader)_instances.get(properties);
        if (instance == null)
        {
            instance = new JDBCRequestReader(properties);
            // The reader is registered only after the constructor returns. A constructor that
            // throws, for example on a fatal read error in readAllRequests, therefore leaves no
            // entry, and the next call tries again.
            _instances.put(properties, instance);
        }
        return instance;
    }

    /**
     * Stores a non-query request under the key built from its mapping class name, field number and
     * class identifier. The hash code and subclasses flag are written as 0 and false;
     * readAllRequests does not use them for non-query requests.
     */
    public void writeRequest(Request request)
    {
        if (_cacheSingleRequest)
        {
            // The key itself is the file name, for example /c/42/com_x_Order-3-F.ser. append is
            // false, so an existing file for the same key is overwritten.
            writeRequest(request,
                         0,
                         false,
                         _pathName + getRequestFileName(request),
                         false);
        }
        else
        {
            // Appends a header and the request to the shared file, so readAllRequests can rebuild
            // the same key on the next load.
            writeRequest(request,
                         0,
                         false,
                         _fileName,
                         true);
            // A clone with its mapping class cleared goes into the map, not the caller's object.
            // The get...Impl methods set the caller's MappingClass again on each hit.
            Request clonedRequest = (Request)((JDBCRequest)request).clone();
            clonedRequest.setMappingClass(null);
            // Putting the same key twice replaces the earlier map entry, while the file keeps both
            // records. On the next load the later record wins, because readAllRequests puts
            // records in file order.
            _requests.put(getRequestFileName(request), clonedRequest);
        }
    }

    /**
     * This is for query requests. Here the key is the class name, the given hash code and the
     * subclasses flag, not the field number.
     */
    public void writeRequest(Request request,
                             boolean subclasses,
                             int hashCode)
    {
        // Uses the same two layouts as the other writeRequest, but the key ends with the query
        // hash code and an optional -S instead of a field number and identifier.
        if (_cacheSingleRequest)
        {
            writeRequest(request,
                         hashCode,
                         (subclasses),
                         _pathName + getRequestFileName(request, hashCode, subclasses),
                         false);
        }
        else
        {
            writeRequest(request,
                         hashCode,
                         subclasses,
                         _fileName,
                         true);
            // The map entry uses the query key. readAllRequests builds this key again only for a
            // JDBCQueryRequest, so only that type gets the same key back after a reload.
            Request clonedRequest = (Request)((JDBCRequest)request).clone();
            clonedRequest.setMappingClass(null);
            _requests.put(getRequestFileName(request, hashCode, subclasses), clonedRequest);
        }
    }

    /**
     * Serializes one request to fileName. In append mode it first writes the record header that
     * readAllRequests expects, in this order: mapping class name, field number, subclasses flag,
     * hash code. Changing the order or types here needs the same change in readAllRequests.
     */
    private void writeRequest(Request request,
                              int hashCode,
                              boolean subclasses,
                              String fileName,
                              boolean append)
    {        
        try
        {
            // FileOutputStream with append true writes at the end of the file, and each new
            // ObjectOutputStream begins with its own stream header, so each call produces one
            // self-contained record.
            ObjectOutputStream so = new ObjectOutputStream(new FileOutputStream(fileName, append));
            try
            {
                if (append)
                {
                    // Only the shared file needs this header; in single-request mode the file name
                    // already carries the key. The mapping class must be set here, since its name
                    // is read.
                    so.writeObject(request.getMappingClass().getName());
                    so.writeInt(request.getFieldNum());
                    so.writeBoolean(subclasses);
                    so.writeInt(hashCode);
                }
                so.writeObject(request);
                so.flush();
            }
            finally
            {
                // Closing in finally releases the file even when writeObject fails partway.
                so.close();
            }
        }
        catch (IOException e)
        {
            // Every IOException becomes a JDOFatalInternalException naming the target file. That
            // includes NotSerializableException, which writeObject throws for an object in the
            // request that is not serializable.
            throw new JDOFatalInternalException ("error writing request to " + fileName, e);    
        }
    }

    /**
     * Looks up a non-query request by class name, field number and identifier. In both layouts it
     * returns null on a miss.
     */
    public Request readRequest(MappingClass mappingClass,
                               int fieldNum,
                               String identifier)
    {
        if (_cacheSingleRequest)
        {
            // Reads the file from disk on every call; this layout keeps nothing in memory.
            return readRequest(_pathName +
                               getRequestFileName(mappingClass.getName(),
                                                  fieldNum,
                                                  identifier));            
        }
        else
        {
            // Returns the map entry itself, not a copy.
            return (Request) _requests.get
                (getRequestFileName(mappingClass.getName(),
                                    fieldNum,
                                    identifier));
        }
    }

    /**
     * Overload for query requests, keyed by the mapping class name, the given hash code and the
     * subclasses flag.
     */
    public Request readRequest(MappingClass mappingClass,
                              int hashCode,
                              boolean subclasses)
    {
        // The boolean third argument selects the query-key overload of getRequestFileName, not the
        // one that takes an identifier.
        if (_cacheSingleRequest)
        {
            return readRequest(_pathName +
                               getRequestFileName(mappingClass.getName(),
                                                  hashCode,
                                                  subclasses));
        }
        else
        {
            return (Request) _requests.get
                (getRequestFileName(mappingClass.getName(),
                                    hashCode,
                                    subclasses));
        }
    }

    /**
     * Deserializes the single request stored in fileName. A missing file and an incompatible
     * serialized class both count as a miss: the error is logged at debug level and null is
     * returned. Any other I/O error, and a class that cannot be found, is fatal.
     */
    private Request readRequest(String fileName)
    {
        try
        {
            ObjectInputStream si = new ObjectInputStream(new FileInputStream(fileName));
            try
            {
                return (Request)si.readObject();
            }
            finally
            {
                si.close();
            }
        }
        catch (InvalidClassException e)
        {
            // Java serialization throws InvalidClassException when the stored class description,
            // such as its serialVersionUID, no longer matches the class now loaded.
            LOCATION.traceThrowableT(Severity.DEBUG, "Request " + fileName + " causes " + e, e);  
            return null;
        }
        catch (java.io.FileNotFoundException e)
        {
            // No file for this key yet; this is the ordinary miss.
            LOCATION.traceThrowableT(Severity.DEBUG, "Request " + fileName + " causes " + e, e);  
            return null;
        }
        catch (IOException e)
        {
            // This catch must follow the two above, because their exceptions are subclasses of
            // IOException, and Java rejects a catch made unreachable by an earlier broader one.
            throw new JDOFatalInternalException ("error reading request from " + fileName, e);
        }
        catch (ClassNotFoundException e)
        {
            throw new JDOFatalInternalException ("", e);
        }
    }

    /**
     * Rebuilds _requests from the shared file one record per loop pass: the header fields, then
     * the request, keyed the way writeRequest keyed it.
     */
    private void readAllRequests()
    {
        // Assigned before any read, so the map exists, possibly empty, even when the file is
        // missing or loading stops early.
        _requests = new HashMap();
        try
        {
            FileInputStream fi = new FileInputStream(_fileName);
            try
            {
                // every record was appended with its own object stream header
                while (fi.available() > 0)
                {
                    // The earlier ObjectInputStream is dropped without closing, because closing it
                    // would also close fi and end the loop.
                    ObjectInputStream si = new ObjectInputStream(fi);
                    // These reads mirror the write order in the private writeRequest exactly.
                    String className = (String)si.readObject();
                    int fieldNum = si.readInt();
                    boolean subclasses = si.readBoolean();
                    int hashCode = si.readInt();
                    // Records are applied in file order, so a later record with the same key
                    // overwrites an earlier one in the map.
                    Request request = (Request) si.readObject();
                    // Query requests are keyed by class name, hash code and subclasses flag. All
                    // others are keyed by class name, field number and the identifier of their
                    // runtime class. This matches the keys that writeRequest put into the map.
                    if (request instanceof JDBCQueryRequest)
                    {
                        _requests.put(getRequestFileName(className,
                                                         hashCode,
                                                         subclasses),
                                      request);
                    }
                    else
                    {
                        // The identifier comes from the deserialized object's runtime class, the
                        // same table getRequestFileName(Request) uses when writing. The field
                        // number comes from the header, not from the request.
                        _requests.put(getRequestFileName(className,
                                                         fieldNum,
                                                         (String)__identifierForRequest.get(request.getClass())),
                                      request);
                    }
                }
            }
            finally
            {
                fi.close();
            }
        }
        catch (EOFException e)
        {
            // A record cut short ends loading here; entries already put stay in the map.
            LOCATION.traceThrowableT(Severity.DEBUG, "readAllRequests", e);  
        }
        catch (InvalidClassException e)
        {
            // One incompatible record stops the loop. That record and every record after it are
            // not loaded, while earlier ones remain.
            LOCATION.traceThrowableT(Severity.DEBUG, "readAllRequests", e);  
        }
        catch (java.io.FileNotFoundException e)
        {
            // No shared file yet, as on first use, so the map stays empty.
            LOCATION.traceThrowableT(Severity.DEBUG, "readAllRequests", e);  
        }
        catch (IOException e)
        {
             // Any other I/O error is fatal. Because this runs inside the constructor, the reader
             // is then never registered in _instances.
             throw new JDOFatalInternalException ("error reading requests from " + _fileName, e);
        }
        catch (ClassNotFoundException e)
        {
            throw new JDOFatalInternalException ("", e);
        }
    }

    /**
     * Builds the per-properties directory, ending with the platform separator so file names can be
     * appended directly. For example, "/c" and 42 give "/c/42/" where the separator is '/', and
     * hash -42 gives "/c/-42/".
     */
    private static String getRequestPathName(String basicPath,
                                             int hashCode)
    {
        StringBuffer pathNameBuffer = new StringBuffer(255);
        pathNameBuffer.append(basicPath);
        pathNameBuffer.append(System.getProperty("file.separator"));
        pathNameBuffer.append(hashCode);
        pathNameBuffer.append(System.getProperty("file.separator"));
        return pathNameBuffer.toString();
    }

    /**
     * Builds the shared file name from the same parts. For example, "/c" and 42 give "/c/42.ser".
     */
    private static String getRequestFileName(String basicPath,
                                             int hashCode)
    {
        StringBuffer pathNameBuffer = new StringBuffer(255);
        pathNameBuffer.append(basicPath);
        pathNameBuffer.append(System.getProperty("file.separator"));
        pathNameBuffer.append(hashCode);
        pathNameBuffer.append(".ser");
        return pathNameBuffer.toString();
    }

    /**
     * Builds the key for non-query requests. Dots in the class name become underscores, then "-"
     * and fieldNum follow unless it equals JDBCRequestCache.UNDEFINED, then "-" and the identifier
     * unless it is null, then ".ser". For example, "com.x.Order", 3 and "F" give
     * "com_x_Order-3-F.ser"; UNDEFINED and "I" give "com_x_Order-I.ser"; 3 and null give
     * "com_x_Order-3.ser".
     */
    private static String getRequestFileName(String className,
                                             int fieldNum,
                                             String identifier)
    {
        StringBuffer fileNameBuffer = new StringBuffer(className.replace('.', '_'));
        if (fieldNum != JDBCRequestCache.UNDEFINED)
        {
            fileNameBuffer.append("-");
            fileNameBuffer.append(fieldNum);
        }
        if (identifier != null)
        {
            fileNameBuffer.append("-");
            fileNameBuffer.append(identifier);
        }
        fileNameBuffer.append(".ser");
        return fileNameBuffer.toString();
    }

    /**
     * Builds the key for a request being written from its own mapping class, field number and
     * runtime class identifier. The mapping class must be set, since its name is read here.
     */
    private static String getRequestFileName(Request request)
    {
        return getRequestFileName(request.getMappingClass().getName(),
                                  request.getFieldNum(),
                                  (String)__identifierForRequest.get(request.getClass()));
    }

    /**
     * Example: "com.x.Order" with hash code -17 gives "com_x_Order--17.ser", and
     * "com_x_Order--17-S.ser" when subclasses are included. The extra dash comes from the minus
     * sign.
     */
    private static String getRequestFileName(String className,
                                             int hashCode,
                                             boolean subclasses)
    {
        StringBuffer fileNameBuffer = new StringBuffer(className.replace('.', '_'));
        fileNameBuffer.append("-");
        fileNameBuffer.append(hashCode);
        if (subclasses)
        {
            fileNameBuffer.append("-S");
        }
        fileNameBuffer.append(".ser");
        return fileNameBuffer.toString();
    }

    /**
     * Builds the query key for a request being written; the result equals the String overload
     * called with its mapping class name.
     */
    private static String getRequestFileName(Request request,
                                             int hashCode,
                                             boolean subclasses)
    {
        return getRequestFileName(request.getMappingClass().getName(), hashCode, subclasses);
    }
    
    /**
     * Insert requests are stored per class, so UNDEFINED drops the field part of the key. For
     * class com.x.Order the key is "com_x_Order-I.ser".
     */
    protected Request getInsertRequestImpl(MappingClass mappingClass)
    {
        Request request =  readRequest(mappingClass,
                                       JDBCRequestCache.UNDEFINED,
                                       (String)__identifierForRequest.get(insertRequestClass));
        if (request != null)
        {
            // In shared-file mode this is the very object held in _requests, so the mapping class
            // stays set on the cached entry after this call.
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Field 2 of com.x.Order gives the key "com_x_Order-2-U.ser".
     */
    protected Request getUpdateRequestImpl(MappingClass mappingClass,
                                           int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(updateRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Identifier "O" keeps this entry apart from the plain update request: field 2 gives
     * "com_x_Order-2-O.ser".
     */
    protected Request getUpdateVerifyRequestImpl(MappingClass mappingClass,
                                                 int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(updateVerifyRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Stored per class like insert; the key is "com_x_Order-D.ser".
     */
    protected Request getDeleteRequestImpl(MappingClass mappingClass)
    {
        Request request =  readRequest(mappingClass,
                                       JDBCRequestCache.UNDEFINED,
                                       (String)__identifierForRequest.get(deleteRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Field 5 gives "com_x_Order-5-F.ser".
     */
    protected Request getFetchRequestImpl(MappingClass mappingClass,
                                          int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(fetchRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Keyed per field with identifier "V", for example "com_x_Order-1-V.ser".
     */
    protected Request getVerifyRequestImpl(MappingClass mappingClass,
                                           int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(verifyRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Stored per class; the key ends in "-EXR.ser".
     */
    protected Request getExistenceRequestImpl(MappingClass mappingClass)
    {
        Request request =  readRequest(mappingClass,
                                       JDBCRequestCache.UNDEFINED,
                                       (String)__identifierForRequest.get(existenceRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    
    }

    /**
     * Looks up identifier "T", which the static table gives to both the discriminator and the
     * dummy discriminator class. Either kind stored for this class is found here.
     */
    protected Request getDiscriminatorRequestImpl(MappingClass mappingClass)
    {
        Request request =  readRequest(mappingClass,
                                       JDBCRequestCache.UNDEFINED,
                                       (String)__identifierForRequest.get(discriminatorRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * The subclasses flag picks "EE" over "E", so extents with and without subclasses are cached
     * apart: "com_x_Order-EE.ser" versus "com_x_Order-E.ser".
     */
    protected Request getExtentRequestImpl(MappingClass mappingClass,
                                           boolean subclasses)
    {
        Request request =  readRequest(mappingClass,
                                       JDBCRequestCache.UNDEFINED,
                                       (subclasses)
                                       ? (String)__identifierForRequest.get(extendedExtentRequestClass)
                                       : (String)__identifierForRequest.get(extentRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }


    /**
     * The key is built from the mapping class name, query.hashCode() and the subclasses flag. A
     * hit therefore needs the same hash code that was passed to the three-argument writeRequest;
     * for example, hash 5 without subclasses gives "com_x_Order-5.ser".
     */
    protected Request getQueryRequestImpl(MappingClass mappingClass,
                                             Class candidateClass,
                                             QueryTree filter,
                                             Query query,
                                             boolean subclasses)
    {
        Request request =  readRequest(mappingClass,
                                       query.hashCode(),
                                       subclasses);
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * This and the navigation lookups below follow the insert pattern and differ only in the
     * identifier from the static table; here field 4 gives "com_x_Order-4-FKS.ser".
     */
    protected Request getSingleFKRequestImpl(MappingClass mappingClass,
                                             int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(singleFKRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Field 4 gives "com_x_Order-4-FKSU.ser".
     */
    protected Request getSingleFKUpdateRequestImpl(MappingClass mappingClass,
                                                   int fieldNum,
                                                   boolean nullValuesOnly)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(singleFKUpdateRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Identifier "FKSS"; field 4 gives "com_x_Order-4-FKSS.ser".
     */
    protected Request getSimpleSingleFKRequestImpl(MappingClass mappingClass,
                                                   int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(simpleSingleFKRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    protected Request getSimpleSingleFKUpdateRequestImpl(MappingClass mappingClass,
                                                         int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(simpleSingleFKUpdateRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Identifier "FKD"; field 4 gives "com_x_Order-4-FKD.ser".
     */
    protected Request getDoubleFKRequestImpl(MappingClass mappingClass,
                                             int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleFKRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    protected Request getDoubleFKUpdateRequestImpl(MappingClass mappingClass,
                                                   int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleFKUpdateRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    protected Request getDoubleFKInsertRequestImpl(MappingClass mappingClass,
                                                   int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleFKInsertRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Identifier "FKDD" keeps this key apart from "FKDGD", used by getDoubleDeleteRequestImpl.
     */
    protected Request getDoubleFKDeleteRequestImpl(MappingClass mappingClass,
                                                   int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleFKDeleteRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;

    }

    /**
     * Identifier "FKSGU"; field 4 gives "com_x_Order-4-FKSGU.ser".
     */
    protected Request getSingleUpdateRequestImpl(MappingClass mappingClass,
                                                 int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(singleUpdateRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    protected Request getDoubleDeleteRequestImpl(MappingClass mappingClass,
                                                 int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleDeleteRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Identifier "GRS"; field 4 gives "com_x_Order-4-GRS.ser".
     */
    protected Request getSingleInterfaceRequestImpl(MappingClass mappingClass,
                                                    int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(singleInterfaceRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    protected Request getSingleInterfaceUpdateRequestImpl(MappingClass mappingClass,
                                                          int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(singleInterfaceUpdateRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    protected Request getDoubleInterfaceRequestImpl(MappingClass mappingClass,
                                                    int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleInterfaceRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Identifier "GRDU"; field 4 gives "com_x_Order-4-GRDU.ser".
     */
    protected Request getDoubleInterfaceUpdateRequestImpl(MappingClass mappingClass,
                                                          int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleInterfaceUpdateRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    protected Request getDoubleInterfaceInsertRequestImpl(MappingClass mappingClass,
                                                          int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleInterfaceInsertRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    protected Request getDoubleInterfaceDeleteRequestImpl(MappingClass mappingClass,
                                                          int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleInterfaceDeleteRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Identifier "GRDUSD"; field 4 gives "com_x_Order-4-GRDUSD.ser".
     */
    protected Request getDoubleInterfaceUpdateSerDataRequestImpl(MappingClass mappingClass,
                                                                 int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleInterfaceUpdateSerDataRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }

    /**
     * Identifier "GRDDSD"; field 4 gives "com_x_Order-4-GRDDSD.ser".
     */
    protected Request getDoubleInterfaceDeleteSerDataRequestImpl(MappingClass mappingClass,
                                                                 int fieldNum)
    {
        Request request =  readRequest(mappingClass,
                                       fieldNum,
                                       (String)__identifierForRequest.get(doubleInterfaceDeleteSerDataRequestClass));
        if (request != null)
        {
            request.setMappingClass(mappingClass);
        }
        return request;
    }


    /**
     * Resolves a class by name for the static initializer. A checked ClassNotFoundException cannot
     * escape a static initializer, so it is rethrown as NoClassDefFoundError, an Error, which
     * makes initialization of this class fail.
     */
    static Class loadClass(String name)
    {
        try
        {
            // Class.forName uses the class loader of this class and initializes the named class.
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * These Class objects are set once by the static initializer. They serve as keys into
     * __identifierForRequest and as the lookup classes in the get...Impl methods.
     */
    private static Class insertRequestClass;
    private static Class updateRequestClass;
    private static Class deleteRequestClass;
    private static Class fetchRequestClass;
    private static Class extentRequestClass;
    private static Class extendedExtentRequestClass;
    private static Class verifyRequestClass;
    private static Class updateVerifyRequestClass;
    private static Class discriminatorRequestClass;
    private static Class dummyDiscriminatorRequestClass;
    private static Class singleFKRequestClass;
    private static Class singleFKUpdateRequestClass;
    private static Class simpleSingleFKRequestClass;
    private static Class simpleSingleFKUpdateRequestClass;
    private static Class doubleFKRequestClass;
    private static Class doubleFKUpdateRequestClass;
    private static Class doubleFKInsertRequestClass;
    private static Class doubleFKDeleteRequestClass;
    private static Class singleUpdateRequestClass;
    private static Class doubleDeleteRequestClass;
    private static Class singleInterfaceRequestClass;
    private static Class singleInterfaceUpdateRequestClass;
    private static Class doubleInterfaceRequestClass;
    private static Class doubleInterfaceUpdateRequestClass;
    private static Class doubleInterfaceInsertRequestClass;
    private static Class doubleInterfaceDeleteRequestClass;
    private static Class doubleInterfaceUpdateSerDataRequestClass;
    private static Class doubleInterfaceDeleteSerDataRequestClass;
    private static Class existenceRequestClass;


    /**
     * Static initializers run in textual order, so __identifierForRequest is already created when
     * this block runs. Moving the block above that declaration would leave the map null here. Each
     * request class is paired with the identifier that ends its keys; two classes with the same
     * identifier produce the same key for a given mapping class and field.
     */
    static
    {
        insertRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCInsertRequest");
        __identifierForRequest.put(insertRequestClass, "I");
        updateRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCUpdateRequest");
        __identifierForRequest.put(updateRequestClass, "U");
        deleteRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCDeleteRequest");
        __identifierForRequest.put(deleteRequestClass, "D");
        fetchRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCFetchRequest");
        __identifierForRequest.put(fetchRequestClass, "F");
        extentRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCExtentRequest");
        __identifierForRequest.put(extentRequestClass, "E");
        extendedExtentRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCExtendedExtentRequest");
        __identifierForRequest.put(extendedExtentRequestClass, "EE");
        verifyRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCVerifyRequest");
        __identifierForRequest.put(verifyRequestClass, "V");
        updateVerifyRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCUpdateVerifyRequest");
        __identifierForRequest.put(updateVerifyRequestClass, "O");
        discriminatorRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCDiscriminatorRequest");
        __identifierForRequest.put(discriminatorRequestClass, "T");
        dummyDiscriminatorRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCDummyDiscriminatorRequest");
        // Shares "T" with the discriminator request above, so both kinds are stored under the same
        // key.
        __identifierForRequest.put(dummyDiscriminatorRequestClass, "T");
        singleFKRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleFKRequest");
        __identifierForRequest.put(singleFKRequestClass, "FKS");
        singleFKUpdateRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleFKUpdateRequest");
        __identifierForRequest.put(singleFKUpdateRequestClass, "FKSU");
        simpleSingleFKRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSimpleSingleFKRequest");
        __identifierForRequest.put(simpleSingleFKRequestClass, "FKSS");
        simpleSingleFKUpdateRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSimpleSingleFKUpdateRequest");
        __identifierForRequest.put(simpleSingleFKUpdateRequestClass, "FKSSU");
        doubleFKRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKRequest");
        __identifierForRequest.put(doubleFKRequestClass, "FKD");
        doubleFKUpdateRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKUpdateRequest");
        __identifierForRequest.put(doubleFKUpdateRequestClass, "FKDU");
        doubleFKInsertRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKInsertRequest");
        __identifierForRequest.put(doubleFKInsertRequestClass, "FKDI");
        doubleFKDeleteRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKDeleteRequest");
        __identifierForRequest.put(doubleFKDeleteRequestClass, "FKDD");
        singleUpdateRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleUpdateRequest");
        __identifierForRequest.put(singleUpdateRequestClass, "FKSGU");
        doubleDeleteRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleDeleteRequest");
        __identifierForRequest.put(doubleDeleteRequestClass, "FKDGD");
        singleInterfaceRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleInterfaceRequest");
        __identifierForRequest.put(singleInterfaceRequestClass, "GRS");
        singleInterfaceUpdateRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleInterfaceUpdateRequest");
        __identifierForRequest.put(singleInterfaceUpdateRequestClass, "GRSU");
        doubleInterfaceRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceRequest");
        __identifierForRequest.put(doubleInterfaceRequestClass, "GRD");
        doubleInterfaceUpdateRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceUpdateRequest");
        __identifierForRequest.put(doubleInterfaceUpdateRequestClass, "GRDU");
        doubleInterfaceInsertRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceInsertRequest");
        __identifierForRequest.put(doubleInterfaceInsertRequestClass, "GRDI");
        doubleInterfaceDeleteRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceDeleteRequest");
        __identifierForRequest.put(doubleInterfaceDeleteRequestClass, "GRDD");
        doubleInterfaceUpdateSerDataRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceUpdateSerDataRequest");
        __identifierForRequest.put(doubleInterfaceUpdateSerDataRequestClass, "GRDUSD");
        doubleInterfaceDeleteSerDataRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceDeleteSerDataRequest");
        __identifierForRequest.put(doubleInterfaceDeleteSerDataRequestClass, "GRDDSD");
        existenceRequestClass = loadClass("com.sap.jdo.sql.jdbc.request.basic.JDBCExistenceRequest");
        // "EXR" is the identifier getExistenceRequestImpl looks up; for class com.x.Order it gives
        // the key "com_x_Order-EXR.ser".
        __identifierForRequest.put(existenceRequestClass, "EXR");
    }
}
