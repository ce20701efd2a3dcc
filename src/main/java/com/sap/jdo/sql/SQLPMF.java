package com.sap.jdo.sql;

import com.sap.jdo.EJBImplHelper;
import com.sap.jdo.JDODefaultProperties;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPJDOImplHelper;
import com.sap.jdo.StoreManager;
import com.sap.jdo.StoreManagerAdapter;
import com.sap.jdo.TranscriberFactory;
import com.sap.jdo.common.PersistenceManagerFactoryImpl;
import com.sap.jdo.common.PersistenceManagerImpl;
import com.sap.tc.logging.PropertiesConfigurator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Implementation of the PersistenceManagerFactory.
 */
public class SQLPMF extends PersistenceManagerFactoryImpl {
	// List of supported options. These correspond to the option properties
	// "javax.jdo.option.xyz".
  private static final String[] optionArray = {"javax.jdo.option.TransientTransactional",
                                               "javax.jdo.option.NontransactionalRead",
                                               "javax.jdo.option.NontransactionalWrite",
                                               "javax.jdo.option.RetainValues",
                                               "javax.jdo.option.Optimistic",
                                               "javax.jdo.option.ApplicationIdentity",
                                               "javax.jdo.query.JDOQL"
                                              };

	// List of non supported options.
  private static final String[] notSupportedOptions = {"javax.jdo.option.DatastoreIdentity",
                                                       "javax.jdo.option.NonDurableIdentity",
                                                       "javax.jdo.option.ArrayList",
                                                       "javax.jdo.option.HashMap",
                                                       "javax.jdo.option.Hashtable",
                                                       "javax.jdo.option.LinkedList",
                                                       "javax.jdo.option.TreeMap",
                                                       "javax.jdo.option.TreeSet",
                                                       "javax.jdo.option.Vector",
                                                       "javax.jdo.option.Map",
                                                       "javax.jdo.option.List",
                                                       "javax.jdo.option.Array",
                                                       "javax.jdo.option.NullCollection",
                                                       "javax.jdo.option.ChangeApplicationIdentity"
                                                      };

	// List of non supported options which will result in a fatal user exception.
  private static final String[] fatalUserExcOptions = {"javax.jdo.option.MinPool",
                                                       "javax.jdo.option.MaxPool",
                                                       "javax.jdo.option.MsWait",
                                                       "javax.jdo.option.QueryTimeout",
                                                       "javax.jdo.option.UpdateTimeout",
                                                       "javax.jdo.option.Multithreaded"
                                                      };

	/**
	 * Used for storing the configuration properties. It will be null after
	 * a deserialization of the PersistenceManagerFactory.
	 */
	private Properties _properties = null;

	/**
	 * StoreManager instances per PersistenceManager.
	 */
	private static final HashMap storeManagers = new HashMap();

	// Non configurable properties.
	private static Properties _nonConfProps = null;
	/**
	 * Published through getProperties as "VendorName"; the version below as "VersionNumber".
	 */
	private static final String _vendor = "SAP AG";
	private static final String _version = "1.0";
	/**
	 * Static, so logging is configured at most once per loaded class. It is set before the file is
	 * read, so a failed load is not retried by later constructions.
	 */
	private static boolean _loggingInitialized = false;

	/**
	 * Default constructor for programmatic creation.
	 */
	public SQLPMF() {
		// No properties: the factory is not marked configured, and options keep the superclass
		// defaults until set through the setters.
		this(null);
	}

	/**
	 * Constructor for creation via properties.
	 *
	 * @param properties Initial properties set.
	 */
	public SQLPMF(Properties properties) {
		super();
		// _nonConfProps is static, so every construction replaces the set that all instances
		// return from getProperties.
		_nonConfProps = new Properties();
		_nonConfProps.put("VendorName", _vendor);
		_nonConfProps.put("VersionNumber", _version);
		// Both checks run before any option is applied. A key from the unsupported list is
		// reported first, so a set holding keys from both lists gives
		// JDOUnsupportedOptionException.
		checkNotSupportedOptions(properties);
		checkFatalUserExcOptions(properties);
		setFromProperties(properties);
		// Only creation from properties marks the factory configured.
		if (properties != null) {
			setConfigured();
		}
		if (!_loggingInitialized) {
			_loggingInitialized = true;
			// logging is configured from a file only outside the ejb runtime
			if (!EJBImplHelper.isManaged()) {
				final String propLocation = "com.sap.jdo.logging.properties";
				final String filename = System.getProperty(propLocation);
				// An unset or empty system property leaves logging configuration untouched.
				if (filename != null && !filename.equals("")) {
					try {
						final Properties p = new Properties();
						final FileInputStream in = new FileInputStream(filename);
						try {
							p.load(in);
						}
						finally {
							in.close();
						}
						new PropertiesConfigurator(p).configure();
					}
					catch (IOException e) {
						throw new JDOFatalUserException(new StringBuffer().append("Cant configure logging from file ").append(filename).append(" specified in System.property \"").append(propLocation).append("\".").toString(), e);
					}
				}
			}
		}
	}

	/**
	 * Static creation method for programmatic creation.
	 *
	 * @param properties Properties for the creation
	 * @return PersistenceManagerFactory created with the properties, will only
	 *         be non null if no EJB environment in use.
	 */
	public static PersistenceManagerFactory getPersistenceManagerFactory(Properties properties) {
		// In a managed environment properties-based creation is refused before any instance
		// exists.
		if (EJBImplHelper.isManaged()) {
			throw new JDOFatalUserException("Construction of a PersistenceManagerFactory via Properties is not allowed in a managed environment.");
		}

		return new SQLPMF(properties);
	}

	/**
	 * Returns only the fixed vendor and version entries, not the configuration; see
	 * getFromProperties.
	 */
	public Properties getProperties() {
		return _nonConfProps;
	}

	/**
	 * Null when built without properties or after deserialization, until the first store manager is
	 * made from the settings.
	 */
	public Properties getFromProperties() {
		return _properties;
	}

	/**
	 * A missing key falls back to its JDODefaultProperties value. new Boolean(String) yields true
	 * only for "true" in any case, so "yes" or "1" become false.
	 */
	public void setFromProperties(Properties properties) {
		_properties = properties;
		if (properties != null) {
			// Set the transaction options.
			setOptimistic(new Boolean(_properties.getProperty("javax.jdo.option.Optimistic", JDODefaultProperties.OPTIMISTIC_DEFAULT_VALUE.toString())));
			setRetainValues(new Boolean(_properties.getProperty("javax.jdo.option.RetainValues", JDODefaultProperties.RETAIN_VALUES_DEFAULT_VALUE.toString())));
			setRestoreValues(new Boolean(_properties.getProperty("javax.jdo.option.RestoreValues", JDODefaultProperties.RESTORE_VALUES_DEFAULT_VALUE.toString())));
			setIgnoreCache(new Boolean(_properties.getProperty("javax.jdo.option.IgnoreCache", JDODefaultProperties.IGNORE_CACHE_DEFAULT_VALUE.toString())));
			setNontransactionalRead(new Boolean(_properties.getProperty("javax.jdo.option.NontransactionalRead", JDODefaultProperties.NONTRANSACTIONAL_READ_DEFAULT_VALUE.toString())));
			setNontransactionalWrite(new Boolean(_properties.getProperty("javax.jdo.option.NontransactionalWrite", JDODefaultProperties.NONTRANSACTIONAL_WRITE_DEFAULT_VALUE.toString())));
			// Only the keys valid in the current environment are read, since each connection
			// setter throws in the other one. Managed: ConnectionFactoryName alone; unmanaged:
			// user, password, URL and driver, and ConnectionFactoryName is ignored.
			if (!EJBImplHelper.isManaged()) {
				setConnectionUserName(_properties.getProperty("javax.jdo.option.ConnectionUserName"));
				setConnectionPassword(_properties.getProperty("javax.jdo.option.ConnectionPassword"));
				setConnectionURL(_properties.getProperty("javax.jdo.option.ConnectionURL"));
				setConnectionDriverName(_properties.getProperty("javax.jdo.option.ConnectionDriverName"));
			}
			else {
				setConnectionFactoryName(_properties.getProperty("javax.jdo.option.ConnectionFactoryName"));
			}
		}
	}

	/**
	 * Throws for the first listed key present; later keys are not checked.
	 */
	private void checkNotSupportedOptions(Properties prop) {
		if (prop != null) {
			for (int i = 0; i < notSupportedOptions.length; i++) {
				if (prop.containsKey(notSupportedOptions[i])) {
					throw new JDOUnsupportedOptionException(notSupportedOptions[i]);
				}
			}
		}
	}

	private void checkFatalUserExcOptions(Properties prop) {
		if (prop != null) {
			for (int i = 0; i < fatalUserExcOptions.length; i++) {
				if (prop.containsKey(fatalUserExcOptions[i])) {
					throw new JDOFatalUserException(fatalUserExcOptions[i]);
				}
			}
		}
	}

	/**
	 * Set the connection factory name. Only supported in the EJB runtime.
	 *
	 * @param connectionFactoryName The connection factory name.
	 */
	public void setConnectionFactoryName(String connectionFactoryName) {
		assertConfigurable();
		if (EJBImplHelper.isManaged()) {
			super.setConnectionFactoryName(connectionFactoryName);
			// look up the datasource for the given name
			if (connectionFactoryName != null) {
				try {
					final InitialContext jndiCntx = new InitialContext();
					final DataSource dataSource = (DataSource) jndiCntx.lookup(connectionFactoryName);
					// Calls the superclass setter directly; both paths require a managed
					// environment anyway.
					super.setConnectionFactory(dataSource);
				}
				catch (Throwable ne) {
					throw new JDOFatalUserException(new StringBuffer().append("Datasource lookup failed for ").append(connectionFactoryName).toString(), ne);
				}
			}
		}
		else {
			throw new JDOUnsupportedOptionException("ConnectionFactoryName not supported in an unmanaged environment.");
		}
	}

	/**
	 * Get the connection factory name. Only supported in the EJB runtime.
	 *
	 * @return the connection factory name.
	 */
	public String getConnectionFactoryName() {
		// Reading fails in an unmanaged environment as well, not only setting.
		if (!EJBImplHelper.isManaged()) {
			throw new JDOUnsupportedOptionException("ConnectionFactoryName not supported in an unmanaged environment.");
		}

		return super.getConnectionFactoryName();
	}

	/**
	 * Set the connection factory. Only supported in the EJB case.
	 *
	 * @param connectionFactory The connection factory to set.
	 */
	public void setConnectionFactory(Object connectionFactory) {
		assertConfigurable();
		if (!EJBImplHelper.isManaged()) {
			throw new JDOUnsupportedOptionException("ConnectionFactory is not supported in an unmanaged environment.");
		}

		super.setConnectionFactory(connectionFactory);
	}

	/**
	 * Get the connection factory. Only supported in the EJB case.
	 *
	 * @return the connection factory that was set, or null if none was set.
	 * @throws JDOUnsupportedOptionException if not in a managed environment.
	 */
	public Object getConnectionFactory() {
		if (!EJBImplHelper.isManaged()) {
			throw new JDOUnsupportedOptionException("ConnectionFactory is not supported in an unmanaged environment.");
		}

		return super.getConnectionFactory();
	}

	/**
	 * The use of this operation on ConnectionFactoryName2 is unsupported.
	 *
	 * @throws JDOUnsupportedOptionException
	 */
	public void setConnectionFactory2Name(String cfn2) {
		// The ConnectionFactory2 accessors throw in every environment.
		throw new JDOUnsupportedOptionException("Use of ConnectionFactory2Name is not supported.");
	}

	/**
	 * The use of this operation on ConnectionFactoryName2 is unsupported.
	 *
	 * @throws JDOUnsupportedOptionException
	 */
	public String getConnectionFactory2Name() {
		throw new JDOUnsupportedOptionException("Use of ConnectionFactory2Name is not supported.");
	}

	/**
	 * The use of this operation on ConnectionFactory2 is unsupported.
	 *
	 * @throws JDOUnsupportedOptionException
	 */
	public void setConnectionFactory2(Object _connectionFactory) {
		throw new JDOUnsupportedOptionException("Use of ConnectionFactory2 is not supported.");
	}

	/**
	 * The use of this operation on ConnectionFactory2 is unsupported.
	 *
	 * @throws JDOUnsupportedOptionException
	 */
	public Object getConnectionFactory2() {
		throw new JDOUnsupportedOptionException("Use of ConnectionFactory2 is not supported.");
	}

	public void setConnectionUserName(String userName) {
		assertConfigurable();
		if (!EJBImplHelper.isManaged()) {
			super.setConnectionUserName(userName);
		}
		else {
			throw new JDOUnsupportedOptionException("Use of ConnectionUserName is not supported in a managed environment.");
		}
	}

	public void setConnectionPassword(String password) {
		assertConfigurable();
		if (!EJBImplHelper.isManaged()) {
			super.setConnectionPassword(password);
		}
		else {
			throw new JDOUnsupportedOptionException("Use of ConnectionPassword is not supported in a managed environment.");
		}
	}

	public void setConnectionURL(String URL) {
		assertConfigurable();
		if (!EJBImplHelper.isManaged()) {
			super.setConnectionURL(URL);
		}
		else {
			throw new JDOUnsupportedOptionException("Use of ConnectionURL is not supported in a managed environment.");
		}
	}

	public void setConnectionDriverName(String driverName) {
		assertConfigurable();
		if (!EJBImplHelper.isManaged()) {
			super.setConnectionDriverName(driverName);
		}
		else {
			throw new JDOUnsupportedOptionException("Use of ConnectionDriverName is not supported in a managed environment.");
		}
	}

	protected PersistenceManager createPersistenceManager(String userid, String password) {
		return new PersistenceManagerImpl(this, userid, password);
	}

	/**
	 * Return the StoreManager instance for the PersistenceManager instance.
	 * The StoreManager is created on first request and kept for later calls.
	 *
	 * We also make sure that we don't pass a PersistenceManager created by a
	 * different PersistenceManagerFactory.
	 * 
	 * @param pm PersistenceManager for which to obtain
	 * the StoreManager instance.
	 * @return StoreManager for connection to data store.
	 */
	public StoreManager getStoreManager(PersistenceManager pm) {
		StoreManager rc = null;

		// storeManagers is static and shared by all factories, keyed by PersistenceManager; this
		// identity check keeps a manager from another factory from getting an adapter here.
		if (pm.getPersistenceManagerFactory() != this) {
			throw new JDOUserException("persistence manager not created by this persistence manager factory");
		}

		synchronized (storeManagers) {
			rc = (StoreManagerAdapter) storeManagers.get(pm);
		}

		if (null == rc) {
			// A factory set up through its setters has no properties; the store manager and the
			// catalog read the connection from properties, so they are made from the settings.
			if (_properties == null) {
				_properties = new Properties();
				String[] settings = {"javax.jdo.option.ConnectionURL", getConnectionURL(), "javax.jdo.option.ConnectionUserName", getConnectionUserName(), "javax.jdo.option.ConnectionPassword", password, "javax.jdo.option.ConnectionDriverName", getConnectionDriverName()};
				for (int i = 0; i < settings.length; i += 2) {
					if (settings[i + 1] != null) {
						_properties.setProperty(settings[i], settings[i + 1]);
					}
				}
			}
			// Without a connection factory object the adapter is built from URL, user name,
			// password, driver name and the raw properties; otherwise from the DataSource.
			rc = (null == super.getConnectionFactory()) ? 
				new StoreManagerAdapter((PersistenceManagerInternal) pm, getConnectionURL(), getConnectionUserName(), password, getConnectionDriverName(), getFromProperties()) :
				new StoreManagerAdapter((PersistenceManagerInternal) pm, (DataSource) getConnectionFactory(), _properties);

			synchronized (storeManagers) {
				storeManagers.put(pm, rc);
			}
		}

		return rc;
	}

	/**
	 * Closes the adapter before removing its entry. Does nothing when none is registered; a later
	 * getStoreManager for the same manager builds a new one.
	 */
	public void releaseStoreManager(PersistenceManager pm) {
		StoreManagerAdapter srm = (StoreManagerAdapter) storeManagers.get(pm);
		synchronized (storeManagers) {
			srm = (StoreManagerAdapter) storeManagers.get(pm);
		}
		if (null != srm) {
			srm.close();
			synchronized (storeManagers) {
				storeManagers.remove(pm);
			}
		}
	}

	protected String encrypt(String s) {
		return s;
	}

	protected String decrypt(String s) {
		return s;
	}

	protected void setCFProperties(Properties p) {
	}

	protected void getCFFromProperties(Properties p) {
	}

	protected void setPMFClassProperty(Properties p) {
	}

	/**
	 * Reads the superclass value directly because getConnectionFactory throws outside a managed
	 * environment.
	 */
	protected boolean isConnectionFactoryConfigured() {
		boolean result = false;
		if (super.getConnectionFactory() != null) {
			result = true;
		}
		return result;
	}

	public TranscriberFactory getTranscriberFactory() {
		return null;
	}

	/**
	 * Get the object id class for this persistence capable class.
	 * @param type PersistenceCapable type.
	 * @return ObjectId class for this type or null if the type is not persistence capable.
	 */
	public Class getObjectIdClass(Class type) {
		// A null or non-PersistenceCapable type yields null. Otherwise an object id instance is
		// created only to take its class.
		if (type != null && (PersistenceCapable.class.isAssignableFrom(type)) ) {
		    Object objectId = JDOImplHelper.getInstance().newObjectIdInstance(type);
			return objectId.getClass();
		} else {
			return null;
		}
	}

	/**
	 * Get the tracked persistence capable class for the specified persistence capable hidden class.
	 * If the specified class is already a tracked persistence capable class return that class.
	 * @param type PersistenceCapable class.
	 * @return the corresponding tracked persistence capable class.
	 */
	public Class getTrackedClass(Class type) {
		return SAPJDOImplHelper.getTrackedClass(type);
	}

	// Implementation of methods from com.sap.jdo.common.PersistenceManagerFactoryImpl ...

	// Return the list of options.
	protected String[] getOptionArray() {
		// Options listed here are the ones reported as supported; the keys in notSupportedOptions
		// and fatalUserExcOptions are rejected at construction.
		return optionArray;
	}

	/**
	 * Closes all registered StoreManager instances.
	 */
	private void close() {
		// Closes every adapter in the shared map, including those of other factories, and leaves
		// the entries in place.
		synchronized (storeManagers) {
			Iterator i = storeManagers.values().iterator();
			while (i.hasNext()) {
				((StoreManagerAdapter) i.next()).close();
			}
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Nothing is read from the stream, so _properties comes back null; the instance is marked
		// nonconfigured.
		setNonconfigured();
	}

	/**
	 * No field of this class is written.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
	}

	/*
	 * methods from the JDOPersistenceManagerFactory, which are not supported
	 * by this JDO implementation.
	 */

	/**
	 * Sets the MsWait value.
	 *
	 * @param msWait value to set.
	 * @exception JDOUnsupportedOptionException MsWait not supported in this implementation.
	 */
	public void setMsWait(int msWait) {
		// The same option given as a property fails at construction with JDOFatalUserException,
		// while these accessors throw JDOUnsupportedOptionException.
		throw new JDOUnsupportedOptionException("MsWait is not supported.");
	}

	/**
	 * Returns the MsWait value.
	 *
	 * @return the current value.
	 * @exception JDOUnsupportedOptionException MsWait not supported in this implementation.
	 */
	public int getMsWait() {
		throw new JDOUnsupportedOptionException("MsWait is not supported.");
	}

	/**
	 * Sets the MinPool value.
	 *
	 * @param minPool value to set.
	 * @exception JDOUnsupportedOptionException MinPool not supported in this implementation.
	 */
	public void setMinPool(int minPool) {
		throw new JDOUnsupportedOptionException("MinPool is not supported.");
	}

	/**
	 * Returns the MinPool value.
	 *
	 * @return the current value.
	 * @exception JDOUnsupportedOptionException MinPool not supported in this implementation.
	 */
	public int getMinPool() {
		throw new JDOUnsupportedOptionException("MinPool is not supported.");
	}

	/**
	 * Sets the JDO MaxPool value.
	 *
	 * @param maxPool value to set.
	 * @exception JDOUnsupportedOptionException MaxPool not supported in this implementation.
	 */
	public void setMaxPool(int maxPool) {
		throw new JDOUnsupportedOptionException("MaxPool is not supported.");
	}

	/**
	 * Returns the JDO MaxPool value.
	 *
	 * @return the current value.
	 * @exception JDOUnsupportedOptionException MaxPool not supported in this implementation.
	 */
	public int getMaxPool() {
		throw new JDOUnsupportedOptionException("MaxPool is not supported.");
	}

	/**
	 * Sets the query timeout value.
	 *
	 * @param queryTimeout value to set.
	 * @exception JDOUnsupportedOptionException QueryTimeout not supported in this implementation.
	 */
	public void setQueryTimeout(int queryTimeout) {
		throw new JDOUnsupportedOptionException("QueryTimeout is not supported.");
	}

	/**
	 * Returns the query timeout value.
	 *
	 * @return the current value.
	 * @exception JDOUnsupportedOptionException QueryTimeout not supported in this implementation.
	 */
	public int getQueryTimeout() {
		throw new JDOUnsupportedOptionException("QueryTimeout is not supported.");
	}

	/**
	 * Sets the update timeout value.
	 *
	 * @param updateTimeout value to set.
	 * @exception JDOUnsupportedOptionException UpdateTimeout not supported in this implementation.
	 */
	public void setUpdateTimeout(int updateTimeout) {
		throw new JDOUnsupportedOptionException("UpdateTimeout is not supported.");
	}

	/**
	 * Returns the update timeout value.
	 *
	 * @return the current value.
	 * @exception JDOUnsupportedOptionException UpdateTimeout not supported in this implementation.
	 */
	public int getUpdateTimeout() {
		throw new JDOUnsupportedOptionException("UpdateTimeout is not supported.");
	}

	/**
	 * Sets the value of multithreaded flag.
	 *
	 * @param flag value to set.
	 * @exception JDOUnsupportedOptionException Multithreaded not supported in this implementation.
	 */
	public void setMultithreaded(boolean flag) {
		throw new JDOUnsupportedOptionException("Multithreaded is not supported.");
	}

	/**
	 * Returns the multithreaded flag.
	 *
	 * @return the current setting.
	 * @exception JDOUnsupportedOptionException Multithreaded not supported in this implementation.
	 */
	public boolean getMultithreaded() {
		throw new JDOUnsupportedOptionException("Multithreaded is not supported.");
	}
}
