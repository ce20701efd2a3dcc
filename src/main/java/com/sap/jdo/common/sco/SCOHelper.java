package com.sap.jdo.common.sco;

import com.sap.jdo.SCO;
import com.sap.jdo.StateManagerInternal;
import com.sap.tc.logging.Location;

import java.util.Arrays;

import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;

/**
 * Checks and owner lookups shared by the tracked second class objects. An instance binds one of
 * them to its owner's field; it never changes, so a clone may share it, and null means no owner.
 */
public class SCOHelper {
    private final static Location LOCATION = Location.getLocation(SCOHelper.class);

    private final StateManagerInternal owner;
    private final int fieldNumber;

    private SCOHelper(StateManagerInternal owner, int fieldNumber) {
        this.owner = owner;
        this.fieldNumber = fieldNumber;
    }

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

    /**
     * Only the first StateManagerInternal owner is taken.
     */
    public static SCOHelper setOwner(SCOHelper binding, Object owner, int fieldNumber) {
        if ((binding == null) && (owner instanceof StateManagerInternal)) {
            return new SCOHelper((StateManagerInternal) owner, fieldNumber);
        }
        return binding;
    }

    public static SCOHelper unsetOwner(SCOHelper binding, Object owner, int fieldNumber) {
        if ((binding != null) && (binding.owner == owner) && (binding.fieldNumber == fieldNumber)) {
            return null;
        }
        return binding;
    }

    public static void makeDirty(SCOHelper binding) {
        if (binding != null) {
            binding.owner.makeDirty(binding.fieldNumber);
        }
    }

    public static void trackUpdates(SCOHelper binding, SCO sco, boolean modified) {
        if (modified && binding != null) {
            binding.owner.trackUpdates(binding.fieldNumber, sco);
        }
    }

    public static Object getOwner(SCOHelper binding) {
        return binding == null ? null : binding.owner.getObject();
    }

    public static String getFieldName(SCOHelper binding) {
        return binding == null ? null : getFieldName(binding.owner, binding.fieldNumber);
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
