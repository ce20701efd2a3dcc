/*
 * Checks JDOQL against SQLPMF on in-memory H2 in two ways: one factory translates queries to SQL,
 * while the other sets com.sap.jdo.query.memory and evaluates them in memory. A one-time setup
 * stores a small graph of Boss, Emp, Dept and Proj through the SQL factory. run executes one
 * query, uses the result's type to check where it was computed, and maps the result to names.
 * query runs the same query on both factories and requires equal names. Persistent arguments are
 * passed as EmpId and resolved to an Emp in the query's own persistence manager.
 */
package com.sap.jdo.sql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import example.Example;
import example.rel.Boss;
import example.rel.Dept;
import example.rel.Emp;
import example.rel.Proj;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JDOQL translated to one SELECT by SQLQueryTreeWalker, on H2 with the classes of example.rel; each
 * query is run in SQL and, with com.sap.jdo.query.memory, in memory, and the results must agree.
 * Ann and Bob are Bosses, Bob managed by Ann, Cid and an employee without a name managed by Bob.
 */
class SQLQueryTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the data written in createRows alive for every later connection.
     */
    private static final String URL = "jdbc:h2:mem:sqlquery;DB_CLOSE_DELAY=-1";

    private static PersistenceManagerFactory sql;

    private static PersistenceManagerFactory memory;

    @BeforeAll
    static void createRows() throws Exception {
        Example.createTables(URL, "example/rel.sql");
        // The two factories share URL and rows and differ only in the memory option.
        sql = JDOHelper.getPersistenceManagerFactory(props("false"));
        memory = JDOHelper.getPersistenceManagerFactory(props("true"));
        Boss ann = new Boss(1, "Ann", 0);
        Boss bob = new Boss(2, "Bob", 7);
        Emp cid = new Emp(3, "Cid");
        Emp dan = new Emp(4, null);
        // Only Ann has a hire time, 10:00, the value the Date comparison is checked against.
        ann.setHired(Timestamp.valueOf("2020-06-01 10:00:00"));
        bob.setManager(ann);
        cid.setManager(bob);
        dan.setManager(bob);
        Dept dev = new Dept(10, "Dev");
        dev.setStaff(new ArrayList(Arrays.asList(ann, bob)));
        Dept ops = new Dept(20, "Ops");
        ops.setStaff(new ArrayList(Arrays.asList(cid)));
        Proj p1 = new Proj(100, "P1");
        p1.setMembers(new ArrayList(Arrays.asList(ann, cid)));
        Proj p2 = new Proj(200, "P2");
        p2.setMembers(new ArrayList(Arrays.asList(dan)));
        // A Dept with an empty staff list, the only one that staff.isEmpty() can match.
        Dept empty = new Dept(30, "Empty");
        empty.setStaff(new ArrayList());
        PersistenceManager pm = sql.getPersistenceManager();
        pm.currentTransaction().begin();
        pm.makePersistentAll(new Object[] { ann, bob, cid, dan, dev, ops, empty, p1, p2 });
        pm.currentTransaction().commit();
        pm.close();
    }

    private static Properties props(String inMemory) {
        Properties p = new Properties();
        p.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.sap.jdo.sql.SQLPMF");
        p.setProperty("javax.jdo.option.ConnectionURL", URL);
        p.setProperty("com.sap.jdo.query.memory", inMemory);
        return p;
    }

    /** An argument standing for the Emp with this id, looked up in the persistence manager of the query. */
    private record EmpId(int id) {
    }

    private static Object emp(int id) {
        return new EmpId(id);
    }

    /**
     * Resolves lists element by element. An EmpId becomes the Emp whose key is its decimal id; any
     * other value, null included, passes through unchanged.
     */
    private static Object arg(PersistenceManager pm, Object a) {
        if (a instanceof List) {
            List list = new ArrayList();
            for (Iterator i = ((List)a).iterator(); i.hasNext(); ) {
                list.add(arg(pm, i.next()));
            }
            return list;
        }
        return (a instanceof EmpId) ? pm.getObjectById(pm.newObjectIdInstance(Emp.class, "" + ((EmpId)a).id()), true) : a;
    }

    /** The names of the result, which must be computed in SQL or, with inSql false, in memory. */
    private static List run(PersistenceManagerFactory f, boolean inSql, Class cls, boolean subclasses, String params,
                            String vars, String filter, String ordering, Object... args) {
        PersistenceManager pm = f.getPersistenceManager();
        try {
            // The extent's subclasses flag decides whether Boss rows, Ann and Bob, take part.
            Query q = pm.newQuery(pm.getExtent(cls, subclasses));
            q.declareParameters(params);
            q.declareVariables(vars);
            q.setFilter(filter);
            q.setOrdering(ordering);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = arg(pm, args[i]);
            }
            Collection result = (Collection)q.executeWithArray(values);
            // A result of type JDBCQueryResult means the query ran in SQL. The filter serves as
            // the message, so a failure names the query.
            assertEquals(inSql, result instanceof JDBCQueryResult, filter);
            List names = new ArrayList();
            for (Iterator i = result.iterator(); i.hasNext(); ) {
                Object o = i.next();
                // Every result must be an Emp, Dept or Proj; any other type fails the cast to
                // Proj.
                names.add((o instanceof Emp) ? ((Emp)o).getName() : (o instanceof Dept) ? ((Dept)o).getName() : ((Proj)o).getName());
            }
            if (ordering == null) {
                // Without an ordering, names are sorted with null first, so SQL and memory results
                // compare regardless of row order; Cid and null become [null, Cid].
                Collections.sort(names, Comparator.nullsFirst(Comparator.naturalOrder()));
            }
            return names;
        }
        finally {
            pm.close();
        }
    }

    /** The names of the SQL result, after checking that the result in memory is the same. */
    private static List query(Class cls, String params, String vars, String filter, String ordering, Object... args) {
        // query always includes subclasses and passes the ordering unchanged to both runs.
        List names = run(sql, true, cls, true, params, vars, filter, ordering, args);
        assertEquals(run(memory, false, cls, true, params, vars, filter, ordering, args), names, filter);
        return names;
    }

    private static List names(String... names) {
        return Arrays.asList(names);
    }

    @Test
    void comparisonsBooleanOperatorsArithmeticAndStringMethods() {
        // SQL only, without subclasses, so the Bosses Ann and Bob drop out. Dan (id 4, no name)
        // and Cid (id 3) remain, and descending id puts Dan first.
        assertEquals(names(null, "Cid"), run(sql, true, Emp.class, false, null, null, "id > 1 && id < 4 || name == null", "id descending"));
        // With a = 2, id*2+1 <= 4 holds only for id 1, so Ann is out. Cid is out by name, and
        // Dan's null name counts as not equal to "Cid".
        assertEquals(names(null, "Bob"), query(Emp.class, "int a", null, "!(id * a + 1 <= 4) && name != \"Cid\"", null, new Integer(2)));
        assertEquals(names("Ann", "Cid"), query(Emp.class, "String s", null, "name.startsWith(s) || name.endsWith(\"d\")", null, "A"));
        // No name begins with "%", so the empty result shows the parameter is matched as text and
        // not as a LIKE wildcard.
        assertEquals(names(), query(Emp.class, "String s", null, "name.startsWith(s)", null, "%"));
        // a long kept whole against an INTEGER column, a Date's time of day against a TIMESTAMP
        assertEquals(names(), query(Emp.class, null, null, "id == 4294967298L", null));
        // Ann was hired at 10:00 and the argument is 12:00 on the same day, so the comparison only
        // matches if the time of day counts.
        assertEquals(names("Ann"), query(Emp.class, "java.util.Date d", null, "hired < d", null,
            new Date(Timestamp.valueOf("2020-06-01 12:00:00").getTime())));
    }

    @Test
    void nullsAndNavigationThroughReferencesAsInMemory() {
        assertEquals(names(null, "Cid"), query(Emp.class, null, null, "manager.name == \"Bob\"", null));
        assertEquals(names(null, "Bob", "Cid"), query(Emp.class, null, null, "manager.name != null", null));
        // Ann has no manager, so the negated navigation must include her, as it does in memory.
        assertEquals(names("Ann"), query(Emp.class, null, null, "!(manager.name != null)", null));
        assertEquals(names((String)null), query(Emp.class, "String s", null, "name == s", null, (Object)null));
    }

    @Test
    void persistentAndCollectionParameters() {
        assertEquals(names("Bob"), query(Emp.class, "Emp m", null, "manager == m", null, emp(1)));
        // A null Emp argument matches only Ann, who has no manager.
        assertEquals(names("Ann"), query(Emp.class, "Emp m", null, "manager == m", null, (Object)null));
        // Ann's null manager counts as differing from Ann, so she joins Cid and Dan.
        assertEquals(names(null, "Ann", "Cid"), query(Emp.class, "Emp m", null, "manager != m", null, emp(1)));
        assertEquals(names("Ann"), query(Emp.class, "java.util.Collection c", null, "c.contains(this)", null, Arrays.asList(emp(1))));
        // Dan's null name counts as contained in a collection holding null, so only Bob and Cid
        // remain.
        assertEquals(names("Bob", "Cid"), query(Emp.class, "java.util.Collection c", null, "!c.contains(name)", null, Arrays.asList("Ann", null)));
    }

    @Test
    void containsWithVariablesOverOneToManyAndManyToMany() {
        // The variable e is bound through staff.contains. Of Dev's staff, only Bob is managed by
        // Ann.
        assertEquals(names("Dev"), query(Dept.class, null, "Emp e", "staff.contains(e) && e.manager.name == \"Ann\"", null));
        assertEquals(names("P1"), query(Proj.class, null, "Emp e", "members.contains(e) && e.name == \"Cid\"", null));
        assertEquals(names("Empty"), query(Dept.class, null, null, "staff.isEmpty()", null));
    }

    @Test
    void orderingAndSubclasses() {
        // Cid and Dan tie on manager Bob and are split by ascending id. Bob follows, and Ann,
        // whose manager name is null, comes last in this descending order.
        assertEquals(names("Cid", null, "Bob", "Ann"), query(Emp.class, null, null, null, "manager.name descending, id ascending"));
        // Over the Boss extent, only Bob's bonus of 7 is above 0.
        assertEquals(names("Bob"), query(Boss.class, null, null, "bonus > 0", null));
    }

    @Test
    void neverMatchingFilterGivesEmptyResult() {
        // 0.1f widened to double differs from 0.1, so the filter never matches, in SQL as in
        // memory.
        assertEquals(names(), query(Emp.class, null, null, "0.1f == 0.1", null));
        assertEquals(names(), query(Emp.class, "Emp m", null, "this == null && manager == m", null, emp(1)));
    }

    @Test
    void untranslatableFilterRunsInMemory() {
        // A cast in the filter is not translated, so even the SQL factory computes this query in
        // memory.
        assertEquals(names("Bob"), run(sql, false, Emp.class, true, null, null, "(int) id == 2", null));
    }

    @Test
    void iteratorsAfterTheLastRow() {
        PersistenceManager pm = sql.getPersistenceManager();
        // Ann and Bob are the only rows with id below 3, which is why each iterator yields two
        // elements.
        Query q = pm.newQuery(pm.getExtent(Emp.class, true), "id < 3");
        Collection result = (Collection)q.execute();
        Iterator first = result.iterator();
        // Two iterators over one result advance independently. Once exhausted, hasNext stays false
        // and next throws.
        Iterator second = result.iterator();
        first.next();
        first.next();
        assertFalse(first.hasNext());
        assertFalse(first.hasNext());
        assertThrows(NoSuchElementException.class, () -> first.next());
        assertNotNull(second.next());
        assertNotNull(second.next());
        assertFalse(second.hasNext());
        // all rows read: a new iterator serves them from the cache, which stays read-only
        Iterator third = result.iterator();
        third.next();
        assertThrows(UnsupportedOperationException.class, () -> third.remove());
        assertEquals(2, result.size());
        pm.close();
    }
}
