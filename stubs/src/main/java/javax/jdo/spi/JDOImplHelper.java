/*
 * Stand-in for the JDO 1.0 API (javax.jdo.spi), which Maven Central does not serve (it has JDO 2
 * and later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo.spi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

    private static class Meta {
        String[] fieldNames;
        Class[] fieldTypes;
        byte[] fieldFlags;
        Class pcSuperclass;
        PersistenceCapable pc;
    }

    public static void registerClass(Class pcClass, String[] fieldNames, Class[] fieldTypes,
                                     byte[] fieldFlags, Class persistenceCapableSuperclass,
                                     PersistenceCapable pc) {
        Meta meta = new Meta();
        meta.fieldNames = fieldNames;
        meta.fieldTypes = fieldTypes;
        meta.fieldFlags = fieldFlags;
        meta.pcSuperclass = persistenceCapableSuperclass;
        meta.pc = pc;
        Object[] toTell;
        synchronized (registry) {
            registry.put(pcClass, meta);
            toTell = listeners.toArray();
        }
        // Listeners are called outside the lock: they may load classes that register themselves.
        for (int i = 0; i < toTell.length; i++)
            ((RegisterClassListener) toTell[i]).registerClass(event(pcClass, meta));
    }

    public void unregisterClasses(ClassLoader loader) {
        synchronized (registry) {
            for (Iterator it = registry.keySet().iterator(); it.hasNext(); )
                if (((Class) it.next()).getClassLoader() == loader)
                    it.remove();
        }
    }

    public void addRegisterClassListener(RegisterClassListener listener) {
        Object[] known;
        synchronized (registry) {
            listeners.add(listener);
            known = registry.entrySet().toArray();
        }
        for (int i = 0; i < known.length; i++) {
            Map.Entry e = (Map.Entry) known[i];
            listener.registerClass(event((Class) e.getKey(), (Meta) e.getValue()));
        }
    }

    public void removeRegisterClassListener(RegisterClassListener listener) {
        synchronized (registry) {
            listeners.remove(listener);
        }
    }

    public String[] getFieldNames(Class pcClass) { return meta(pcClass).fieldNames; }
    public Class[] getFieldTypes(Class pcClass) { return meta(pcClass).fieldTypes; }
    public byte[] getFieldFlags(Class pcClass) { return meta(pcClass).fieldFlags; }
    public Class getPersistenceCapableSuperclass(Class pcClass) { return meta(pcClass).pcSuperclass; }

    public PersistenceCapable newInstance(Class pcClass, StateManager sm) {
        return meta(pcClass).pc.jdoNewInstance(sm);
    }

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

    private static RegisterClassEvent event(Class pcClass, Meta meta) {
        return new RegisterClassEvent(instance, pcClass, meta.fieldNames, meta.fieldTypes,
                                      meta.fieldFlags, meta.pcSuperclass);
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
