/*
 * Checks the JDO model built for the test classes against what those classes register at runtime
 * through JDOImplHelper, and against the per-class field arrays that SAPJDOImplHelper serves. Each
 * test fetches the model for this test class's loader through model() and looks classes up by
 * qualified name. names() turns field arrays into name lists, so that order can be compared too.
 * The first test covers a subclass with XML metadata, the second a class known only from a
 * hand-made registration, and the third a lookup that must end in a JDOModelException.
 */
package com.sap.jdo.common.model.jdo;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.jdo.SAPJDOHelper;
import com.sap.jdo.SAPJDOImplHelper;
import com.sap.jdo.common.model.jdo.pc.Employee;
import com.sap.jdo.common.model.jdo.pc.Person;
import com.sap.jdo.common.model.jdo.pc.PersonKey;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOCollection;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.model.jdo.JDOReference;
import com.sap.jdo.model.jdo.NullValueTreatment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jdo.spi.JDOImplHelper;

import org.junit.jupiter.api.Test;

class JDOModelTest {

    /**
     * Joined with simple class names to form the qualified names the model is queried by.
     */
    private static final String PC_PACKAGE = "com.sap.jdo.common.model.jdo.pc.";

    /**
     * Asks the factory singleton for the model tied to the loader that loaded this test class.
     */
    private static JDOModel model() throws JDOModelException {
        return RuntimeJDOModelFactoryImpl.getInstance().getJDOModel(JDOModelTest.class.getClassLoader());
    }

    /**
     * Keeps array order, so comparing the lists also compares the order of the fields.
     */
    private static List<String> names(JDOField[] fields) {
        List<String> names = new ArrayList<>();
        for (JDOField f : fields) names.add(f.getName());
        return names;
    }

    /**
     * XML read by registerPCClass before the classes register (in another field order): numbers
     * follow the registration, which the lookup itself brings about by initializing the classes.
     */
    @Test
    void metadataFromXmlAndRegistration() throws Exception {
        SAPJDOHelper.registerPCClass(Employee.class);
        JDOClass employee = model().getJDOClass(PC_PACKAGE + "Employee", false);
        JDOClass person = employee.getPersistenceCapableSuperclass();
        assertEquals(PC_PACKAGE + "Person", person.getName());
        assertEquals(Employee.class, employee.getJavaClass());
        assertEquals(double.class, employee.getField("salary").getType());

        JDOImplHelper helper = JDOImplHelper.getInstance();
        // The expected order is Person's registered names followed by Employee's: id, name,
        // friends, salary, boss.
        List<String> registered = new ArrayList<>(Arrays.asList(helper.getFieldNames(Person.class)));
        registered.addAll(Arrays.asList(helper.getFieldNames(Employee.class)));
        JDOField[] managed = employee.getManagedFields();
        assertEquals(registered, names(managed));
        // Field numbers run over the whole hierarchy. salary is 3 because Employee's numbers start
        // after Person's three fields, and getField(int) returns the very same field objects.
        for (int i = 0; i < managed.length; i++) {
            assertEquals(i, managed[i].getFieldNumber());
            assertSame(managed[i], employee.getField(i));
        }
        // bonus is transient and missing from Employee's registered names, so it gets no field
        // number.
        assertEquals(-1, employee.getField("bonus").getFieldNumber());
        // An inherited field is one object shared by the subclass and the superclass, not a copy
        // per class.
        assertSame(person.getField("friends"), employee.getField("friends"));
        assertEquals(Arrays.asList("id"), names(employee.getPrimaryKeyFields()));
        assertSame(person, employee.getPersistenceCapableRootClass());
        assertEquals(PersonKey.class, person.getObjectIdClass());
        assertEquals(NullValueTreatment.EXCEPTION, person.getField("name").getNullValueTreatment());
        assertTrue(person.getField("name").isDefaultFetchGroup());
        assertFalse(person.getField("friends").isDefaultFetchGroup());
        assertEquals(Employee.class, ((JDOCollection) person.getField("friends").getRelationship()).getElementType());
        assertTrue(employee.getField("boss").getRelationship() instanceof JDOReference);
        assertNull(employee.getField("salary").getRelationship());

        SAPJDOImplHelper implHelper = SAPJDOImplHelper.getInstance();
        // Flags, types and element types cover the whole hierarchy in field-number order: Person's
        // three fields come first, then salary and boss, matching the arrays the two classes
        // register.
        assertArrayEquals(new byte[] {24, 21, 26, 21, 26}, implHelper.getAllFieldFlags(Employee.class));
        assertArrayEquals(new Class[] {int.class, String.class, Collection.class, double.class, Person.class},
                          implHelper.getAllFieldTypes(Employee.class));
        // Only friends has an element type, the same Employee class checked through its
        // JDOCollection relationship above.
        assertArrayEquals(new Class[] {null, null, Employee.class, null, null},
                          implHelper.getAllFieldElementTypes(Employee.class));
        // Collection-typed fields are tracked through ScoCollection.
        assertSame(ScoCollection.class, SAPJDOImplHelper.getTrackedClass(Collection.class));
    }

    /**
     * Not persistence-capable and without metadata; the test registers it by hand.
     */
    static class Holder {
    }

    /** A class known only from its registration; an array field is refused as an array. */
    @Test
    void registeredClassWithArrayField() throws Exception {
        JDOModel model = model();
        // Registers one field typed as an array of Person, with no persistence-capable superclass
        // and no prototype instance, both given as null.
        JDOImplHelper.registerClass(Holder.class, new String[] {"items"}, new Class[] {Person[].class},
                                    new byte[] {26}, null, null);
        // The model builds the class from this registration alone, so items gets field number 0.
        JDOClass holder = model.getJDOClass(Holder.class.getName(), false);
        assertEquals(Holder.class, holder.getJavaClass());
        assertEquals(0, holder.getField("items").getFieldNumber());
        // Element types cannot be reported for an array field; the call fails with a message
        // naming arrays.
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
            () -> SAPJDOImplHelper.getInstance().getAllFieldElementTypes(Holder.class));
        assertTrue(e.getMessage().contains("arrays"));
    }

    @Test
    void malformedMetadataIsReported() {
        // This lookup must end in a JDOModelException carrying exactly this text.
        JDOModelException e = assertThrows(JDOModelException.class,
            () -> model().getJDOClass("com.sap.jdo.common.model.jdo.bad.Broken"));
        assertEquals("Error while reading a JDO metadata file.", e.getMessage());
    }
}
