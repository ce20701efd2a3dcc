/*
 * Drives the JCA resource adapter end to end. A managed connection factory, configured with the
 * data source name, produces connection factories that are also JDO persistence manager factories,
 * and their persistence managers are handles that wrap an inner persistence manager. A one-time
 * setup creates the schema in in-memory H2 and starts the host, keeping its JTA transaction
 * manager in a static field that the JTA tests share. Helpers build factories with or without the
 * lock server, look a Person up through JDO, and read a name straight through JDBC to see what was
 * really committed. The tests cover configuration, local and JTA transactions, the container's
 * pooling calls, metadata, and locking.
 */
package com.sap.jdo.jca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.jdo.EJBImplHelper;
import com.sap.jdo.Locking;
import com.sap.jdo.SAPJDOHelper;
import com.sap.jdo.jca.cci.SAPJDOConnection;
import com.sap.jdo.jca.cci.SAPJDOConnectionFactory;
import com.sap.jdo.jca.spi.SAPJDOManagedConnectionFactory;

import example.Example;
import example.jca.HostExample;
import example.model.Person;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the JCA resource adapter, in the host that HostExample sets up.
 */
class JcaJobsTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * rows written through the adapter are still there for the JDBC reads in name.
     */
    static final String URL = "jdbc:h2:mem:JCAJOBS;DB_CLOSE_DELAY=-1";
    static final String DS = "jdbc/jcajobs";
    /**
     * Set once in host and shared by every test that calls tm.begin, so each of those tests must
     * end its transaction with commit or rollback, or the next begin would find one still running.
     */
    static TransactionManager tm;

    @BeforeAll
    static void host() throws Exception {
        Example.createTables(URL, "example/schema.sql");
        // The tables must exist before the host starts; DS is the same name that mcf sets as the
        // connection factory name.
        tm = HostExample.startHost(URL, DS);
    }

    @AfterAll
    static void leaveHost() {
        // every SAPJDOManagedConnectionFactory makes the whole JVM "managed" for SQLPMF
        EJBImplHelper.registerEJBHelper(null);
    }

    /**
     * With lockServer, Optimistic is set to FALSE before UseLockServer is set to TRUE. The first
     * test shows that setUseLockServer is refused while the factory is still optimistic.
     */
    static SAPJDOManagedConnectionFactory mcf(boolean lockServer) {
        SAPJDOManagedConnectionFactory mcf = new SAPJDOManagedConnectionFactory();
        mcf.setConnectionFactoryName(DS);
        if (lockServer) {
            mcf.setOptimistic(Boolean.FALSE);
            mcf.setUseLockServer(Boolean.TRUE);
        }
        return mcf;
    }

    static PersistenceManagerFactory cf(boolean lockServer) throws ResourceException {
        // The cast holds because the connection factory created here also implements
        // PersistenceManagerFactory.
        return (PersistenceManagerFactory) mcf(lockServer).createConnectionFactory();
    }

    static Person find(PersistenceManager pm, int id) {
        // The key string is the decimal id, so 10 gives "10". With validate true, the object must
        // exist in the data store.
        return (Person) pm.getObjectById(pm.newObjectIdInstance(Person.class, String.valueOf(id)), true);
    }

    /**
     * Uses a fresh JDBC connection outside any JDO or JTA transaction, so it sees only committed
     * rows. It gives null when no row has the id, which is how rollbacks are shown.
     */
    static String name(int id) throws Exception {
        try (Connection c = DriverManager.getConnection(URL);
             PreparedStatement s = c.prepareStatement("SELECT NAME FROM PERSON WHERE ID = ?")) {
            s.setInt(1, id);
            ResultSet rs = s.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void configuresAndCreatesConnectionFactories() throws Exception {
        SAPJDOManagedConnectionFactory mcf = mcf(false);
        assertThrows(JDOUserException.class, () -> mcf.setUseLockServer(Boolean.TRUE)); // Optimistic is TRUE
        SAPJDOConnectionFactory cf = (SAPJDOConnectionFactory) mcf.createConnectionFactory();
        assertEquals(DS, cf.getConnectionFactoryName());
        // A factory made without options comes out optimistic, and its options cannot be changed
        // afterwards.
        assertTrue(cf.getOptimistic());
        assertThrows(JDOException.class, () -> cf.setOptimistic(false));

        Properties props = new Properties();
        props.setProperty("javax.jdo.option.ConnectionFactoryName", DS);
        props.setProperty("javax.jdo.option.Optimistic", "false");
        // getConnectionFactory with properties yields a separate factory carrying those options,
        // here pessimistic, while cf stays optimistic.
        PersistenceManagerFactory other = cf.getConnectionFactory(props);
        assertFalse(other.getOptimistic());
        PersistenceManager pm = other.getPersistenceManager();
        assertSame(other, pm.getPersistenceManagerFactory());
        pm.close();

        // with a container's ConnectionManager, the handles come from it
        List<ManagedConnection> allocated = new ArrayList<>();
        // A minimal container: each call allocates a managed connection but returns a handle of
        // the first one. The size check proves that getPersistenceManager went through this
        // manager exactly once.
        ConnectionManager cm = (f, info) -> {
            allocated.add(f.createManagedConnection(null, info));
            return allocated.get(0).getConnection(null, info);
        };
        pm = ((PersistenceManagerFactory) mcf.createConnectionFactory(cm)).getPersistenceManager();
        assertEquals(1, allocated.size());
        assertTrue(pm instanceof SAPJDOConnection);
        pm.close();
    }

    @Test
    void handlesInLocalTransactions() throws Exception {
        PersistenceManager pm = cf(false).getPersistenceManager();
        PersistenceManager inner = ((SAPJDOConnection) pm).getPMInternal();
        Transaction tx = pm.currentTransaction();
        // Committing before begin is refused with JDOUserException.
        assertThrows(JDOUserException.class, tx::commit);
        tx.begin();
        pm.makePersistent(new Person(10, "Ada", null));
        tx.commit();
        tx.begin();
        find(pm, 10).setName("Grace");
        // The rollback discards the rename, so the committed row still reads Ada.
        tx.rollback();
        assertEquals("Ada", name(10));
        assertThrows(JDOUnsupportedOptionException.class, () -> pm.setMultithreaded(true));

        // Outside JTA, closing the handle also closes its inner persistence manager. A second
        // close, or any later call, throws.
        pm.close();
        assertTrue(pm.isClosed());
        assertTrue(inner.isClosed());
        assertThrows(JDOException.class, pm::close);
        assertThrows(JDOException.class, pm::currentTransaction);
    }

    @Test
    void jtaTransactionSharesOnePersistenceManager() throws Exception {
        PersistenceManagerFactory cf = cf(false);
        tm.begin();
        // Inside one JTA transaction, every handle wraps the same inner persistence manager.
        // Closing a handle leaves that manager open until the transaction completes, and
        // completion closes the remaining handles and the inner manager.
        PersistenceManager pm1 = cf.getPersistenceManager();
        PersistenceManager pm2 = cf.getPersistenceManager();
        PersistenceManager shared = ((SAPJDOConnection) pm1).getPMInternal();
        assertSame(shared, ((SAPJDOConnection) pm2).getPMInternal());
        pm1.makePersistent(new Person(20, "Ada", null));
        pm1.close();
        assertFalse(shared.isClosed());
        tm.commit();
        assertEquals("Ada", name(20));
        assertTrue(pm2.isClosed());
        assertTrue(shared.isClosed());

        tm.begin();
        PersistenceManager pm = cf.getPersistenceManager();
        pm.makePersistent(new Person(21, "Grace", null));
        // A JTA rollback discards the insert and closes the handle as well.
        tm.rollback();
        assertNull(name(21));
        assertTrue(pm.isClosed());

        tm.begin();
        // Once the transaction is rollback-only, new persistence managers are refused. The
        // rollback after that is still needed to free tm for the other tests.
        tm.setRollbackOnly();
        assertThrows(JDOFatalInternalException.class, cf::getPersistenceManager);
        tm.rollback();
    }

    @Test
    void containerMatchesCleansUpDestroysAndReassociates() throws Exception {
        SAPJDOManagedConnectionFactory mcf = mcf(false);
        ManagedConnection mc1 = mcf.createManagedConnection(null, null);
        ManagedConnection mc2 = mcf.createManagedConnection(null, null);
        // LinkedHashSet keeps mc1 ahead of mc2, the order that the assertSame on the match depends
        // on. With no Subject the first connection matches; a Subject matches none.
        Set<ManagedConnection> pool = new LinkedHashSet<>(List.of(mc1, mc2));
        assertSame(mc1, mcf.matchManagedConnections(pool, null, null));
        assertNull(mcf.matchManagedConnections(pool, new Subject(), null));

        List<Object> closed = new ArrayList<>();
        // The dynamic proxy answers every listener method the same way, recording the handle of
        // whatever event arrives.
        mc1.addConnectionEventListener((ConnectionEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {ConnectionEventListener.class}, (proxy, method, args) -> {
                closed.add(((ConnectionEvent) args[0]).getConnectionHandle());
                return null;
            }));
        SAPJDOConnection h1 = (SAPJDOConnection) mc1.getConnection(null, null);
        SAPJDOConnection h2 = (SAPJDOConnection) mc2.getConnection(null, null);
        // Moving h1 to mc2 makes mc1 send exactly one event, carrying h1. After that, h1 shares
        // mc2's inner persistence manager with h2.
        mc2.associateConnection(h1);
        assertEquals(List.of(h1), closed);
        assertSame(h2.getPMInternal(), h1.getPMInternal());
        // Closing h2 leaves h1, which shares its inner manager, able to run a whole transaction.
        h2.close();
        h1.currentTransaction().begin();
        h1.makePersistent(new Person(30, "Ada", null));
        h1.currentTransaction().commit();
        assertEquals("Ada", name(30));

        mc1.cleanup();
        mc1.destroy();
        // A second destroy must not throw. After destroy, getConnection fails with
        // ResourceException.
        mc1.destroy();
        assertThrows(ResourceException.class, () -> mc1.getConnection(null, null));
        // Cleanup of mc2 closes h1, the handle that was moved to it.
        mc2.cleanup();
        assertTrue(h1.isClosed());
        mc2.destroy();
    }

    @Test
    void metadataAndRefusedTransactionModes() throws Exception {
        ManagedConnection mc = mcf(false).createManagedConnection(null, null);
        assertNull(mc.getMetaData().getUserName()); // a container asks before getConnection
        PersistenceManager pm = (PersistenceManager) mc.getConnection(null, null);
        ManagedConnectionMetaData md = mc.getMetaData();
        // The product name is the SQLPMF class name, and -1 is reported as the maximum number of
        // connections.
        assertEquals("com.sap.jdo.sql.SQLPMF", md.getEISProductName());
        assertEquals(-1, md.getMaxConnections());
        // Neither an XA resource nor an SPI local transaction is offered; the JDO Transaction and
        // JTA are what the other tests use.
        assertThrows(ResourceException.class, mc::getXAResource);
        assertThrows(ResourceException.class, mc::getLocalTransaction);
        // Destroying the managed connection closes the handle it gave out.
        mc.destroy();
        assertTrue(pm.isClosed());
    }

    @Test
    void lockServer() throws Exception {
        PersistenceManagerFactory cf = cf(true);
        // The locking service is reached through SAPJDOHelper rather than through a persistence
        // manager; locks are taken per lifetime, here per transaction or per user session.
        Locking locking = SAPJDOHelper.getLocking();
        byte txLifetime = Locking.LIFETIME_TRANSACTION;
        byte sessionLifetime = Locking.LIFETIME_USERSESSION;

        // the insert locks the row exclusively for the (local) transaction, until its commit
        PersistenceManager pm = cf.getPersistenceManager();
        pm.currentTransaction().begin();
        Person ada = new Person(40, "Ada", null);
        pm.makePersistent(ada);
        pm.currentTransaction().commit();
        // After the commit, the insert's lock is gone, so a shared session lock can be taken and
        // released.
        locking.lock(sessionLifetime, pm, ada, Locking.MODE_SHARED);
        locking.unlock(sessionLifetime, pm, ada, Locking.MODE_SHARED);
        // a read locks it shared, until the rollback
        pm.currentTransaction().begin();
        find(pm, 40);
        JDOFatalUserException e = assertThrows(JDOFatalUserException.class,
            () -> locking.lock(sessionLifetime, pm, ada, Locking.MODE_EXCLUSIVE_CUMULATIVE));
        assertEquals("object locked: 40", e.getMessage());
        pm.currentTransaction().rollback();
        locking.lock(sessionLifetime, pm, ada, Locking.MODE_EXCLUSIVE_CUMULATIVE);
        // unlockAll releases every session lock, so later steps and tests start without any.
        locking.unlockAll(sessionLifetime);
        pm.close();

        // in JTA the read locks the row shared for the JTA transaction, until it completes
        tm.begin();
        PersistenceManager jpm = cf.getPersistenceManager();
        Person read = find(jpm, 40);
        // Inside JTA, the read creates a transaction-lifetime owner.
        assertNotNull(locking.getCurrentOwner(txLifetime));
        locking.assertLifetime(txLifetime);
        locking.lock(sessionLifetime, jpm, read, Locking.MODE_SHARED);
        // A shared session lock can sit beside the transaction's shared lock, but an exclusive one
        // is refused.
        assertThrows(JDOFatalUserException.class, () -> locking.lock(sessionLifetime, jpm, read, Locking.MODE_EXCLUSIVE_CUMULATIVE));
        locking.unlockAll(sessionLifetime);
        tm.commit();
        assertTrue(jpm.isClosed());

        PersistenceManager after = cf.getPersistenceManager();
        // After the JTA commit, the read lock is gone, so an exclusive non-cumulative lock
        // succeeds.
        locking.lock(sessionLifetime, after, find(after, 40), Locking.MODE_EXCLUSIVE_NONCUMULATIVE);
        locking.unlockAll(sessionLifetime);
        after.close();
    }
}
