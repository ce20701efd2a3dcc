/*
 * Stand-in for the JDO 1.0 API (javax.jdo.spi), which Maven Central does not serve (it has JDO 2
 * and later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo.spi;

import java.util.EventObject;

/** The metadata of one registered persistence-capable class; the source is the JDOImplHelper. */
public class RegisterClassEvent extends EventObject {
    private final Class pcClass;
    private final String[] fieldNames;
    private final Class[] fieldTypes;
    private final byte[] fieldFlags;
    private final Class persistenceCapableSuperclass;

    public RegisterClassEvent(JDOImplHelper helper, Class registeredClass, String[] fieldNames,
                              Class[] fieldTypes, byte[] fieldFlags, Class persistenceCapableSuperclass) {
        super(helper);
        this.pcClass = registeredClass;
        this.fieldNames = fieldNames;
        this.fieldTypes = fieldTypes;
        this.fieldFlags = fieldFlags;
        this.persistenceCapableSuperclass = persistenceCapableSuperclass;
    }

    public Class getRegisteredClass() { return pcClass; }
    public String[] getFieldNames() { return fieldNames; }
    public Class[] getFieldTypes() { return fieldTypes; }
    public byte[] getFieldFlags() { return fieldFlags; }
    public Class getPersistenceCapableSuperclass() { return persistenceCapableSuperclass; }
}
