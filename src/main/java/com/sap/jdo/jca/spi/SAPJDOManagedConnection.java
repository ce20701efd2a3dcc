package com.sap.jdo.jca.spi;

import com.sap.jdo.EJBImplHelper;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.common.ExtendedTransaction;
import com.sap.jdo.jca.NestedResourceException;
import com.sap.jdo.jca.cci.SAPJDOConnection;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Implements <code>javax.resource.spi.ManagedConnection</code> of JCA 1.0.
 * The SAPJDOManagedConnection implementation of server-side JDO supports
 * calls by application server to provide connection pooling and transaction
 * management.
 * It associates local or global SAPJDOConnection objects with a pooled or new
 * PersistenceManager.
 * 
 */
public class SAPJDOManagedConnection implements ManagedConnection,
		Synchronization {
	// -- Private variables ----------------------------------------------------

	/**
	 * Is needed to create new PersistenceManagers.
	 */
	private SAPJDOManagedConnectionFactory _managedConnectionFactory;

	/**
	 * Contains information about the current application and system user.
	 */
	Subject _subject;

	/**
	 * Contains application-specific information only. It may be null.
	 */
	ConnectionRequestInfo _connectionRequestInfo;

	/**
	 * Wrapped by the SAPJDOManagedConnection to do its work.
	 */
	PersistenceManager _persistenceManager = null;

	/**
	 * Flag to detect client access on invalidated instances.
	 */
	private boolean _destroyed;

	/**
	 * Collection of connection handles associated with this managed connection.
	 */
	private Set _connectionSet;

	/**
	 * Special slot for a closed SAPJDOConnection. If a client calls
	 * SAPJDOConnection.close() on a SAPJDOConnection inside a JTA transaction,
	 * the CONNECTION_CLOSED event is fired after the completion of that JTA
	 * transaction.
	 */
	private SAPJDOConnection _connectionToFireServerEventFor = null;

	/**
	 * Listeners for connection events
	 */
	private ArrayList _connectionEventListeners = new ArrayList();

	/**
	 * Local transaction of this managed connection; it is only traced.
	 */
	private SAPJDOServerLocalTransaction _localTransaction;

	/**
	 * The JTA transaction that was active when the connection was obtained,
	 * or null if it was obtained outside a JTA transaction.
	 */
	private Transaction _taContext = null;

	/**
	 * Location for logging and tracing.
	 */
	private static final Location LOCATION = Location
			.getLocation(SAPJDOManagedConnection.class);

	/**
	 * PATH tracing enabled?
	 */
	private boolean _bePath;

	/**
	 * DEBUG tracing enabled?
	 */
	private boolean _beDebug;

	/**
	 * WARNING tracing enabled?
	 */
	private boolean _beWarn;

	/**
	 * Set to false on associateConnection, set to true on cleanup.
	 */
	private boolean _cleanedUp = false;

	// -- Public API -------------------------------------------------------

	/**
	 * Constructs a ManagedConnection instance. A ManagedConnection holds a
	 * physical connection to an external resource. In our case it holds a
	 * persistence manager.
	 * 
	 * @param managedConnectionFactory
	 *            The ManagedConnectionFactory for the resource.
	 * @param subject
	 *            Security context of the client as specified by the
	 *            application.
	 * @param connectionRequestInfo
	 *            Contains application specific information.
	 * @exception ResourceException
	 *                is never thrown.
	 */
	public SAPJDOManagedConnection(
			SAPJDOManagedConnectionFactory managedConnectionFactory,
			Subject subject, ConnectionRequestInfo connectionRequestInfo)
			throws ResourceException {
		// Trace flags are read once here and again at the start of most methods, so a change to
		// the location's severity takes effect on an existing instance.
		final String METHOD = "<init>(SAPJDOManageConnectionFactory, Subject, ConnectionRequestInfo)";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();
		if (_bePath)
			LOCATION.entering(METHOD, new Object[] { managedConnectionFactory,
					subject, connectionRequestInfo });

		_managedConnectionFactory = managedConnectionFactory;
		_subject = subject;
		_connectionRequestInfo = connectionRequestInfo;
		// Holds the open SAPJDOConnection handles. A handle added twice is stored once, and an
		// empty set after cleanup means no client still holds this connection.
		_connectionSet = new HashSet();
		_destroyed = false;
		// ConnectionEventListener will be added by application server.

		if (_beDebug)
			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0}(SAPJDOManagedConnectionFactory{1}, Subject{2}, ConnectionRequestInfo{3}): created SAPJDOServerLocalTransaction{4}.",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									new Integer(
											System
													.identityHashCode(_managedConnectionFactory)),
									_subject,
									_connectionRequestInfo,
									new Integer(
											System
													.identityHashCode(_localTransaction)) });

		if (_bePath)
			LOCATION.exiting();
	}

	/**
	 * Retrieves the SAPJDOManagedConnectionFactory that created this
	 * SAPJDOManagedConnection.
	 * 
	 * Hint: This is a non-JCA standard method.
	 * 
	 * @return The SAPJDOManagedConnectionFactory.
	 */
	public SAPJDOManagedConnectionFactory getManagedConnectionFactory() {
		return _managedConnectionFactory;
	}

	/**
	 * Creates a new connection handle for the underlying physical connection.
	 * Inside a JTA transaction the PersistenceManager of that JTA transaction
	 * is used and registered on it; outside a JTA transaction a new
	 * PersistenceManager is obtained from the PersistenceManagerFactory and
	 * gets its own SynchronizationImpl. This managed connection is added to
	 * the SynchronizationImpl of the current JDO transaction, and the new
	 * SAPJDOConnection handle is added to the set of associated handles.
	 * 
	 * @return new connection handle of type <code>SAPJDOConnection</code>.
	 * @throws ResourceException if the managed connection was destroyed.
	 */
	public Object getConnection(Subject subject,
			ConnectionRequestInfo connectionRequestInfo)
			throws ResourceException {
		final String METHOD = "getConnection(Subject, ConnectionRequestInfo)";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD, new Object[] { subject,
					connectionRequestInfo });

		checkIfDestroyed();

		if (_bePath)
			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0}.getConnection(Subject{1}, ConnectionRequestInfo{2})",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									subject, connectionRequestInfo });

		if (_beDebug)
			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0}.getConnection(Subject{1}, ConnectionRequestInfo{2}): _persistenceManager is: PersistenceManagerImpl{3}.",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									subject, connectionRequestInfo,
									new Integer(
											System
													.identityHashCode(_persistenceManager)) });

		// Throw an exception if a PersistenceManager is still attached
		if (_persistenceManager != null) {
			// A PersistenceManager still attached means cleanup did not run since the last
			// getConnection. Each getConnection must be paired with one cleanup before this
			// instance is handed out again.
			JDOFatalInternalException exception = new JDOFatalInternalException(
					"PersistenceManager is not null: PersistenceManagerImpl"
							+ System.identityHashCode(_persistenceManager));

			handleRuntimeException(exception, LOCATION, METHOD);
		}

		// The captured JTA transaction decides two later paths. Cleanup uses it to release the
		// per-transaction PersistenceManager, and afterCompletion uses it to decide whether a
		// handle left open still gets CONNECTION_CLOSED.
		_taContext = EJBImplHelper.getTransaction();
		if (_taContext != null) {
			// one PersistenceManager per JTA transaction
			_persistenceManager = _managedConnectionFactory
					.getPmForCurrentJTA(_taContext);

			// register the PersistenceManager on the active JTA transaction
			EJBImplHelper
					.registerOnActiveJTATransaction((PersistenceManagerInternal) _persistenceManager);

			// Inside JTA, several managed connections can hold this same PersistenceManager, so it
			// must not be closed until the last of them is cleaned up.
			if (_beDebug)
				LOCATION
						.debugT(
								METHOD,
								"SAPJDOManagedConnection{0}.getConnection(Subject{1}, ConnectionRequestInfo{2}) in JTA. One PersistenceManager per JTA.",
								new Object[] {
										new Integer(System
												.identityHashCode(this)),
										subject, connectionRequestInfo });
		} else {
			if (_beDebug)
				LOCATION
						.debugT(
								METHOD,
								"SAPJDOManagedConnection{0}.getConnection(Subject{1}, ConnectionRequestInfo{2}) NOT in JTA, creating new PeristenceManager.",
								new Object[] {
										new Integer(System
												.identityHashCode(this)),
										subject, connectionRequestInfo });

			// Create a new PersistenceManager
			_persistenceManager = _managedConnectionFactory
					.getPersistenceManagerFactory().getPersistenceManager();

			// Each PersistenceManager obtained outside JTA gets its own
			// Synchronization
			Synchronization synchObj = new SynchronizationImpl();
			// The cast requires the PersistenceManagerFactory to hand out transactions
			// implementing ExtendedTransaction.
			ExtendedTransaction tx = (ExtendedTransaction) _persistenceManager
					.currentTransaction();
			// This must happen before getSynchronizationImpl below, which casts whatever JCA
			// synchronization the transaction carries. Outside JTA, that is the object set here.
			tx.setJcaSynchronization(synchObj);
		}

		SynchronizationImpl synchronizationImpl = getSynchronizationImpl();
		// Registers this connection as a user of the PersistenceManager. Cleanup removes it and
		// closes the PersistenceManager only when the count drops to zero.
		synchronizationImpl.add(this);

		if (_beDebug) {
			javax.jdo.Transaction ta = _persistenceManager.currentTransaction();
			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0} is now synchronized on TransactionImpl{1} of PersistenceManagerImpl{2}.",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									new Integer(System.identityHashCode(ta)),
									new Integer(
											System
													.identityHashCode(_persistenceManager)) });
		}

		// Create a connection handle
		SAPJDOConnection connection = new SAPJDOConnection(this);

		// Add the new connection to the set of associated handles
		_connectionSet.add(connection);

		if (_beDebug)
			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0}.getConnection(Subject{1}, ConnectionRequestInfo{2}): PeristenceManagerInternal{3}, SAPJDOConnection{4}.",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									subject,
									connectionRequestInfo,
									new Integer(
											System
													.identityHashCode(_persistenceManager)),
									new Integer(System
											.identityHashCode(connection)) });

		if (_bePath)
			LOCATION.exiting();

		return connection;
	}

	/**
	 * Used by the container to destroy the SAPJDOManagedConnection. Cleans up
	 * the managed connection and closes the PersistenceManager if it is still
	 * open. Subsequent calls have no effect.
	 * 
	 * @throws ResourceException
	 */
	public void destroy() throws ResourceException {
		final String METHOD = "destroy()";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

		// already destroyed
		if (_destroyed) {
			if (_bePath)
				LOCATION.exiting();

			return;
		}

		// Cleanup runs before _destroyed is set, because cleanup itself calls checkIfDestroyed and
		// would throw afterwards. A connection already cleaned up (or never used) has no
		// PersistenceManager, and cleanup would fail on it.
		if (_persistenceManager != null)
			cleanup();

		// close PersistenceManager if open
		if (_persistenceManager != null && !_persistenceManager.isClosed()) {
			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0}.destroy(): closing PersistenceManagerImpl{1}...",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									new Integer(
											System
													.identityHashCode(_persistenceManager)) });
			_persistenceManager.close();
		}

		_persistenceManager = null;

		if (_bePath)
			LOCATION
					.infoT(
							METHOD,
							"SAPJDOManagedConnection{0}.destroy(): _peristenceManager is: PersistenceManagerImpl{1}.",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									new Integer(
											System
													.identityHashCode(_persistenceManager)) });

		// Set last, so repeated destroy calls return early above and every other public method
		// throws a ResourceException from now on.
		_destroyed = true;

		if (_bePath)
			LOCATION.exiting();
	}

	/**
	 * Cleans up connection client-specific state of a pooled connection to be
	 * reused. This is the counterpart of the associateConnection.
	 * 
	 * @exception ResourceException
	 *                if an error occurs.
	 */
	public void cleanup() throws ResourceException {
		final String METHOD = "cleanup()";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();
		javax.jdo.Transaction ta = null;

		if (_bePath)
			LOCATION.entering(METHOD);

		if (_beDebug)
			LOCATION.debugT(METHOD,
					"SAPJDOManagedConnection{0}.cleanup()", new Object[] { new Integer(System.identityHashCode(this)) });

		// Cleanup requires a live instance with a PersistenceManager attached by getConnection.
		// Calling it twice without a getConnection in between fails on the null check below.
		checkIfDestroyed();

		// close all connections that use the ManagedConnection
		closeAllAssociatedConnections();

		if (_persistenceManager == null) {
			JDOFatalInternalException jdoExc = new JDOFatalInternalException(
					"PersistenceManager is null.");
			handleRuntimeException(jdoExc, LOCATION, METHOD);
		} else {
			// The transaction is fetched only for trace and error messages.
			if (_bePath || _beDebug)
				ta = _persistenceManager.currentTransaction();
		}

		SynchronizationImpl synchronizationImpl = getSynchronizationImpl();
		// Removal must succeed. This instance was added to the same SynchronizationImpl in
		// getConnection, and a false result means the pairing was broken.
		boolean removeSucc = synchronizationImpl.remove(this);

		if (!removeSucc) {
			JDOFatalInternalException jdoExc = new JDOFatalInternalException(
					"Could not remove SAPJDOManagedConnection"
							+ (new Integer(System.identityHashCode(this)))
							+ " as one of jdo transaction's TransactionImpl"
							+ (new Integer(System.identityHashCode(ta)))
							+ " synch objects.");

			handleRuntimeException(jdoExc, LOCATION, METHOD);
		}

		if (_beDebug)
			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0} NO more synchronized on TransactionImpl{1} of PersistenceManagerInternal{2}.",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									new Integer(System.identityHashCode(ta)),
									new Integer(
											System
													.identityHashCode(_persistenceManager)) });

		// ManagedConnection removed
		if (synchronizationImpl.size() == 0) {
			// no more ManagedConnections found in the transaction
			// close the PersistenceManager --> also closes transaction

			if (_beDebug)
				LOCATION
						.debugT(
								METHOD,
								"SAPJDOManagedConnection{0}.cleanup(): This was the last SAPJDOManagedConnection synchronized on jdo transaction, will close the PersistenceManager.",
								new Object[] {
										new Integer(System.identityHashCode(this)),
										_taContext,
										new Integer(
												System.identityHashCode(_persistenceManager)) });

			// free the entry in cache under key of the JTA transaction
			if (_taContext != null) {
				// Runs only for the last user of a PersistenceManager obtained inside JTA. The
				// per-transaction entry is released before the close below, and never while other
				// managed connections in that transaction still share it.
				if (_beDebug)
					LOCATION
							.debugT(
									METHOD,
									"SAPJDOManagedConnection{0}.cleanup(): _taContext is: {1}, _persistenceManager is: PersistenceManagerImpl{2}. About to remove entry from map as ManagedConnection was gained inside JTA...",
									new Object[] {
											new Integer(System
													.identityHashCode(this)),
											_taContext,
											new Integer(
													System
															.identityHashCode(_persistenceManager)) });

				_managedConnectionFactory.releasePmForCurrentJTA(_taContext,
						_persistenceManager);

				// reset the transaction context for the next connection
				// requested
				_taContext = null;
			}

			if (_beDebug)
				LOCATION
						.debugT(
								METHOD,
								"SAPJDOManagedConnection{0}.cleanup(): _taContext is: {1}, _persistenceManager is: PersistenceManagerImpl{2} about to be closed...",
								new Object[] {
										new Integer(System
												.identityHashCode(this)),
										_taContext,
										new Integer(
												System.identityHashCode(_persistenceManager)) });

			// close the PersistenceManager
			_persistenceManager.close();
		}

		// Detached in every case. If other managed connections still use a shared
		// PersistenceManager, it stays open for them, and this instance is ready for the next
		// getConnection.
		_persistenceManager = null;

		if (_beDebug)
			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0}.cleanup(): _taContext is: {1}, _persistenceManager is: PersistenceManagerImpl{2}.",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									_taContext,
									new Integer(
											System
													.identityHashCode(_persistenceManager)) });

		_cleanedUp = true;

		if (_bePath)
			LOCATION.exiting();
	}

	/**
	 * Use the connection handle as a handle for the physical connection
	 * represented by the SAPJDOManagedConnection. It associates a pooled
	 * SAPJDOManagedConnection object with a new connection handle by invoking
	 * SAPJDOConnection.associateConnection on the handle.
	 * This method is the counterpart of the cleanup.
	 * @exception ResourceException
	 *                if an error occurs.
	 */
	public void associateConnection(Object object) throws ResourceException {
		final String METHOD = "associateConnection(Object)";

		LOCATION.entering(METHOD, new Object[] { object });
		LOCATION
				.debugT(
						METHOD,
						"SAPJDOManagedConnection{0}.associateConnection(Object SAPJDOConnection{1})",
						new Object[] {
								new Integer(System.identityHashCode(this)),
								new Integer(System.identityHashCode(object)) });

		checkIfDestroyed();

		if (object instanceof SAPJDOConnection) {
			SAPJDOConnection connection = (SAPJDOConnection) object;

			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0}.associateConnection(Object SAPJDOConnection{1}) "
									+ "calling SAPJDOConnection{1}.associateConnection({0}) ",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									new Integer(System.identityHashCode(object)) });

			// The handle rebinds itself to this managed connection first. The checks below then
			// verify that it reached the same PersistenceManager and that this connection still
			// has handles.
			connection.associateConnection(this);

			if (_persistenceManager != connection.getPMInternal())
				throw new ResourceException(
						"Fatal error: associateConnection has been invoked on non-pooled managed connection.");

			if (_connectionSet.size() == 0)
				throw new ResourceException(
						"Fatal error: associateConnection has been invoked on non-pooled managed connection having no connection handles.");

			// Cleared only after both checks pass, so a failed association leaves is_cleanedUp
			// unchanged.
			_cleanedUp = false;
			LOCATION.exiting();
		} else {
			// Any object other than a SAPJDOConnection is rejected. IllegalStateException is a
			// ResourceException, so it fits the declared throws clause.
			throw new javax.resource.spi.IllegalStateException(
					"Illegal connection object: " + object);
		}
	}

	/**
	 * Adds a listener for connection events.
	 * 
	 * @param listener
	 *            Object to be notified.
	 */
	public void addConnectionEventListener(ConnectionEventListener listener) {
		// Duplicates are kept, so a listener added twice is notified twice. Removing it deletes
		// only its first occurrence.
		_connectionEventListeners.add(listener);
	}

	/**
	 * Removes a connection event listener.
	 * 
	 * @param listener
	 *            The listener to remove.
	 */
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		_connectionEventListeners.remove(listener);
	}

	/**
	 * XA transactions are not supported. Always throws a ResourceException.
	 */
	public XAResource getXAResource() throws ResourceException {
		final String METHOD = "getXAResource()";
		// handleResourceException always throws. The return statement below exists only to satisfy
		// the compiler.
		ResourceException rExc = new ResourceException(
				"XA transaction mode is not supported");

		handleResourceException(rExc, LOCATION, METHOD);

		return null; // never reached
	}

	/**
	 * Local transactions are not supported. Always throws a
	 * ResourceException.
	 */
	public LocalTransaction getLocalTransaction() throws ResourceException {
		final String METHOD = "getLocalTransaction()";
		// The server is expected to drive transactions through JTA and the Synchronization
		// callbacks of this class instead.
		ResourceException rExc = new ResourceException(
				"Local transaction mode is not supported");
		handleResourceException(rExc, LOCATION, METHOD);
		return null; // never reached
	}

	/**
	 * Returns the meta data of this managed connection.
	 * 
	 * @return The MetaData.
	 * @exception ResourceException
	 *                if an error occurs.
	 */
	public ManagedConnectionMetaData getMetaData() throws ResourceException {
		// A new metadata object is created on every call.
		return new SAPJDOManagedConnectionMetaData(this);
	}

	/**
	 * Set the log writer for this ManagedConnection
	 * 
	 * @param writer
	 *            The log writer
	 */
	public void setLogWriter(PrintWriter writer) throws ResourceException {
		// Log writer is not supported; the call is ignored.
	}

	/**
	 * Returns the log writer for this ManagedConnection.
	 * 
	 * @return The log writer.
	 */
	public PrintWriter getLogWriter() throws ResourceException {
		// Always null, because setLogWriter ignores its argument.
		return null;
	}

	/**
	 * Ensure that the ManagedConnection has not been destroyed.
	 * 
	 * @exception ResourceException
	 *                if the ManagedConnection has been destroyed.
	 */
	private void checkIfDestroyed() throws ResourceException {
		// Used as the guard at the top of every method that touches the handles or the
		// PersistenceManager.
		if (_destroyed) {
			final String METHOD = "checkIfDestroyed()";
			ResourceException resExc = new ResourceException(
					"ManagedConnection was already destroyed");

			handleResourceException(resExc, LOCATION, METHOD);
		}
	}

	/**
	 * Notifies the <code>ManagedConnection</code> of a new connection handle
	 * associated with the ManagedConnection instance.
	 * 
	 * @param connection
	 *            The new connection handle to associate with the
	 *            ManagedConnection instance.
	 */
	public void addConnectionHandle(SAPJDOConnection connection)
			throws ResourceException {
		final String METHOD = "addConnectionHandle(SAPJDOConnection)";

		LOCATION.entering(METHOD, new Object[] { connection });

		checkIfDestroyed();

		// Adding a handle already in the set has no effect.
		_connectionSet.add(connection);

		LOCATION
				.debugT(
						METHOD,
						"SAPJDOManagedConnection{0} added new SAPJDOConnection{1} to _connectionSet",
						new Object[] {
								new Integer(System.identityHashCode(this)),
								new Integer(System.identityHashCode(connection)) });

		LOCATION.exiting();
	}

	/**
	 * Notifies the <code>ManagedConnection</code> that a connection handle
	 * was closed by the client.
	 * 
	 * @param connection
	 *            The connection handle to be removed from the set of handles.
	 * @exception ResourceException
	 *                if an error occurs.
	 */
	public void removeConnectionHandle(SAPJDOConnection connection)
			throws ResourceException {
		final String METHOD = "removeConnectionHandle(SAPJDOConnection)";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();
		if (_bePath)
			LOCATION.entering(METHOD, new Object[] { connection });

		checkIfDestroyed();

		if (_beDebug)
			LOCATION
					.debugT(
							METHOD,
							"SAPJDOManagedConnection{0}.removeConnectionHandle(SAPJDOConnection{1}): removing handle from connection set.",
							new Object[] {
									new Integer(System.identityHashCode(this)),
									new Integer(
											System.identityHashCode(connection)) });

		// Removing a handle that is not in the set is silently ignored. This method dereferences
		// the PersistenceManager, so it must run between getConnection and cleanup.
		_connectionSet.remove(connection);

		// if a JTA transaction is in progress,
		// defer firing the event until afterCompletion
		if (_persistenceManager.currentTransaction() != null
				&& ((ExtendedTransaction) _persistenceManager
						.currentTransaction())
						.isSynchronizedWithServerTransaction()) {
			// Deferral applies only when the JDO transaction is tied to a server transaction.
			// afterCompletion later fires the event for the handle stored here.
			if (_beDebug)
				LOCATION
						.debugT(
								METHOD,
								"SAPJDOManagedConnection{0}.removeConnectionHandle(SAPJDOConnection{1}): JTA transaction active, "
										+ "_connectionToFireServerEventFor = SAPJDOConnection{1} ",
								new Object[] {
										new Integer(System
												.identityHashCode(this)),
										new Integer(
												System.identityHashCode(connection)) });

			// There is a single slot. If a second handle is closed in the same transaction, it
			// replaces the first, and only the last one gets the deferred event.
			_connectionToFireServerEventFor = connection;
		}
		// no transaction in progress: send connection event immediately
		else {
			if (_beDebug)
				LOCATION
						.debugT(
								METHOD,
								"SAPJDOManagedConnection{0}.removeConnectionHandle(SAPJDOConnection{1}): NO JTA transaction active, "
										+ "directly firing ConnectionEvent CONNECTION CLOSED for this SAPJDOConnection ",
								new Object[] {
										new Integer(System
												.identityHashCode(this)),
										new Integer(
												System.identityHashCode(connection)) });

			fireConnectionEvent(connection, ConnectionEvent.CONNECTION_CLOSED);
		}

		if (_bePath)
			LOCATION.exiting();
	}

	/**
	 * Closes all SAPJDOConnection instances that use this
	 * SAPJDOManagedConnection.
	 * 
	 * @exception ResourceException
	 *                if an error occurs.
	 */
	private void closeAllAssociatedConnections() throws ResourceException {
		final String METHOD = "closeAllAssociatedConnections()";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

		if (_beDebug)
			LOCATION.debugT(METHOD, "SAPJDOManagedConnection{0}."
				+ METHOD + " ", new Object[] { 
							new Integer(System.identityHashCode(this)) });

		checkIfDestroyed();
		try {
			// If invalidate throws, the set is not cleared. The failure is rethrown as a
			// NestedResourceException that wraps the original cause.
			Iterator it = _connectionSet.iterator();
			while (it.hasNext()) {
				SAPJDOConnection connection = (SAPJDOConnection) it.next();
				connection.invalidate();
			}
			_connectionSet.clear();
		}

		catch (Exception e) {
			NestedResourceException nRExc = new NestedResourceException(
					"Could not destroy ManagedConnection: " + e.getMessage(), e);
			handleResourceException(nRExc, LOCATION, METHOD);
		}

		if (_bePath)
			LOCATION.exiting();
	}

	/**
	 * Allows access to the wrapped PersistenceManager.
	 * 
	 * @return The PersistenceManager.
	 * @exception ResourceException
	 *                if the ManagedConnection has been destroyed.
	 */
	public PersistenceManager getPersistenceManager() throws ResourceException {
		checkIfDestroyed();
		return _persistenceManager;
	}

	/**
	 * Sends a connection event to notify all listeners.
	 * 
	 * @param eventType
	 *            The type of event: CONNECTION_CLOSED,
	 *            CONNECTION_ERROR_OCCURRED.
	 */
	public void fireConnectionEvent(SAPJDOConnection connection,
			int eventType) {
		final String METHOD = "fireConnectionEvent(SAPJDOConnection, int)";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD, new Object[] { connection,
					new Integer(eventType) });

		// Without listeners, no event object is built and the call only traces.
		if (_connectionEventListeners.size() != 0) {
			ConnectionEvent event = new ConnectionEvent(this, eventType);

			// maintain a pointer to the connection in the event
			event.setConnectionHandle(connection);

			// loop through all listeners and call the actual event method
			for (int i = 0; i < _connectionEventListeners.size(); i++) {
				ConnectionEventListener connectionEventListener = (ConnectionEventListener) _connectionEventListeners
						.get(i);

				// Event types other than CONNECTION_CLOSED and CONNECTION_ERROR_OCCURRED are
				// silently ignored.
				switch (eventType) {
				case ConnectionEvent.CONNECTION_CLOSED:
					if (_beDebug)
						LOCATION
								.debugT(METHOD, "ManagedConnection{0}.fireConnectionEvent(SAPJDOConnection{1}, {2}) ",
												new Object[] { new Integer(System.identityHashCode(this)),
												new Integer(System.identityHashCode(connection)), event});
													
					connectionEventListener.connectionClosed(event);
					break;
				case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
					if (_beDebug)
						LOCATION
								.debugT(METHOD, "ManagedConnection{0}.fireConnectionEvent(SAPJDOConnection{1}, {2}) ",
												new Object[] { new Integer(System.identityHashCode(this)),
												new Integer(System.identityHashCode(connection)), event});
																	
					((ConnectionEventListener) _connectionEventListeners.get(i))
							.connectionErrorOccurred(event);
					break;
				default:
					break;
				}
			}
		}

		if (_bePath)
			LOCATION.exiting();
	}

	/**
	 * Tells whether cleanup has been called since the last
	 * associateConnection.
	 * 
	 * @return true, if the managed connection has been cleaned up.
	 */
	public boolean is_cleanedUp() {
		return _cleanedUp;
	}

	/**
	 * Signals that the transaction to which this Synchronization object has
	 * been registered has completed. (Not part of the JCA Specification.)
	 *	Part of javax.transaction.Synchronization interface.
	 * @param status
	 *            is one of STATUS_COMMITTED or STATUS_ROLLED_BACK.
	 */
	public void afterCompletion(int status) {
		final String METHOD = "afterCompletion(int)";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();
		_beWarn = LOCATION.beWarning();

		if (_bePath)
			LOCATION.entering(METHOD, new Object[] { new Integer(status) });

		// At completion, at most one handle may still be open. Two or more raise a
		// JDOFatalInternalException out of the transaction callback.
		int size = _connectionSet.size();

		if (size > 1) {
			JDOFatalInternalException jdoExc = new JDOFatalInternalException(
					"Number of handles is not 1.");
			handleRuntimeException(jdoExc, LOCATION, METHOD);
		}

		SAPJDOConnection handle = null;

		// a handle obtained inside the JTA transaction is still open
		if (size == 1) {
			// A handle left open is treated as closed only if it was obtained inside JTA.
			// Otherwise no event fires, and the deferred slot is not consulted in this branch.
			if (_taContext != null) {

				handle = (SAPJDOConnection) _connectionSet.iterator()
						.next();

				if (_beWarn)
					LOCATION
							.warningT(
									METHOD,
									"SAPJDOManagedConnection.afterCompletion({0}) for handle {1}: "
											+ "PersistenceManager was not closed before end of transaction.",
									new Object[] { this, handle });

				if (_beDebug)
					LOCATION
							.debugT(
									METHOD,
									"ManagedConnection{0}.afterCompletion(): "
											+ "calling fireConnectionEvent for handle SAPJDOConnection{1} "
											+ "obtained and NOT closed inside JTA transaction.",
									new Object[] {
											new Integer(System
													.identityHashCode(this)),
											new Integer(System
													.identityHashCode(handle)) });
			}
		}

		else if (_connectionToFireServerEventFor != null) {
			// The deferred handle from removeConnectionHandle is used once. The slot is reset
			// below, so a later completion does not fire for it again.
			handle = _connectionToFireServerEventFor;

			// reset preloaded connection
			_connectionToFireServerEventFor = null;

			if (_beDebug)
				LOCATION
						.debugT(
								METHOD,
								"ManagedConnection{0}.afterCompletion(): "
										+ "calling fireConnectionEvent for handle SAPJDOConnection{1} "
										+ "obtained and closed inside JTA transaction.",
								new Object[] {
										new Integer(System
												.identityHashCode(this)),
										new Integer(System
												.identityHashCode(handle)) });
		}

		// fire CONNECTION CLOSED for the handle of the completed transaction
		if (handle != null)
			fireConnectionEvent(handle,
					ConnectionEvent.CONNECTION_CLOSED);

		if (_bePath)
			LOCATION.exiting();
	}

	/**
	 * Does nothing except tracing. Part of javax.transaction.Synchronization
	 * interface.
	 */
	public void beforeCompletion() {
		final String METHOD = "beforeCompletion()";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

		if (_bePath)
			LOCATION.exiting();
	}

	/**
	 * Helper method to get the SynchronizationImpl object registered as JCA
	 * synchronization on the current transaction of the PersistenceManager.
	 */
	private SynchronizationImpl getSynchronizationImpl() {
		final String METHOD = "getSynchronizationImpl()";
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();

		if (_bePath)
			LOCATION.entering(METHOD);

		// Requires an attached PersistenceManager. The cast fails with ClassCastException if its
		// transaction's JCA synchronization is not a SynchronizationImpl.
		ExtendedTransaction tx = (ExtendedTransaction)_persistenceManager.currentTransaction();
		SynchronizationImpl synchronizationImpl = (SynchronizationImpl) tx.getJcaSynchronization();

		if (_bePath)
			LOCATION.exiting( synchronizationImpl );

		return synchronizationImpl;
	}

	/**
	 * Traces and throws the runtime exception specified.
	 * 
	 * @param excR
	 *            The runtime exception that should be auto-handled.
	 * @param loc
	 *            The location that is used for tracing.
	 * @param method
	 *            The method this is invoked from (for tracing purpose).
	 */
	private void handleRuntimeException(RuntimeException excR, Location loc,
			String method) {

		// Traces before throwing, so every internal failure appears in the trace with its method
		// name.
		loc.throwing(method, excR);
		throw excR;
	}

	/**
	 * Traces and throws the ResourceException specified.
	 * 
	 * @param excR
	 *            The ResourceException that should be auto-handled.
	 * @param loc
	 *            The location that is used for tracing.
	 * @param method
	 *            The method this is invoked from (for tracing purpose).
	 */
	private void handleResourceException(ResourceException excR, Location loc,
			String method) throws ResourceException {
		// Never returns normally. Callers rely on this to stop at the failed check.
		loc.throwing(method, excR);
		throw excR;
	}
}
