/*
 * Covers references, value and interface collections, tracked dates and the on-disk request cache
 * through SQLPMF on in-memory H2. A one-time setup creates the example tables, changes one column
 * and builds a single factory that the tests share, so each test uses its own keys. Helpers
 * persist objects in one transaction, load them by key in a fresh persistence manager, and run raw
 * SQL to check the rows that were written. Results are compared as sorted strings so that
 * collection order does not matter.
 */
package com.sap.jdo.sql.jdbc.request;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.jdo.SCO;

import example.Example;
import example.rel.Boss;
import example.rel.Dept;
import example.rel.Emp;
import example.rel.Mail;
import example.rel.Phone;
import example.rel.Proj;
import example.rel.Room;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Relationships, tracked second class objects and the request cache on disk, through
 * JDOHelper and SQLPMF on H2 with the classes of example.rel.
 */
class RelationshipTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections used
     * here.
     */
    private static final String URL = "jdbc:h2:mem:relationship;DB_CLOSE_DELAY=-1";

    private static PersistenceManagerFactory pmf;

    @BeforeAll
    static void createTables() throws Exception {
        Example.createTables(URL, "example/rel.sql");
        // references of the interface collection kept as serialized ids, of the interface field as text
        sql("ALTER TABLE DEPT_ITEM ALTER COLUMN ITEM_REF VARBINARY(100)");
        pmf = JDOHelper.getPersistenceManagerFactory(Example.props(URL));
    }

    private static Object byId(PersistenceManager pm, Class cls, Object key) {
        // The key is turned into a string, so 2 becomes "2". With validate true, the object must
        // exist in the data store.
        return pm.getObjectById(pm.newObjectIdInstance(cls, String.valueOf(key)), true);
    }

    private static void persist(PersistenceManagerFactory f, Object... pcs) {
        // All objects are made persistent in one transaction, so references among them are stored
        // together.
        PersistenceManager pm = f.getPersistenceManager();
        pm.currentTransaction().begin();
        pm.makePersistentAll(pcs);
        pm.currentTransaction().commit();
        pm.close();
    }

    private static void sql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /**
     * Returns the first column of every row as text in list form, such as "[null, 1, 1]"; SQL NULL
     * shows as null.
     */
    private static String query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL);
             Statement s = c.createStatement();
             ResultSet r = s.executeQuery(sql)) {
            List rows = new ArrayList();
            while (r.next()) {
                rows.add(r.getString(1));
            }
            return rows.toString();
        }
    }

    @Test
    void referencesValueCollectionAndTrackedDate() throws Exception {
        Emp ann = new Emp(1, "Ann");
        Emp bob = new Emp(2, "Bob");
        Emp cid = new Emp(3, "Cid");
        bob.setManager(cid);
        bob.setMentor(ann);
        // 86400000 ms is one day after the epoch; the later setTime moves it to two days.
        bob.setHired(new Date(86400000L));
        bob.setNicknames(new ArrayList(Arrays.asList("Bobby", "Bob")));
        bob.setContact(new Mail("bob@example.org"));
        ann.setContact(new Phone("555"));
        persist(pmf, ann, bob, cid);
        // Dan is inserted by plain SQL with no nicknames, and like Ann, who never set any, he
        // reads back with null nicknames.
        sql("INSERT INTO EMP (ID, KIND, NAME) VALUES (4, 'example.rel.Emp', 'Dan')");

        PersistenceManager pm = pmf.getPersistenceManager();
        Emp b = (Emp) byId(pm, Emp.class, 2);
        assertEquals("Cid", b.getManager().getName());
        assertEquals("Ann", b.getMentor().getName());
        assertEquals(new HashSet(Arrays.asList("Bobby", "Bob")), new HashSet(b.getNicknames()));
        assertEquals(new Mail("bob@example.org"), b.getContact());
        assertEquals("Phone 555", String.valueOf(((Emp) byId(pm, Emp.class, 1)).getContact()));
        assertNull(((Emp) byId(pm, Emp.class, 1)).getNicknames());
        assertNull(((Emp) byId(pm, Emp.class, 4)).getNicknames());
        pm.currentTransaction().begin();
        // Inside a transaction the loaded date is a tracked SCO, so setTime alone, with no setter
        // call, is written at commit, as the next persistence manager shows.
        assertTrue(b.getHired() instanceof SCO);
        b.getHired().setTime(2 * 86400000L);
        pm.currentTransaction().commit();
        pm.close();

        pm = pmf.getPersistenceManager();
        assertEquals(2 * 86400000L, ((Emp) byId(pm, Emp.class, 2)).getHired().getTime());
        pm.close();
    }

    @Test
    void collectionsWriteAddedAndRemovedElementsAtCommit() throws Exception {
        Emp eve = new Emp(11, "Eve");
        Emp fay = new Emp(12, "Fay");
        Boss gus = new Boss(13, "Gus", 7);
        Dept dept = new Dept(1, "Lab");
        dept.setStaff(new ArrayList(Arrays.asList(eve, fay)));
        dept.setRooms(new HashSet(Arrays.asList(new Room(1, "A"), new Room(2, "B"), new Room(4, "D"))));
        dept.setItems(new HashSet(Arrays.asList(new Phone("777"), new Mail("lab@example.org"))));
        Proj proj = new Proj(1, "Moon");
        proj.setMembers(new ArrayList(Arrays.asList(eve, gus, gus)));
        persist(pmf, dept, proj, new Dept(2, "Empty"));
        // Gus is added twice, and the join table keeps one row with count 2 instead of two rows.
        assertEquals("[2]", query("SELECT CNT FROM PROJ_EMP WHERE EMP_ID = 13"));

        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Dept d = (Dept) byId(pm, Dept.class, 1);
        Proj p = (Proj) byId(pm, Proj.class, 1);
        Emp gus2 = (Emp) byId(pm, Emp.class, 13);
        // Removal through the tracked collection's own iterator must be recorded and written at
        // commit.
        for (Iterator i = d.getStaff().iterator(); i.hasNext(); ) {
            if (((Emp) i.next()).getName().equals("Eve")) {
                i.remove();
            }
        }
        d.getStaff().add(gus2);
        for (Iterator i = d.getRooms().iterator(); i.hasNext(); ) {
            if (((Room) i.next()).getName().equals("D")) {
                i.remove();
            }
        }
        // Room 1 is removed by a looked-up instance, Room 4 by the iterator, and Room 3 added,
        // which leaves rooms B and C.
        d.getRooms().remove(byId(pm, Room.class, 1));
        d.getRooms().add(new Room(3, "C"));
        d.getItems().add(new Mail("more@example.org"));
        // This drops Gus's count from 2 to 1. Eve then goes from 1 to 2 and back to 0 through two
        // removals, and Fay is added, which leaves Gus and Fay.
        p.getMembers().remove(gus2);
        // an element counted twice in this transaction, then removed whole
        p.getMembers().add(byId(pm, Emp.class, 11));
        p.getMembers().remove(byId(pm, Emp.class, 11));
        p.getMembers().remove(byId(pm, Emp.class, 11));
        p.getMembers().add(byId(pm, Emp.class, 12));
        pm.currentTransaction().commit();
        pm.close();

        pm = pmf.getPersistenceManager();
        d = (Dept) byId(pm, Dept.class, 1);
        p = (Proj) byId(pm, Proj.class, 1);
        assertEquals("[Boss 13 Gus, Emp 12 Fay]", sorted(d.getStaff()));
        assertEquals("[Room B, Room C]", sorted(d.getRooms()));
        assertEquals("[Mail lab@example.org, Mail more@example.org, Phone 777]", sorted(d.getItems()));
        assertEquals("[Boss 13 Gus, Emp 12 Fay]", sorted(p.getMembers()));
        assertEquals("[]", sorted(((Dept) byId(pm, Dept.class, 2)).getStaff()));
        assertEquals("[1]", query("SELECT CNT FROM PROJ_EMP WHERE EMP_ID = 13"));
        // Eve, removed from staff, gets a null DEPT_ID, while Fay and Gus point at dept 1.
        assertEquals("[null, 1, 1]", query("SELECT DEPT_ID FROM EMP WHERE ID BETWEEN 11 AND 13 ORDER BY ID"));
        pm.currentTransaction().begin();
        // Deleting the project also removes its join rows, as the SQL check after commit shows.
        pm.deletePersistent(p);
        d.setItems(new HashSet(Arrays.asList(new Mail("new@example.org"))));
        // a set cleared after a removal and an addition
        d.getRooms().remove(byId(pm, Room.class, 2));
        d.getRooms().add(new Room(5, "E"));
        // After a removal and an addition, clear leaves the set empty in the store.
        d.getRooms().clear();
        pm.currentTransaction().commit();
        pm.close();
        assertEquals("[]", query("SELECT EMP_ID FROM PROJ_EMP WHERE PROJ_ID = 1"));

        // an interface set replaced, then set to null
        pm = pmf.getPersistenceManager();
        d = (Dept) byId(pm, Dept.class, 1);
        assertEquals("[Mail new@example.org]", sorted(d.getItems()));
        assertEquals("[]", sorted(d.getRooms()));
        pm.currentTransaction().begin();
        // A field set to null reads back as an empty set that can then be added to.
        d.setItems(null);
        pm.currentTransaction().commit();
        pm.close();
        pm = pmf.getPersistenceManager();
        d = (Dept) byId(pm, Dept.class, 1);
        assertEquals("[]", sorted(d.getItems()));
        pm.currentTransaction().begin();
        d.getItems().add(new Mail("again@example.org"));
        pm.currentTransaction().commit();
        pm.close();
        pm = pmf.getPersistenceManager();
        assertEquals("[Mail again@example.org]", sorted(((Dept) byId(pm, Dept.class, 1)).getItems()));
        pm.close();
    }

    /** An interface-typed bag set to null, then added to while empty, each read back anew. */
    @Test
    void interfaceCollectionSetToNullThenAddedTo() {
        Proj proj = new Proj(2, "Sun");
        proj.setContacts(new ArrayList(Arrays.asList(new Phone("888"), new Mail("sun@example.org"))));
        persist(pmf, proj);
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        ((Proj) byId(pm, Proj.class, 2)).setContacts(null);
        pm.currentTransaction().commit();
        pm.close();
        pm = pmf.getPersistenceManager();
        Proj p = (Proj) byId(pm, Proj.class, 2);
        // The bag set to null reads back as an empty collection, not as null.
        assertEquals("[]", sorted(p.getContacts()));
        pm.currentTransaction().begin();
        p.getContacts().add(new Mail("again@example.org"));
        // An existing Phone, looked up by its key, is added next to a new Mail.
        p.getContacts().add(byId(pm, Phone.class, "888"));
        pm.currentTransaction().commit();
        pm.close();
        pm = pmf.getPersistenceManager();
        assertEquals("[Mail again@example.org, Phone 888]", sorted(((Proj) byId(pm, Proj.class, 2)).getContacts()));
        pm.close();
    }

    /**
     * String forms are sorted, so the assertions do not depend on the order in which a collection
     * returns elements.
     */
    private static String sorted(java.util.Collection c) {
        List l = new ArrayList();
        for (Iterator i = c.iterator(); i.hasNext(); ) {
            l.add(String.valueOf(i.next()));
        }
        java.util.Collections.sort(l);
        return l.toString();
    }

    /**
     * With the cache on, the requests a factory builds are written to cachePath, one file or one
     * file a request; a new factory then reads them back instead of building and writing them.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void requestCacheWrittenAndReadBackByNewFactory(boolean single, @TempDir File dir) {
        // Caching is switched on. With single set, the one entry written is a directory of request
        // files; otherwise it is one non-empty file.
        Properties p = Example.props(URL, "com.sap.jdo.sql.mapping.cache", "true",
            "com.sap.jdo.sql.mapping.cacheSingleRequest", String.valueOf(single),
            "com.sap.jdo.sql.mapping.cachePath", dir.getPath());
        // Separate keys for the two runs and for the second factory (30 and 31, 40 and 41) keep
        // rows in the shared database from colliding.
        long key = single ? 40 : 30;
        storeAndRead(JDOHelper.getPersistenceManagerFactory(p), key);
        File[] written = dir.listFiles();
        assertEquals(1, written.length);
        HashSet requests = new HashSet(Arrays.asList(single ? written[0].list() : new String[0]));
        long size = written[0].length();
        assertTrue(single ? requests.size() > 1 : size > 0);

        // A second factory with the same properties must find every request already on disk: the
        // same set of files, or the same file size, shows nothing new was written.
        storeAndRead(JDOHelper.getPersistenceManagerFactory((Properties) p.clone()), key + 1);
        assertEquals(requests, new HashSet(Arrays.asList(single ? written[0].list() : new String[0])));
        assertEquals(size, written[0].length());
    }

    private static void storeAndRead(PersistenceManagerFactory f, long key) {
        // The Boss shares the numeric key, cast to int, and its name is "B" followed by the key,
        // which the Emp queries below look for.
        persist(f, new Proj(key, "P" + key), new Boss((int) key, "B" + key, 0));
        PersistenceManager pm = f.getPersistenceManager();
        assertEquals("P" + key, ((Proj) byId(pm, Proj.class, key)).getName());
        Query q = pm.newQuery(Proj.class, "name == n");
        q.declareParameters("String n");
        assertTrue(((java.util.Collection) q.execute("P" + key)).iterator().hasNext());
        // the same filter over Emp with and without subclasses: the Boss is found only with them
        for (boolean subclasses : new boolean[] {true, false}) {
            q = pm.newQuery(pm.getExtent(Emp.class, subclasses), "name == n");
            q.declareParameters("String n");
            assertEquals(subclasses, ((java.util.Collection) q.execute("B" + key)).iterator().hasNext());
        }
        pm.close();
    }
}
