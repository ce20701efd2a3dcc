/*
 * Tracks one persistence-capable instance for a PersistenceManagerImpl as a bit set of state
 * flags. Three more bit sets, over field numbers, record which fields are loaded, which are dirty
 * and which have a before image. The instance calls back through the StateManager methods: reads
 * go through isLoaded and current, which fetch missing fields from the store manager, and writes
 * go through preWrite and setField, which move the state and mark the field dirty. Every state
 * change goes through setState, which reports it to the PersistenceManagerImpl so that its
 * transactional and unflushed sets stay in step. provide and replace temporarily point
 * fieldManager at a FieldManager, so the instance's jdoProvideFields and jdoReplaceFields copy
 * values out to it or in from it. flush writes through the store manager and then takes a new
 * before image; afterCompletion moves the state at the end of a transaction.
 */
package com.sap.jdo.common;

import com.sap.jdo.FieldManager;
import com.sap.jdo.SAPJDOImplHelper;
import com.sap.jdo.SCO;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.StoreManager;
import com.sap.jdo.common.query.util.type.SimpleFieldManager;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.jdo.InstanceCallbacks;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Manages one persistence-capable instance for a PersistenceManagerImpl through the JDO 1.0 life
 * cycle. It loads missing fields through the store manager when they are read, keeps the values
 * last read from or written to the store as before image, and writes the changes at flush.
 * <p>
 * The state is a combination of the bits PERSISTENT, TRANSACTIONAL, DIRTY, NEW and DELETED; a
 * transient instance has no state manager. HOLLOW stands for hollow and persistent-nontransactional
 * alike: which fields hold values is kept in the loaded set. Key fields, and fields the instance
 * reads without asking (no CHECK_READ or MEDIATE_READ flag), are always loaded.
 */
public class StateManagerImpl implements StateManagerInternal {

  private static final int PERSISTENT = 1;
  private static final int TRANSACTIONAL = 2;
  private static final int DIRTY = 4;
  private static final int NEW = 8;
  private static final int DELETED = 16;

  /**
   * Composite states as sums of bits: HOLLOW is 1, P_CLEAN 3, P_DIRTY 7, P_NEW 15, T_CLEAN 2 and
   * T_DIRTY 6.
   */
  private static final int HOLLOW = PERSISTENT;
  private static final int P_CLEAN = PERSISTENT | TRANSACTIONAL;
  private static final int P_DIRTY = P_CLEAN | DIRTY;
  private static final int P_NEW = P_DIRTY | NEW;
  private static final int T_CLEAN = TRANSACTIONAL;
  private static final int T_DIRTY = TRANSACTIONAL | DIRTY;

  private final PersistenceManagerImpl pm;

  private PersistenceCapable pc;

  private final Class pcClass;

  /**
   * The internal id; null for a taken-over transient instance until makePersistent asks the store
   * manager for one.
   */
  private Object oid;

  /**
   * Stays 0 for a taken-over instance until makePersistent or makeTransientTransactional sets it.
   */
  private int state;

  /**
   * Indexed by absolute field number, like all the bit sets.
   */
  private final Class[] types;

  private final BitSet keys = new BitSet();

  /**
   * Fields with CHECK_READ; loadDefaultFetchGroup fetches all of them together.
   */
  private final BitSet defaultFetchGroup = new BitSet();

  /**
   * Not final because unload replaces it with a fresh copy of keys.
   */
  private BitSet loaded;

  /**
   * Fields changed since the last flush; flush, unload and afterCompletion clear it.
   */
  private final BitSet dirty = new BitSet();

  /**
   * Values last read from or written to the store; forgetImage replaces it with a new, empty
   * object.
   */
  private SimpleFieldManager before = new SimpleFieldManager();

  /**
   * Which fields of before hold a value; provideFields with beforeImage hands out only these.
   */
  private final BitSet imaged = new BitSet();

  /**
   * Target of the provided and source of the replacing callbacks of the instance.
   */
  private FieldManager fieldManager;

  /**
   * Set once the row is inserted, so a later flush in the same transaction updates or deletes
   * instead of inserting again; afterCompletion resets it.
   */
  private boolean inserted = false;

  /**
   * Set by detach and never cleared; from then on replacingFlags grants direct access, and
   * makeDirty and trackUpdates ignore changes.
   */
  private boolean detached = false;

  private StateManagerImpl(PersistenceManagerImpl pm, Class pcClass) {
    this.pm = pm;
    this.pcClass = pcClass;
    byte[] flags = SAPJDOImplHelper.getInstance().getAllFieldFlags(pcClass);
    types = SAPJDOImplHelper.getInstance().getAllFieldTypes(pcClass);
    for (int i = 0; i < flags.length; i++) {
      // A field with neither flag is read by the instance itself and is always loaded; CHECK_READ
      // also puts it in the default fetch group; MEDIATE_READ alone leaves it in neither, so it is
      // fetched by itself on first read.
      if ((flags[i] & (PersistenceCapable.CHECK_READ | PersistenceCapable.MEDIATE_READ)) == 0) {
        keys.set(i);
      }
      if ((flags[i] & PersistenceCapable.CHECK_READ) != 0) {
        defaultFetchGroup.set(i);
      }
    }
    // A fresh state manager has only the always-loaded fields.
    loaded = (BitSet) keys.clone();
  }

  /**
   * For a hollow instance of the id; the instance is given by setObject.
   */
  StateManagerImpl(PersistenceManagerImpl pm, Object oid, Class pcClass) {
    this(pm, pcClass);
    this.oid = oid;
    // The instance is set afterwards through setObject by the PersistenceManagerImpl.
    state = HOLLOW;
  }

  /**
   * Takes over a transient instance, all of whose fields count as loaded.
   */
  StateManagerImpl(PersistenceManagerImpl pm, PersistenceCapable pc) {
    this(pm, pc.getClass());
    this.pc = pc;
    // A transient instance holds its own values, so every field from 0 to types.length - 1 counts
    // as loaded.
    loaded.set(0, types.length);
    pc.jdoReplaceStateManager(this);
    // jdoReplaceFlags asks replacingFlags, which gives LOAD_REQUIRED while not detached, so the
    // instance mediates its reads through this state manager.
    pc.jdoReplaceFlags();
  }

  void setObject(PersistenceCapable pc) {
    this.pc = pc;
  }

  // ------------------------------------------------------------
  // Life cycle, called by the PersistenceManagerImpl
  // ------------------------------------------------------------

  void makePersistent() {
    // An instance that is already persistent is left unchanged.
    if ((state & PERSISTENT) == 0) {
      oid = pm.getStoreManager().createObjectId(this, pm);
      // A before image taken while transient does not describe any stored row, so it is dropped.
      forgetImage();
      // P_NEW includes DIRTY, so setState enters the state manager for flushing.
      setState(P_NEW);
    }
  }

  void makeTransientTransactional() {
    setState(T_CLEAN);
  }

  void deletePersistent() {
    if ((state & DELETED) == 0) {
      // A hollow instance first joins the transaction, so its deletion is tracked.
      if (state == HOLLOW) {
        toTransactional();
      }
      if (pc instanceof InstanceCallbacks) {
        ((InstanceCallbacks) pc).jdoPreDelete();
      }
      // From P_CLEAN, 3, this gives 3 | 16 | 4 = 23.
      setState(state | DELETED | DIRTY);
    }
  }

  void evict() {
    // Dirty, new, deleted and transient instances are not evicted.
    if (state == HOLLOW || state == P_CLEAN) {
      toHollow();
    }
  }

  /**
   * Reads the default fetch group again; a dirty instance loses its changes.
   */
  void refresh() {
    // Only persistent instances that are neither new nor deleted are refreshed.
    if ((state & PERSISTENT) != 0 && (state & (NEW | DELETED)) == 0) {
      unload();
      if (state == P_DIRTY) {
        // A dirty instance stays in a datastore transaction as P_CLEAN; otherwise it becomes
        // hollow.
        setState(datastoreTransaction() ? P_CLEAN : HOLLOW);
      }
      loadDefaultFetchGroup();
    }
  }

  void retrieve() {
    preRead();
    loadDefaultFetchGroup();
    BitSet rest = (BitSet) keys.clone();
    // rest is every non-key field not loaded yet: with 5 fields, keys {0} and loaded {0, 1, 2},
    // the flip gives {1, 2, 3, 4} and andNot leaves {3, 4}.
    rest.flip(0, types.length);
    rest.andNot(loaded);
    if (!rest.isEmpty()) {
      fetch(fields(rest));
    }
  }

  /**
   * An instance still outside a transaction after preRead may hold values read earlier, so its
   * row is checked in the store first.
   */
  void validate() {
    if (state == HOLLOW) {
      preRead();
      // Checked again because preRead moves the instance to P_CLEAN in a datastore transaction.
      if (state == HOLLOW) {
        // Verifies by the key fields alone, with no dirty fields.
        pm.getStoreManager().verifyFields(keys, new BitSet(), this);
      }
      loadDefaultFetchGroup();
    }
  }

  void makeTransient() {
    if ((state & PERSISTENT) != 0) {
      if ((state & DIRTY) != 0) {
        throw new JDOUserException("A dirty instance cannot be made transient.");
      }
      // Detached before deregistering, so the instance no longer calls back here.
      detach();
      pm.deregister(oid);
    }
  }

  void makeTransientOnClose() {
    // Not deregistered; close clears all the PersistenceManagerImpl's collections itself.
    detach();
  }

  void makeTransactional() {
    // Only a hollow instance changes; others are already transactional or are transient.
    if (state == HOLLOW) {
      if (!pm.currentTransaction().isActive()) {
        throw new JDOUserException("The transaction is not active.");
      }
      toTransactional();
    }
  }

  void makeNontransactional() {
    if ((state & DIRTY) != 0) {
      throw new JDOUserException("A dirty instance cannot be made nontransactional.");
    }
    // A clean persistent instance leaves the transaction and keeps its loaded values.
    if (state == P_CLEAN) {
      setState(HOLLOW);
    }
    else if (state == T_CLEAN) {
      // A transient-clean instance is let go entirely.
      detach();
      pm.deregisterTransient(this);
    }
  }

  /**
   * At commit deleted instances become transient and the others hollow, or keep their values
   * with RetainValues. At rollback new instances become transient and the others hollow, or get
   * their before image back with RestoreValues.
   */
  void afterCompletion(boolean commit, boolean retainValues, boolean restoreValues) {
    inserted = false;
    if (!commit) {
      // At rollback the deletion is undone, so a deleted persistent instance is treated like any
      // other, while a deleted new one still has NEW.
      state &= ~DELETED;
    }
    if ((state & PERSISTENT) == 0) {
      // Only a changed transient instance at rollback gets its before image back; at commit it
      // keeps its current values.
      if (!commit && state == T_DIRTY) {
        restore();
      }
      forgetImage();
      dirty.clear();
      setState(T_CLEAN);
    }
    else if ((state & (commit ? DELETED : NEW)) != 0) {
      detach();
      pm.deregister(oid);
    }
    else if (commit ? retainValues : restoreValues) {
      if (!commit) {
        restore();
      }
      dirty.clear();
      setState(HOLLOW);
    }
    else {
      toHollow();
    }
  }

  /**
   * Makes the transient instances persistent that the fields of this new or changed instance
   * reference, directly or in a collection.
   */
  void makeReachablesPersistent() {
    // Only PERSISTENT and DIRTY without DELETED pass: P_DIRTY 7 and P_NEW 15 both mask to 5,
    // deleted 23 masks to 21.
    if ((state & (PERSISTENT | DIRTY | DELETED)) == (PERSISTENT | DIRTY)) {
      // Only loaded fields are looked at, so the check does not trigger a fetch.
      int[] fields = fields(loaded);
      SimpleFieldManager values = values(fields);
      for (int i = 0; i < fields.length; i++) {
        Object value = values.fetchObjectField(fields[i]);
        // A single value is wrapped so one loop serves both cases; a null value is skipped by the
        // instanceof test below.
        Iterator it = value instanceof Collection ? ((Collection) value).iterator() : Collections.singleton(value).iterator();
        while (it.hasNext()) {
          Object o = it.next();
          // Instances of any manager, this one included, are left alone; only unmanaged ones are
          // made persistent.
          if (o instanceof PersistenceCapable && ((PersistenceCapable) o).jdoGetPersistenceManager() == null) {
            pm.makePersistent(o);
          }
        }
      }
    }
  }

  // ------------------------------------------------------------
  // StateManagerInternal
  // ------------------------------------------------------------

  public PersistenceCapable getObject() {
    return pc;
  }

  public Class getPCClass() {
    return pcClass;
  }

  public Object getExternalObjectId() {
    // The external form is computed from the internal id on every call.
    return pm.getStoreManager().getExternalObjectId(oid, pc);
  }

  public void provideField(int fieldNumber, FieldManager fieldManager, boolean beforeImage) {
    provideFields(new int[] {fieldNumber}, fieldManager, beforeImage);
  }

  public void provideFields(int[] fieldNumbers, FieldManager fieldManager, boolean beforeImage) {
    // A null field list does nothing.
    if (fieldNumbers == null) {
      return;
    }
    if (!beforeImage) {
      provide(fieldNumbers, fieldManager);
      return;
    }
    for (int i = 0; i < fieldNumbers.length; i++) {
      // A field without a before image is skipped, so the field manager receives nothing for it.
      if (imaged.get(fieldNumbers[i])) {
        copy(before, fieldManager, fieldNumbers[i]);
      }
    }
  }

  /**
   * Only fields not loaded yet are replaced; the others keep the values of this instance.
   */
  public void replaceFields(int[] fieldNumbers, FieldManager fieldManager) {
    if (fieldNumbers == null) {
      return;
    }
    // In a datastore transaction a hollow instance joins first; toTransactional unloads, so the
    // store values replace the earlier ones.
    if (state == HOLLOW && datastoreTransaction()) {
      toTransactional();
    }
    BitSet replaced = new BitSet();
    for (int i = 0; i < fieldNumbers.length; i++) {
      // Fields already loaded keep their values, so pending changes are not overwritten by store
      // values.
      if (!loaded.get(fieldNumbers[i])) {
        replaced.set(fieldNumbers[i]);
      }
    }
    replace(fields(replaced), fieldManager);
    loaded.or(replaced);
    // The fields just read become the before image.
    takeImage(replaced);
  }

  /**
   * Before a second class object in the field changes, its before image is copied.
   */
  public void makeDirty(int fieldNumber) {
    if (!detached && preWrite()) {
      Object value = values(new int[] {fieldNumber}).fetchObjectField(fieldNumber);
      // Copied only while the image shares the object with the field, since the in-place change
      // would otherwise alter the image too; afterwards before holds the copy, so a later change
      // does not copy again.
      if (value != null && imaged.get(fieldNumber) && before.fetchObjectField(fieldNumber) == value) {
        before.storeObjectField(fieldNumber, copy(value));
      }
      markDirty(fieldNumber);
    }
  }

  public void trackUpdates(int fieldNumber, SCO sco) {
    // Only an instance already made dirty, by makeDirty, records the change.
    if (!detached && (state & DIRTY) != 0) {
      markDirty(fieldNumber);
    }
  }

  /**
   * Puts tracked second class objects, owned by this state manager, into the fields that hold
   * plain collections or dates, or those of another owner.
   */
  public void replaceSCOFields() {
    // Deleted instances keep their field values as they are.
    if ((state & DELETED) != 0) {
      return;
    }
    int[] fields = fields(loaded);
    SimpleFieldManager values = values(fields);
    for (int i = 0; i < fields.length; i++) {
      int field = fields[i];
      Object value = values.fetchObjectField(field);
      // Null values and types without a tracked class are left as they are.
      if (value == null || !pm.isSupportedSCOType(types[field])) {
        continue;
      }
      if (value instanceof SCO) {
        ((SCO) value).setOwner(this, field);
        // A second class object that reports this instance as its owner after setOwner stays; any
        // other is replaced by a new tracked copy.
        if (((SCO) value).getOwner() == pc) {
          continue;
        }
      }
      Object sco;
      if (value instanceof Collection) {
        // A field without a declared element type gets Object.
        Class elementType = SAPJDOImplHelper.getInstance().getAllFieldElementTypes(pcClass)[field];
        sco = pm.newCollectionInstanceInternal(types[field], elementType == null ? Object.class : elementType,
          false, null, null, (Collection) value, null);
      }
      else {
        sco = pm.newSCOInstanceInternal(types[field]);
        ((java.util.Date) sco).setTime(((java.util.Date) value).getTime());
        // setTime on a Timestamp keeps only millisecond precision, so the nanoseconds are copied
        // after it.
        if (sco instanceof java.sql.Timestamp) {
          ((java.sql.Timestamp) sco).setNanos(((java.sql.Timestamp) value).getNanos());
        }
      }
      SimpleFieldManager replacement = new SimpleFieldManager();
      replacement.storeObjectField(field, sco);
      // Replacing the field passes the new object through replacingObjectField, which makes this
      // state manager its owner.
      replace(new int[] {field}, replacement);
    }
  }

  public void preStore() {
    // Called for dirty instances that are not deleted, and only if they implement
    // InstanceCallbacks.
    if ((state & (DIRTY | DELETED)) == DIRTY && pc instanceof InstanceCallbacks) {
      ((InstanceCallbacks) pc).jdoPreStore();
    }
  }

  /**
   * Inserts a new instance, updates the changed fields of a dirty one, deletes a deleted one and
   * verifies a clean one (only those of an optimistic transaction are flushed). In an optimistic
   * transaction a deleted instance read from the store is verified before it is deleted.
   */
  public void flush(StoreManager storeManager) {
    if ((state & DELETED) != 0) {
      if ((state & NEW) == 0 && pm.currentTransaction().getOptimistic()) {
        storeManager.verifyFields(loaded, dirty, this);
      }
      // A new instance that was never inserted has no row, so nothing is deleted.
      if ((state & NEW) == 0 || inserted) {
        storeManager.delete(loaded, dirty, this);
      }
    }
    else if ((state & NEW) != 0 && !inserted) {
      storeManager.insert(loaded, dirty, this);
      inserted = true;
    }
    else if ((state & DIRTY) != 0) {
      // An instance stays dirty after a flush; when a second flush in the same transaction finds
      // no newly changed fields, no update is sent.
      if (!dirty.isEmpty()) {
        storeManager.update(loaded, dirty, this);
      }
    }
    else {
      // Reached only by clean instances, which setState enters for flushing only in an optimistic
      // transaction.
      storeManager.verifyFields(loaded, dirty, this);
    }
    // Cleared so that a later flush sends only the later changes.
    dirty.clear();
    if ((state & DELETED) == 0) {
      // After a write the loaded values match the store, so they become the before image.
      takeImage(loaded);
    }
    pm.markAsFlushed(this);
  }

  public boolean isFlushed() {
    return pm.isFlushed(this);
  }

  // ------------------------------------------------------------
  // StateManager
  // ------------------------------------------------------------

  public byte replacingFlags(PersistenceCapable pc) {
    // LOAD_REQUIRED makes the instance ask this state manager before reading mediated fields; once
    // detached, it reads and writes directly.
    return detached ? PersistenceCapable.READ_WRITE_OK : PersistenceCapable.LOAD_REQUIRED;
  }

  public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
    // Any replacement the instance asks for is accepted.
    return sm;
  }

  public boolean isDirty(PersistenceCapable pc) {
    return (state & DIRTY) != 0;
  }

  public boolean isTransactional(PersistenceCapable pc) {
    return (state & TRANSACTIONAL) != 0;
  }

  public boolean isPersistent(PersistenceCapable pc) {
    return (state & PERSISTENT) != 0;
  }

  public boolean isNew(PersistenceCapable pc) {
    return (state & NEW) != 0;
  }

  public boolean isDeleted(PersistenceCapable pc) {
    return (state & DELETED) != 0;
  }

  public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
    return pm.getCurrentWrapper();
  }

  public void makeDirty(PersistenceCapable pc, String fieldName) {
    JDOImplHelper helper = JDOImplHelper.getInstance();
    // Walks from the instance's class up through its persistence-capable superclasses until the
    // name is found; an unknown name changes nothing.
    for (Class cls = pcClass; cls != null; cls = helper.getPersistenceCapableSuperclass(cls)) {
      String[] names = helper.getFieldNames(cls);
      int i = Arrays.asList(names).indexOf(fieldName);
      if (i >= 0) {
        // Inherited fields come first: a class with 5 fields in all and 2 of its own places its
        // own field at index 1 at 5 - 2 + 1 = 4.
        makeDirty(SAPJDOImplHelper.getInstance().getAllFieldFlags(cls).length - names.length + i);
        return;
      }
    }
  }

  public Object getObjectId(PersistenceCapable pc) {
    // Only a persistent instance has an id.
    return (state & PERSISTENT) != 0 ? oid : null;
  }

  public Object getTransactionalObjectId(PersistenceCapable pc) {
    return getObjectId(pc);
  }

  /**
   * Loads a missing field, so the instance can always read its own.
   */
  public boolean isLoaded(PersistenceCapable pc, int field) {
    // Throws for a deleted instance, or for a hollow one read outside a transaction without
    // NontransactionalRead.
    preRead();
    if (!loaded.get(field)) {
      if (defaultFetchGroup.get(field)) {
        loadDefaultFetchGroup();
      }
      else {
        fetch(new int[] {field});
      }
    }
    // Always true, since the field has been loaded by now.
    return true;
  }

  public void preSerialize(PersistenceCapable pc) {
    if ((state & PERSISTENT) != 0) {
      // A persistent instance loads all its fields before serialization; a transient one has them
      // already.
      retrieve();
    }
  }

  public boolean getBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
    // The currentValue argument is ignored; the value comes from current, which loads the field
    // first.
    return current(field).fetchBooleanField(field);
  }

  public char getCharField(PersistenceCapable pc, int field, char currentValue) {
    return current(field).fetchCharField(field);
  }

  public byte getByteField(PersistenceCapable pc, int field, byte currentValue) {
    return current(field).fetchByteField(field);
  }

  public short getShortField(PersistenceCapable pc, int field, short currentValue) {
    return current(field).fetchShortField(field);
  }

  public int getIntField(PersistenceCapable pc, int field, int currentValue) {
    return current(field).fetchIntField(field);
  }

  public long getLongField(PersistenceCapable pc, int field, long currentValue) {
    return current(field).fetchLongField(field);
  }

  public float getFloatField(PersistenceCapable pc, int field, float currentValue) {
    return current(field).fetchFloatField(field);
  }

  public double getDoubleField(PersistenceCapable pc, int field, double currentValue) {
    return current(field).fetchDoubleField(field);
  }

  public String getStringField(PersistenceCapable pc, int field, String currentValue) {
    return current(field).fetchStringField(field);
  }

  public Object getObjectField(PersistenceCapable pc, int field, Object currentValue) {
    return current(field).fetchObjectField(field);
  }

  public void setBooleanField(PersistenceCapable pc, int field, boolean currentValue, boolean newValue) {
    // Boxed because setField passes every value through storeObjectField.
    setField(field, Boolean.valueOf(newValue));
  }

  public void setCharField(PersistenceCapable pc, int field, char currentValue, char newValue) {
    setField(field, new Character(newValue));
  }

  public void setByteField(PersistenceCapable pc, int field, byte currentValue, byte newValue) {
    setField(field, new Byte(newValue));
  }

  public void setShortField(PersistenceCapable pc, int field, short currentValue, short newValue) {
    setField(field, new Short(newValue));
  }

  public void setIntField(PersistenceCapable pc, int field, int currentValue, int newValue) {
    setField(field, new Integer(newValue));
  }

  public void setLongField(PersistenceCapable pc, int field, long currentValue, long newValue) {
    setField(field, new Long(newValue));
  }

  public void setFloatField(PersistenceCapable pc, int field, float currentValue, float newValue) {
    setField(field, new Float(newValue));
  }

  public void setDoubleField(PersistenceCapable pc, int field, double currentValue, double newValue) {
    setField(field, new Double(newValue));
  }

  public void setStringField(PersistenceCapable pc, int field, String currentValue, String newValue) {
    setField(field, newValue);
  }

  /**
   * A second class object that leaves the field no longer reports its changes here.
   */
  public void setObjectField(PersistenceCapable pc, int field, Object currentValue, Object newValue) {
    // Only a different value releases the old owner; writing the same object again keeps it
    // attached.
    if (currentValue instanceof SCO && currentValue != newValue) {
      ((SCO) currentValue).unsetOwner(this, field);
    }
    setField(field, newValue);
  }

  public void providedBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
    // fieldManager is the target set by provide while jdoProvideFields runs.
    fieldManager.storeBooleanField(field, currentValue);
  }

  public void providedCharField(PersistenceCapable pc, int field, char currentValue) {
    fieldManager.storeCharField(field, currentValue);
  }

  public void providedByteField(PersistenceCapable pc, int field, byte currentValue) {
    fieldManager.storeByteField(field, currentValue);
  }

  public void providedShortField(PersistenceCapable pc, int field, short currentValue) {
    fieldManager.storeShortField(field, currentValue);
  }

  public void providedIntField(PersistenceCapable pc, int field, int currentValue) {
    fieldManager.storeIntField(field, currentValue);
  }

  public void providedLongField(PersistenceCapable pc, int field, long currentValue) {
    fieldManager.storeLongField(field, currentValue);
  }

  public void providedFloatField(PersistenceCapable pc, int field, float currentValue) {
    fieldManager.storeFloatField(field, currentValue);
  }

  public void providedDoubleField(PersistenceCapable pc, int field, double currentValue) {
    fieldManager.storeDoubleField(field, currentValue);
  }

  public void providedStringField(PersistenceCapable pc, int field, String currentValue) {
    fieldManager.storeStringField(field, currentValue);
  }

  public void providedObjectField(PersistenceCapable pc, int field, Object currentValue) {
    fieldManager.storeObjectField(field, currentValue);
  }

  public boolean replacingBooleanField(PersistenceCapable pc, int field) {
    // fieldManager is the source set by replace while jdoReplaceFields runs.
    return fieldManager.fetchBooleanField(field);
  }

  public char replacingCharField(PersistenceCapable pc, int field) {
    return fieldManager.fetchCharField(field);
  }

  public byte replacingByteField(PersistenceCapable pc, int field) {
    return fieldManager.fetchByteField(field);
  }

  public short replacingShortField(PersistenceCapable pc, int field) {
    return fieldManager.fetchShortField(field);
  }

  public int replacingIntField(PersistenceCapable pc, int field) {
    return fieldManager.fetchIntField(field);
  }

  public long replacingLongField(PersistenceCapable pc, int field) {
    return fieldManager.fetchLongField(field);
  }

  public float replacingFloatField(PersistenceCapable pc, int field) {
    return fieldManager.fetchFloatField(field);
  }

  public double replacingDoubleField(PersistenceCapable pc, int field) {
    return fieldManager.fetchDoubleField(field);
  }

  public String replacingStringField(PersistenceCapable pc, int field) {
    return fieldManager.fetchStringField(field);
  }

  /**
   * A second class object put into a field reports its changes to this state manager.
   */
  public Object replacingObjectField(PersistenceCapable pc, int field) {
    Object value = fieldManager.fetchObjectField(field);
    if (value instanceof SCO) {
      ((SCO) value).setOwner(this, field);
    }
    return value;
  }

  // ------------------------------------------------------------
  // Helper methods
  // ------------------------------------------------------------

  /**
   * Enters the state; a persistent state manager with changes to write is to be flushed.
   */
  private void setState(int newState) {
    state = newState;
    if ((state & PERSISTENT) == 0) {
      pm.registerTransient(this);
      return;
    }
    // Dirty instances are flushed; so are clean persistent ones in an optimistic transaction,
    // where flush verifies them. P_CLEAN in a datastore transaction and HOLLOW are marked as
    // flushed.
    boolean toFlush = (state & DIRTY) != 0 || (state == P_CLEAN && pm.currentTransaction().getOptimistic());
    pm.register(this, oid, true, toFlush);
    if (!toFlush) {
      pm.markAsFlushed(this);
    }
  }

  private boolean datastoreTransaction() {
    Transaction tx = pm.currentTransaction();
    // True only inside an active, non-optimistic transaction.
    return tx.isActive() && !tx.getOptimistic();
  }

  /**
   * A hollow or nontransactional instance joins the transaction; in a datastore transaction the
   * values read before it are dropped.
   */
  private void toTransactional() {
    // A datastore transaction drops the values read before and reads them again; an optimistic one
    // keeps them.
    if (!pm.currentTransaction().getOptimistic()) {
      unload();
    }
    setState(P_CLEAN);
  }

  private void preRead() {
    if ((state & DELETED) != 0) {
      throw new JDOUserException("The instance is deleted.");
    }
    // Outside a transaction a hollow instance may be read only with NontransactionalRead; inside
    // an optimistic transaction it stays hollow.
    if (state == HOLLOW) {
      Transaction tx = pm.currentTransaction();
      if (datastoreTransaction()) {
        toTransactional();
      }
      else if (!tx.isActive() && !tx.getNontransactionalRead()) {
        throw new JDOUserException("Nontransactional read is not enabled.");
      }
    }
  }

  /**
   * Returns false when the change is not tracked: a write outside a transaction.
   */
  private boolean preWrite() {
    if ((state & DELETED) != 0) {
      throw new JDOUserException("The instance is deleted.");
    }
    Transaction tx = pm.currentTransaction();
    // Outside a transaction a transient instance may always be written and a persistent one only
    // with NontransactionalWrite; the write is then not tracked.
    if (!tx.isActive()) {
      if ((state & PERSISTENT) != 0 && !tx.getNontransactionalWrite()) {
        throw new JDOUserException("Nontransactional write is not enabled.");
      }
      return false;
    }
    if (state == HOLLOW) {
      toTransactional();
    }
    if (state == P_CLEAN) {
      // The default fetch group is read while the instance is still clean, before it becomes
      // dirty.
      loadDefaultFetchGroup();
      setState(P_DIRTY);
    }
    else if (state == T_CLEAN) {
      // The current values become the before image, so a rollback can restore them.
      takeImage(loaded);
      setState(T_DIRTY);
    }
    return true;
  }

  /**
   * A persistent field not loaded yet is read first, so that its before image is known.
   */
  private void setField(int field, Object value) {
    boolean tracked = preWrite();
    // An untracked write, or a write to a transient field, needs no fetch.
    if (tracked && !loaded.get(field) && (state & PERSISTENT) != 0) {
      fetch(new int[] {field});
    }
    SimpleFieldManager newValue = new SimpleFieldManager();
    newValue.storeObjectField(field, value);
    replace(new int[] {field}, newValue);
    // The field counts as loaded even when the write is not tracked.
    loaded.set(field);
    if (tracked) {
      markDirty(field);
    }
  }

  private void markDirty(int field) {
    dirty.set(field);
    // Goes through setState so the PersistenceManagerImpl enters the state manager for flushing.
    setState(state | DIRTY);
  }

  private SimpleFieldManager current(int field) {
    // Loads the field if needed, then takes its value from the instance.
    isLoaded(pc, field);
    return values(new int[] {field});
  }

  private void loadDefaultFetchGroup() {
    BitSet missing = (BitSet) defaultFetchGroup.clone();
    missing.andNot(loaded);
    // jdoPostLoad is called only when something was actually fetched.
    if (!missing.isEmpty()) {
      fetch(fields(missing));
      if (pc instanceof InstanceCallbacks) {
        ((InstanceCallbacks) pc).jdoPostLoad();
      }
    }
  }

  private void fetch(int[] fields) {
    // The store manager fills the fields; they are then marked as loaded.
    pm.getStoreManager().fetch(this, fields);
    for (int i = 0; i < fields.length; i++) {
      loaded.set(fields[i]);
    }
  }

  private void unload() {
    // Only the always-loaded fields stay loaded.
    loaded = (BitSet) keys.clone();
    dirty.clear();
    forgetImage();
  }

  private void forgetImage() {
    // A new object, so values held in the old image are dropped with it.
    before = new SimpleFieldManager();
    imaged.clear();
  }

  private void takeImage(BitSet fields) {
    // Values are copied out of the instance into before.
    provide(fields(fields), before);
    imaged.or(fields);
  }

  /**
   * Puts the before image back; changed fields without one are no longer loaded.
   */
  private void restore() {
    // With imaged {1, 2}, dirty {2, 3} and loaded {0, 1, 2, 3}: fields 1 and 2 are restored,
    // loaded becomes {0, 1} and then {0, 1, 2}, and field 3 is read again on next access.
    replace(fields(imaged), before);
    loaded.andNot(dirty);
    loaded.or(imaged);
  }

  /**
   * Clears the loaded fields after the jdoPreClear callback, and forgets them.
   */
  private void toHollow() {
    if (pc instanceof InstanceCallbacks) {
      ((InstanceCallbacks) pc).jdoPreClear();
    }
    BitSet cleared = (BitSet) loaded.clone();
    // Always-loaded fields keep their values.
    cleared.andNot(keys);
    int[] fields = fields(cleared);
    SimpleFieldManager values = values(fields);
    for (int i = 0; i < fields.length; i++) {
      // Second class objects that are cleared stop reporting their changes here.
      if (values.fetchObjectField(fields[i]) instanceof SCO) {
        ((SCO) values.fetchObjectField(fields[i])).unsetOwner(this, fields[i]);
      }
    }
    // The cleared fields are replaced from an empty field manager.
    replace(fields, new SimpleFieldManager());
    unload();
    setState(HOLLOW);
  }

  private void detach() {
    // Set before jdoReplaceFlags, so replacingFlags already grants direct access.
    detached = true;
    pc.jdoReplaceFlags();
    pc.jdoReplaceStateManager(null);
  }

  private void provide(int[] fields, FieldManager fm) {
    // The previous field manager is put back even on failure, so a nested provide or replace
    // leaves the outer one in place.
    FieldManager previous = fieldManager;
    fieldManager = fm;
    try {
      pc.jdoProvideFields(fields);
    }
    finally {
      fieldManager = previous;
    }
  }

  private void replace(int[] fields, FieldManager fm) {
    FieldManager previous = fieldManager;
    fieldManager = fm;
    try {
      pc.jdoReplaceFields(fields);
    }
    finally {
      fieldManager = previous;
    }
  }

  private SimpleFieldManager values(int[] fields) {
    SimpleFieldManager values = new SimpleFieldManager();
    provide(fields, values);
    return values;
  }

  private static int[] fields(BitSet set) {
    // The set bits as field numbers in ascending order.
    return set.stream().toArray();
  }

  /**
   * Hands one field from one field manager to another, by the field's type.
   */
  private void copy(FieldManager from, FieldManager to, int field) {
    // The field's type chooses the typed fetch and store pair; any other type goes through the
    // object pair.
    Class type = types[field];
    if (type == boolean.class) to.storeBooleanField(field, from.fetchBooleanField(field));
    else if (type == char.class) to.storeCharField(field, from.fetchCharField(field));
    else if (type == byte.class) to.storeByteField(field, from.fetchByteField(field));
    else if (type == short.class) to.storeShortField(field, from.fetchShortField(field));
    else if (type == int.class) to.storeIntField(field, from.fetchIntField(field));
    else if (type == long.class) to.storeLongField(field, from.fetchLongField(field));
    else if (type == float.class) to.storeFloatField(field, from.fetchFloatField(field));
    else if (type == double.class) to.storeDoubleField(field, from.fetchDoubleField(field));
    else if (type == String.class) to.storeStringField(field, from.fetchStringField(field));
    else to.storeObjectField(field, from.fetchObjectField(field));
  }

  private static Object copy(Object value) {
    try {
      // Calls the value's public clone reflectively; any failure is fatal.
      return value.getClass().getMethod("clone", new Class[0]).invoke(value, new Object[0]);
    }
    catch (Exception e) {
      throw new JDOFatalInternalException("Cannot copy the value of a second class object field.", e);
    }
  }
}
