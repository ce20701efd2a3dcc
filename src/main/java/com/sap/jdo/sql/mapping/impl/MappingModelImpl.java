/*
 * Keeps one mapping model for each set of properties and caches one mapping class for each class
 * name under each class loader. One of three static factories picks the catalog reader: a catalog
 * path, a virtual reader, or a data source or JDBC URL. It also stores the new model keyed by the
 * Properties object. A mapping class comes from one of three routes: it is derived from the JDO
 * model when forward mapping is on, parsed from a .map XML resource next to the class, or created
 * empty and flagged as still needing XML. The _classLoader field is shared state:
 * createMappingClass(String) registers classes under whatever loader is current, so lookups and
 * parse set it for their duration and restore it afterwards. Both createMappingClass methods bump
 * a change counter that getActualModelCID and isValidModelCID expose.
 */
package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.JDODefaultProperties;
import com.sap.jdo.common.model.jdo.RuntimeJDOModelFactoryImpl;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.model.jdo.JDOModelFactory;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.proxy.ConnectedCatalogReaderProxy;
import com.sap.jdo.sql.catalog.proxy.PathCatalogReaderProxy;
import com.sap.jdo.sql.catalog.virtual.VirtualCatalogReader;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.MappingVisitor;
import com.sap.jdo.sql.mapping.xml.Handler_0_3;
import com.sap.jdo.sql.mapping.xml.Handler_1_0;
import com.sap.jdo.sql.mapping.xml.Parser_0_3;
import com.sap.jdo.sql.mapping.xml.Parser_1_0;
import com.sap.jdo.sql.mapping.xml.Renderer_0_3;
import com.sap.jdo.sql.mapping.xml.Renderer_1_0;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MappingModelImpl
    implements MappingModel
{
    /**
     * Logging location for this class. The class object is resolved once through classForName and
     * cached in mappingModelImplClass, which is still null when this initializer runs.
     */
    private final static Location LOCATION = Location.getLocation(
        (MappingModelImpl.mappingModelImplClass == null
        ? (MappingModelImpl.mappingModelImplClass = classForName("com.sap.jdo.sql.mapping.impl.MappingModelImpl"))
        : MappingModelImpl.mappingModelImplClass));

    /**
     * Refreshed from LOCATION.beInfo() at the start of each createMappingClass call, so whether to
     * write info traces is decided once per call.
     */
    private boolean _beInfo;
    
    // Properties 
    Boolean           _forwardMapping = JDODefaultProperties.FORWARDMAPPING_DEFAULT_VALUE;
    /**
     * All of these defaults are overwritten by setProperties in the constructor, so the property
     * values, not these initializers, govern a constructed model.
     */
    Boolean           _createMappingFile = JDODefaultProperties.CREATE_MAPPINGFILE_DEFAULT_VALUE;
    String            _mappingFileName = null;
    String            _mappingFilesPath = null;
    /**
     * Forced to true whenever checkConsistencyDeep is true.
     */
    Boolean           _checkConsistency = JDODefaultProperties.CHECK_CONSISTENCY_DEFAULT_VALUE;
    Boolean           _checkConsistencyDeep = JDODefaultProperties.CHECK_CONSISTENCY_DEEP_DEFAULT_VALUE;
    Boolean           _useCatalog = JDODefaultProperties.USE_CATALOG_DEFAULT_VALUE;
    /**
     * Never read from the properties: setProperties always resets it to the default. When it is
     * true, the XML handler is given the single class name being looked up.
     */
    Boolean           _lookupSingleClass = JDODefaultProperties.LOOKUP_SINGLE_CLASS_DEFAULT_VALUE;
    Boolean           _trimBigDecimals = JDODefaultProperties.TRIM_BIG_DECIMALS_DEFAULT_VALUE;
    Boolean           _storeCharacterAsNumber = JDODefaultProperties.STORE_CHARACTER_AS_NUMBER_DEFAULT_VALUE;
    Boolean           _storeAllNumbersAsDecimals = JDODefaultProperties.STORE_ALL_NUMBERS_AS_DECIMALS_DEFAULT_VALUE;
    Boolean           _storeFloatAsDouble = JDODefaultProperties.STORE_FLOAT_AS_DOUBLE_DEFAULT_VALUE;
    Boolean           _storeDateAsLong = JDODefaultProperties.STORE_DATE_AS_LONG_DEFAULT_VALUE;
    /**
     * Selects the XML parser, handler and renderer set; only "0.3" and "1.0" are recognised, and
     * setProperties always sets "1.0".
     */
    String            _version = "1.0"; 

    // map of the created instances
    private static final Map _instances = new HashMap();
    
    /**
     * A zero-length typed array passed to toArray, so results get the runtime type
     * MappingClassImpl[]. That is what lets accept cast the result of getMappingClasses() to
     * MappingClassImpl[].
     */
    private final static MappingClassImpl[] initialMappingClassArray = new MappingClassImpl[0];

    /**
     * Kept whole so that forward mapping can hand it to MappingModelForwardMapper.getInstance.
     */
    private Properties _properties;
    private JDOModelFactory _jdoModelFactory;
    /**
     * Fixed at construction by whichever static factory created this model.
     */
    private JDOCatalogReader _catalogReader;
    /**
     * Two-level cache: the outer map is keyed by ClassLoader, and each inner HashMap maps a fully
     * qualified class name to its MappingClass.
     */
    private Map _mappingClassesForClassLoaders;
    /**
     * Change counter. It starts at 0 and is incremented by invalidateModelCID each time a
     * createMappingClass method adds an entry.
     */
    private long _CID;
    /**
     * Starts as null and is only changed inside getMappingClass(Class, true) and parse, which both
     * restore the previous value in finally. Outside those calls it is therefore null, and
     * getJDOModel() returns null.
     */
    private ClassLoader _classLoader;
    /**
     * Set just before parsing when single-class lookup is on, and handed to the handler's
     * constructor.
     */
    private String _lookupClassName;
    // cached class object used for the LOCATION lookup
    static Class mappingModelImplClass;

    /**
     * Private, so instances come only from the static factories, which cache them. Failing to
     * obtain the JDO model factory is fatal, because the mapping classes are built from its
     * models.
     */
    private MappingModelImpl(Properties properties,
                             JDOCatalogReader catalogReader)
    {
        setProperties(properties);
        _catalogReader = catalogReader;
        try {
            _jdoModelFactory = RuntimeJDOModelFactoryImpl.getInstance();
        } 
        catch (JDOModelException e) {
            throw new JDOFatalInternalException("Cannot get instance of JDOModelFactory", e);
        }
        _mappingClassesForClassLoaders = new HashMap();
        _CID = 0;
    }

    /** Get an MappingModel
     * The catalog information (db schema)
     * is read from the catalog path
     * specified by the property
     * com.sap.jdo.sql.mapping.catalogPath
     * 
     * @param properties properties for mapping model
     * @return the MappingModel
     */
    public static synchronized MappingModelImpl getMappingModelFromPath(Properties properties) {
        // The lookup uses the Properties object's Map equality, so two Properties objects with
        // equal entries share one model. The cache is shared by all three factories, so whichever
        // factory is called first for equal properties decides the catalog reader.
        MappingModelImpl instance = (MappingModelImpl) _instances.get(properties);
        if (instance == null) {
            // The path is null when the property is absent, and it is passed to the proxy as is.
            String path = properties.getProperty("com.sap.jdo.sql.mapping.catalogPath");
            JDOCatalogReader reader = new PathCatalogReaderProxy(path);
            instance = new MappingModelImpl(properties, reader);
            _instances.put(properties, instance);
        }
        return instance;
    }

    /** Get a virtual MappingModel
     * The catalog information (db schema)
     * is supplied by a virtual catalog reader.
     * 
     * @param properties properties for mapping model
     * @return the MappingModel
     */
    public static synchronized MappingModelImpl getVirtualMappingModel(Properties properties) {
        MappingModelImpl instance = (MappingModelImpl) _instances.get(properties);
        if (instance == null) {
            JDOCatalogReader reader = new VirtualCatalogReader();
            instance = new MappingModelImpl(properties, reader);
            _instances.put(properties, instance);
        }
        return instance;
    }

    /** Get a (runtime) MappingModel
     * The catalog information (db schema)
     * is read from the database given by the
     * data source named in the property
     * javax.jdo.option.ConnectionFactoryName or, if that is not set,
     * by the driver name, connection URL, user name and password
     * properties.
     * 
     * @param properties properties for mapping model
     * @return the MappingModel
     */
    public static synchronized MappingModelImpl getRuntimeMappingModelImpl(Properties properties) {
        MappingModelImpl instance = (MappingModelImpl) _instances.get(properties);
        if (instance == null) {
            // A data source name takes priority; the four JDBC connection properties are read only
            // when no data source name is set.
            String dataSourceName = properties.getProperty("javax.jdo.option.ConnectionFactoryName");
            JDOCatalogReader catalogReader;
            if (dataSourceName != null) { 
                catalogReader = ConnectedCatalogReaderProxy.getProxyFromDataSource(dataSourceName);
            }
            else {
                String driverName = properties.getProperty("javax.jdo.option.ConnectionDriverName");
                String url = properties.getProperty("javax.jdo.option.ConnectionURL");
                String userName = properties.getProperty("javax.jdo.option.ConnectionUserName");
                String password = properties.getProperty("javax.jdo.option.ConnectionPassword");
                catalogReader = ConnectedCatalogReaderProxy.getProxyFromUrl(driverName, url, userName, password);
            }
            instance = new MappingModelImpl(properties, catalogReader);
            _instances.put(properties, instance);
        }
        return instance;
    }

    /**
     * Each flag is parsed with Boolean's string constructor, so only a case-insensitive "true"
     * gives true. For example, "TRUE" gives true, while "yes" or "1" give false. An absent key
     * falls back to the default's toString().
     */
    private void setProperties(Properties properties) {
        _forwardMapping = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.forwardMapping",
                                                             JDODefaultProperties.FORWARDMAPPING_DEFAULT_VALUE.toString()));
        _createMappingFile = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.createMappingFile",
                                                                JDODefaultProperties.CREATE_MAPPINGFILE_DEFAULT_VALUE.toString()));
        // Writing a mapping file needs forward-mapped classes, so createMappingFile=true overrides
        // forwardMapping=false.
        if (_createMappingFile.equals(Boolean.TRUE)) {
            _forwardMapping = Boolean.TRUE;
        }
        _mappingFileName = properties.getProperty("com.sap.jdo.sql.mapping.mappingFileName");
        _mappingFilesPath = properties.getProperty("com.sap.jdo.sql.mapping.mappingFilesPath");
        _lookupSingleClass = JDODefaultProperties.LOOKUP_SINGLE_CLASS_DEFAULT_VALUE;
        _checkConsistency = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.checkConsistency",
                                                               JDODefaultProperties.CHECK_CONSISTENCY_DEFAULT_VALUE.toString()));
        _checkConsistencyDeep = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.checkConsistencyDeep",
                                                                   JDODefaultProperties.CHECK_CONSISTENCY_DEEP_DEFAULT_VALUE.toString()));
        // Deep checking implies normal checking, so checkConsistencyDeep=true turns
        // checkConsistency on even when that property is "false".
        if (_checkConsistencyDeep.equals(Boolean.TRUE)) {
            _checkConsistency = Boolean.TRUE;
        }
        _useCatalog = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.useCatalog",
                                                         JDODefaultProperties.USE_CATALOG_DEFAULT_VALUE.toString()));
        _storeCharacterAsNumber = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.storeCharacterAsNumber",
                                                                     JDODefaultProperties.STORE_CHARACTER_AS_NUMBER_DEFAULT_VALUE.toString()));
        _storeAllNumbersAsDecimals = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.storeAllNumbersAsDecimals",
                                                                        JDODefaultProperties.STORE_ALL_NUMBERS_AS_DECIMALS_DEFAULT_VALUE.toString()));
        _storeFloatAsDouble = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.storeFloatAsDouble",
                                                                 JDODefaultProperties.STORE_FLOAT_AS_DOUBLE_DEFAULT_VALUE.toString()));
        _storeDateAsLong = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.storeDateAsLong",
                                                              JDODefaultProperties.STORE_DATE_AS_LONG_DEFAULT_VALUE.toString()));
        _trimBigDecimals = new Boolean(properties.getProperty("com.sap.jdo.sql.mapping.trimBigDecimals",
                                                              JDODefaultProperties.TRIM_BIG_DECIMALS_DEFAULT_VALUE.toString()));
        _version = "1.0";
        _properties = properties;
    }

    public JDOModelFactory getJDOModelFactory() {
        return _jdoModelFactory;
    }

    /**
     * Uses the current _classLoader, which is null outside a lookup or parse, so this returns null
     * in that case.
     */
    public JDOModel getJDOModel() {
        return getJDOModel(_classLoader);
    }

    /**
     * Returns null instead of throwing when there is no factory, no loader (as for bootstrap
     * classes), or the factory fails. A failure is only traced at DEBUG level.
     */
    public JDOModel getJDOModel(ClassLoader classLoader) {
        if (_jdoModelFactory == null || classLoader == null) {
            return null;
        }
        try {
            return _jdoModelFactory.getJDOModel(classLoader);
        } 
        catch (JDOModelException e) {
            LOCATION.traceThrowableT(Severity.DEBUG, "getJDOModel", e);
            return null;
        }
    }

    public JDOCatalogReader getCatalogReader() {
        return _catalogReader;
    }

    /**
     * A cached entry is returned as is. On a miss, forward mapping derives the class from the JDO
     * model. Without forward mapping, getMappingClass(pcClass, false) creates a placeholder that
     * is flagged as still needing XML.
     */
    public synchronized com.sap.jdo.sql.mapping.MappingClass getMappingClass(Class pcClass) {
        assertIsNoInterface(pcClass);
        ClassLoader classLoader = pcClass.getClassLoader();
        String className = pcClass.getName();
        MappingClassImpl mappingClass = (MappingClassImpl) getMappingClass(classLoader, className);
        if (mappingClass == null) {
            if (!_forwardMapping.booleanValue()) {
                mappingClass = (MappingClassImpl) getMappingClass(pcClass, false);
            }
            else {
                mappingClass = (MappingClassImpl) createMappingClassFromJDOModel(pcClass);
            }
        }
        return mappingClass;
    }

    /**
     * With loadXMLMetadata true, a missing or placeholder entry is filled by parsing the class's
     * .map resource with _classLoader set to the class's loader. The result is always
     * consistency-checked, even when it came straight from the cache.
     */
    public synchronized com.sap.jdo.sql.mapping.MappingClass getMappingClass(Class pcClass, boolean loadXMLMetadata) {
        assertIsNoInterface(pcClass);
        ClassLoader classLoader = pcClass.getClassLoader();
        String className = pcClass.getName();
        MappingClassImpl mappingClass;
        if (loadXMLMetadata) {
            mappingClass = (MappingClassImpl) getMappingClass(classLoader, className);
            if (mappingClass == null || mappingClass.isXMLRequired()) {
                // The previous loader is saved and then restored in finally, so a failing or
                // nested lookup leaves the model's loader as it was.
                ClassLoader classLoaderBackUp = _classLoader;
                _classLoader = classLoader;
                try {
                    // Bootstrap classes have a null loader, which cannot be searched for .map
                    // resources.
                    if (_classLoader == null) {
                        throw new JDOFatalDataStoreException("Impossible to get a Mapping Class for bootstrap-class " + className);
                    }
                    mappingClass = (MappingClassImpl) lookupXMLMappingData(className);
                    if (mappingClass == null) {
                        throw new JDOFatalInternalException("Mapping Class for "+className+"not found");
                    }
                }
                finally {
                    _classLoader = classLoaderBackUp;
                }
            }
            mappingClass.checkConsistency();
        }
        else {
            // Without XML loading, the cached entry is returned unchanged; otherwise
            // createMappingClass builds an empty entry flagged as needing XML.
            mappingClass = (MappingClassImpl) getMappingClass(classLoader, className);
            if (mappingClass == null) {
                mappingClass = (MappingClassImpl) createMappingClass(pcClass);
            }
        }
        return mappingClass;
    }


    
    /**
     * A pure cache read that never creates anything. It returns null when either the loader or the
     * class name is unknown.
     */
    public synchronized com.sap.jdo.sql.mapping.MappingClass getMappingClass(ClassLoader classLoader,
                                                                             String className)
    {
        MappingClass mappingClass = null;
        HashMap mappingClasses = (HashMap) _mappingClassesForClassLoaders.get(classLoader);
        if (mappingClasses != null) {
            mappingClass = (MappingClass) mappingClasses.get(className);
        }
        return mappingClass;
    }

    /**
     * Creates the inner map for a loader on first use and replaces any existing entry for the same
     * class name. Every caller already holds the model's lock.
     */
    private void putMappingClass(ClassLoader classLoader,
                                 String className,
                                 MappingClass mappingClass)
    {
        HashMap mappingClasses = (HashMap) _mappingClassesForClassLoaders.get(classLoader);
        if (mappingClasses == null) {
            mappingClasses = new HashMap();
            _mappingClassesForClassLoaders.put(classLoader, mappingClasses);
        }
        mappingClasses.put(className, mappingClass);
    }

    /**
     * Flattens the entries of every loader into one array. The array is empty, not null, when
     * nothing is cached.
     */
    public synchronized MappingClass[] getMappingClasses() {
        List result = new ArrayList();
        Iterator i = _mappingClassesForClassLoaders.values().iterator();
        while (i.hasNext()) {
            HashMap mappingClasses = (HashMap) i.next();
            result.addAll(mappingClasses.values());
        }
        return (MappingClass[]) result.toArray(initialMappingClassArray);
    }

    /**
     * Unlike the no-argument form, this returns null rather than an empty array for a loader with
     * no entries.
     */
    public synchronized MappingClass[] getMappingClasses(ClassLoader classLoader) {
        MappingClass[] result = null;
        HashMap mappingClasses = (HashMap) _mappingClassesForClassLoaders.get(classLoader);
        if (mappingClasses != null) {
            result = (MappingClass[]) mappingClasses.values().toArray(initialMappingClassArray);
        }
        return result;
    }

    /**
     * Builds an empty mapping class from the class's JDO model without reading XML. It flags the
     * class as XML-required so that a later getMappingClass(pcClass, true) parses its .map file.
     * An existing entry is returned untouched, and its XML-required flag is left unchanged.
     */
    public synchronized com.sap.jdo.sql.mapping.MappingClass createMappingClass(Class pcClass) {
        final String METHOD = "createMappingClass(Class pcClass)";
        _beInfo = LOCATION.beInfo();

        assertIsNoInterface(pcClass);
        MappingClassImpl mappingClass = null;
        ClassLoader classLoader = pcClass.getClassLoader();
        String className = pcClass.getName();
        mappingClass = (MappingClassImpl) getMappingClass(classLoader, className);
        if (mappingClass == null) {
            if (classLoader == null) {
                throw new JDOFatalDataStoreException("Impossible to get a Mapping Class for bootstrap-class " + className);
            }
            JDOModel jdoModel = getJDOModel(classLoader);
            mappingClass = new MappingClassImpl(this, jdoModel, pcClass);
            // Bumps the change counter before registration. For example, a CID of 3 read earlier
            // no longer matches the new value 4, so isValidModelCID(3) becomes false.
            invalidateModelCID();
            if (_beInfo) {
                LOCATION.infoT(METHOD, "Mapping Class for class {0} created without loading XML metadata", new Object[] {className});
            }
            putMappingClass(classLoader, className, mappingClass);
            mappingClass.setXMLRequired(true);
        }
        return mappingClass;
    }

    /**
     * Registers under the current _classLoader, which getMappingClass(Class, true) or parse set
     * before parsing. Unlike the Class form, it clears the XML-required flag even on an existing
     * entry, so a placeholder from createMappingClass(Class) counts as loaded from XML after this
     * call.
     */
    public synchronized com.sap.jdo.sql.mapping.MappingClass createMappingClass(String className) {
        final String METHOD = "createMappingClass(String className)";
        _beInfo = LOCATION.beInfo();
        try {
            MappingClassImpl mappingClass = (MappingClassImpl) getMappingClass(_classLoader, className);
            if (mappingClass == null) {
                JDOModel jdoModel = null;
                if (_jdoModelFactory != null) {
                    jdoModel = _jdoModelFactory.getJDOModel(_classLoader);
                }
                mappingClass = new MappingClassImpl(this, jdoModel, className);
                invalidateModelCID();
                putMappingClass(_classLoader, className, mappingClass);
            }
            mappingClass.setXMLRequired(false);
            if (_beInfo) {
                LOCATION.infoT(METHOD, "Mapping Class for class {0} loaded from XML metadata", new Object[] {className});
            }
            return mappingClass;
        }
        catch (JDOModelException e) {
            throw new JDOFatalDataStoreException("model error");
        }
    }

    /**
     * Mapping metadata is kept only for classes; every public entry point and the forward mapper
     * start with this check.
     */
    private void assertIsNoInterface(Class cls) {
        if (cls.isInterface()) {
            throw new JDOFatalInternalException("ASSERTION: There must not be any mapping metadata for interfaces");
        }
    }
    
    /**
     * The forward-mapping route. It registers a new mapping class, lets MappingModelForwardMapper
     * check it and add primary-key and other fields from the JDO model, supplies JDBC types for it
     * and for its root class, and then runs the consistency check. Unlike createMappingClass, it
     * does not call invalidateModelCID.
     */
    private MappingClass createMappingClassFromJDOModel(Class pcClass) {
        assertIsNoInterface(pcClass);
        ClassLoader classLoader = pcClass.getClassLoader();
        String className = pcClass.getName();
        MappingClassImpl mappingClass = (MappingClassImpl) getMappingClass(classLoader, className);
        if (mappingClass == null) {
            try {
                JDOModel jdoModel = null;
                if (_jdoModelFactory != null) {
                    jdoModel = _jdoModelFactory.getJDOModel(pcClass.getClassLoader());
                }
                mappingClass = new MappingClassImpl(this, jdoModel, className);
                // The class is registered before its fields are derived. The RuntimeException
                // handler below removes it again, so a failed derivation leaves no half-built
                // entry in the cache.
                putMappingClass(classLoader, className, mappingClass);
                mappingClass.setXMLRequired(false);
                // Not checked while it is derived: until then it has no tables or fields.
                mappingClass._isChecked = true;
                MappingModelForwardMapper mappingModelForwardMapper =
                    MappingModelForwardMapper.getInstance(_properties);
                mappingModelForwardMapper.checkSupported(mappingClass);
                mappingModelForwardMapper.createPKMappingFieldsFromJDOModel(mappingClass);
                mappingModelForwardMapper.createNonPKMappingFieldsFromJDOModel(mappingClass);
                MappingModelJDBCTypeSupplier.process(mappingClass);
                MappingClass mappingRootClass = mappingClass.getMappingRootClass();
                if (mappingRootClass != null) {
                    MappingModelJDBCTypeSupplier.process(mappingRootClass);
                }
                // The consistency check is re-enabled only after all fields and JDBC types exist,
                // so checkConsistency sees the finished class.
                mappingClass._isChecked = false;
                mappingClass.checkConsistency();
            }
            catch (JDOModelException e) {
                throw new JDOFatalDataStoreException("model error");
            }
            catch (RuntimeException e) {
                HashMap mappingClasses = (HashMap) _mappingClassesForClassLoaders.get(classLoader);
                if (mappingClasses != null) {
                    mappingClasses.remove(className);
                }
                throw e;
            }
        }
        return mappingClass;
    }

    /**
     * Parses the .map resource found for the class and then expects the parse to have registered
     * that class under _classLoader. A missing file and a file that lacks the class are both
     * reported as user errors. The stream is always closed here, and a failing close is only
     * logged.
     */
    private MappingClass lookupXMLMappingData(String className) {
        MappingClass result = null;
        InputStream is = getXMLMappingDataInputStream(className);
        if (is != null) {
            try {
                // pass the className to handler if only required
                if (_lookupSingleClass.booleanValue()) {
                    _lookupClassName = className;
                }
                lookupXMLMappingData(is);
                result = getMappingClass(_classLoader, className);
                if (result == null) {
                    throw new JDOFatalUserException("no mapping metadata found in file for class " + className);
                }
            } 
            finally {
                try {
                    is.close();
                } catch (IOException ioe) {
                    // ignoring exception during close
                    LOCATION.catching("ignoring IOException during close()", ioe);
                }
            }
        }
        else {
            throw new JDOFatalUserException("no mapping metadata file found for class " + className);
        }
        return result;
    }

    /**
     * Chooses the handler and parser by _version; with single-class lookup on, the handler also
     * receives _lookupClassName. A SAX error is reported as a user error, a parser setup error as
     * a fatal data store error, and an I/O error as a non-fatal data store error.
     */
    private void lookupXMLMappingData(InputStream is) {
        try {
            if (_version == null) {
                throw new JDOFatalInternalException("mapping version not defined");
            }
            if (_version.equals("0.3")) {
                Handler_0_3 handler;
                if (!_lookupSingleClass.booleanValue()) {
                    handler = new Handler_0_3(this);
                }
                else {
                    handler = new Handler_0_3(this, _lookupClassName);
                }
                Parser_0_3 parser = new Parser_0_3(handler);
                parser.parse(new InputSource(is));
            }
            else if (_version.equals("1.0")) {
                Handler_1_0 handler;
                if (!_lookupSingleClass.booleanValue()) {
                    handler = new Handler_1_0(this);
                }
                else {
                    handler = new Handler_1_0(this, _lookupClassName);
                }
                Parser_1_0 parser = new Parser_1_0(handler);
                parser.parse(new InputSource(is));
            }
            else {
                throw new JDOFatalUserException("mapping version " + _version + " unknown");
            }
        } 
        catch (SAXException ex) {
            throw new JDOFatalUserException("XML mapping data parse error", ex);
        } 
        catch (ParserConfigurationException ex) {
            throw new JDOFatalDataStoreException("XML mapping data parser configuration error", ex);
        } 
        catch (IOException ex) {
            throw new JDODataStoreException("XML mapping data IO error", ex);
        }
    }

    /**
     * Searches from the most specific resource upward, dropping one name segment each time. For
     * com.a.B it tries com/a/B.map, then com/a.map, then com.map, and returns null when none of
     * them exists. _classLoader must be non-null; getMappingClass(Class, true) checks this before
     * the lookup.
     */
    private InputStream getXMLMappingDataInputStream(String className) {
        String resourceName = className.replace('.', '/') + ".map";
        InputStream stream = _classLoader.getResourceAsStream(resourceName);
        while (stream == null) {
            int index = resourceName.lastIndexOf('/');
            if (index == -1) {
                return null;
            }
            resourceName = resourceName.substring(0, index) + ".map";
            stream = _classLoader.getResourceAsStream(resourceName);
        }
        return stream;
    }

    /**
     * Classes found in the file are registered under the current _classLoader, not under a loader
     * derived from the file; outside a lookup that is the thread's context class loader.
     */
    public synchronized void parse(String fileName) {
        FileInputStream fis = null;
        ClassLoader classLoaderBackUp = _classLoader;
        // Falls back to the thread context loader only when no lookup has set a loader. The
        // previous value is restored in finally.
        if (_classLoader == null) {
            _classLoader = Thread.currentThread().getContextClassLoader();
        }
        try {
            fis = new FileInputStream(fileName);
            lookupXMLMappingData(fis);
        }
        catch (FileNotFoundException e) {
            throw new JDOUserException("file not found error", e);
        }
        finally {
            _classLoader = classLoaderBackUp;
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (IOException e) {
                // A failing close is fatal here, unlike in the resource lookup, where it is only
                // logged.
                throw new JDOFatalDataStoreException("io error", e);
            }
        }
    }

    /**
     * Writes the whole model as UTF-8 XML using the renderer that matches _version, and does
     * nothing when the file name is null. Closing the writer in finally also closes the underlying
     * file stream.
     */
    public synchronized void render(String fileName) {
        if (fileName != null) {
            OutputStreamWriter osw = null;
            try {
                if (_version == null) {
                    throw new JDOFatalInternalException("version not defined");
                }
                OutputStream os = new FileOutputStream(fileName);
                osw = new OutputStreamWriter(os, "UTF-8");
                if (_version.equals("0.3")) {
                    Renderer_0_3 renderer = new Renderer_0_3(osw);
                    renderer.render(this);
                }
                else if (_version.equals("1.0")) {
                    Renderer_1_0 renderer = new Renderer_1_0(osw);
                    renderer.render(this);
                }
                else {
                    throw new JDOFatalUserException("version " + _version + " unknown");
                }
            }
            catch (FileNotFoundException e) {
                throw new JDOUserException("file not found error", e);
            }
            catch (IOException e) {
                throw new JDOFatalDataStoreException("io error", e);
            }
            finally {
                try {
                    if (osw != null) {
                        osw.close();
                    }
                }
                catch (IOException e) {
                    throw new JDOFatalDataStoreException("io error", e);
                }
            }
        }
    }
    
    /**
     * The UID is taken to be the fully qualified class name. On a cache miss, the class is loaded
     * through the given loader and resolved with getMappingClass(Class), which may derive the
     * mapping class or create a placeholder.
     */
    public synchronized MappingClass getMappingClassFromUID(String UID, ClassLoader classLoader) {
        String pcClassName = UID;
        MappingClass mappingClass = getMappingClass(classLoader, pcClassName);
        if (mappingClass == null) {
            try {
                Class pcClass = classLoader.loadClass(pcClassName);
                mappingClass = getMappingClass(pcClass);
            }
            catch (ClassNotFoundException e) {
                throw new JDOFatalUserException("class " + pcClassName + " not found", e);
            }
        }
        return mappingClass;
    }

    public synchronized MappingClass getMappingClassFromUID(char[] UID, ClassLoader classLoader) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public synchronized MappingClass getMappingClassFromUID(byte[] UID, ClassLoader classLoader) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Visits the model first, then each mapping class in name order, then the model again. The
     * sort makes the visit order independent of HashMap iteration. The cast works because
     * getMappingClasses builds its array from a MappingClassImpl[] template.
     */
    public synchronized void accept(MappingVisitor mappingVisitor) throws Exception {
        mappingVisitor.visitMappingModelPre(this);
        MappingClassImpl[] mcs = (MappingClassImpl[]) getMappingClasses();
        // to have a pre-defined order, sort it by the class names
        Arrays.sort(mcs, new MappingClassComparator());
        for (int i = 0; i < mcs.length; i++) {
            MappingClassImpl mc = mcs[i];
            mc.accept(mappingVisitor);
        }
        mappingVisitor.visitMappingModelPost(this);
    }

    /**
     * Writes the mapping file only when createMappingFile is true and a non-empty file name is
     * set; nothing else is released.
     */
    public synchronized void close() {
        if (_createMappingFile.equals(Boolean.TRUE) &&
            _mappingFileName != null &&
            !_mappingFileName.equals("")) {
            render(_mappingFileName);
        }
    }

    /**
     * True only when no createMappingClass call has bumped the counter since the given value was
     * read from getActualModelCID.
     */
    synchronized boolean isValidModelCID(long CID) {
        return _CID == CID;
    }

    synchronized void invalidateModelCID() {
        _CID++;
    }

    synchronized long getActualModelCID() {
        return _CID;
    }
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so this can be called
     * from the static initializer of LOCATION.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } 
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * Orders mapping classes by getName() with String ordering. Anything that is not a
     * MappingClassImpl is rejected with a fatal error instead of being ordered.
     */
    private static class MappingClassComparator implements Comparator
    {
        public int compare(Object o1, Object o2) {
            if (o1 instanceof MappingClassImpl && o2 instanceof MappingClassImpl) {
                return ((MappingClassImpl) o1).getName().compareTo(((MappingClassImpl) o2).getName());
            }
            else {
                throw new JDOFatalDataStoreException("invalid instances in class MappingClassComparator");
            }
        }
    }
}
