/*
 * Adds an int salary to Person in the form the JDO state manager expects. salary is numbered after
 * Person's managed fields, so an absolute field number n maps to local slot n minus
 * jdoInheritedFieldCount, and any other number is passed up to Person. Registering Person as the
 * persistent superclass puts both classes in one hierarchy that shares PersonKey identity.
 */
package example.model;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A persistence-capable subclass in enhanced form, stored in the table of Person.
 */
public class Employee extends Person {

    int salary;

    private static final String[] jdoFieldNames = {"salary"};
    private static final Class[] jdoFieldTypes = {int.class};
    private static final byte[] jdoFieldFlags = {CHECK_READ | CHECK_WRITE | SERIALIZABLE};
    /**
     * Person manages three fields, so salary is field number 3.
     */
    protected static final int jdoInheritedFieldCount = Person.jdoGetManagedFieldCount();

    static {
        JDOImplHelper.registerClass(Employee.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, Person.class, new Employee());
    }

    public Employee() {
    }

    public Employee(int id, String name, String note, int salary) {
        super(id, name, note);
        this.salary = salary;
    }

    public int getSalary() {
        // The state manager is asked only when the flags exceed READ_WRITE_OK, that is when
        // loading is required, and salary is not yet loaded. Otherwise the plain field is
        // returned.
        if (jdoFlags > READ_WRITE_OK && jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount))
            return jdoStateManager.getIntField(this, jdoInheritedFieldCount, salary);
        return salary;
    }

    public void setSalary(int salary) {
        // Any flag value other than READ_WRITE_OK sends the write through the state manager, so it
        // sees both the old and the new value.
        if (jdoFlags != READ_WRITE_OK && jdoStateManager != null)
            jdoStateManager.setIntField(this, jdoInheritedFieldCount, this.salary, salary);
        else
            this.salary = salary;
    }

    public String toString() {
        return super.toString() + " salary " + getSalary();
    }

    protected static int jdoGetManagedFieldCount() {
        return jdoInheritedFieldCount + jdoFieldNames.length;
    }

    public void jdoProvideField(int n) {
        // For example, n = 3 gives slot 0, which is salary. n = 1 gives -2, which falls to Person
        // and means name.
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedIntField(this, n, salary); break;
            default: super.jdoProvideField(n);
        }
    }

    public void jdoReplaceField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: salary = jdoStateManager.replacingIntField(this, n); break;
            default: super.jdoReplaceField(n);
        }
    }

    /**
     * This overrides Person.jdoCopyField, so Person.jdoCopyFields dispatches here for Employee
     * instances.
     */
    protected void jdoCopyField(Person other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: salary = ((Employee) other).salary; break;
            default: super.jdoCopyField(other, n);
        }
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        Employee pc = new Employee();
        // LOAD_REQUIRED makes the first read of a default-fetch-group field ask the state manager.
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }
}
