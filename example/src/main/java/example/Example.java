/*
 * Runs a JDO walkthrough against an in-memory H2 database. main creates the schema and builds one
 * PersistenceManagerFactory from props. It then opens a new PersistenceManager for each stage:
 * storing, reading by id, updating, listing and deleting Person rows, followed by relationships
 * and queries. Every stage shares the factory and the database, so rows written in one stage are
 * seen in later ones. createTables must run before a stage touches its tables, which is why
 * relationships runs its own DDL file first.
 */
package example;

import example.model.Employee;
import example.model.Person;
import example.rel.Boss;
import example.rel.Dept;
import example.rel.Emp;
import example.rel.Mail;
import example.rel.Proj;
import example.rel.Room;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;

/**
 * Creates the tables of the example classes in an H2 database, then stores, reads by id,
 * updates, lists through the extent and deletes instances, printing what comes back.
 */
public class Example {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while the JVM runs. Without it,
     * the tables created over the first JDBC connection would be lost when that connection closes,
     * before the factory connects.
     */
    static final String URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        createTables(URL, "example/schema.sql");

        // The factory is built from properties alone. props names the implementation class and the
        // URL, and turns off optimistic transactions.
        PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(props(URL));

        PersistenceManager pm = pmf.getPersistenceManager();
        Transaction tx = pm.currentTransaction();
        tx.begin();
        Person first = new Person(1, "Ada", "wrote the first program");
        pm.makePersistent(first);
        // Grace is an Employee and goes into the same Person table, so the extents below can show
        // both rows together.
        pm.makePersistent(new Employee(2, "Grace", "wrote the first compiler", 5000));
        tx.commit();
        // The id comes from the persistent instance after commit. With application identity it is
        // a PersonKey, whose toString prints just the key, here 1.
        System.out.println("stored: 2 persons, the first with id " + pm.getObjectId(first));
        pm.close();

        pm = pmf.getPersistenceManager();
        tx = pm.currentTransaction();
        // The string "1" is turned into a key through Person.jdoNewObjectIdInstance(String), which
        // gives PersonKey id 1. With validate set to true, getObjectById checks that the instance
        // exists.
        Object oid = pm.newObjectIdInstance(Person.class, "1");
        Person ada = (Person) pm.getObjectById(oid, true);
        System.out.println("read by id: " + ada);

        tx.begin();
        // The change is made inside a transaction, so setName reaches the state manager and commit
        // writes the new name.
        ada.setName("Ada Lovelace");
        tx.commit();
        System.out.println("updated: " + pm.getObjectById(oid, true));

        // With subclasses the extent yields Ada and Grace. Without subclasses it yields only
        // instances of exactly Person, here just Ada.
        list(pm, "extent of Person with subclasses:", Person.class, true);
        list(pm, "extent of Person without subclasses:", Person.class, false);

        tx.begin();
        pm.deletePersistent(ada);
        tx.commit();
        // Only Grace, the Employee with id 2, is left in the extent.
        list(pm, "after delete:", Person.class, true);
        pm.close();

        relationships(pmf);
        queries(pmf);
    }

    /**
     * A department with its staff (1:n) and rooms (a set), a project with its members over a link
     * table, a reference and an interface-typed contact: written at commit and read back.
     */
    static void relationships(PersistenceManagerFactory pmf) throws Exception {
        // The relationship tables are created just before use, over a separate JDBC connection to
        // the same named database.
        createTables(URL, "example/rel.sql");
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Emp ann = new Emp(1, "Ann");
        Boss bob = new Boss(2, "Bob", 100);
        ann.setManager(bob);
        // Mail is not persistent; per Contact, it is stored serialized in the field.
        ann.setContact(new Mail("ann@example.org"));
        Dept dept = new Dept(1, "Lab");
        dept.setStaff(new ArrayList(Arrays.asList(ann, bob)));
        dept.setRooms(new HashSet(Arrays.asList(new Room(1, "A"))));
        Proj proj = new Proj(1, "Moon");
        proj.setMembers(new ArrayList(Arrays.asList(ann)));
        // Persistence by reachability: storing dept and proj also stores ann, bob and room A,
        // which are reached only through their fields.
        pm.makePersistentAll(new Object[] {dept, proj});
        pm.currentTransaction().commit();
        pm.currentTransaction().begin();
        // No setter is needed here. The additions to the persistent collections are written at
        // this commit: bob as a second member and room B as a new row.
        proj.getMembers().add(bob);
        dept.getRooms().add(new Room(2, "B"));
        pm.currentTransaction().commit();
        pm.close();

        // A new manager makes these reads come from the database rather than from the first
        // manager's instances.
        pm = pmf.getPersistenceManager();
        dept = (Dept) pm.getObjectById(pm.newObjectIdInstance(Dept.class, "1"), true);
        proj = (Proj) pm.getObjectById(pm.newObjectIdInstance(Proj.class, "1"), true);
        ann = (Emp) pm.getObjectById(pm.newObjectIdInstance(Emp.class, "1"), true);
        System.out.println("staff of " + dept.getName() + ": " + dept.getStaff() + ", rooms " + dept.getRooms());
        System.out.println("members of " + proj.getName() + ": " + proj.getMembers());
        System.out.println(ann + ": manager " + ann.getManager() + ", contact " + ann.getContact());
        pm.close();
    }

    /**
     * Prints each instance of the extent. Person.toString goes through getName and getNote, so
     * printing can load those fields.
     */
    static void list(PersistenceManager pm, String title, Class cls, boolean subclasses) {
        System.out.println(title);
        for (Iterator i = pm.getExtent(cls, subclasses).iterator(); i.hasNext(); ) {
            System.out.println("  " + i.next());
        }
    }

    /**
     * The properties of an SQLPMF on the H2 database at url with datastore transactions, and the
     * given keys and values on top.
     */
    public static Properties props(String url, String... keyValues) {
        // keyValues is read in pairs, with keys at even indexes. For example, props(url, "a", "1")
        // sets a to 1 after the three defaults, so a pair can override a default. An odd count
        // makes the last key read past the end of the array.
        Properties props = new Properties();
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.sap.jdo.sql.SQLPMF");
        props.setProperty("javax.jdo.option.ConnectionURL", url);
        props.setProperty("javax.jdo.option.Optimistic", "false");
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    /**
     * Runs the statements of a DDL file on the class path, separated by semicolons.
     */
    public static void createTables(String url, String ddl) throws Exception {
        // The DDL must be on the class path. A missing resource gives a null stream, and
        // in.readAllBytes then throws.
        try (InputStream in = Example.class.getClassLoader().getResourceAsStream(ddl);
             Connection c = DriverManager.getConnection(url);
             Statement s = c.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                // Blank pieces, such as the text after the last semicolon, are skipped.
                if (!sql.isBlank()) {
                    s.execute(sql);
                }
            }
        }
    }

    /**
     * A JDOQL query with a parameter and an ordering, evaluated in memory on a collection of
     * candidates, and one on an extent, translated to one SELECT.
     */
    static void queries(PersistenceManagerFactory pmf) {
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        // The Person extent now holds Grace with salary 5000 and Alan with 4000, since Ada was
        // deleted.
        pm.makePersistent(new Employee(3, "Alan", "broke a cipher", 4000));
        pm.currentTransaction().commit();
        Collection persons = new ArrayList();
        pm.getExtent(Person.class, true).iterator().forEachRemaining(persons::add);
        // The candidates are a plain list, so the filter runs on these objects. With min 4000,
        // Alan (4000) and Grace (5000) both pass and print in name order, Alan first.
        Query query = pm.newQuery(Employee.class, persons, "salary >= min && !name.startsWith(\"X\")");
        query.declareParameters("int min");
        query.setOrdering("name ascending");
        System.out.println("query, employees earning 4000 or more: " + query.execute(4000));
        // This time the candidates are an extent. With p set to "G" only Grace matches, so the
        // descending order has a single row.
        query = pm.newQuery(pm.getExtent(Person.class, true), "name.startsWith(p)");
        query.declareParameters("String p");
        query.setOrdering("name descending");
        // The result is copied into an ArrayList, so its toString prints the elements.
        System.out.println("query in SQL, names starting with G: " + new ArrayList((Collection) query.execute("G")));
        pm.close();
    }
}
