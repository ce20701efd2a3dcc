/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.jdo.spi.PersistenceCapable;

/**
 * Static entry points: the factory bootstrap, and the state of any object (null or false for
 * null and for objects that are not persistence-capable).
 */
public class JDOHelper {

    private static final String PMF_CLASS = "javax.jdo.PersistenceManagerFactoryClass";

    public static PersistenceManager getPersistenceManager(Object pc) {
        return pc instanceof PersistenceCapable ? ((PersistenceCapable) pc).jdoGetPersistenceManager() : null;
    }

    public static Object getObjectId(Object pc) {
        return pc instanceof PersistenceCapable ? ((PersistenceCapable) pc).jdoGetObjectId() : null;
    }

    public static boolean isDirty(Object pc) {
        return pc instanceof PersistenceCapable && ((PersistenceCapable) pc).jdoIsDirty();
    }

    public static boolean isTransactional(Object pc) {
        return pc instanceof PersistenceCapable && ((PersistenceCapable) pc).jdoIsTransactional();
    }

    public static boolean isPersistent(Object pc) {
        return pc instanceof PersistenceCapable && ((PersistenceCapable) pc).jdoIsPersistent();
    }

    public static boolean isNew(Object pc) {
        return pc instanceof PersistenceCapable && ((PersistenceCapable) pc).jdoIsNew();
    }

    public static boolean isDeleted(Object pc) {
        return pc instanceof PersistenceCapable && ((PersistenceCapable) pc).jdoIsDeleted();
    }

    /**
     * Calls the static getPersistenceManagerFactory(Properties) of the class named by the
     * property javax.jdo.PersistenceManagerFactoryClass, loaded through the thread's context class
     * loader. A JDOException of that method passes unchanged; any other failure becomes a
     * JDOFatalUserException with the cause nested.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory(Properties props) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String name = props.getProperty(PMF_CLASS);
        if (name == null)
            throw new JDOFatalUserException("Property " + PMF_CLASS + " is not set");
        try {
            Class cls = Class.forName(name, true, loader != null ? loader : JDOHelper.class.getClassLoader());
            Method m = cls.getMethod("getPersistenceManagerFactory", new Class[] {Properties.class});
            return (PersistenceManagerFactory) m.invoke(null, new Object[] {props});
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof JDOException)
                throw (JDOException) e.getTargetException();
            throw new JDOFatalUserException("getPersistenceManagerFactory of " + name + " failed",
                                            e.getTargetException());
        } catch (Exception | LinkageError e) {
            throw new JDOFatalUserException("Cannot get a PersistenceManagerFactory from " + name, e);
        }
    }
}
