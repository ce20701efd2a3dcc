/*
 * Presents a wrapped PersistenceManagerFactory as a J2EE-Connector connection factory. Getters
 * forward to the wrapped factory, every setter throws a JDOException, and getPersistenceManager
 * asks the ConnectionManager to allocate a connection from the managed connection factory. The
 * three fields are set once in the constructor and never reassigned.
 * getConnectionFactory(Properties) leaves this instance unchanged and returns a new sibling that
 * shares the same connection manager and managed connection factory but wraps a different factory.
 * That factory is either found by lookup or built by reflection. Each allocated connection is
 * bound back to this factory before its internal PersistenceManager is registered on the active
 * JTA transaction.
 */
package com.sap.jdo.jca.cci;

import com.sap.jdo.EJBImplHelper;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.jca.spi.SAPJDODefaultConnectionManager;
import com.sap.jdo.jca.spi.SAPJDOManagedConnectionFactory;
import com.sap.tc.logging.Location;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;

/**
 * The SAPJDOConnectionFactory is the implementation of
 * of the PerisistenceManagerFactory in a J2EE-Connector environment.
 * It delegates most of its methods to the wrappped
 * PerisistenceManagerFactory instance, which could be accessed
 * only by the internal method getPMF().
 * The wrapped PersistenceManagerFactory is "readonly", and all Set... methods
 * throw a JDOException with an errorText that explains, that these methods
 * are not supported.
 * The getPersistenceManager methods will use the ConnectionManager to allocate
 * a connection that provides the PersistenceManager.
 */

public class SAPJDOConnectionFactory implements PersistenceManagerFactory, Serializable {
    
    /**
     * Never null once the constructor has run, because a null argument is replaced by a
     * SAPJDODefaultConnectionManager.
     */
    private ConnectionManager _connectionManager;
    /**
     * Handed to allocateConnection as the factory that creates the physical connection; it is
     * stored as given, with no null check.
     */
    private SAPJDOManagedConnectionFactory _managedConnectionFactory ;
    /**
     * Target of every delegating getter and of supportedOptions; those methods dereference it
     * through getPMF without checking for null.
     */
    private PersistenceManagerFactory _persistenceManagerFactory ;

    // logging
    private static final Location LOCATION = Location.getLocation( SAPJDOConnectionFactory.sapJdoConnectionFactoryClass == null ? (SAPJDOConnectionFactory.sapJdoConnectionFactoryClass = loadClass("com.sap.jdo.jca.cci.SAPJDOConnectionFactory")) : SAPJDOConnectionFactory.sapJdoConnectionFactoryClass );
    /**
     * Holds the Class object cached by the LOCATION initializer; having no initializer of its own,
     * it keeps that value after static setup.
     */
    static Class sapJdoConnectionFactoryClass;

    /*
     * Constructor
     */
    public SAPJDOConnectionFactory(ConnectionManager connectionManager,
                                    SAPJDOManagedConnectionFactory managedConnectionFactory,
                                    PersistenceManagerFactory persistenceManagerFactory ) {
        // Method label passed to the entering and debugT trace calls.
        final String METHOD = "<init>(ConnectionManager connectionManager, SAPJDOManagedConnectionFactory managedConnectionFactory, PersistenceManagerFactory persistenceManagerFactory)";
        LOCATION.entering( METHOD, new Object[]{connectionManager, managedConnectionFactory, persistenceManagerFactory} );
        // Objects are identified in the trace by identityHashCode, so logging does not call their
        // toString methods.
        LOCATION.debugT( METHOD, "SAPJDOConnectionFactory{0}.(ConnectionManager{1}, SAPJDOManagedConnectionFactory{2}, PersistenceManagerFactory{3})",
                new Object[]{new Integer(System.identityHashCode(this)),
                			new Integer(System.identityHashCode(connectionManager)),
                			new Integer(System.identityHashCode(managedConnectionFactory)),
                			new Integer(System.identityHashCode(persistenceManagerFactory))} );

        _connectionManager = connectionManager;
        if (_connectionManager == null) {
            // if no connectionManager is given, use our overly simple defaultConnectionManager
            // we are in non-managed environment
            _connectionManager = new SAPJDODefaultConnectionManager();
        }
        // Unlike the connection manager, these two references get no default and are kept exactly
        // as passed.
        _managedConnectionFactory = managedConnectionFactory;
        _persistenceManagerFactory = persistenceManagerFactory;
        LOCATION.exiting();
    }

    /**
     * Single access point to the wrapped factory, used by all delegating getters and by
     * supportedOptions.
     */
    private PersistenceManagerFactory getPMF() {
        return _persistenceManagerFactory ;
    }
    
    /**
     * Derives a new connection factory for the given properties, trying a static lookup first and
     * then reflective construction. Every reflective failure becomes a JDOFatalInternalException
     * that carries the original exception as its cause.
     */
    public PersistenceManagerFactory getConnectionFactory(Properties properties) {
        final String METHOD = "getConnectionFactory(Properties properties)";
        LOCATION.entering( METHOD, new Object[]{properties} );
        
        // A null result means the lookup produced no factory for these properties, which triggers
        // reflective construction below.
        PersistenceManagerFactory pmf = SAPJDOManagedConnectionFactory.getPersistenceManagerFactory(properties);
        if(pmf == null) {
           try
           {
              // The class is resolved by name at run time, so its absence shows up here as
              // ClassNotFoundException rather than when this class is loaded.
              java.lang.Class sqlPmfClass = java.lang.Class.forName("com.sap.jdo.sql.SQLPMF");
              // Requires a public constructor taking exactly one Properties argument;
              // propertiesClass caches that parameter type across calls.
              java.lang.reflect.Constructor sqlPmfConstructor = sqlPmfClass.getConstructor(new java.lang.Class[]{ propertiesClass == null ? (propertiesClass = loadClass("java.util.Properties")) : propertiesClass} );
              // An exception thrown inside that constructor arrives wrapped in
              // InvocationTargetException and is handled by the last catch.
              pmf = (PersistenceManagerFactory) sqlPmfConstructor.newInstance(new java.lang.Object[] {properties});
           } catch (ClassNotFoundException cnfe) {
                   // Each catch below rethrows with the same message and keeps the specific
                   // exception as the cause, so the stack trace shows which reflective step
                   // failed.
                   throw new JDOFatalInternalException("Cannot instanciate class:", cnfe);
              } catch (SecurityException se) {
                   throw new JDOFatalInternalException("Cannot instanciate class:", se);
              } catch (NoSuchMethodException nsme) {
                   throw new JDOFatalInternalException("Cannot instanciate class:", nsme);
              } catch (IllegalArgumentException iae) {
                   throw new JDOFatalInternalException("Cannot instanciate class:", iae);
              } catch (InstantiationException ie) {
                   throw new JDOFatalInternalException("Cannot instanciate class:", ie);
              } catch (IllegalAccessException iae) {
                   throw new JDOFatalInternalException("Cannot instanciate class:", iae);
              } catch (InvocationTargetException ite) {
                   throw new JDOFatalInternalException("Cannot instanciate class:", ite);
            }
        }

        // The new factory gets this instance's connection manager, which is already non-null, and
        // the same managed connection factory; only the wrapped PersistenceManagerFactory differs.
        SAPJDOConnectionFactory connectionFactory = new SAPJDOConnectionFactory(_connectionManager, _managedConnectionFactory, pmf);
        LOCATION.debugT( METHOD, "SAPJDOConnectionFactory{0}.getConnectionFactory(Properties {1} returns SAPJDOConnectionFactory{2}",
                         new Object[]{new Integer(System.identityHashCode(this)), properties,
                         				new Integer(System.identityHashCode(connectionFactory))} );
        LOCATION.exiting();
        return connectionFactory;
    }
    
    /**
     * Obtains a PersistenceManager as a connector connection, passing null as the connection
     * request info. The result must be an SAPJDOConnection, because it is cast to that type both
     * to register this factory and to reach its internal PersistenceManager.
     */
    public PersistenceManager getPersistenceManager() {
        final String METHOD = "getPersistenceManager()";
        LOCATION.entering( METHOD );
        
        PersistenceManager pm;
        // Only a ResourceException from allocation or from setCciFactory is translated here. The
        // casts and the JTA registration below are outside that translation.
        try {
            // first get connection from ConnectionManager, then managedConnection gets persistenceManager
            pm = (PersistenceManager) _connectionManager.allocateConnection( _managedConnectionFactory, null);
            // register this factory with the connection
            ( (SAPJDOConnection)pm ).setCciFactory( this );
        } catch (ResourceException ex) {
            // Keeps the resource exception's message and chains it as the cause, so callers see
            // only JDOException types.
            throw new JDOException( ex.getMessage(), ex ); 
        }
        
        // Registration runs after the factory is bound to the connection; an exception here
        // propagates unchanged instead of becoming a JDOException.
        PersistenceManagerInternal pmi = (PersistenceManagerInternal) ((SAPJDOConnection)pm).getPMInternal();
        EJBImplHelper.registerOnActiveJTATransaction(pmi);
        LOCATION.debugT( METHOD, "SAPJDOConnectionFactory{0}.getPersistenceManager() returns PeristenceManager{1}",
                         new Object[]{new Integer(System.identityHashCode(this)), new Integer(System.identityHashCode(pm))} );
        LOCATION.exiting();
        return pm;
    }
    
    /**
     * Accepts only a userid and a password that are both null. For example, userid "a" with a null
     * password still throws, and only null plus null falls through to getPersistenceManager().
     */
    public PersistenceManager getPersistenceManager(String userid, String password) {
        // We do not support passing user/password in a J2EE-Connector environment.
        // So we just return getPersistenceManager() if user/password null is given
        if ((userid != null ) || (password != null)) {
            throw new JDOException( "Getting a PersistenceManager with a specified userid/password is not supported " +
                                    "in a J2EE-Connector environment"  );
        }
        return this.getPersistenceManager();
    }
    
    /**
     * This getter and the others down to getRetainValues return the wrapped factory's value
     * unchanged, so this class holds no configuration of its own.
     */
    public String getConnectionDriverName() {
        return getPMF().getConnectionDriverName();
    }
    
    public Object getConnectionFactory() {
        return getPMF().getConnectionFactory();
    }
    
    public Object getConnectionFactory2() {
        return getPMF().getConnectionFactory2();
    }

    public java.lang.String getConnectionFactory2Name() {
        return getPMF().getConnectionFactory2Name();
    }
    
    public String getConnectionFactoryName() {
        return getPMF().getConnectionFactoryName();
    }

    public String getConnectionURL() {
        return getPMF().getConnectionURL();
    }

    public String getConnectionUserName() {
        return getPMF().getConnectionUserName();
    }
    
    public boolean getIgnoreCache() {
        return getPMF().getIgnoreCache();
    }
    
    public int getMaxPool() {
        return getPMF().getMaxPool();
    }

    public int getMinPool() {
        return getPMF().getMinPool();
    }
    
    public int getMsWait() {
        return getPMF().getMsWait();
    }
    
    public boolean getMultithreaded() {
        return getPMF().getMultithreaded();
    }
    
    public boolean getNontransactionalRead() {
        return getPMF().getNontransactionalRead();
    }
    
    public boolean getNontransactionalWrite() {
        return getPMF().getNontransactionalWrite();
    }
    
    public boolean getOptimistic() {
        return getPMF().getOptimistic();
    }

    public Properties getProperties() {
        return getPMF().getProperties();
    }
    
    public boolean getRestoreValues() {
        return getPMF().getRestoreValues();
    }
    
    public boolean getRetainValues() {
        return getPMF().getRetainValues();
    }
    
    /**
     * Every setter ignores its argument and throws the same JDOException, so this factory's
     * settings cannot be changed after construction; a different configuration needs
     * getConnectionFactory(Properties).
     */
    public void setConnectionDriverName(String ConnectionDriverName) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setConnectionFactory(Object arg1) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setConnectionFactory2(Object ConnectionFactory2) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setConnectionFactory2Name(String ConnectionFactory2Name) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setConnectionFactoryName(String ConnectionFactoryName) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    /**
     * Throws like the other setters, so a password cannot be supplied through the factory either,
     * matching getPersistenceManager(userid, password).
     */
    public void setConnectionPassword(String dummy) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    /**
     * Same unconditional JDOException; the argument is never read.
     */
    public void setConnection(String dummy) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setConnectionURL(String ConnectionURL) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setConnectionUserName(String ConnectionUserName) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setIgnoreCache(boolean IgnoreCache) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setMaxPool(int MaxPool) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setMinPool(int MinPool) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setMsWait(int MsWait) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setMultithreaded(boolean Multithreaded) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setNontransactionalRead(boolean nonTransactionalRead) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setNontransactionalWrite(boolean nonTransactionalWrite) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setOptimistic(boolean Optimistic) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    public void setRestoreValues(boolean RestoreValues) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }

    public void setRetainValues(boolean RetainValues) {
        throw new JDOException( "Programatically changing values of the PersistenceManagerFactory " +
                                "is not supported in a J2EE-Connector environment"  );
    }
    
    /**
     * Reports the wrapped factory's options, since this class adds no options of its own.
     */
    public java.util.Collection supportedOptions() {
        return getPMF().supportedOptions();
    }

    /**
     * Resolves a class by name with Class.forName and converts ClassNotFoundException into
     * NoClassDefFoundError, an Error that unchecked callers need not declare. Only the message
     * survives the conversion; the original exception is not attached as the cause.
     */
    static Class loadClass (String className) {
      try {
        return Class.forName (className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    /**
     * Filled lazily on the first reflective construction in getConnectionFactory. Concurrent first
     * calls may each run loadClass, but Class.forName returns the same Class object for the same
     * name and loader.
     */
    static Class propertiesClass;
}
