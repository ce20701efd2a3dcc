/*
 * Manages persistence-capable instances for one user through one state manager each, and keeps
 * three collections in step: a map of persistent state managers keyed by internal object id, the
 * set of state managers taking part in the transaction, and the set whose changes are not yet
 * flushed. Calls from the application go through managed, which checks that this manager is open,
 * that the object is persistence-capable and that it belongs to no other manager, and then hand
 * the call to the instance's state manager. The state managers report each change of state back
 * through register, registerTransient, deregister and markAsFlushed. flush and afterCompletion
 * then work on copies of those sets. close rolls back, makes every instance transient and gives
 * the store manager back to the factory.
 */
package com.sap.jdo.common;

import com.sap.jdo.ClassDescriptor;
import com.sap.jdo.Connector;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.StoreManager;
import com.sap.jdo.common.model.jdo.JDOModelImpl;
import com.sap.jdo.common.model.jdo.RuntimeJDOModelFactoryImpl;
import com.sap.jdo.common.query.QueryImpl;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * The PersistenceManager of the SAP JDO implementation. It keeps one state manager per managed
 * instance, found by object id, and the state managers taking part in the current transaction.
 * The store manager comes from the factory on first use and is given back on close.
 */
public class PersistenceManagerImpl implements PersistenceManagerInternal {

  private final PersistenceManagerFactoryImpl pmf;

  private final String userid;

  private final String password;

  /**
   * Created in the constructor with this manager, so every manager has exactly one transaction.
   */
  private final TransactionImpl transaction;

  /**
   * Fetched from the factory on first use and set back to null by close.
   */
  private StoreManager storeManager;

  private boolean closed = false;

  /**
   * Starts from the factory's value; setIgnoreCache changes only this manager.
   */
  private boolean ignoreCache;

  private Object userObject;

  /**
   * State managers of persistent instances by internal object id.
   */
  private final Map stateManagers = new HashMap();

  /**
   * State managers of the instances that take part in the current transaction.
   */
  private final Set transactional = new LinkedHashSet();

  /**
   * State managers whose changes are not yet flushed to the store.
   */
  private final Set unflushed = new LinkedHashSet();

  public PersistenceManagerImpl(PersistenceManagerFactoryImpl pmf, String userid, String password) {
    this.pmf = pmf;
    this.userid = userid;
    this.password = password;
    // Copied once; a later change here does not reach the factory.
    this.ignoreCache = pmf.getIgnoreCache();
    this.transaction = new TransactionImpl(this, pmf);
  }

  // ------------------------------------------------------------
  // PersistenceManagerInternal
  // ------------------------------------------------------------

  public void assertIsOpen() {
    // Checked at the start of most public operations, through managed and assertActiveTransaction
    // among others.
    if (closed) {
      throw new JDOFatalUserException("The PersistenceManager is closed.");
    }
  }

  public StoreManager getStoreManager() {
    // Asked for once and kept, so all work of this manager uses the same store manager until
    // close.
    if (storeManager == null) {
      storeManager = pmf.getStoreManager(this);
    }
    return storeManager;
  }

  /**
   * The connector of the store manager, for the transaction.
   */
  Connector getConnector() {
    // Uses the user id and password this manager was created with.
    return getStoreManager().getConnector(userid, password);
  }

  /**
   * Returns the cached state manager of the id, or a new one with a hollow instance of pcClass.
   */
  public StateManagerInternal getStateManager(Object oid, Class pcClass) {
    // Converted first, so an id in external form finds the entry that was registered under the
    // internal one.
    Object internalOid = getInternalObjectId(oid);
    StateManagerInternal sm = (StateManagerInternal) stateManagers.get(internalOid);
    if (sm == null) {
      sm = new StateManagerImpl(this, internalOid, pcClass);
      // newInstance creates a hollow instance bound to sm; hereIsStateManager registers it as
      // persistent and clean, so the next lookup of the same id returns this state manager.
      hereIsStateManager(sm, JDOImplHelper.getInstance().newInstance(pcClass, sm, internalOid));
    }
    return sm;
  }

  public StateManagerInternal findStateManager(PersistenceCapable pc) {
    // A transient instance, or one of another manager, has no state manager here.
    if (pc.jdoGetPersistenceManager() != this) {
      return null;
    }
    Object oid = pc.jdoGetObjectId();
    // A persistent instance is found by its id in the map.
    if (oid != null) {
      return (StateManagerInternal) stateManagers.get(getInternalObjectId(oid));
    }
    // A transient transactional instance has no id, since getObjectId returns null without
    // PERSISTENT, so it is found by a linear scan of the transactional set.
    for (Iterator i = transactional.iterator(); i.hasNext(); ) {
      StateManagerInternal sm = (StateManagerInternal) i.next();
      if (sm.getObject() == pc) {
        return sm;
      }
    }
    return null;
  }

  public Class loadClass(String className, ClassLoader loader) throws ClassNotFoundException {
    // The class is initialized as it is loaded.
    return Class.forName(className, true, loader);
  }

  /**
   * Finds the root class whose object ids are of oidClass among the classes of the JDO model,
   * after reading the metadata files of oidClass's package, which usually declare them.
   */
  public Class loadPCClassForObjectIdClass(Class oidClass) throws ClassNotFoundException {
    try {
      JDOModel model = RuntimeJDOModelFactoryImpl.getInstance().getJDOModel(oidClass.getClassLoader());
      // The result is not used; the call is made for its effect on the model.
      model.getJDOClass(oidClass.getName());
      // The cast requires the model to be a JDOModelImpl; another implementation causes a
      // ClassCastException.
      JDOClass jdoClass = ((JDOModelImpl) model).getJDOClassForObjectIdClass(oidClass);
      if (jdoClass != null) {
        // The root class is loaded through the id class's loader.
        return loadClass(jdoClass.getPersistenceCapableRootClass().getName(), oidClass.getClassLoader());
      }
    }
    catch (JDOModelException e) {
      throw new ClassNotFoundException(oidClass.getName(), e);
    }
    // Reached when the model knows no class with ids of oidClass.
    throw new ClassNotFoundException("No persistence-capable class has object ids of " + oidClass.getName());
  }

  public Object getInternalObjectId(Object oid) {
    return getStoreManager().getInternalObjectId(oid, this);
  }

  /**
   * Enters a persistent state manager under its id; keeps the transactional state managers and
   * those with changes to flush.
   */
  public void register(StateManagerInternal sm, Object oid, boolean persistent, boolean dirty) {
    if (persistent) {
      // Only persistent state managers go into the map; transient transactional ones are tracked
      // by registerTransient alone.
      stateManagers.put(oid, sm);
    }
    // Recomputed on every call, so the transactional set follows the current state: a state
    // manager becoming hollow leaves it.
    if (sm.isTransactional(sm.getObject())) {
      transactional.add(sm);
    }
    else {
      transactional.remove(sm);
    }
    // Only adds; a state manager leaves the unflushed set through markAsFlushed, which setState
    // calls when there is nothing to write.
    if (dirty) {
      unflushed.add(sm);
    }
  }

  public void registerTransient(StateManagerInternal sm) {
    transactional.add(sm);
  }

  public void deregister(Object oid) {
    // If no state manager was entered under oid, remove returns null, and removing null from the
    // two sets changes nothing.
    Object sm = stateManagers.remove(oid);
    transactional.remove(sm);
    unflushed.remove(sm);
  }

  public void deregisterTransient(StateManagerInternal sm) {
    transactional.remove(sm);
  }

  public void replaceObjectId(Object oldOid, Object newOid) {
    // Re-keys the entry so that later lookups by the new id find the same state manager.
    stateManagers.put(newOid, stateManagers.remove(oldOid));
  }

  /**
   * Binds the instance to its new state manager and enters it under its id.
   */
  public void hereIsStateManager(StateManagerInternal sm, PersistenceCapable pc) {
    ((StateManagerImpl) sm).setObject(pc);
    // Registered as persistent with no changes to flush.
    register(sm, sm.getObjectId(pc), true, false);
  }

  public void markAsFlushed(StateManagerInternal sm) {
    unflushed.remove(sm);
  }

  boolean isFlushed(StateManagerInternal sm) {
    return !unflushed.contains(sm);
  }

  public boolean insideCommit() {
    return transaction.insideCommit();
  }

  public Object newSCOInstanceInternal(Class fieldType) {
    // The tracked date class is built through its constructor taking a long, with 0;
    // replaceSCOFields sets the real time afterwards.
    return newTrackedInstance(fieldType, new Class[] {long.class}, new Object[] {new Long(0)});
  }

  /**
   * Creates the tracked collection for a field of the declared type; collectionType is the type
   * of its elements, handed to the tracked class like the requests do.
   */
  public Collection newCollectionInstanceInternal(Class declaredFieldType, Class collectionType, boolean ordered,
    Integer initialCapacity, Float loadFactor, Collection initialValue, Comparator comparator) {
    // The tracked class must have a constructor taking a Class and a boolean; ordered,
    // initialCapacity, loadFactor and comparator are not used.
    Collection collection = (Collection) newTrackedInstance(declaredFieldType, new Class[] {Class.class, boolean.class},
      new Object[] {collectionType, Boolean.FALSE});
    if (initialValue != null) {
      // A null initial value leaves the collection empty.
      collection.addAll(initialValue);
    }
    return collection;
  }

  public Map newMapInstanceInternal(Class declaredFieldType, Class mapType, Class valueType, boolean ordered,
    Integer initialCapacity, Float loadFactor, Map initialValue, Comparator comparator) {
    // Map fields are refused in every case.
    throw new JDOUnsupportedOptionException("Map fields are not supported.");
  }

  public boolean isSupportedSCOType(Class fieldType) {
    // A type counts as supported exactly when the factory has a tracked class for it.
    return pmf.getTrackedClass(fieldType) != null;
  }

  /**
   * Makes the transient instances reachable from changed ones persistent, then flushes every
   * changed state manager through the store manager.
   */
  public void flush() {
    // Making a reachable instance persistent adds its state manager to unflushed, and its own
    // references must then be followed too, so passes repeat until one adds nothing. With dirty A
    // referring to transient B, and B to transient C: the first pass grows the set from 1 to 2,
    // the second from 2 to 3, and the third stays at 3 and ends the loop.
    int count;
    do {
      count = unflushed.size();
      // Iterates over a copy, because makePersistent adds to unflushed during the pass.
      for (Iterator i = new ArrayList(unflushed).iterator(); i.hasNext(); ) {
        ((StateManagerImpl) i.next()).makeReachablesPersistent();
      }
    } while (count != unflushed.size());
    // Passed a copy, since each state manager's flush calls markAsFlushed and removes itself from
    // unflushed while the store manager iterates.
    getStoreManager().flush(new ArrayList(unflushed).iterator(), this);
  }

  public PersistenceManager getCurrentWrapper() {
    // This manager is its own wrapper, so instances report this object as their
    // PersistenceManager.
    return this;
  }

  public ClassDescriptor getClassDescriptor(Class clazz) {
    return pmf.getClassDescriptor(clazz);
  }

  public Collection getInsertedInstances() {
    Collection inserted = new ArrayList();
    for (Iterator i = transactional.iterator(); i.hasNext(); ) {
      StateManagerInternal sm = (StateManagerInternal) i.next();
      // Only state managers with NEW set count, in the order they joined the transaction.
      if (sm.isNew(sm.getObject())) {
        inserted.add(sm.getObject());
      }
    }
    return inserted;
  }

  /**
   * The state transitions at the end of the transaction.
   */
  void afterCompletion(boolean commit) {
    // Both sets are copied and cleared first, because each state manager's afterCompletion calls
    // setState, which adds the state managers that stay transactional back into the freshly
    // cleared set.
    List sms = new ArrayList(transactional);
    transactional.clear();
    unflushed.clear();
    for (Iterator i = sms.iterator(); i.hasNext(); ) {
      ((StateManagerImpl) i.next()).afterCompletion(commit, transaction.getRetainValues(), transaction.getRestoreValues());
    }
  }

  // ------------------------------------------------------------
  // PersistenceManager
  // ------------------------------------------------------------

  public boolean isClosed() {
    return closed;
  }

  /**
   * Rolls back an active transaction, makes the managed instances transient and gives the store
   * manager back to the factory.
   */
  public void close() {
    // A second close does nothing.
    if (closed) {
      return;
    }
    if (transaction.isActive()) {
      // Rolled back first, so afterCompletion runs while the state managers are still registered.
      transaction.rollback();
    }
    // Union of persistent and transient transactional state managers, each visited once.
    Set sms = new LinkedHashSet(stateManagers.values());
    sms.addAll(transactional);
    for (Iterator i = sms.iterator(); i.hasNext(); ) {
      ((StateManagerImpl) i.next()).makeTransientOnClose();
    }
    stateManagers.clear();
    transactional.clear();
    unflushed.clear();
    // The store manager is given back only if one was taken.
    if (storeManager != null) {
      pmf.releaseStoreManager(this);
      storeManager = null;
    }
    // Set last; the calls above run with the manager still open.
    closed = true;
  }

  public Transaction currentTransaction() {
    return transaction;
  }

  public void evict(Object pc) {
    // Throws for an object that is not persistence-capable; does nothing for a transient one.
    StateManagerImpl sm = managed(pc);
    if (sm != null) {
      sm.evict();
    }
  }

  public void evictAll(Object[] pcs) {
    evictAll(Arrays.asList(pcs));
  }

  public void evictAll(Collection pcs) {
    for (Iterator i = pcs.iterator(); i.hasNext(); ) {
      evict(i.next());
    }
  }

  public void evictAll() {
    assertIsOpen();
    // Iterates over a copy, because eviction registers state managers again through setState; only
    // hollow and clean ones are changed.
    for (Iterator i = new ArrayList(stateManagers.values()).iterator(); i.hasNext(); ) {
      ((StateManagerImpl) i.next()).evict();
    }
  }

  public void refresh(Object pc) {
    StateManagerImpl sm = managed(pc);
    if (sm != null) {
      sm.refresh();
    }
  }

  public void refreshAll(Object[] pcs) {
    refreshAll(Arrays.asList(pcs));
  }

  public void refreshAll(Collection pcs) {
    for (Iterator i = pcs.iterator(); i.hasNext(); ) {
      refresh(i.next());
    }
  }

  public void refreshAll() {
    assertIsOpen();
    // Only instances in the transaction are refreshed.
    for (Iterator i = new ArrayList(transactional).iterator(); i.hasNext(); ) {
      ((StateManagerImpl) i.next()).refresh();
    }
  }

  public Query newQuery() {
    assertIsOpen();
    return new QueryImpl(this);
  }

  public Query newQuery(Object compiled) {
    assertIsOpen();
    // The compiled query must be a QueryImpl; any other type causes a ClassCastException.
    return new QueryImpl(this, (QueryImpl) compiled);
  }

  public Query newQuery(String language, Object query) {
    // Only JDOQL is accepted; the query object is passed on as a compiled query, so it must be a
    // QueryImpl.
    if (!"javax.jdo.query.JDOQL".equals(language)) {
      throw new JDOUserException("Query language " + language + " is not supported.");
    }
    return newQuery(query);
  }

  public Query newQuery(Class cls) {
    Query query = newQuery();
    query.setClass(cls);
    return query;
  }

  public Query newQuery(Extent cln) {
    // The candidate class is taken from the extent.
    Query query = newQuery(cln.getCandidateClass());
    query.setCandidates(cln);
    return query;
  }

  public Query newQuery(Class cls, Collection cln) {
    Query query = newQuery(cls);
    query.setCandidates(cln);
    return query;
  }

  public Query newQuery(Class cls, String filter) {
    Query query = newQuery(cls);
    query.setFilter(filter);
    return query;
  }

  public Query newQuery(Class cls, Collection cln, String filter) {
    Query query = newQuery(cls, cln);
    query.setFilter(filter);
    return query;
  }

  public Query newQuery(Extent cln, String filter) {
    Query query = newQuery(cln);
    query.setFilter(filter);
    return query;
  }

  public Extent getExtent(Class persistenceCapableClass, boolean subclasses) {
    assertIsOpen();
    return getStoreManager().getExtent(persistenceCapableClass, subclasses, this);
  }

  /**
   * An id not in the cache is looked up in the store for its class; with validate the instance's
   * default fetch group is read at once.
   */
  public Object getObjectById(Object oid, boolean validate) {
    assertIsOpen();
    StateManagerImpl sm = (StateManagerImpl) stateManagers.get(getInternalObjectId(oid));
    if (sm == null) {
      // A missing id gets a hollow state manager of the class the store reports for it; the row
      // itself is read only by validate or a later field access.
      sm = (StateManagerImpl) getStateManager(oid, getStoreManager().getPCClassForOid(getInternalObjectId(oid), this));
    }
    if (validate) {
      // validate acts only on a hollow instance and reads its default fetch group.
      sm.validate();
    }
    return sm.getObject();
  }

  public Object getObjectId(Object pc) {
    // A non-persistence-capable or transient object gets null instead of an exception.
    if (!(pc instanceof PersistenceCapable) || !((PersistenceCapable) pc).jdoIsPersistent()) {
      return null;
    }
    // Converts the instance's internal id to the external form.
    return getStoreManager().getExternalObjectId(((PersistenceCapable) pc).jdoGetObjectId(), (PersistenceCapable) pc);
  }

  public Object getTransactionalObjectId(Object pc) {
    // The transactional id is the same as the object id here.
    return getObjectId(pc);
  }

  public Object newObjectIdInstance(Class pcClass, String str) {
    assertIsOpen();
    return getStoreManager().newObjectIdInstance(pcClass, str);
  }

  public void makePersistent(Object pc) {
    // Requires an open manager and an active transaction.
    assertActiveTransaction();
    StateManagerImpl sm = managed(pc);
    if (sm == null) {
      // A transient instance is taken over by a new state manager; for a persistent one
      // makePersistent does nothing.
      sm = new StateManagerImpl(this, (PersistenceCapable) pc);
    }
    sm.makePersistent();
  }

  public void makePersistentAll(Object[] pcs) {
    makePersistentAll(Arrays.asList(pcs));
  }

  public void makePersistentAll(Collection pcs) {
    for (Iterator i = pcs.iterator(); i.hasNext(); ) {
      makePersistent(i.next());
    }
  }

  public void deletePersistent(Object pc) {
    assertActiveTransaction();
    StateManagerImpl sm = managed(pc);
    // A transient or transient-transactional instance is refused.
    if (sm == null || !sm.isPersistent(sm.getObject())) {
      throw new JDOUserException("The instance is not persistent.");
    }
    sm.deletePersistent();
  }

  public void deletePersistentAll(Object[] pcs) {
    deletePersistentAll(Arrays.asList(pcs));
  }

  public void deletePersistentAll(Collection pcs) {
    for (Iterator i = pcs.iterator(); i.hasNext(); ) {
      deletePersistent(i.next());
    }
  }

  public void makeTransient(Object pc) {
    StateManagerImpl sm = managed(pc);
    if (sm != null) {
      sm.makeTransient();
    }
  }

  public void makeTransientAll(Object[] pcs) {
    makeTransientAll(Arrays.asList(pcs));
  }

  public void makeTransientAll(Collection pcs) {
    for (Iterator i = pcs.iterator(); i.hasNext(); ) {
      makeTransient(i.next());
    }
  }

  public void makeTransactional(Object pc) {
    StateManagerImpl sm = managed(pc);
    if (sm == null) {
      // A transient instance gets a new state manager and becomes transient-clean.
      new StateManagerImpl(this, (PersistenceCapable) pc).makeTransientTransactional();
    }
    else {
      sm.makeTransactional();
    }
  }

  public void makeTransactionalAll(Object[] pcs) {
    makeTransactionalAll(Arrays.asList(pcs));
  }

  public void makeTransactionalAll(Collection pcs) {
    for (Iterator i = pcs.iterator(); i.hasNext(); ) {
      makeTransactional(i.next());
    }
  }

  public void makeNontransactional(Object pc) {
    StateManagerImpl sm = managed(pc);
    if (sm != null) {
      sm.makeNontransactional();
    }
  }

  public void makeNontransactionalAll(Object[] pcs) {
    makeNontransactionalAll(Arrays.asList(pcs));
  }

  public void makeNontransactionalAll(Collection pcs) {
    for (Iterator i = pcs.iterator(); i.hasNext(); ) {
      makeNontransactional(i.next());
    }
  }

  public void retrieve(Object pc) {
    StateManagerImpl sm = managed(pc);
    if (sm != null) {
      sm.retrieve();
    }
  }

  public void retrieveAll(Collection pcs) {
    for (Iterator i = pcs.iterator(); i.hasNext(); ) {
      retrieve(i.next());
    }
  }

  public void retrieveAll(Object[] pcs) {
    retrieveAll(Arrays.asList(pcs));
  }

  public void setUserObject(Object o) {
    userObject = o;
  }

  public Object getUserObject() {
    return userObject;
  }

  public PersistenceManagerFactory getPersistenceManagerFactory() {
    return pmf;
  }

  public Class getObjectIdClass(Class cls) {
    return pmf.getObjectIdClass(cls);
  }

  public void setMultithreaded(boolean flag) {
    // Only false is accepted; true always throws.
    if (flag) {
      throw new JDOUnsupportedOptionException("Multithreaded is not supported.");
    }
  }

  public boolean getMultithreaded() {
    return false;
  }

  public void setIgnoreCache(boolean flag) {
    ignoreCache = flag;
  }

  public boolean getIgnoreCache() {
    return ignoreCache;
  }

  // ------------------------------------------------------------
  // Helper methods
  // ------------------------------------------------------------

  private Object newTrackedInstance(Class fieldType, Class[] parameterTypes, Object[] arguments) {
    Class trackedClass = pmf.getTrackedClass(fieldType);
    try {
      // Any failure of the reflective construction is wrapped as a fatal internal error.
      return trackedClass.getConstructor(parameterTypes).newInstance(arguments);
    }
    catch (Exception e) {
      throw new JDOFatalInternalException("Cannot create an instance of " + trackedClass.getName(), e);
    }
  }

  private void assertActiveTransaction() {
    assertIsOpen();
    // Checks open before active, so a closed manager reports that first.
    if (!transaction.isActive()) {
      throw new JDOUserException("The transaction is not active.");
    }
  }

  /**
   * The state manager of a persistence-capable instance managed here, or null for a transient
   * one. An instance of another PersistenceManager is refused.
   */
  private StateManagerImpl managed(Object pc) {
    assertIsOpen();
    if (!(pc instanceof PersistenceCapable)) {
      throw new JDOUserException("The object is not persistence-capable: " + pc);
    }
    PersistenceManager other = ((PersistenceCapable) pc).jdoGetPersistenceManager();
    // A null manager means a transient instance, which is let through.
    if (other != null && other != this) {
      throw new JDOUserException("The instance is managed by another PersistenceManager.");
    }
    return (StateManagerImpl) findStateManager((PersistenceCapable) pc);
  }
}
