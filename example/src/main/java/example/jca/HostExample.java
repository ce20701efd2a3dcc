package example.jca;

import com.sap.engine.services.applocking.TableLocking;
import com.sap.jdo.Locking;
import com.sap.jdo.SAPJDOHelper;
import com.sap.jdo.jca.cci.SAPJDOConnection;
import com.sap.jdo.jca.cci.SAPJDOResourceAdapterMetaData;
import com.sap.jdo.jca.spi.SAPJDOManagedConnectionFactory;

import example.Example;
import example.model.Person;

import java.util.Collections;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.transaction.TransactionManager;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.h2.jdbcx.JdbcDataSource;

/**
 * The JCA resource adapter in a host. The first part does what the application server does and no
 * more: an in-memory JNDI holding an H2 DataSource, a JTA transaction manager and the lock service.
 * Then the adapter is used as an application uses it, and at the end a managed connection is
 * driven as a container drives it.
 */
public class HostExample {

    static final String URL = "jdbc:h2:mem:jcaexample;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        Example.createTables(URL, "example/schema.sql");
        TransactionManager tm = startHost(URL, "jdbc/example");

        // the application: the adapter over the DataSource, pessimistic, with the lock server
        SAPJDOManagedConnectionFactory mcf = new SAPJDOManagedConnectionFactory();
        mcf.setConnectionFactoryName("jdbc/example");
        mcf.setOptimistic(Boolean.FALSE);
        mcf.setUseLockServer(Boolean.TRUE);
        PersistenceManagerFactory cf = (PersistenceManagerFactory) mcf.createConnectionFactory();
        System.out.println("connection factory over " + cf.getConnectionFactoryName() + ", optimistic " + cf.getOptimistic());
        try {
            cf.setOptimistic(true);
        } catch (JDOException e) {
            System.out.println("read-only: " + e.getMessage());
        }

        // local transactions through a handle; the insert locks the row exclusively and a read
        // locks it shared, each until its transaction ends
        Locking locking = SAPJDOHelper.getLocking();
        PersistenceManager pm = cf.getPersistenceManager();
        pm.currentTransaction().begin();
        Person ada = new Person(1, "Ada", "wrote the first program");
        pm.makePersistent(ada);
        pm.currentTransaction().commit();
        System.out.println("local transaction stored " + ada + " with " + pm.getClass().getSimpleName());
        pm.currentTransaction().begin();
        pm.getObjectById(pm.getObjectId(ada), true);
        try {
            locking.lock(Locking.LIFETIME_USERSESSION, pm, ada, Locking.MODE_EXCLUSIVE_CUMULATIVE);
        } catch (JDOException e) {
            System.out.println("lock of the user session refused, " + e.getMessage() + ", owner "
                + locking.getCurrentOwner(Locking.LIFETIME_TRANSACTION) + " holds it");
        }
        pm.currentTransaction().commit();
        pm.close();
        System.out.println("handle closed: " + pm.isClosed());

        // a JTA transaction: all handles share one PersistenceManager, completed by the JTA commit
        tm.begin();
        PersistenceManager pm1 = cf.getPersistenceManager();
        PersistenceManager pm2 = cf.getPersistenceManager();
        System.out.println("in JTA the handles share one PersistenceManager: "
            + (((SAPJDOConnection) pm1).getPMInternal() == ((SAPJDOConnection) pm2).getPMInternal()));
        ada = (Person) pm1.getObjectById(pm1.newObjectIdInstance(Person.class, "1"), true);
        ada.setName("Ada Lovelace");
        locking.lock(Locking.LIFETIME_TRANSACTION, pm2, ada, Locking.MODE_EXCLUSIVE_CUMULATIVE);
        locking.assertLifetime(Locking.LIFETIME_TRANSACTION);
        System.out.println("locked by " + locking.getCurrentOwner(Locking.LIFETIME_TRANSACTION));
        pm1.close();
        tm.commit();
        System.out.println("JTA commit flushed and released the handles: " + pm1.isClosed() + " " + pm2.isClosed());

        pm = cf.getPersistenceManager();
        ada = (Person) pm.getObjectById(pm.newObjectIdInstance(Person.class, "1"), true);
        locking.lock(Locking.LIFETIME_USERSESSION, pm, ada, Locking.MODE_EXCLUSIVE_NONCUMULATIVE);
        System.out.println("read back " + ada + ", locked by " + locking.getCurrentOwner(Locking.LIFETIME_USERSESSION));
        locking.unlockAll(Locking.LIFETIME_USERSESSION);
        pm.close();

        // what a container does with a managed connection
        ManagedConnection mc = mcf.createManagedConnection(null, null);
        System.out.println("matched: " + (mcf.matchManagedConnections(Collections.singleton(mc), null, null) == mc));
        pm = (PersistenceManager) mc.getConnection(null, null);
        System.out.println(mc.getMetaData());
        System.out.println(new SAPJDOResourceAdapterMetaData());
        try {
            mc.getXAResource();
        } catch (ResourceException e) {
            System.out.println("refused: " + e.getMessage());
        }
        pm.close();
        mc.cleanup();
        mc.destroy();
        System.out.println("cleaned up and destroyed");
    }

    /**
     * The host's part: JNDI with the DataSource, the transaction manager and the lock service.
     */
    public static TransactionManager startHost(String url, String dataSourceName) throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(url);
        TransactionManager tm = new TransactionManagerImpl();
        InitialContext jndi = new InitialContext();
        jndi.rebind(dataSourceName, ds);
        jndi.rebind("TransactionManager", tm);
        jndi.rebind("TableLocking", new TableLocking(tm));
        return tm;
    }
}
