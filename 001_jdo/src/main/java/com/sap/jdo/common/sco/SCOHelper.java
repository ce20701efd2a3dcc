package com.sap.jdo.common.sco;

import com.sap.jdo.StateManagerInternal;
import com.sap.tc.logging.Location;

import java.util.Arrays;

import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;

/**
 * Checks and owner lookups shared by the tracked second class objects.
 */
public class SCOHelper {
    private final static Location LOCATION = Location.getLocation(SCOHelper.class);

    public static void debug(String className, String method) {
        if (LOCATION.beDebug()) {
            LOCATION.debugT(method, "{0}.{1}", new Object[] { className, method });
        }
    }

    /**
     * As java.util.Collection.add: NullPointerException for a null the collection does not allow.
     */
    public static void assertNullsAllowed(Object o, boolean allowNulls) {
        if (o == null && !allowNulls) {
            throw new NullPointerException("Null values are not allowed");
        }
    }

    /**
     * As java.util.Collection.add: ClassCastException for an element of the wrong type.
     */
    public static void assertElementType(Object o, Class elementType) {
        if (o != null && elementType != null && !elementType.isInstance(o)) {
            throw new ClassCastException(o.getClass().getName() + " is not a " + elementType.getName());
        }
    }

    /**
     * Throws one JDOUserException nesting the first errorCount errors, if there are any.
     */
    public static void validateResult(int errorCount, Throwable[] errors) {
        if (errorCount > 0) {
            Throwable[] nested = new Throwable[errorCount];
            System.arraycopy(errors, 0, nested, 0, errorCount);
            throw new JDOUserException("Illegal elements", nested);
        }
    }

    public static Object getOwner(StateManagerInternal owner) {
        return owner == null ? null : owner.getObject();
    }

    /**
     * fieldNumber counts the fields of all persistence capable superclasses first, as the state
     * manager does.
     */
    public static String getFieldName(StateManagerInternal owner, int fieldNumber) {
        if (owner == null) {
            return null;
        }
        JDOImplHelper helper = JDOImplHelper.getInstance();
        java.util.ArrayList names = new java.util.ArrayList();
        for (Class c = owner.getPCClass(); c != null; c = helper.getPersistenceCapableSuperclass(c)) {
            names.addAll(0, Arrays.asList(helper.getFieldNames(c)));
        }
        return (String) names.get(fieldNumber);
    }
}
