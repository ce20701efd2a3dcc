/*
 * Keeps the JDO options and connection settings of a factory and hands out PersistenceManagers
 * through the abstract createPersistenceManager. Every setter calls assertConfigurable first, so
 * once the configured flag is set each change is refused and the value is left as it was.
 * getPersistenceManager sets that flag before it asks the subclass for a PersistenceManager, so
 * settings are frozen from the first one handed out. Class descriptors are cached per class in a
 * map that is created on first use. Each descriptor is entered in the map before it is
 * initialized.
 */
package com.sap.jdo.common;

import com.sap.jdo.ClassDescriptor;
import com.sap.jdo.JDODefaultProperties;
import com.sap.jdo.PersistenceManagerFactoryInternal;
import com.sap.jdo.common.descriptor.ClassDescriptorImpl;
import com.sap.jdo.common.model.jdo.RuntimeJDOModelFactoryImpl;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOModelException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;

/**
 * Keeps the options and connection settings of a PersistenceManagerFactory and hands out
 * PersistenceManagers through createPersistenceManager. The settings can be changed until the
 * factory is configured, that is until a subclass calls setConfigured or the first
 * PersistenceManager is handed out.
 */
public abstract class PersistenceManagerFactoryImpl
  implements PersistenceManagerFactoryInternal {

  /**
   * The six option flags start from the JDODefaultProperties defaults, unboxed once when the
   * factory is created.
   */
  private boolean optimistic = JDODefaultProperties.OPTIMISTIC_DEFAULT_VALUE.booleanValue();
  private boolean retainValues = JDODefaultProperties.RETAIN_VALUES_DEFAULT_VALUE.booleanValue();
  private boolean restoreValues = JDODefaultProperties.RESTORE_VALUES_DEFAULT_VALUE.booleanValue();
  private boolean ignoreCache = JDODefaultProperties.IGNORE_CACHE_DEFAULT_VALUE.booleanValue();
  private boolean nontransactionalRead = JDODefaultProperties.NONTRANSACTIONAL_READ_DEFAULT_VALUE.booleanValue();
  private boolean nontransactionalWrite = JDODefaultProperties.NONTRANSACTIONAL_WRITE_DEFAULT_VALUE.booleanValue();

  private String connectionUserName;
  private String connectionURL;
  private String connectionDriverName;
  private String connectionFactoryName;
  /**
   * Transient, so after deserialization this is null until it is set again.
   */
  private transient Object connectionFactory;

  /**
   * Read directly by subclasses, since PersistenceManagerFactory has no getter for it.
   */
  protected String password;

  /**
   * Set by setConfigured and by every getPersistenceManager call; while it is true,
   * assertConfigurable throws.
   */
  private boolean configured = false;

  /**
   * Class descriptors by class. A descriptor is entered before it is initialized, so that the
   * descriptors it asks for while initializing (superclass, inverse relationships) find it.
   */
  private transient HashMap classDescriptors;

  protected PersistenceManagerFactoryImpl() {
  }

  /**
   * Receives the user id and password given to getPersistenceManager; the no-argument variant
   * passes the configured user name and password.
   */
  protected abstract PersistenceManager createPersistenceManager(String userid, String password);

  /**
   * Backs supportedOptions.
   */
  protected abstract String[] getOptionArray();

  protected void setConfigured() {
    configured = true;
  }

  /**
   * Lets a subclass reopen the settings for change.
   */
  protected void setNonconfigured() {
    configured = false;
  }

  /**
   * Called first by every setter, before any field is touched.
   */
  protected void assertConfigurable() {
    if (configured) {
      throw new JDOUserException("The PersistenceManagerFactory is configured and cannot be changed.");
    }
  }

  public PersistenceManager getPersistenceManager() {
    // Uses the configured user name and the password set through setConnectionPassword.
    return getPersistenceManager(connectionUserName, password);
  }

  public PersistenceManager getPersistenceManager(String userid, String password) {
    // Freezes the settings even if createPersistenceManager then fails.
    setConfigured();
    return createPersistenceManager(userid, password);
  }

  public Collection supportedOptions() {
    // Wrapped unmodifiable, so callers cannot change the list of options.
    return Collections.unmodifiableList(Arrays.asList(getOptionArray()));
  }

  /**
   * Synchronized: a nested call from the same thread while a descriptor initializes re-enters the
   * monitor and finds the entry put just before, so it gets that descriptor back without
   * initializing it a second time.
   */
  public synchronized ClassDescriptor getClassDescriptor(Class cls) {
    // The map is transient, so after deserialization it is null again and is rebuilt here.
    if (classDescriptors == null) {
      classDescriptors = new HashMap();
    }
    ClassDescriptor classDesc = (ClassDescriptor) classDescriptors.get(cls);
    if (classDesc == null) {
      JDOClass jdoClass;
      try {
        // The model is looked up through the class's own loader, by class name.
        jdoClass = RuntimeJDOModelFactoryImpl.getInstance().getJDOModel(cls.getClassLoader()).getJDOClass(cls.getName());
      }
      catch (JDOModelException e) {
        // A model error is fatal here, since no descriptor can be built without the model.
        throw new JDOFatalInternalException("Cannot get the JDO model of " + cls.getName(), e);
      }
      DeferredClassDescriptor deferred = new DeferredClassDescriptor(cls, jdoClass, this);
      // Entered before initializeDeferred, the order that the map's comment depends on.
      classDescriptors.put(cls, deferred);
      deferred.initializeDeferred();
      classDesc = deferred;
    }
    return classDesc;
  }

  /**
   * A class descriptor whose initialization runs after construction, when it is already cached.
   */
  private static class DeferredClassDescriptor extends ClassDescriptorImpl {

    /**
     * False until initializeDeferred, so any call of initialize before then, such as one made
     * while the superclass is constructed, does nothing.
     */
    private boolean initializing;

    DeferredClassDescriptor(Class cls, JDOClass jdoClass, PersistenceManagerFactoryInternal pmf) {
      super(cls.getName(), cls, jdoClass, pmf);
    }

    /**
     * Runs the superclass initialization only after initializeDeferred has set initializing.
     */
    protected void initialize() {
      if (initializing) {
        super.initialize();
      }
    }

    /**
     * Called by getClassDescriptor once the descriptor is in the map.
     */
    void initializeDeferred() {
      initializing = true;
      initialize();
    }
  }

  public boolean getOptimistic() {
    return optimistic;
  }

  public void setOptimistic(boolean flag) {
    assertConfigurable();
    optimistic = flag;
  }

  public boolean getRetainValues() {
    return retainValues;
  }

  public void setRetainValues(boolean flag) {
    assertConfigurable();
    retainValues = flag;
  }

  public boolean getRestoreValues() {
    return restoreValues;
  }

  public void setRestoreValues(boolean flag) {
    assertConfigurable();
    restoreValues = flag;
  }

  public boolean getIgnoreCache() {
    return ignoreCache;
  }

  public void setIgnoreCache(boolean flag) {
    assertConfigurable();
    ignoreCache = flag;
  }

  public boolean getNontransactionalRead() {
    return nontransactionalRead;
  }

  public void setNontransactionalRead(boolean flag) {
    assertConfigurable();
    nontransactionalRead = flag;
  }

  public boolean getNontransactionalWrite() {
    return nontransactionalWrite;
  }

  public void setNontransactionalWrite(boolean flag) {
    assertConfigurable();
    nontransactionalWrite = flag;
  }

  public String getConnectionUserName() {
    return connectionUserName;
  }

  public void setConnectionUserName(String userName) {
    assertConfigurable();
    connectionUserName = userName;
  }

  public void setConnectionPassword(String password) {
    assertConfigurable();
    this.password = password;
  }

  public String getConnectionURL() {
    return connectionURL;
  }

  public void setConnectionURL(String URL) {
    assertConfigurable();
    connectionURL = URL;
  }

  public String getConnectionDriverName() {
    return connectionDriverName;
  }

  public void setConnectionDriverName(String driverName) {
    assertConfigurable();
    connectionDriverName = driverName;
  }

  public String getConnectionFactoryName() {
    return connectionFactoryName;
  }

  public void setConnectionFactoryName(String connectionFactoryName) {
    assertConfigurable();
    this.connectionFactoryName = connectionFactoryName;
  }

  public Object getConnectionFactory() {
    return connectionFactory;
  }

  public void setConnectionFactory(Object connectionFactory) {
    assertConfigurable();
    this.connectionFactory = connectionFactory;
  }
}
