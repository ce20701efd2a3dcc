/*
 * Adapts a SAPStoreManager, always built here as a JDBCStoreManager from either connection
 * settings or a DataSource, to the StoreManager interface, and forwards most calls to it. For
 * update, verifyFields and fetch, it reads the per-field flag bytes of the object's class and
 * sorts the chosen fields into three groups: DFG (CHECK_READ and CHECK_WRITE), non-DFG
 * (MEDIATE_READ and MEDIATE_WRITE) and key-only (MEDIATE_WRITE alone). DFG fields cost one store
 * call for the whole group, while non-DFG fields cost one call per field. Object-id and extent
 * calls consult the JDO model obtained from the factory that the constructor fetches.
 */
package com.sap.jdo;

import com.sap.jdo.common.model.jdo.RuntimeJDOModelFactoryImpl;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.model.jdo.JDOModelFactory;
import com.sap.jdo.query.QueryResult;
import com.sap.jdo.query.QueryResultHelper;
import com.sap.jdo.sql.jdbc.JDBCStoreManager;
import com.sap.tc.logging.Location;

import java.util.BitSet;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.sql.DataSource;

public class StoreManagerAdapter implements StoreManager {

  // ------------------------------------------------------------
  // Private fields
  // ------------------------------------------------------------

  private static final Location LOCATION = Location.getLocation(
    (StoreManagerAdapter.storeManagerAdapterClass == null
     ? (StoreManagerAdapter.storeManagerAdapterClass = loadClass("com.sap.jdo.StoreManagerAdapter"))
     : StoreManagerAdapter.storeManagerAdapterClass
    )
  );

  /**
   * Path-tracing switch, re-read from LOCATION at the start of update, verifyFields and flush and
   * shared between them, so each call sees the current log setting rather than one fixed at
   * construction.
   */
  private boolean _bePath;

  /**
   * Target of nearly every call; set by the public constructors after the private one has run, so
   * it is null only if construction failed.
   */
  private SAPStoreManager _storeManager = null;

  private JDOModelFactory _mf = null;

  // ------------------------------------------------------------
  // Constructors
  // ------------------------------------------------------------

  private StoreManagerAdapter(Properties properties) {
    try {
      _mf = RuntimeJDOModelFactoryImpl.getInstance();
    }
    catch (JDOModelException e) {
      throw new JDOFatalInternalException("Cannot get instance of JDOModelFactory", e);
    }
  }

  public StoreManagerAdapter(PersistenceManagerInternal pm, String URL, String userName, String password, String driverName, Properties properties) {
    this(properties);
    _storeManager = new JDBCStoreManager(pm, URL, userName, password, driverName, properties);
  }

  public StoreManagerAdapter(PersistenceManagerInternal pm, DataSource ds, Properties properties) {
    this(properties);
    _storeManager = new JDBCStoreManager(pm, ds, properties);
  }

  // ------------------------------------------------------------
  // Implementation of StoreManager
  // ------------------------------------------------------------

  public SAPStoreManager getSAPStoreManager() {
    return _storeManager;
  }

  public Connector getConnector() {
    return _storeManager.getConnector();
  }

  public Connector getConnector(String userid, String password) {
    return _storeManager.getConnector(userid, password);
  }

  /**
   * Forwards to the store manager with the instance taken from the state manager; the returned
   * count is the store manager's.
   */
  public int insert(BitSet loadedFields, BitSet dirtyFields, StateManagerInternal sm) {
    PersistenceCapable pc = sm.getObject();
    return _storeManager.insert(loadedFields, loadedFields, pc, sm);
  }

  public int update(BitSet loadedFields, BitSet dirtyFields, StateManagerInternal sm) {
    // Flags a dirty field by the first group it fits: CHECK_READ plus CHECK_WRITE, then
    // MEDIATE_READ plus MEDIATE_WRITE, then MEDIATE_WRITE alone. dirtyFields.length() is the
    // highest set index plus one, and allFieldFlags must cover that index. Example: if fields 0
    // (CHECK_READ|CHECK_WRITE) and 3 (MEDIATE_READ|MEDIATE_WRITE) are dirty, the method calls
    // updateDFG once and then updateNonDFG(pc, sm, 3), and returns 1.
    final String METHOD = "update(BitSet loadedFields, BitSet dirtyFields, StateManagerInternal sm)";
    _bePath = LOCATION.bePath();
    if (_bePath)
      LOCATION.entering(METHOD, new Object[] {loadedFields, dirtyFields});

    PersistenceCapable pc = sm.getObject();
    boolean keyFlag = false;
    boolean dfgFlag = false;
    boolean nonDfgFlag = false;
    byte allFieldFlags[] = SAPJDOImplHelper.getInstance().getAllFieldFlags(pc.getClass());
    // The tests run in order. A field with CHECK_READ and CHECK_WRITE counts as DFG even if
    // MEDIATE_WRITE is also set, and keyFlag is set only for a field with MEDIATE_WRITE that
    // matched neither earlier test.
    for ( int i = 0; i < dirtyFields.length(); i++ )
      if (dirtyFields.get(i))
        if ((allFieldFlags[i] & PersistenceCapable.CHECK_READ) != 0 && (allFieldFlags[i] & PersistenceCapable.CHECK_WRITE) != 0)
          dfgFlag = true;
        else if ((allFieldFlags[i] & PersistenceCapable.MEDIATE_READ) != 0 && (allFieldFlags[i] & PersistenceCapable.MEDIATE_WRITE) != 0)
          nonDfgFlag = true;
        else if ((allFieldFlags[i] & PersistenceCapable.MEDIATE_WRITE) != 0)
          keyFlag = true;
    // A dirty set that holds only key-style fields is refused with a fatal data-store exception
    // before any store call is made.
    if (keyFlag && ! dfgFlag && ! nonDfgFlag)
      throw new JDOFatalDataStoreException("RESOLVE: update key fields not allowed?");
    if (dfgFlag)
      _storeManager.updateDFG(pc, sm);
    if (nonDfgFlag)
      for ( int i = 0; i < dirtyFields.length(); i++ )
        if (dirtyFields.get(i) && (allFieldFlags[i] & PersistenceCapable.MEDIATE_READ) != 0 && (allFieldFlags[i] & PersistenceCapable.MEDIATE_WRITE) != 0)
          _storeManager.updateNonDFG(pc, sm, i);

    // Reached only when no exception occurred, so a thrown exception leaves the trace without an
    // exiting record.
    if (_bePath)
      LOCATION.exiting();
    return 1;
  }

  /**
   * Uses the same field grouping as update, but over the loaded fields. Key-only fields lead to a
   * plain existence check only when no DFG field is loaded, because verifyDFG is taken to cover
   * them otherwise; non-DFG fields are checked one field at a time.
   */
  public int verifyFields(BitSet loadedFields, BitSet dirtyFields, StateManagerInternal sm) {
    final String METHOD = "verifyFields(BitSet loadedFields, BitSet dirtyFields, StateManagerInternal sm)";
    _bePath = LOCATION.bePath();
    if (_bePath)
      LOCATION.entering(METHOD, new Object[] {loadedFields, dirtyFields});

    PersistenceCapable pc = sm.getObject();
    boolean keyFlag = false;
    boolean dfgFlag = false;
    boolean nonDfgFlag = false;
    byte allFieldFlags[] = SAPJDOImplHelper.getInstance().getAllFieldFlags(pc.getClass());
    for ( int i = 0; i < loadedFields.length(); i++ )
      if (loadedFields.get(i))
        if ((allFieldFlags[i] & PersistenceCapable.CHECK_READ) != 0 && (allFieldFlags[i] & PersistenceCapable.CHECK_WRITE) != 0)
          dfgFlag = true;
        else if ((allFieldFlags[i] & PersistenceCapable.MEDIATE_READ) != 0 && (allFieldFlags[i] & PersistenceCapable.MEDIATE_WRITE) != 0)
          nonDfgFlag = true;
        else if ((allFieldFlags[i] & PersistenceCapable.MEDIATE_WRITE) != 0)
          keyFlag = true;
    if (keyFlag && ! dfgFlag)
      _storeManager.verifyExistence(pc, sm);
    if (dfgFlag)
      _storeManager.verifyDFG(pc, sm);
    if (nonDfgFlag)
      for ( int i = 0; i < loadedFields.length(); i++ )
        if (loadedFields.get(i) && (allFieldFlags[i] & PersistenceCapable.MEDIATE_READ) != 0 && (allFieldFlags[i] & PersistenceCapable.MEDIATE_WRITE) != 0)
          _storeManager.verifyNonDFG(pc, sm, i);

    if (_bePath)
      LOCATION.exiting();
    return 1;
  }

  public int delete(BitSet loadedFields, BitSet dirtyFields, StateManagerInternal sm) {
    PersistenceCapable pc = sm.getObject();
    return _storeManager.delete(loadedFields, loadedFields, pc, sm);
  }

  /**
   * Groups the requested field numbers, which index allFieldFlags directly, so each must lie
   * within the class's field count. When only key-style fields are asked for, the DFG fetch runs;
   * both that branch and the dfgFlag branch can run, but they never run together, because the
   * first one requires dfgFlag to be false.
   */
  public void fetch(StateManagerInternal sm, int[] fieldNums) {
    final String METHOD = "fetch(StateManagerInternal sm, int fieldNums[])";
    PersistenceCapable pc = sm.getObject();
    boolean keyFlag = false;
    boolean dfgFlag = false;
    boolean nonDfgFlag = false;
    byte allFieldFlags[] = SAPJDOImplHelper.getInstance().getAllFieldFlags(pc.getClass());
    for ( int i = 0; i < fieldNums.length; i++ )
      if ((allFieldFlags[fieldNums[i]] & PersistenceCapable.CHECK_READ) != 0 && (allFieldFlags[fieldNums[i]] & PersistenceCapable.CHECK_WRITE) != 0)
        dfgFlag = true;
      else if ((allFieldFlags[fieldNums[i]] & PersistenceCapable.MEDIATE_READ) != 0 && (allFieldFlags[fieldNums[i]] & PersistenceCapable.MEDIATE_WRITE) != 0)
        nonDfgFlag = true;
      else if ((allFieldFlags[fieldNums[i]] & PersistenceCapable.MEDIATE_WRITE) != 0)
        keyFlag = true;
    if (keyFlag && ! dfgFlag && ! nonDfgFlag)
      // standard fetch
      // NOT YET SUPPORTED !!!
      _storeManager.fetchDFG(pc, sm);                  // WORK-AROUND !!!
    if (dfgFlag)
      _storeManager.fetchDFG(pc, sm);
    if (nonDfgFlag)
      for ( int i = 0; i < fieldNums.length; i++ )
        if ((allFieldFlags[fieldNums[i]] & PersistenceCapable.MEDIATE_READ) != 0 && (allFieldFlags[fieldNums[i]] & PersistenceCapable.MEDIATE_WRITE) != 0)
          _storeManager.fetchNonDFG(pc, sm, fieldNums[i]);
   }

  /**
   * Checks the JDO model before asking the store for an extent. The JDOUserException for a class
   * without requires-extent passes through untouched, since the catch handles only
   * JDOModelException.
   */
  public Extent getExtent(Class pcClass, boolean subclasses, PersistenceManagerInternal pm) {
    try {
      JDOModel jdoModel = _mf.getJDOModel(pcClass.getClassLoader());
      if ( ! jdoModel.getJDOClass(pcClass.getName(), true).requiresExtent() ) {
        throw new JDOUserException("Class " + pcClass.getName() + " is not enhanced with requires-extent=\"true\".");
      }
    }
    catch (JDOModelException e) {
      throw new JDOFatalInternalException("Cannot get instance of JDO model", e);
    }
    return _storeManager.getExtent(pcClass, subclasses, pm);
  }

  /**
   * Builds the id from the persistence-capable root class's object-id class, using its no-argument
   * constructor, then fills it from the instance's key fields. The id class must therefore be
   * public and instantiable, or a JDOFatalInternalException results.
   */
  public Object createObjectId(StateManagerInternal sm, PersistenceManagerInternal pm) {
    PersistenceCapable pc = sm.getObject();
    Class pcClass = pc.getClass();
    Object oid;
    try {
      JDOModel jdoModel = _mf.getJDOModel(pcClass.getClassLoader());
      JDOClass jdoClass = jdoModel.getJDOClass(pcClass.getName());
      Class oidClass = (Class)jdoClass.getPersistenceCapableRootClass().getObjectIdClass();
      if ( oidClass == null ) {
        throw new JDOFatalUserException("objectid-class unknown (probably no metadata provided)");
      }
      oid = oidClass.newInstance();
    }
    catch (JDOModelException e) {
      throw new JDOFatalInternalException("Cannot get instance of JDO model", e);
    }
    catch (IllegalAccessException e) {
      throw new JDOFatalInternalException("Cannot access no-argument-constructor", e);
    }
    catch (InstantiationException e) {
      throw new JDOFatalInternalException("Cannot create new instance", e);
    }
    pc.jdoCopyKeyFieldsToObjectId(oid);
    return oid;
  }

  /**
   * Creates a fresh id from the instance itself; the returned object depends only on pc's current
   * key fields, not on objectId.
   */
  public Object getExternalObjectId(Object objectId, PersistenceCapable pc) {
    Object externalObjectId = pc.jdoNewObjectIdInstance();
    pc.jdoCopyKeyFieldsToObjectId(externalObjectId);
    return externalObjectId;
  }

  /**
   * Internal and external ids share one representation here, so the same object is returned.
   */
  public Object getInternalObjectId(Object objectId, PersistenceManagerInternal pm) {
    return objectId;
  }

  public Object getInternalObjectId(Object objectId, PersistenceCapable pc) {
    return objectId;
  }


  public Object newObjectIdInstance(Class pcClass, String string) {
    final String METHOD = "newObjectIdInstance(Class pcClass, String string)";
    if (LOCATION.beDebug())
      LOCATION.debugT(METHOD, "new OID for {0} and \"{1}\"", new Object[] {pcClass, string});
    return JDOImplHelper.getInstance().newObjectIdInstance(pcClass, string);
  }

  public void copyKeyFieldsFromObjectId(StateManagerInternal sm, Class pcClass) {
    throw new UnsupportedOperationException();
  }

  /**
   * Answers true for every id without inspecting it.
   */
  public boolean hasActualPCClass(Object objectId) {
    return true;
  }

  /**
   * Resolves the actual class in two steps: the persistence manager maps the id's class to the
   * root persistence-capable class, then the store reads a discriminator to pick the concrete
   * class. A failure at either step ends in JDOFatalInternalException.
   */
  public Class getPCClassForOid(Object oid, PersistenceManagerInternal pm) {
    final String METHOD = "getPCClassForOid(Object oid, PersistenceManagerInternal pm)";
    Class pcClass = null;
    Class rootPCClass = null;
    try {
      rootPCClass = pm.loadPCClassForObjectIdClass(oid.getClass());
    }
    catch (ClassNotFoundException e) {
      throw new JDOFatalInternalException(
        "PC Class for OID class " + oid.getClass().getName() + " not found",
        e
      );
    }
    if (rootPCClass == null) {
      throw new JDOFatalInternalException(
        "PC Class for OID class " + oid.getClass().getName() + " not loaded"
      );
    }

    pcClass = _storeManager.fetchDiscriminator(rootPCClass, oid);
    if (pcClass == null) {
      throw new JDOFatalInternalException("ASSERTION FAILED");
    }

    if (LOCATION.beInfo())
      LOCATION.infoT(METHOD, "Oid \"{1}\" has type {0}", new Object[] {pcClass.getName(), oid});
    return pcClass;
  }

  /**
   * Per state manager, preStore runs before replaceSCOFields, and both run before that state
   * manager's flush, which receives this adapter. The loop stops at the first state manager that
   * reports not flushed, leaving the rest untouched, but the store-level flush below runs in every
   * case that reaches it.
   */
  public void flush(Iterator it, PersistenceManagerInternal pm) {
    final String METHOD = "flush(Iterator it, PersistenceManagerInternal pm)";
    _bePath = LOCATION.bePath();
    if (_bePath)
      LOCATION.entering(METHOD);

    while ( it.hasNext() ) {
      StateManagerInternal sm = (StateManagerInternal) it.next();
      sm.preStore();
      sm.replaceSCOFields();
      sm.flush(this);
      if ( ! sm.isFlushed() ) {
        break;
      }
    }
    _storeManager.flush();

    if (_bePath)
      LOCATION.exiting();
  }

  public QueryResult newQueryResult(QueryResultHelper qrh) {
    return _storeManager.newQueryResult(qrh);
  }

  public void close() {
    _storeManager.close();
  }


  // ------------------------------------------------------------
  // Helper methods
  // ------------------------------------------------------------

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class storeManagerAdapterClass;
}
