/*
 * Configures and produces JCA managed connections for JDO. Bean setters collect a connection
 * factory name and the Optimistic, consistency-check and lock-server flags. The first call to
 * getPersistenceManagerFactory turns those settings into Properties and builds a cached factory by
 * reflection, so settings changed later do not reach it. Connection factories and managed
 * connections are handed this object and its factory; matchManagedConnections reuses a connection
 * whose subject and request info are equal. Within a JTA transaction one PersistenceManager is
 * kept per transaction in a table; getPmForCurrentJTA fills it and releasePmForCurrentJTA empties
 * it, both under the instance lock.
 */
package com.sap.jdo.jca.spi;

import com.sap.jdo.EJBImplHelper;
import com.sap.jdo.JDODefaultProperties;
import com.sap.jdo.common.ExtendedTransaction;
import com.sap.jdo.jca.cci.SAPJDOConnectionFactory;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * Factory which knows how to create <code>SAPJDOManagedConnection</code>
 * objects. It implements <code>javax.resource.spi.ManagedConnectionFactory</code>
 * for connecting to JDO datasources.
 */
public class SAPJDOManagedConnectionFactory
    implements
        ManagedConnectionFactory {
    /**
     * Holds the Class object of this type once the LOCATION initializer below has filled it in; it
     * is package-visible and static.
     */
    static Class sapJdoManagedConnectionFactoryClass;
    /**
     * The conditional stores the looked-up Class in the static field on first use, and
     * classForName turns a missing class into NoClassDefFoundError so that it can run inside a
     * static initializer.
     */
    private static final Location LOCATION = Location.getLocation(sapJdoManagedConnectionFactoryClass
            == null
                ? sapJdoManagedConnectionFactoryClass = classForName("com.sap.jdo.jca.spi.SAPJDOManagedConnectionFactory")
                : sapJdoManagedConnectionFactoryClass);
    /**
     * A single helper shared by every instance. Each constructor registers it with EJBImplHelper,
     * and the static getPersistenceManagerFactory(Properties) delegates to it.
     */
    public static SAPJDOEJBHelper _ejbHelper = new SAPJDOEJBHelper();
    /**
     * The trace flags are re-read from LOCATION at the start of most methods, so a change of log
     * severity takes effect on the next call.
     */
    private boolean _bePath;
    private boolean _beDebug;
    /**
     * Maps each JTA Transaction to the PersistenceManager created for it. It is read and written
     * only inside the synchronized getPmForCurrentJTA and releasePmForCurrentJTA.
     */
    private HashMap _pmTable = new HashMap();
    /**
     * Stays null until getPersistenceManagerFactory builds it or setPersistenceManagerFactory sets
     * it. After that it is returned as is.
     */
    private PersistenceManagerFactory _persistenceManagerFactory;
    private String _connectionFactoryName;
    /**
     * Boolean objects let null mean "unset", and the Optimistic/UseLockServer check skips a null
     * side. createProperies calls toString on all four, so they must be non-null by the time the
     * factory is built.
     */
    private Boolean _optimistic;
    private Boolean _checkConsistency;
    private Boolean _checkConsistencyDeep;
    private Boolean _useLockServer;

    /**
     * Creates a new SAPJDOManagedConnectionFactory by setting properties to
     * default values.
     */
    public SAPJDOManagedConnectionFactory() {
        final String METHOD = "<init>";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        // Registration happens on every construction, always with the same static helper.
        EJBImplHelper.registerEJBHelper(SAPJDOManagedConnectionFactory._ejbHelper);
        // Defaults go through the public setters, so they pass the same Optimistic/UseLockServer
        // check as later calls do.
        setProperties();
        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Delegates to the shared helper with caller-supplied properties. It neither reads nor fills
     * this instance's cached factory.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory(Properties props) {
        return _ejbHelper.getPersistenceManagerFactory(props);
    }

    /** 
     * Returns the <code>SQLPMF</code> object which has been set or creates a
     * new one, with properties set via <code>setOptimistic</code>,
     * etc. <b>Implementation note:</b> This method instantiates an object
     * of class <code>com.sap.jdo.sql.SQLPMF</code>. This object is
     * obtained through Java reflection.
     * 
     * @return a <code>PersistenceManagerFactory</code> for JDO databases.
     */
    public synchronized PersistenceManagerFactory getPersistenceManagerFactory() {
        _bePath = LOCATION.bePath();
        _beDebug = LOCATION.beDebug();

        final String METHOD = "getPersistenceManagerFactory()";
        if (_bePath) {
            LOCATION.entering(METHOD);
        }

        // Only the first call builds the factory. The method is synchronized, so two threads
        // cannot both see null and build two factories.
        if (_persistenceManagerFactory == null) {
            // Snapshot of the current settings. Setters called after this point do not change the
            // cached factory.
            Properties properties = createProperies();
            if (_beDebug) {
                LOCATION.debugT("SAPJDOManagedConnectionFactory{0}.getPersistenceManagerFactory(): "
                    + "NO SQLPMF found, creating one with properties: {1} ",
                        new Object[] {
                            new Integer(System.identityHashCode(this)),
                            properties});
            }
            try {
                Constructor pmfConstr;
                // Loading the class by name means this code has no compile-time dependency on the
                // factory implementation.
                Class pmfClass = Class.forName("com.sap.jdo.sql.SQLPMF");
                // The implementation must offer a public constructor taking a single Properties
                // argument. propertiesClass is looked up once and then cached.
                pmfConstr =
                    pmfClass.getConstructor(new Class[] {
                        propertiesClass == null
                            ? propertiesClass = classForName("java.util.Properties")
                            : propertiesClass });
                _persistenceManagerFactory =
                    (PersistenceManagerFactory) pmfConstr.newInstance(new Object[] { properties});
            } catch (ClassNotFoundException e) {
                // Each reflection failure becomes the same fatal JDO exception with the original
                // kept as cause. InvocationTargetException carries whatever the constructor itself
                // threw.
                throw new JDOFatalInternalException("Cannot instanciate class:", e);
            } catch (SecurityException e) {
                throw new JDOFatalInternalException("Cannot instanciate class:", e);
            } catch (NoSuchMethodException e) {
                throw new JDOFatalInternalException("Cannot instanciate class:", e);
            } catch (IllegalArgumentException e) {
                throw new JDOFatalInternalException("Cannot instanciate class:", e);
            } catch (InstantiationException e) {
                throw new JDOFatalInternalException("Cannot instanciate class:", e);
            } catch (IllegalAccessException e) {
                throw new JDOFatalInternalException("Cannot instanciate class:", e);
            } catch (InvocationTargetException e) {
                throw new JDOFatalInternalException("Cannot instanciate class:", e);
            }
        }
        if (_beDebug) {
            LOCATION.debugT("SAPJDOManagedConnectionFactory{0}.getPersistenceManagerFactory(): "
                + "returns SQLPMF: PersistenceManagerFactory{1}",
                    new Object[] {
                        new Integer(System.identityHashCode(this)),
                        new Integer(System.identityHashCode(
                                _persistenceManagerFactory))});
        }
        if (_bePath) {
            LOCATION.exiting();
        }
            
        return _persistenceManagerFactory;
    }

    /**
     * Only the connection factory name and the Optimistic, consistency and lock-server values come
     * from this object. IgnoreCache, RetainValues, RestoreValues and the nontransactional options
     * always take JDODefaultProperties constants. Properties rejects null values, so a null
     * connection factory name, or a null flag (through toString), throws NullPointerException
     * here.
     */
    private Properties createProperies() {
        Properties properties = new Properties();
        properties.setProperty("javax.jdo.PersistenceManagerFactoryClass",
            "com.sap.jdo.sql.SQLPMF");
        properties.setProperty("javax.jdo.option.ConnectionFactoryName",
            getConnectionFactoryName());
        properties.setProperty("javax.jdo.option.Optimistic",
                getOptimistic().toString());
        properties.setProperty("javax.jdo.option.IgnoreCache",
             JDODefaultProperties.IGNORE_CACHE_DEFAULT_VALUE.toString());
        properties.setProperty("javax.jdo.option.RetainValues",
             JDODefaultProperties.RETAIN_VALUES_DEFAULT_VALUE.toString());
        properties.setProperty("javax.jdo.option.RestoreValues",
             JDODefaultProperties.RESTORE_VALUES_DEFAULT_VALUE.toString());
        properties.setProperty("javax.jdo.option.NontransactionalRead",
             JDODefaultProperties.NONTRANSACTIONAL_READ_DEFAULT_VALUE.toString());
        properties.setProperty("javax.jdo.option.NontransactionalWrite",
             JDODefaultProperties.NONTRANSACTIONAL_WRITE_DEFAULT_VALUE.toString());
        properties.setProperty("com.sap.jdo.sql.mapping.checkConsistency",
            getCheckConsistency().toString());
        properties.setProperty("com.sap.jdo.sql.mapping.checkConsistencyDeep",
            getCheckConsistencyDeep().toString());
        properties.setProperty("com.sap.jdo.locking.useLockServer",
            getUseLockServer().toString());
        return properties;
    }


    /** 
     * Sets the <code>PersistenceManagerFactory</code> for JDO databases.
     * 
     * @param persistenceManagerFactory bean property.
     */
    public synchronized void setPersistenceManagerFactory(PersistenceManagerFactory persistenceManagerFactory) {
        // A factory set here is returned unchanged by later getPersistenceManagerFactory calls. It
        // has not been built from this object's settings.
        _persistenceManagerFactory = persistenceManagerFactory;
    }

    /** 
     * Set the name of the javax.sql.DataSource object corresponding to the
     * underlying RDBMS. At deployment this corresponds to an XML element, the
     * contents of which represent the JNDI-name of the
     * javax.sql.DataSource. <b>Note: </b> This has the same effect as
     * <code>setConnectionFactoryName()</code>.
     * 
     * @param datasourceName bean property
     */
    public void setDatasource(String datasourceName) {
        // Writes the same field as setConnectionFactoryName; only the traced method name differs.
        // Once the factory is built, a new name no longer affects it.
        final String METHOD = "setDataSource(String)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD, new Object[] { datasourceName });
        }

        _connectionFactoryName = datasourceName;

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /** 
     * Set the name of the object of type javax.sql.DataSource corresponding
     * to the underlying RDBMS. At deployment this corresponds to an XML
     * element, the contents of which represent the JNDI-name of the
     * javax.sql.DataSource. <b>Note: </b> This has the same effect as
     * <code>setDatasource</code>.
     * 
     * @param datasourceName bean property
     */
    public void setConnectionFactoryName(String datasourceName) {
        final String METHOD = "setConnectionFactoryName(String)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD, new Object[] { datasourceName });
        }

        _connectionFactoryName = datasourceName;

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /** 
     * Get the name declared through the setConnectionFactoryName() method
     * 
     * @return JNDI-name of the javax.sql.DataSource
     */
    public String getConnectionFactoryName() {
        return _connectionFactoryName;
    }


    /** 
     * Sets default value for Optimistic property.
     * 
     * @param optimistic bean property.
     */
    public void setOptimistic(Boolean optimistic) {
        final String METHOD = "setOptimistic(Boolean)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD, new Object[] { optimistic });
        }
        // The check rejects only true while UseLockServer is already true. null is always
        // accepted, and a null UseLockServer skips the check. Example: with UseLockServer TRUE,
        // setOptimistic(TRUE) throws and leaves the field unchanged, while setOptimistic(FALSE) is
        // stored.
        if (optimistic != null) {
            if (_useLockServer != null) {
                if ((optimistic.booleanValue()) && 
                        (_useLockServer.booleanValue())) {
                    throw new JDOUserException(
                        "Cannot set Optimistic to true "
                            + "while UseLockServer is true.");
                }
            }
        }
        // Assignment comes after the check, so a rejected value never replaces the old one.
        _optimistic = optimistic;
        if (_bePath)
            LOCATION.exiting();
    }

    /**
     * Returns default value for Optimistic property.
     * 
     * @return default value for Optimistic property.
     */
    public Boolean getOptimistic() {
        return _optimistic;
    }

    /**
     * Sets the value passed to the PersistenceManagerFactory as property
     * "com.sap.jdo.sql.mapping.checkConsistency".
     */
    public void setCheckConsistency(Boolean value) {
        final String METHOD = "setCheckConsistency(Boolean)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD, new Object[] { value });
        }

        _checkConsistency = value;

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Returns value for property "com.sap.jdo.sql.mapping.checkConsistency".
     */
    public Boolean getCheckConsistency() {
        return _checkConsistency;
    }

    /**
     * Sets the value passed to the PersistenceManagerFactory as property
     * "com.sap.jdo.sql.mapping.checkConsistencyDeep".
     */
    public void setCheckConsistencyDeep(Boolean value) {
        final String METHOD = "setCheckConsistencyDeep(Boolean)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD, new Object[] { value });
        }

        _checkConsistencyDeep = value;

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Returns value for property "com.sap.jdo.sql.mapping.checkConsistencyDeep".
     */
    public Boolean getCheckConsistencyDeep() {
        return _checkConsistencyDeep;
    }

    /**
     * Allows to switch usage of lock server on or off. The value is passed
     * to the PersistenceManagerFactory as property
     * "com.sap.jdo.locking.useLockServer".
     */
    public void setUseLockServer(Boolean value) {
        final String METHOD = "setUseLockServer(Boolean)";
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD, new Object[] { value });
        }

        // Mirror of the check in setOptimistic. true is refused while Optimistic is true, and null
        // on either side passes.
        if (value != null) {
            if (_optimistic != null) {
                if ((value.booleanValue()) && 
                        (_optimistic.booleanValue())) {
                    throw new JDOUserException(
                        "Cannot set UseLockServer to true "
                            + "while Optimistic is true.");
                }
            }
        }

        _useLockServer = value;

        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Returns value for property "use lockserver".
     */
    public Boolean getUseLockServer() {
        return _useLockServer;
    }

    // ----------------- ManagedConnectionFactory interface --------------

    /**
     * Ignored; this <code>ManagedConnectionFactory</code> keeps no log writer.
     * 
     * @param logWriter an output PrintWriter
     */
    public void setLogWriter(PrintWriter logWriter) throws ResourceException {
    }

    /**
     * Returns the log writer for this <code>ManagedConnectionFactory</code>
     * instance.
     * 
     * @return always <code>null</code>
     */
    public PrintWriter getLogWriter() throws ResourceException {
        // No log writer is kept, so callers must handle null.
        return null;
    }

    /** 
     * Creates a Connection Factory instance. The ConnectionFactory instance
     * is initialized with a <code>SAPJDODefaultConnectionManager</code>.
     * 
     * @return Connection Factory instance
     */
    public Object createConnectionFactory() throws ResourceException {
        // The default connection manager lets the connection factory be created outside a
        // container-supplied ConnectionManager.
        return createConnectionFactory(new SAPJDODefaultConnectionManager());
    }

    /** 
     * Creates a ConnectionFactory instance associated with the given
     * connection manager.
     * 
     * @param connectionManager ConnectionManager to be associated with created
     *            ConnectionFactory instance
     */
    public Object createConnectionFactory(ConnectionManager connectionManager)
            throws ResourceException {
        final String METHOD = "createConnectionFactory(ConnectionManager)";
        _bePath = LOCATION.bePath();
        _beDebug = LOCATION.beDebug();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        // The factory is built by this call if it does not exist yet, so any error in the current
        // settings surfaces here.
        SAPJDOConnectionFactory result =
            new SAPJDOConnectionFactory(
                connectionManager,
                this,
                getPersistenceManagerFactory());
        if (_beDebug) {
            LOCATION.debugT("SAPJDOManagedConnectionFactory{0}."
                + "createConnectionFactory(ConnectionManager{1}) "
                + "returns: SAPJDOConnectionFactory{2} ",
                    new Object[] {
                        new Integer(System.identityHashCode(this)),
                        connectionManager,
                        new Integer(System.identityHashCode(result))});
        }
        if (_bePath) {
            LOCATION.exiting();
        }
        return result;
    }

    /** 
     * Returns a matched connection from the candidate set of connections.
     * Method checks for identity matching (same Subject and same
     * ConnectionRequestInfo) or for equal matching (the Subjects have equal
     * content and the ConnectionRequestInfos have equal content).
     * 
     * @param connectionSet candidate connection set
     * @param subject caller's security information
     * @param connectionRequestInfo additional resource adapter specific
     *            connection request information
     * @return ManagedConnection from candidate set or <code>null</code> if
     *         no connection matches
     */
    public ManagedConnection matchManagedConnections(
            Set connectionSet,
            Subject subject,
            ConnectionRequestInfo connectionRequestInfo)
            throws ResourceException {
        final String METHOD =
            "matchManagedConnection(Set, " + "Subject, ConnectionRequestInfo)";
        _beDebug = LOCATION.beDebug();
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        if (_beDebug) {
            LOCATION.debugT(
                "matchManagedConnection(Set, "
                    + "Subject, ConnectionRequestInfo)",
                "SAPJDOManagedConnectionFactory{0}."
                    + "matchManagedConnection(Set {1}, Subject {2}, "
                    + "ConnectionRequestInfo {3})",
                new Object[] {
                    new Integer(System.identityHashCode(this)),
                    connectionSet,
                    subject,
                    connectionRequestInfo});
        }

        ManagedConnection result = null;
        // Every element is cast to SAPJDOManagedConnection, so a set holding any other type throws
        // ClassCastException.
        Iterator connectionIterator = connectionSet.iterator();
        while (connectionIterator.hasNext()) {
            SAPJDOManagedConnection conn =
                (SAPJDOManagedConnection) connectionIterator.next();

            // The second if has no braces of its own; it is the body of the first, so both the
            // subject test and the request-info test must pass. null matches only null, and
            // otherwise equals decides. Example: a connection with a null subject, given a
            // non-null subject, is skipped even if the request info matches.
            if (((subject == null) && (conn._subject == null))
                || ((subject != null) && subject.equals(conn._subject)))
            if (((connectionRequestInfo == null)
                && (conn._connectionRequestInfo == null))
                || ((connectionRequestInfo != null)
                    && connectionRequestInfo.equals(conn._connectionRequestInfo))) {
                // The first match in iteration order wins. With no match the result stays null,
                // which leaves the caller to create a new connection.
                result = conn;
                break;
            }
        }
        if (_beDebug) {
            LOCATION.debugT("matchManagedConnection(Set, "
                + "Subject, ConnectionRequestInfo)",
                    "SAPJDOManagedConnectionFactory{0}."
                        + "matchManagedConnection() returns: "
                        + "SAPJDOManagedConnection{1}",
                        new Object[] {
                            new Integer(System.identityHashCode(this)),
                            new Integer(System.identityHashCode(result))});
        }
        if (_bePath) {
            LOCATION.exiting();
        }
        return result;
    }

    /** 
     * Creates a new physical connection to the underlying EIS resource
     * manager.
     * 
     * @param subject caller's security information
     * @param connectionRequestInfo additional resource adapter specific
     *            connection request information
     * @return ManagedConnection instance
     */
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo connectionRequestInfo)
            throws ResourceException {
        final String METHOD =
            "createManagedConnection(Subject, ConnectionRequestInfo)";
        _beDebug = LOCATION.beDebug();
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        // Each call yields a new connection tied to this factory; reuse happens only through
        // matchManagedConnections.
        SAPJDOManagedConnection mc =
            new SAPJDOManagedConnection(
                this,
                subject,
                connectionRequestInfo);
        if (_beDebug) {
            LOCATION.debugT("createManagedConnection(Subject, "
                + "ConnectionRequestInfo)",
                    "SAPJDOManagedConnectionFactory{0}."
                        + "createManagedConnection({1}, {2}) "
                        + "returns new SAPJDOManagedConnection: {3}",
                        new Object[] {
                            new Integer(System.identityHashCode(this)),
                            subject,
                            connectionRequestInfo,
                            new Integer(System.identityHashCode(mc))});
        }
        if (_bePath) {
            LOCATION.exiting();
        }
        return mc;
    }

    // helper methods --------------------------------------------------------

    protected synchronized PersistenceManager getPmForCurrentJTA(Transaction taContext) {
        final String METHOD = "getPmForCurrentJTA(Transaction)";
        _beDebug = LOCATION.beDebug();
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        PersistenceManager pm = null;
        // Without a JTA transaction, each call creates a fresh manager that is not put in the
        // table. releasePmForCurrentJTA cannot be used for it, because it rejects a null context.
        if (taContext == null) {
            // No JTA transaction is active.
            pm = getPersistenceManagerFactory().getPersistenceManager();
            // register Synchronization with the JDO transaction
            Synchronization synchObj = new SynchronizationImpl();
            // The cast requires the managers from the factory to return an ExtendedTransaction.
            // The new SynchronizationImpl is attached to that JDO transaction.
            ExtendedTransaction tx = (ExtendedTransaction) pm.currentTransaction();
            tx.setJcaSynchronization( synchObj );
            if (_beDebug) {
                LOCATION.debugT("SAPJDOManagedConnectionFactory{0}."
                    + "getPmForCurrentJTA({1}): created new PersistenceManagerImpl{2}",
                        new Object[] {
                            new Integer(System.identityHashCode(this)),
                            taContext,
                            new Integer(System.identityHashCode(pm))});
            }
        } else {
            // check if pm for that taContext already exists
            pm = (PersistenceManager) _pmTable.get(taContext);
            // A second call with the same Transaction returns the stored manager, so all
            // connections inside one JTA transaction share one PersistenceManager. Lookup uses the
            // Transaction's equals and hashCode.
            if (pm == null) {
                pm = getPersistenceManagerFactory().getPersistenceManager();
                // The manager is stored before its synchronization is registered, and only on this
                // path, so later calls for the same transaction skip registration.
                _pmTable.put(taContext, pm);
                // register Synchronization for new JTA transaction
                Synchronization synchObj = new SynchronizationImpl();
                ExtendedTransaction tx = (ExtendedTransaction) pm.currentTransaction();
                tx.setJcaSynchronization( synchObj );
                if (_beDebug) {
                    LOCATION.debugT("SAPJDOManagedConnectionFactory{0}."
                        + "getPmForCurrentJTA({1}): created new PersistenceManagerImpl{2}",
                            new Object[] {
                                new Integer(System.identityHashCode(this)),
                                taContext,
                                new Integer(System.identityHashCode(pm))});
                }
            } else {
                if (_beDebug) {
                    LOCATION.debugT("SAPJDOManagedConnectionFactory{0}."
                        + "getPmForCurrentJTA({1}): found "
                        + "PersistenceManagerImpl{2}",
                            new Object[] {
                                new Integer(System.identityHashCode(this)),
                                taContext,
                                new Integer(System.identityHashCode(pm))});
                }
            }
        }
        if (_bePath) {
            LOCATION.exiting();
        }
        return pm;
    }

    protected synchronized PersistenceManager releasePmForCurrentJTA(Transaction taContext, PersistenceManager pm) {
        final String METHOD = "releasePmForCurrentJTA(Transaction, PersistenceManager)";
        _beDebug = LOCATION.beDebug();
        _bePath = LOCATION.bePath();
        if (_bePath) {
            // Unlike the other methods, entering is called here without a method name.
            LOCATION.entering();
        }

        PersistenceManager pmMap = null;
        if (taContext == null) {
            // Managers created outside a JTA transaction are never stored, so a null context here
            // is treated as a fatal internal error.
            throw new JDOFatalInternalException("taContext parameter is null.");
        } else {
            // The mapping is removed before the checks, so it is gone even when one of the checks
            // below throws.
            pmMap = (PersistenceManager) _pmTable.remove(taContext);
            // The checks run in order. A missing mapping is reported first, then a stored manager
            // that is not the same instance as pm. Example: if the table held a manager and pm is
            // null, the second check throws.
            if (pmMap == null) {
                handleInternalException(LOCATION, METHOD,
                        "Map returned null for taContext.");
            }
            if (pmMap != pm) {
                handleInternalException(LOCATION, METHOD,
                        "Map holds different pm for this taContext.");
            }
            if (pm == null) {
                handleInternalException(LOCATION, METHOD,
                        "This pm was not associated with the current thread.");
            }
        }
        if (_beDebug) {
            LOCATION.debugT("SAPJDOManagedConnectionFactory{0}."
                + "releasePmForCurrentJTA({1}): removed PersistenceManagerImpl{2} "
                + "for this JTA transaction.",
                    new Object[] {
                        new Integer(System.identityHashCode(this)),
                        taContext,
                        new Integer(System.identityHashCode(pm))});
        }
        if (_bePath) {
            LOCATION.exiting();
        }
        // Returns the manager passed in, which the checks have tied to this transaction.
        return pm;
    }

    /**
     * Sets some default property values.
     */
    private void setProperties() {
        // Optimistic is set first while UseLockServer is still null, so that call skips the check.
        // setUseLockServer then checks against the Optimistic default, and if both defaults were
        // true the constructor would throw.
        final String METHOD = "setProperties()";
        _beDebug = LOCATION.beDebug();
        _bePath = LOCATION.bePath();
        if (_bePath) {
            LOCATION.entering(METHOD);
        }
        setOptimistic(JDODefaultProperties.OPTIMISTIC_DEFAULT_VALUE);
        // Default JNDI name, used until setDatasource or setConnectionFactoryName replaces it.
        setConnectionFactoryName("jdbc/SAP/BC_JDO");
        setCheckConsistency(JDODefaultProperties.CHECK_CONSISTENCY_DEFAULT_VALUE);
        setCheckConsistencyDeep(JDODefaultProperties.CHECK_CONSISTENCY_DEEP_DEFAULT_VALUE);
        setUseLockServer(JDODefaultProperties.USE_LOCKSERVER_DEFAULT_VALUE);
        if (_bePath) {
            LOCATION.exiting();
        }
    }

    /**
     * Logs the exception as thrown at the given method, then throws it. The declared String result
     * is never returned, so the callers ignore it.
     */
    private String handleInternalException(Location location, String method, String msg) {
        JDOFatalInternalException jdoException = new JDOFatalInternalException(msg);
        location.throwing(method, jdoException);
        throw jdoException;
    }
    
    /**
     * Cached Class for java.util.Properties, filled on first use in getPersistenceManagerFactory.
     */
    static Class propertiesClass;

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError with the same message,
     * so the lookup can appear inside field initializers and expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
