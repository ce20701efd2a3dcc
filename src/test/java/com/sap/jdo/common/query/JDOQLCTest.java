package com.sap.jdo.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.jdo.common.query.jdoqlc.JDOQLC;
import com.sap.jdo.common.query.util.scope.ParameterTable;
import com.sap.jdo.common.query.util.type.TypeTable;
import com.sap.jdo.query.Declaration;
import com.sap.jdo.query.JDOQueryException;
import com.sap.jdo.query.QueryTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The JDOQL compiler and the in-memory evaluation, on plain objects without a database. */
class JDOQLCTest {

    static QueryTree compile(String params, String vars, String filter, String ordering) {
        return new JDOQLC(new TypeTable(null)).compile(Person.class, null, params, vars, filter, ordering);
    }

    static String error(String params, String filter) {
        return assertThrows(JDOQueryException.class, () -> compile(params, null, filter, null)).getMessage();
    }

    @Test
    void syntaxErrorsNameMethodAndPosition() {
        assertEquals("setFilter(1,5): Unexpected token =.", error(null, "age = 3"));
        assertEquals("setFilter(1,7): Unexpected end of the string.", error(null, "age > "));
        assertEquals("setFilter(2,3): Unexpected character #.", error(null, "age\n> #"));
        assertEquals("declareParameters(1,7): Unexpected token y.", error("int x y", null));
    }

    @Test
    void semanticErrorsNameMethodAndPosition() {
        assertEquals("setFilter(1,1): Unknown identifier agee: neither a variable, a parameter nor a field"
                     + " of the candidate class.", error(null, "agee > 3"));
        assertEquals("setFilter(1,11): Unknown field nam of com.sap.jdo.common.query.Person.",
                     error(null, "this.boss.nam == null"));
        assertEquals("setFilter(1,6): The operator == cannot be applied to java.lang.String, int.",
                     error("int p", "name == p"));
        assertEquals("declareParameters(1,1): Unknown type Strin.", error("Strin p", null));
        assertEquals("setFilter(1,6): The method size is not supported for java.util.List.",
                     error(null, "kids.size() > 1"));
        assertEquals("setFilter(1,1): The filter is of type int, not boolean.", error(null, "age"));
    }

    static List run(QueryTree tree, Object[] values, List candidates) {
        ParameterTable table = new ParameterTable();
        for (int i = 0; i < values.length; i++) {
            Declaration decl = (Declaration)tree.getDeclaredParametersAsList().get(i);
            table.declare(decl);
            table.setValue(decl.getName(), values[i]);
        }
        List names = new ArrayList();
        for (Iterator i = new BasicQueryResult(new QueryResultHelperImpl(tree, null, candidates, table, null,
                new TypeTable(null))).iterator(); i.hasNext(); ) {
            names.add(((Person)i.next()).name);
        }
        return names;
    }

    @Test
    void evaluatesFilterVariablesAndOrderingInMemory() {
        Person ann = new Person("Ann", 40, null);
        Person bob = new Person("Bob", 25, ann);
        Person cid = new Person("Cid", 33, ann);
        Person dan = new Person("Dan", 33, bob);
        ann.kids.addAll(Arrays.asList(new Object[] { bob, cid }));
        bob.kids.add(dan);
        List all = Arrays.asList(new Object[] { dan, cid, bob, ann, "not a person" });
        assertEquals(Arrays.asList(new Object[] { "Dan", "Cid", "Ann" }), run(compile("int min, String prefix",
            null, "age >= min && !name.startsWith(prefix)", "age ascending, name descending"),
            new Object[] { new Integer(30), "B" }, all));
        // a variable ranges over the elements of the collection contains() binds it to
        assertEquals(Arrays.asList(new Object[] { "Ann" }), run(compile(null, "Person k",
            "kids.contains(k) && k.age > 30 && k.name.endsWith(\"d\")", null), new Object[0], all));
        // navigation through null (Ann's boss) makes the condition false, even under !
        assertEquals(Arrays.asList(new Object[] { "Bob", "Cid" }), run(compile(null, null,
            "!(boss.boss.age == 1) && boss.age == 40L * 1 + (age) - age", "name ascending"), new Object[0], all));
        // a long literal keeps its value; (age) - 3 is a subtraction, not a cast
        assertEquals(Arrays.asList(new Object[] { "Ann" }), run(compile(null, null,
            "big == 5000000000L && (age) - 3 == 37", null), new Object[0], all));
    }
}

/** A plain candidate class; not persistence-capable, so its fields are read by reflection. */
class Person {
    String name;
    int age;
    long big;
    Person boss;
    List kids = new ArrayList();

    Person(String name, int age, Person boss) {
        this.name = name;
        this.age = age;
        this.boss = boss;
        this.big = (boss == null) ? 5000000000L : 0;
    }
}
