/*
 * Stand-in for the JDO 1.0 API (javax.jdo.spi), which Maven Central does not serve (it has JDO 2
 * and later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo.spi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOFatalUserException;

/**
 * Registry of persistence-capable classes. Each such class registers its field metadata and a
 * prototype instance from its static initializer; the instance then makes new instances and
 * object ids for the class and copies key fields between object ids and field managers.
 * Listeners are told of every class registered before they were added and after.
 */
public class JDOImplHelper {

    private static final JDOImplHelper instance = new JDOImplHelper();

    /** Class -> Meta; guarded by itself, as is listeners. */
    private static final Map registry = new HashMap();
    private static final List listeners = new ArrayList();

    private JDOImplHelper() { }

    public static JDOImplHelper getInstance() {
        return instance;
    }

    /** A registered class: its metadata, which listeners are given as is, and its prototype instance. */
    private static class Meta extends RegisterClassEvent {
        final PersistenceCapable pc;

        Meta(Class pcClass, String[] fieldNames, Class[] fieldTypes, byte[] fieldFlags, Class pcSuperclass,
             PersistenceCapable pc) {
            super(instance, pcClass, fieldNames, fieldTypes, fieldFlags, pcSuperclass);
            this.pc = pc;
        }
    }

    public static void registerClass(Class pcClass, String[] fieldNames, Class[] fieldTypes,
                                     byte[] fieldFlags, Class persistenceCapableSuperclass,
                                     PersistenceCapable pc) {
        Meta meta = new Meta(pcClass, fieldNames, fieldTypes, fieldFlags, persistenceCapableSuperclass, pc);
        Object[] toTell;
        synchronized (registry) {
            registry.put(pcClass, meta);
            toTell = listeners.toArray();
        }
        // Listeners are called outside the lock: they may load classes that register themselves.
        for (int i = 0; i < toTell.length; i++)
            ((RegisterClassListener) toTell[i]).registerClass(meta);
    }

    public void addRegisterClassListener(RegisterClassListener listener) {
        Object[] known;
        synchronized (registry) {
            listeners.add(listener);
            known = registry.values().toArray();
        }
        for (int i = 0; i < known.length; i++)
            listener.registerClass((Meta) known[i]);
    }

    public String[] getFieldNames(Class pcClass) { return meta(pcClass).getFieldNames(); }
    public Class[] getFieldTypes(Class pcClass) { return meta(pcClass).getFieldTypes(); }
    public byte[] getFieldFlags(Class pcClass) { return meta(pcClass).getFieldFlags(); }
    public Class getPersistenceCapableSuperclass(Class pcClass) { return meta(pcClass).getPersistenceCapableSuperclass(); }

    public PersistenceCapable newInstance(Class pcClass, StateManager sm, Object oid) {
        return meta(pcClass).pc.jdoNewInstance(sm, oid);
    }

    public Object newObjectIdInstance(Class pcClass) {
        return meta(pcClass).pc.jdoNewObjectIdInstance();
    }

    public Object newObjectIdInstance(Class pcClass, String str) {
        return meta(pcClass).pc.jdoNewObjectIdInstance(str);
    }

    public void copyKeyFieldsToObjectId(Class pcClass, PersistenceCapable.ObjectIdFieldSupplier fm, Object oid) {
        meta(pcClass).pc.jdoCopyKeyFieldsToObjectId(fm, oid);
    }

    public void copyKeyFieldsFromObjectId(Class pcClass, PersistenceCapable.ObjectIdFieldConsumer fm, Object oid) {
        meta(pcClass).pc.jdoCopyKeyFieldsFromObjectId(fm, oid);
    }

    /**
     * The registered metadata of pcClass. A class registers in its static initializer, which a
     * class literal does not run, so an unknown class is initialized once before it is refused.
     */
    private static Meta meta(Class pcClass) {
        Meta meta;
        synchronized (registry) {
            meta = (Meta) registry.get(pcClass);
        }
        if (meta == null && pcClass != null) {
            try {
                Class.forName(pcClass.getName(), true, pcClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not loadable under its own name: refused below
            }
            synchronized (registry) {
                meta = (Meta) registry.get(pcClass);
            }
        }
        if (meta == null)
            throw new JDOFatalUserException("Class not registered as persistence-capable: "
                                            + (pcClass == null ? null : pcClass.getName()));
        return meta;
    }
}
