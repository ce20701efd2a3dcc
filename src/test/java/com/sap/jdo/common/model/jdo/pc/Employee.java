/*
 * A hand-written enhanced subclass that adds salary and boss to Person's managed fields and
 * registers them with JDOImplHelper when the class initializes. Its field numbers start after
 * Person's, so each field method subtracts the inherited count and passes any other number up to
 * Person. Copying by number and creating instances with an object id reach these overrides through
 * Person's own methods.
 */
package com.sap.jdo.common.model.jdo.pc;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A persistence-capable subclass in enhanced form; bonus is not persistent.
 */
public class Employee extends Person {

    double salary;
    Person boss;
    transient double bonus;

    private static final String[] jdoFieldNames = {"salary", "boss"};
    private static final Class[] jdoFieldTypes = {double.class, Person.class};
    private static final byte[] jdoFieldFlags = {CHECK_READ | CHECK_WRITE | SERIALIZABLE,
        MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE};
    /**
     * Set before the static block below registers the class; Person has three fields, so salary is
     * number 3 and boss is 4.
     */
    protected static final int jdoInheritedFieldCount = Person.jdoGetManagedFieldCount();

    static {
        JDOImplHelper.registerClass(Employee.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, Person.class, new Employee());
    }

    protected static int jdoGetManagedFieldCount() {
        return jdoInheritedFieldCount + jdoFieldNames.length;
    }

    public void jdoProvideField(int n) {
        // For n = 1, n - 3 is -2 and goes to Person; for n = 4 it is case 1, boss.
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedDoubleField(this, n, salary); break;
            case 1: jdoStateManager.providedObjectField(this, n, boss); break;
            default: super.jdoProvideField(n);
        }
    }

    public void jdoReplaceField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: salary = jdoStateManager.replacingDoubleField(this, n); break;
            case 1: boss = (Person) jdoStateManager.replacingObjectField(this, n); break;
            default: super.jdoReplaceField(n);
        }
    }

    protected void jdoCopyField(Person other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: salary = ((Employee) other).salary; break;
            case 1: boss = ((Employee) other).boss; break;
            default: super.jdoCopyField(other, n);
        }
    }

    /**
     * The inherited jdoNewInstance(sm, oid) calls this method, so that call also yields an
     * Employee, with its id taken from the key.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        Employee pc = new Employee();
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }
}
