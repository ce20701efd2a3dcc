/*
 * Adds an int bonus to Emp using the same scheme as Employee. bonus takes the number right after
 * Emp's managed fields. The dispatch methods handle that number and pass every other number to
 * Emp. Emp is registered as the persistent superclass.
 */
package example.rel;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * An employee subclass, stored in the table of Emp under its own discriminator value.
 */
public class Boss extends Emp {

    int bonus;

    private static final String[] jdoFieldNames = {"bonus"};
    private static final Class[] jdoFieldTypes = {int.class};
    private static final byte[] jdoFieldFlags = {CHECK_READ | CHECK_WRITE | SERIALIZABLE};
    /**
     * Read from Emp once, when Boss is initialized. It is both bonus's absolute field number and
     * the offset subtracted in the switches below.
     */
    protected static final int jdoInheritedFieldCount = Emp.jdoGetManagedFieldCount();

    static {
        JDOImplHelper.registerClass(Boss.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, Emp.class, new Boss());
    }

    public Boss() {
    }

    public Boss(int id, String name, int bonus) {
        super(id, name);
        this.bonus = bonus;
    }

    public int getBonus() {
        // The state manager is asked only when the flags exceed READ_WRITE_OK and bonus is not
        // loaded.
        if (jdoFlags > READ_WRITE_OK && jdoStateManager != null && !jdoStateManager.isLoaded(this, jdoInheritedFieldCount))
            return jdoStateManager.getIntField(this, jdoInheritedFieldCount, bonus);
        return bonus;
    }

    public void setBonus(int bonus) {
        // Any flag value other than READ_WRITE_OK routes the write through the state manager.
        if (jdoFlags != READ_WRITE_OK && jdoStateManager != null)
            jdoStateManager.setIntField(this, jdoInheritedFieldCount, this.bonus, bonus);
        else
            this.bonus = bonus;
    }

    /**
     * Emp's count plus one, from which a further subclass would number its fields.
     */
    protected static int jdoGetManagedFieldCount() {
        return jdoInheritedFieldCount + jdoFieldNames.length;
    }

    public void jdoProvideField(int n) {
        // Only slot 0, bonus, is handled here. Every other number goes to Emp.
        switch (n - jdoInheritedFieldCount) {
            case 0: jdoStateManager.providedIntField(this, n, bonus); break;
            default: super.jdoProvideField(n);
        }
    }

    public void jdoReplaceField(int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: bonus = jdoStateManager.replacingIntField(this, n); break;
            default: super.jdoReplaceField(n);
        }
    }

    /**
     * The parameter type matches Emp's jdoCopyField, so this overrides it. other is cast to Boss
     * for the bonus.
     */
    protected void jdoCopyField(Emp other, int n) {
        switch (n - jdoInheritedFieldCount) {
            case 0: bonus = ((Boss) other).bonus; break;
            default: super.jdoCopyField(other, n);
        }
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        Boss pc = new Boss();
        // The new instance starts as LOAD_REQUIRED, so bonus and the inherited checked fields are
        // fetched on first read.
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

}
