/*
 * Runs JDOQL queries created with PersistenceManager.newQuery against rows stored once in an
 * in-memory H2 database through the SQLPMF factory. rows() creates the schema and persists one
 * Person and two Employees. pm() opens a manager with com.sap.jdo.query.memory set as asked, and
 * names() reduces a query result to its names in result order. One test checks filter results and
 * closing under both memory settings; the other checks the text of compile and execute errors.
 */
package com.sap.jdo.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.jdo.query.JDOQueryException;

import example.Example;
import example.model.Employee;
import example.model.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JDOQL through PersistenceManager.newQuery, evaluated in memory, on the example's Person. */
class QueryTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the rows stored
     * in rows() are still there for every later manager.
     */
    private static final String URL = "jdbc:h2:mem:query;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void rows() throws Exception {
        Example.createTables(URL, "example/schema.sql");
        PersistenceManager pm = pm("false");
        pm.currentTransaction().begin();
        // The salaries 5000 and 3000 are the values the salary filters below are traced against.
        pm.makePersistentAll(new Object[] { new Person(1, "Ada", "program"),
            new Employee(2, "Grace", "compiler", 5000), new Employee(3, "Linus", "kernel", 3000) });
        pm.currentTransaction().commit();
        pm.close();
    }

    static PersistenceManager pm(String memory) {
        Properties p = new Properties();
        p.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.sap.jdo.sql.SQLPMF");
        p.setProperty("javax.jdo.option.ConnectionURL", URL);
        p.setProperty("com.sap.jdo.query.memory", memory);
        return JDOHelper.getPersistenceManagerFactory(p).getPersistenceManager();
    }

    static List names(Object result) {
        List names = new ArrayList();
        for (Iterator i = ((Collection)result).iterator(); i.hasNext(); ) {
            names.add(((Person)i.next()).getName());
        }
        return names;
    }

    /**
     * Parameters, a variable bound by contains(), an import for a cast and ordering: on a candidate
     * collection, and on the extent with com.sap.jdo.query.memory=true.
     */
    @Test
    void executesInMemory() {
        for (String memory : new String[] { "false", "true" }) {
            PersistenceManager pm = pm(memory);
            Query q = pm.newQuery(Person.class);
            List all = new ArrayList();
            // With subclasses included, the list holds all three objects; only the memory=false
            // pass uses it as candidates, while the other pass leaves the query on its extent.
            pm.getExtent(Person.class, true).iterator().forEachRemaining(all::add);
            if (memory.equals("false")) {
                q.setCandidates(all);
            }
            q.declareImports("import example.model.Employee");
            q.declareParameters("java.util.Collection initials, int min, String suffix");
            q.declareVariables("String i");
            q.setFilter("initials.contains(i) && name.startsWith(i) && ((Employee) this).salary >= min"
                        + " || name.endsWith(suffix)");
            q.setOrdering("name descending");
            q.compile();
            // Ada passes by ending in a; Grace starts with G and earns 5000 >= 4000; Linus starts
            // with L but earns only 3000. Sorting by name descending gives Grace, Ada.
            assertEquals(Arrays.asList("Grace", "Ada"), names(q.execute(Arrays.asList("G", "L"), 4000, "a")));
            Map values = new HashMap();
            values.put("initials", Arrays.asList("L"));
            values.put("min", 0);
            values.put("suffix", "x");
            // Only L is allowed and min is 0, so Linus matches; no name ends in x.
            assertEquals(Arrays.asList("Linus"), names(q.executeWithMap(values)));
            Query copy = pm.newQuery(q);
            copy.setCandidates(all);
            // Ada starts with A but is not an Employee, so the cast term is false for her, as the
            // expected result shows; Linus and Grace pass with min 0.
            Object result = copy.executeWithArray(new Object[] { Arrays.asList("A", "G", "L"), 0, "x" });
            assertEquals(Arrays.asList("Linus", "Grace"), names(result));
            copy.close(result);
            Object other = q.execute(Arrays.asList("G"), 0, "x");
            // closeAll closes other, and close(result) above already closed result, so both
            // iterators are empty.
            q.closeAll();
            assertFalse(((Collection)result).iterator().hasNext() || ((Collection)other).iterator().hasNext());

            // a long literal keeps its value, and (salary) - 1000 is a subtraction, not a cast
            Query e = pm.newQuery(Employee.class, "salary < 4294967296L && (salary) - 1000 == 4000");
            // Cut to an int, 4294967296L would be 0 and no salary would be below it. Grace fits
            // with 5000 - 1000 == 4000, while Linus gives 2000.
            if (memory.equals("false")) {
                e.setCandidates(all);
            }
            assertEquals(Arrays.asList("Grace"), names(e.execute()));
            pm.close();
        }
    }

    static String error(PersistenceManager pm, String params, String filter) {
        // An empty candidate collection is enough, because every expected failure comes from
        // compile; params may be null.
        Query q = pm.newQuery(Person.class, new ArrayList(), filter);
        q.declareParameters(params);
        return assertThrows(JDOQueryException.class, q::compile).getMessage();
    }

    /** Syntax, semantic and parameter value errors name the clause and the position. */
    @Test
    void errorsNameClauseAndPosition() {
        PersistenceManager pm = pm("false");
        // Positions are line and column counting from 1. In id = 3 the = is the fourth character,
        // and id > ends after column 5.
        assertEquals("setFilter(1,4): Unexpected token =.", error(pm, null, "id = 3"));
        assertEquals("setFilter(1,6): Unexpected end of the string.", error(pm, null, "id > "));
        assertEquals("setFilter(2,3): Unexpected character #.", error(pm, null, "id\n> #"));
        assertEquals("declareParameters(1,7): Unexpected token y.", error(pm, "int x y", null));
        assertEquals("setFilter(1,1): Unknown identifier nme: neither a variable, a parameter nor a field"
                     + " of the candidate class.", error(pm, null, "nme > 3"));
        assertEquals("setFilter(1,6): Unknown field nam of example.model.Person.", error(pm, null, "this.nam == null"));
        assertEquals("setFilter(1,6): The operator == cannot be applied to java.lang.String, int.",
                     error(pm, "int p", "name == p"));
        assertEquals("declareParameters(1,1): Unknown type Strin.", error(pm, "Strin p", null));
        assertEquals("setFilter(1,3): The method size is not supported for java.util.List.",
                     error(pm, "java.util.List l", "l.size() > 1"));
        assertEquals("setFilter(1,1): The filter is of type int, not boolean.", error(pm, null, "id"));

        Query q = pm.newQuery(Person.class, new ArrayList(), "name == prefix || id > min");
        q.declareParameters("String prefix, int min");
        // Errors about parameter values point at the parameter's declaration: min starts at column
        // 20 of String prefix, int min.
        assertEquals("declareParameters(1,20): No value was given for the parameter min.",
                     assertThrows(JDOQueryException.class, () -> q.execute("A")).getMessage());
        assertEquals("declareParameters(1,20): The value of the parameter min is a java.lang.String,"
                     + " which does not fit its declared type.",
                     assertThrows(JDOQueryException.class, () -> q.execute("A", "5")).getMessage());
        pm.close();
    }
}
