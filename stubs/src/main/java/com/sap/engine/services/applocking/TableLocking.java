// Stand-in for the application server's lock service for table rows (com.sap.engine.services.applocking),
// which LockingImpl finds in JNDI as "TableLocking" and calls by reflection. An in-memory lock table:
// a row (table name and primary-key map) is locked by owners in the modes S (shared), E (exclusive,
// cumulative: the owner may lock it again and must unlock as often) and X (exclusive, non-cumulative:
// collides with every other lock, the owner's own included).
// Owners: for lifetime 1 (transaction) the JTA transaction of the calling thread when the lock table was
// given a transaction manager and a transaction is there, else the thread's local transaction; for
// lifetime 2 (user session) the calling thread. The locks of a JTA transaction are released when it
// completes, all others when they are unlocked. A collision throws JDOFatalUserException.
package com.sap.engine.services.applocking;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class TableLocking {

	private static class Lock {
		final String owner;
		final char mode;
		final Connection connection;
		int count;

		Lock(String owner, char mode, Connection connection) {
			this.owner = owner;
			this.mode = mode;
			this.connection = connection;
		}
	}

	private final TransactionManager _transactionManager;
	/** [table name, key map] -> the locks held on that row */
	private final Map<List<Object>, List<Lock>> _locks = new HashMap<List<Object>, List<Lock>>();
	/** owners of JTA transactions that release their locks at completion */
	private final Set<String> _jtaOwners = new HashSet<String>();

	/** transactionManager may be null: then there are no JTA owners. */
	public TableLocking(TransactionManager transactionManager) {
		_transactionManager = transactionManager;
	}

	public synchronized void lock(byte lifetime, Connection connection, String tableName, Map keys, char mode) {
		if ("SEX".indexOf(mode) < 0)
			throw new IllegalArgumentException("lock mode " + mode);
		String owner = owner(lifetime);
		List<Object> row = row(tableName, keys);
		List<Lock> held = _locks.get(row);
		if (held == null)
			_locks.put(row, held = new ArrayList<Lock>());
		Lock own = null;
		for (Lock lock : held) {
			if (mode == 'X' || lock.mode == 'X' || !lock.owner.equals(owner) && (mode != 'S' || lock.mode != 'S'))
				throw new JDOFatalUserException("lock collision", new Throwable[] {new IllegalStateException(
						row + " is locked in mode " + lock.mode + " by " + lock.owner + ", " + owner + " wants " + mode)});
			if (lock.owner.equals(owner) && lock.mode == mode)
				own = lock;
		}
		if (own == null)
			held.add(own = new Lock(owner, mode, connection));
		own.count++;
	}

	public synchronized void unlock(byte lifetime, Connection connection, String tableName, Map keys, char mode) {
		String owner = owner(lifetime);
		List<Object> row = row(tableName, keys);
		List<Lock> held = _locks.get(row);
		if (held == null)
			return;
		for (Iterator<Lock> i = held.iterator(); i.hasNext();) {
			Lock lock = i.next();
			if (lock.owner.equals(owner) && lock.mode == mode) {
				if (--lock.count == 0)
					i.remove();
				break;
			}
		}
		if (held.isEmpty())
			_locks.remove(row);
	}

	/** Unlocks at once; the caller cannot tell it from an unlock finished in the background. */
	public synchronized void unlock(byte lifetime, Connection connection, String tableName, Map keys, char mode,
			boolean asynchronous) {
		if (asynchronous && lifetime == 1 && mode != 'X')
			throw new IllegalArgumentException("asynchronous unlock of a transaction lock needs mode X");
		unlock(lifetime, connection, tableName, keys, mode);
	}

	public synchronized void unlockAll(byte lifetime) {
		release(owner(lifetime));
	}

	public synchronized void unlockAll(byte lifetime, boolean asynchronous) {
		unlockAll(lifetime);
	}

	/**
	 * Fails if the owner's transaction is no longer active, or if a transaction lock of the owner was
	 * set through a connection that has been closed since.
	 */
	public synchronized void assertLifetime(byte lifetime) {
		String owner = owner(lifetime);
		if (lifetime == 1)
			for (List<Lock> held : _locks.values())
				for (Lock lock : held)
					try {
						if (lock.owner.equals(owner) && lock.connection.isClosed())
							throw new JDOFatalDataStoreException("lifetime of " + owner + " has expired: its connection is closed");
					} catch (SQLException e) {
						throw new JDOFatalDataStoreException("lifetime of " + owner + " cannot be checked", e);
					}
	}

	public synchronized String getCurrentOwner(byte lifetime) {
		return owner(lifetime);
	}

	private static List<Object> row(String tableName, Map keys) {
		// the caller refills its key map, so the row keeps a copy
		return Arrays.asList(tableName, new HashMap(keys));
	}

	private void release(String owner) {
		for (Iterator<List<Lock>> rows = _locks.values().iterator(); rows.hasNext();) {
			List<Lock> held = rows.next();
			for (Iterator<Lock> i = held.iterator(); i.hasNext();)
				if (i.next().owner.equals(owner))
					i.remove();
			if (held.isEmpty())
				rows.remove();
		}
	}

	private String owner(byte lifetime) {
		if (lifetime == 2)
			return "user session of thread " + Thread.currentThread().getId();
		if (lifetime != 1)
			throw new IllegalArgumentException("lifetime " + lifetime);
		try {
			Transaction tx = _transactionManager == null ? null : _transactionManager.getTransaction();
			if (tx == null)
				return "transaction of thread " + Thread.currentThread().getId();
			if (tx.getStatus() != Status.STATUS_ACTIVE)
				throw new JDOFatalDataStoreException("JTA transaction is not active");
			final String owner = "JTA transaction " + Integer.toHexString(System.identityHashCode(tx));
			if (_jtaOwners.add(owner))
				tx.registerSynchronization(new Synchronization() {
					public void beforeCompletion() {
					}

					public void afterCompletion(int status) {
						synchronized (TableLocking.this) {
							_jtaOwners.remove(owner);
							release(owner);
						}
					}
				});
			return owner;
		} catch (SystemException | RollbackException e) {
			throw new JDOFatalDataStoreException("JTA transaction not available", e);
		}
	}
}
