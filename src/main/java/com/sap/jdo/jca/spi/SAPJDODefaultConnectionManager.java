package com.sap.jdo.jca.spi;

import javax.jdo.JDOException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Connection manager of the non-managed environment, used by SAPJDOConnectionFactory when no
 * container gives one. It does no pooling: every request gets a new managed connection, which is
 * cleaned up and destroyed when its handle is closed (inside JTA: at the end of the transaction),
 * or destroyed when an error occurs on it.
 */
public class SAPJDODefaultConnectionManager implements ConnectionManager, ConnectionEventListener {

    public Object allocateConnection(ManagedConnectionFactory managedConnectionFactory,
            ConnectionRequestInfo connectionRequestInfo) throws ResourceException {
        ManagedConnection mc = managedConnectionFactory.createManagedConnection(null, connectionRequestInfo);
        mc.addConnectionEventListener(this);
        return mc.getConnection(null, connectionRequestInfo);
    }

    public void connectionClosed(ConnectionEvent event) {
        ManagedConnection mc = (ManagedConnection) event.getSource();
        try {
            // cleanup closes the PersistenceManager when this was its last user
            try {
                mc.cleanup();
            } finally {
                mc.destroy();
            }
        } catch (ResourceException e) {
            throw new JDOException(e.getMessage(), e);
        }
    }

    public void connectionErrorOccurred(ConnectionEvent event) {
        try {
            ((ManagedConnection) event.getSource()).destroy();
        } catch (ResourceException e) {
            throw new JDOException(e.getMessage(), e);
        }
    }

    public void localTransactionStarted(ConnectionEvent event) {
    }

    public void localTransactionCommitted(ConnectionEvent event) {
    }

    public void localTransactionRolledback(ConnectionEvent event) {
    }
}
