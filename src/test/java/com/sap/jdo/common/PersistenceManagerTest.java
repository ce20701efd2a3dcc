/*
 * Drives the JDO runtime against an in-memory H2 database, with one factory shared by all tests
 * and a new PersistenceManager for each test. Before each test the PERSON table is reset to two
 * rows with plain JDBC, so every test starts from the same data. The sql and column helpers use
 * their own connections, outside the runtime. Tests use them to change rows behind the runtime's
 * back and to check what has actually reached the table, for example that a row appears only after
 * commit. Each test then checks what the runtime returns or throws.
 */
package com.sap.jdo.common;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.jdo.ClassDescriptor;
import com.sap.jdo.PersistenceManagerFactoryInternal;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.sql.SQLPMF;
import com.sap.tc.logging.Location;

import example.Example;
import example.model.Employee;
import example.model.Person;
import example.model.PersonKey;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.jdo.Extent;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime through JDOHelper and SQLPMF on H2, with the example classes Person and Employee:
 * factory, persist, read by id, update, optimistic conflict, delete, extents and the life cycle.
 */
class PersistenceManagerTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
     * Without it, the tables from createTables would vanish between the short-lived helper
     * connections.
     */
    private static final String URL = "jdbc:h2:mem:runtime;DB_CLOSE_DELAY=-1";

    /**
     * Built once in createTables and shared by every test. Tests that need different settings
     * build their own factory instead.
     */
    private static PersistenceManagerFactory pmf;

    /**
     * Opened in rows and closed in closePersistenceManager. The close test closes it early and
     * assigns a new one, so the after-each step still has an open manager to close.
     */
    private PersistenceManager pm;

    @BeforeAll
    static void createTables() throws Exception {
        // The schema is created before the factory is built, and runs only once per test class.
        Example.createTables(URL, "example/schema.sql");
        pmf = JDOHelper.getPersistenceManagerFactory(Example.props(URL));
    }

    /** Rows 1 (a Person) and 2 (an Employee), written with plain JDBC. */
    @BeforeEach
    void rows() throws Exception {
        // Clearing the table first removes rows added by earlier tests, such as rows 3 and 4 from
        // persist, so each test sees only rows 1 and 2.
        sql("DELETE FROM PERSON");
        // Values are positional: ID, the class name in KIND, NAME, NOTE, then the value read back
        // as the Employee salary, which is NULL for a plain Person.
        sql("INSERT INTO PERSON VALUES (1, 'example.model.Person', 'Ada', 'program', NULL)");
        sql("INSERT INTO PERSON VALUES (2, 'example.model.Employee', 'Grace', 'compiler', 5000)");
        pm = pmf.getPersistenceManager();
    }

    @AfterEach
    void closePersistenceManager() {
        pm.close();
    }

    private static void sql(String sql) throws Exception {
        // Each call uses its own connection under JDBC's default autocommit, so the change is
        // committed at once and takes no part in any runtime transaction.
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** The value of one column of row id, or null when the row is missing. */
    private static String column(String column, int id) throws Exception {
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT " + column + " FROM PERSON WHERE ID = " + id)) {
            // Only the first row is read. Null means either no such row or an SQL NULL in the
            // column; for example column("NAME", 3) is null before the persist test commits.
            return r.next() ? r.getString(1) : null;
        }
    }

    private Person ada() {
        // The true flag makes the lookup check the datastore, so a missing row 1 would fail here
        // rather than on first field access.
        return (Person) pm.getObjectById(new PersonKey("1"), true);
    }

    @Test
    void factoryOptionsAndRejectedOptions() {
        // The extra key and value pair is added to the base properties; only RetainValues is
        // switched on, as the next three asserts show.
        PersistenceManagerFactory f = JDOHelper.getPersistenceManagerFactory(Example.props(URL, "javax.jdo.option.RetainValues", "true"));
        assertFalse(f.getOptimistic());
        assertTrue(f.getRetainValues());
        assertTrue(f.getNontransactionalRead());
        assertEquals("SAP AG", f.getProperties().getProperty("VendorName"));
        assertTrue(f.supportedOptions().contains("javax.jdo.option.ApplicationIdentity"));
        // A factory from JDOHelper rejects this setter right away, even before it has handed out
        // any PersistenceManager.
        assertThrows(JDOUserException.class, () -> f.setOptimistic(true));
        // An unsupported JDO option is refused with JDOUnsupportedOptionException, while a MinPool
        // property fails as a fatal user error.
        assertThrows(JDOUnsupportedOptionException.class,
            () -> JDOHelper.getPersistenceManagerFactory(Example.props(URL, "javax.jdo.option.DatastoreIdentity", "true")));
        assertThrows(JDOFatalUserException.class,
            () -> JDOHelper.getPersistenceManagerFactory(Example.props(URL, "javax.jdo.option.MinPool", "1")));
        assertThrows(JDOUnsupportedOptionException.class, () -> f.setMaxPool(3));

        // a factory set up with setters works as well, and is frozen by its first PersistenceManager
        SQLPMF configured = new SQLPMF();
        configured.setConnectionURL(URL);
        configured.setOptimistic(false);
        // This first getPersistenceManager call freezes the factory, so setting even the same URL
        // afterwards throws.
        PersistenceManager other = configured.getPersistenceManager();
        assertEquals("Ada", ((Person) other.getObjectById(new PersonKey("1"), true)).getName());
        other.close();
        assertThrows(JDOUserException.class, () -> configured.setConnectionURL(URL));
    }

    @Test
    void persist() throws Exception {
        Transaction tx = pm.currentTransaction();
        Person p = new Person(3, "Hedy", "radio");
        // makePersistent needs an active transaction; the transaction is begun only on the next
        // line.
        assertThrows(JDOUserException.class, () -> pm.makePersistent(p));
        tx.begin();
        pm.makePersistentAll(Arrays.asList(p, new Employee(4, "Joan", "lisp", 10)));
        // The object id is built from the id given to the constructor, so id 3 maps to
        // PersonKey("3").
        assertTrue(JDOHelper.isNew(p) && JDOHelper.isDirty(p) && pm.getObjectId(p).equals(new PersonKey("3")));
        assertNull(column("NAME", 3), "inserted at commit");
        tx.commit();
        assertEquals("Hedy", column("NAME", 3));
        assertEquals("example.model.Employee", column("KIND", 4));
        // After commit the instance stays persistent but is no longer part of any transaction.
        assertTrue(JDOHelper.isPersistent(p) && !JDOHelper.isTransactional(p));

        PersistenceManager other = pmf.getPersistenceManager();
        other.currentTransaction().begin();
        // p already belongs to pm, so a second PersistenceManager refuses it even inside its own
        // transaction.
        assertThrows(JDOUserException.class, () -> other.makePersistent(p));
        other.close();
    }

    @Test
    void readByIdLoadsOtherFieldsOnAccess() throws Exception {
        assertEquals(PersonKey.class, pm.getObjectIdClass(Person.class));
        // The string "2" gives a key equal to new PersonKey("2"), which is why the assertSame
        // lookup below finds the same cached instance.
        Object oid = pm.newObjectIdInstance(Person.class, "2");
        Employee grace = (Employee) pm.getObjectById(oid, true);
        assertEquals(oid, pm.getObjectId(grace));
        assertSame(grace, pm.getObjectById(new PersonKey("2"), false));
        // The update happens after grace was loaded. NAME and SALARY keep their loaded values,
        // while NOTE is first read after this change and so shows 'cobol'.
        sql("UPDATE PERSON SET NAME = 'changed', NOTE = 'cobol' WHERE ID = 2");
        assertEquals("Grace", grace.getName(), "default fetch group read at once");
        assertEquals(5000, grace.getSalary());
        assertEquals("cobol", grace.getNote(), "read on first access");
        sql("DELETE FROM PERSON WHERE ID = 2");
        assertThrows(JDODataStoreException.class, () -> pm.getObjectById(oid, true), "cached row checked");
    }

    @Test
    void updateInDatastoreTransaction() throws Exception {
        Transaction tx = pm.currentTransaction();
        tx.begin();
        Person ada = ada();
        ada.setNote("engine");
        assertTrue(JDOHelper.isDirty(ada));
        // The change is still only in memory; the UPDATE is sent at commit.
        assertEquals("program", column("NOTE", 1));
        tx.commit();
        assertEquals("engine", column("NOTE", 1));
        assertEquals("Ada", column("NAME", 1));
        assertThrows(JDOUserException.class, () -> ada.setName("outside"), "NontransactionalWrite is off");
    }

    @Test
    void optimisticConflictBetweenTwoPersistenceManagers() throws Exception {
        // Both transactions are optimistic, so neither one locks row 1 and the other manager can
        // commit first.
        pm.currentTransaction().setOptimistic(true);
        pm.currentTransaction().begin();
        Person ada = ada();
        // Reading the note loads the instance in this transaction, so commit compares its values
        // with the row.
        ada.getNote();

        PersistenceManager other = pmf.getPersistenceManager();
        other.currentTransaction().setOptimistic(true);
        other.currentTransaction().begin();
        ((Person) other.getObjectById(new PersonKey("1"), true)).setName("Other");
        other.currentTransaction().commit();
        other.close();

        ada.setName("Mine");
        // The row no longer matches what was read, so commit throws, the transaction ends rolled
        // back, and the other manager's name stays in the table.
        assertThrows(JDOUserException.class, () -> pm.currentTransaction().commit());
        assertFalse(pm.currentTransaction().isActive());
        assertEquals("Other", column("NAME", 1));
        assertEquals("Other", ada.getName(), "rolled back and read again");

        // a deleted instance is verified as well
        pm.currentTransaction().begin();
        ada.getNote();
        // This change comes after the read, so the delete below fails at commit and the row
        // survives with 'Third'.
        sql("UPDATE PERSON SET NAME = 'Third' WHERE ID = 1");
        pm.deletePersistent(ada);
        assertThrows(JDOUserException.class, () -> pm.currentTransaction().commit());
        assertEquals("Third", column("NAME", 1));
    }

    @Test
    void optimisticVerifyOfTransactionalInstance() throws Exception {
        // With NOTE set to NULL, the verification below also covers a null column value.
        sql("UPDATE PERSON SET NOTE = NULL WHERE ID = 1");
        Transaction tx = pm.currentTransaction();
        tx.setOptimistic(true);
        tx.begin();
        Person ada = ada();
        assertNull(ada.getNote());
        // makeTransactional adds the read-only instance to commit-time verification. The first
        // commit passes because the row is unchanged; the second fails after the row is changed
        // behind it.
        pm.makeTransactional(ada);
        tx.commit();
        tx.begin();
        assertNull(ada.getNote());
        pm.makeTransactional(ada);
        sql("UPDATE PERSON SET NOTE = 'changed' WHERE ID = 1");
        assertThrows(JDOUserException.class, tx::commit);
    }

    @Test
    void delete() throws Exception {
        Transaction tx = pm.currentTransaction();
        tx.begin();
        Person ada = ada();
        pm.deletePersistent(ada);
        assertTrue(JDOHelper.isDeleted(ada));
        // Reading a field of an instance deleted in this transaction throws.
        assertThrows(JDOUserException.class, ada::getNote);
        // The lookup with false returns row 2's instance without checking the row first; it is
        // then deleted through the array form.
        pm.deletePersistentAll(new Object[] {pm.getObjectById(new PersonKey("2"), false)});
        tx.commit();
        assertNull(column("ID", 1));
        assertNull(column("ID", 2));
        assertFalse(JDOHelper.isPersistent(ada));
    }

    @Test
    void extentWithAndWithoutSubclasses() {
        // The expected lists follow the row order, 1 then 2. Without subclasses, the Employee row
        // is left out of the Person extent.
        assertEquals(Arrays.asList(Person.class, Employee.class), classes(pm.getExtent(Person.class, true)));
        assertEquals(Arrays.asList(Person.class), classes(pm.getExtent(Person.class, false)));
        Extent employees = pm.getExtent(Employee.class, false);
        assertEquals(Arrays.asList(Employee.class), classes(employees));
        Iterator open = employees.iterator();
        // closeAll also ends iterators already handed out, so open reports no more elements.
        employees.closeAll();
        assertFalse(open.hasNext());
    }

    private static List classes(Extent extent) {
        List classes = new ArrayList();
        for (Iterator i = extent.iterator(); i.hasNext(); ) {
            // The runtime class shows which class each row came back as; row 2 comes back as an
            // Employee because of its KIND column.
            classes.add(i.next().getClass());
        }
        return classes;
    }

    @Test
    void refreshRetrieveAndEvict() throws Exception {
        Person ada = ada();
        sql("UPDATE PERSON SET NAME = 'refreshed' WHERE ID = 1");
        // Outside a transaction the cached value is kept, so the change made behind the runtime
        // shows only after refresh.
        assertEquals("Ada", ada.getName());
        pm.refresh(ada);
        assertEquals("refreshed", ada.getName());

        Person grace = (Person) pm.getObjectById(new PersonKey("2"), false);
        // retrieve loads every field, NOTE included, so the later NOTE change is not seen. After
        // evict drops the cached values, the name is read again from the table.
        pm.retrieve(grace);
        sql("UPDATE PERSON SET NAME = 'evicted', NOTE = 'retrieved before' WHERE ID = 2");
        assertEquals("compiler", grace.getNote());
        pm.evict(grace);
        assertEquals("evicted", grace.getName());
    }

    @Test
    void transientAndTransactionalInstances() {
        Person ada = ada();
        // The instance leaves the PersistenceManager but keeps its field values.
        pm.makeTransient(ada);
        assertFalse(JDOHelper.isPersistent(ada));
        assertEquals("Ada", ada.getName());

        Transaction tx = pm.currentTransaction();
        Person hedy = new Person(3, "Hedy", "radio");
        // A transient object can be made transactional outside a transaction; a rollback then puts
        // its old values back.
        pm.makeTransactional(hedy);
        assertTrue(JDOHelper.isTransactional(hedy) && !JDOHelper.isPersistent(hedy));
        tx.begin();
        hedy.setName("changed");
        tx.rollback();
        assertEquals("Hedy", hedy.getName(), "transient-dirty gets its values back");
        pm.makeNontransactional(hedy);
        assertFalse(JDOHelper.isTransactional(hedy));

        tx.begin();
        Person grace = (Person) pm.getObjectById(new PersonKey("2"), false);
        pm.makeNontransactional(grace);
        assertFalse(JDOHelper.isTransactional(grace));
        pm.makeTransactional(grace);
        assertTrue(JDOHelper.isTransactional(grace));
        grace.setName("dirty");
        // A dirty instance can be neither made nontransactional nor made transient. The rollback
        // leaves row 2 unchanged.
        assertThrows(JDOUserException.class, () -> pm.makeNontransactional(grace));
        assertThrows(JDOUserException.class, () -> pm.makeTransient(grace));
        tx.rollback();
    }

    @Test
    void nontransactionalReadRetainValuesRestoreValuesAndRollback() throws Exception {
        Transaction tx = pm.currentTransaction();
        // With NontransactionalRead off, reading a field outside a transaction throws.
        tx.setNontransactionalRead(false);
        Person ada = (Person) pm.getObjectById(new PersonKey("1"), false);
        assertThrows(JDOUserException.class, ada::getName);
        tx.setNontransactionalRead(true);

        // RetainValues keeps field values after commit, so the later 'database' update is not
        // seen.
        tx.setRetainValues(true);
        tx.begin();
        ada.setName("retained");
        tx.commit();
        sql("UPDATE PERSON SET NAME = 'database' WHERE ID = 1");
        assertEquals("retained", ada.getName(), "kept after commit");

        // Rollback puts back 'database', the value the transaction first read, and keeps it, so
        // the later 'later' update is not seen either.
        tx.setRestoreValues(true);
        tx.begin();
        ada.setName("restored?");
        tx.rollback();
        sql("UPDATE PERSON SET NAME = 'later' WHERE ID = 1");
        assertEquals("database", ada.getName(), "before image of the transaction restored");

        // Without RestoreValues the instance is emptied on rollback and reread, giving 'later'.
        // Hedy was never inserted.
        tx.setRestoreValues(false);
        tx.begin();
        ada.setName("rolled back");
        Person hedy = new Person(3, "Hedy", "radio");
        pm.makePersistent(hedy);
        tx.rollback();
        assertEquals("later", ada.getName(), "hollow after rollback, read again");
        assertFalse(JDOHelper.isPersistent(hedy));
        assertNull(column("ID", 3));
    }

    @Test
    void synchronizationCallbacks() {
        List calls = new ArrayList();
        Transaction tx = pm.currentTransaction();
        // The expected list shows beforeCompletion runs on commit only, while afterCompletion runs
        // after both commit and rollback, with the matching status.
        tx.setSynchronization(new Synchronization() {
            public void beforeCompletion() {
                calls.add("before");
            }

            public void afterCompletion(int status) {
                calls.add(new Integer(status));
            }
        });
        tx.begin();
        // The cast is needed to read the transaction status.
        assertEquals(Status.STATUS_ACTIVE, ((ExtendedTransaction) tx).getStatus());
        tx.commit();
        tx.begin();
        tx.rollback();
        assertEquals(Arrays.asList("before", new Integer(Status.STATUS_COMMITTED), new Integer(Status.STATUS_ROLLEDBACK)), calls);
    }

    @Test
    void close() {
        Person ada = ada();
        pm.currentTransaction().begin();
        ada.setName("closed");
        // Closing with an open transaction rolls back the name change and detaches ada. Any later
        // call on the closed manager throws a fatal user error.
        pm.close();
        assertTrue(pm.isClosed());
        assertFalse(JDOHelper.isPersistent(ada));
        assertThrows(JDOFatalUserException.class, () -> pm.getExtent(Person.class, true));
        pm = pmf.getPersistenceManager();
        assertEquals("Ada", ada().getName(), "the open transaction was rolled back");
    }

    @Test
    void loggingConfiguredFromFile(@TempDir Path tmp) throws Exception {
        Path file = Files.writeString(tmp.resolve("logging.properties"), "example.severity = DEBUG\n");
        // The static flag is set back to false before each construction so that SQLPMF goes
        // through its logging setup again.
        Field initialized = SQLPMF.class.getDeclaredField("_loggingInitialized");
        initialized.setAccessible(true);
        try {
            System.setProperty("com.sap.jdo.logging.properties", file.toString());
            initialized.setBoolean(null, false);
            new SQLPMF(Example.props(URL));
            assertTrue(Location.getLocation("example").beDebug());

            System.setProperty("com.sap.jdo.logging.properties", tmp.resolve("missing").toString());
            initialized.setBoolean(null, false);
            // A logging file path that does not exist makes the constructor fail.
            assertThrows(JDOFatalUserException.class, () -> new SQLPMF(Example.props(URL)));
        }
        finally {
            // Clearing the property keeps other tests from picking up this logging file.
            System.clearProperty("com.sap.jdo.logging.properties");
        }
    }

    @Test
    void classAndFieldDescriptors() throws Exception {
        ClassDescriptor employee = ((PersistenceManagerFactoryInternal) pmf).getClassDescriptor(Employee.class);
        assertSame(((PersistenceManagerFactoryInternal) pmf).getClassDescriptor(Person.class), employee.getSuperClassDescriptor());
        assertEquals(4, employee.getPersistentFieldDescriptors().length);
        Person grace = (Person) pm.getObjectById(new PersonKey("2"), true);
        // NOTE was not loaded by the lookup, so getFieldValue has to read it through the state
        // manager, and it sees this update.
        sql("UPDATE PERSON SET NOTE = 'through the state manager' WHERE ID = 2");
        assertEquals("through the state manager",
            employee.getFieldDescriptor("note").getFieldValue((PersistenceManagerInternal) pm, grace));
    }
}
