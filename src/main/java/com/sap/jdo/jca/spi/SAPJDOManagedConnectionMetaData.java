package com.sap.jdo.jca.spi;

import java.io.Serializable;

import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManager;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.spi.ManagedConnectionMetaData;

/** 
 * A <code>SAPJDOManagedConnectionMetaData</code> object provides
 * information about the underlying EIS instance associated with the
 * ManagedConnection instance. Implementation of
 * ManagedConnectionMetaData provides application server with information
 * about an EIS instance. It provides information like Product Name and
 * Product Version of underlying EIS instance, Maximum number of active
 * connections , Username for an active connection.
 * 
 * @see javax.resource.spi.ManagedConnection
 */
public class SAPJDOManagedConnectionMetaData
    implements
        ManagedConnectionMetaData,
        ConnectionMetaData,
        Serializable {

    private String _eisProductName;

    private String _eisProductVersion;

    private int _maxConnections;

    private String _userName;

    /**
     * create a MetaData for a ManagedConnection
     */
    public SAPJDOManagedConnectionMetaData(SAPJDOManagedConnection managedConnection)
        throws ResourceException {
        // The product name is the implementation class name of the factory, for example
        // com.sap.jdo.sql.SQLPMF when SAPJDOManagedConnectionFactory built it.
        _eisProductName =
            managedConnection
                .getManagedConnectionFactory()
                .getPersistenceManagerFactory()
                .getClass()
                .getName();
        // No version is available, so getEISProductVersion always returns null.
        _eisProductVersion = null;
        // Taken from the factory's getMaxPool(). The zero and negative meanings described at
        // getMaxConnections apply only as far as that value follows them. A factory without pool
        // settings (SQLPMF) throws, and the maximum is then unknown.
        try {
            _maxConnections = 
                managedConnection
                    .getManagedConnectionFactory()
                    .getPersistenceManagerFactory()
                    .getMaxPool();
        } catch (JDOUnsupportedOptionException e) {
            _maxConnections = -1;
        }
        PersistenceManager pm = managedConnection.getPersistenceManager();
        Object user = (pm == null ? null : pm.getUserObject());
        // The user object's toString() becomes the user name; a missing user object gives null.
        _userName = (user == null ? null : user.toString());

    }

    /** 
     * Returns Name of the Enterprise Information System (EIS) instance
     * connected through the ManagedConnection.
     * 
     * @return Name of the EIS instance connected through the ManagedConnection
     */
    public String getEISProductName() {
        return _eisProductName;
    }

    /** 
     * Returns Version of the Enterprise Information System (EIS) instance
     * connected through the ManagedConnection.
     * 
     * @return Version of the EIS instance connected through the ManagedConnection
     */
    public String getEISProductVersion() {
        return _eisProductVersion;
    }


    /** 
     * Returns the maximum number of active concurrent connections that an EIS
     * instance can support across client processes. A zero value indicates
     * that there is no maximum. A negative value indicates that the maximum
     * number of active connections is unknown.
     * 
     * @return The maximum number of active concurrent connections that an EIS
     *         instance can support across client processes
     */
    public int getMaxConnections() {
        return _maxConnections;
    }


    /** 
     * Returns the name of the user associated with the ManagedConnection
     * instance. The name corresponds to the resource principal under whose
     * security context a connection to the EIS instance has been created. If
     * the user name is not available, null will be returned.
     * 
     * @return name of the user
     */
    public String getUserName() {
        return _userName;
    }

    /**
     * String representation of a ManagedConnectionMetaData object.
     */
    public String toString() {
        return "[ManagedConnectionMetaData]\n\t"
            + "EISProductName = "
            + _eisProductName
            + "\n\t"
            + "EISProductVersion = "
            + _eisProductVersion
            + "\n\t"
            + "MaxConnections = "
            + _maxConnections
            + "\n\t"
            + "UserName = "
            + _userName;
    }
}
