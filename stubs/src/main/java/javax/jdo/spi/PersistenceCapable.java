/*
 * Stand-in for the JDO 1.0 API (javax.jdo.spi), which Maven Central does not serve (it has JDO 2
 * and later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo.spi;

import javax.jdo.PersistenceManager;

/**
 * The contract of an enhanced (here: hand-written in enhanced form) persistence-capable class.
 * JDO 1.0 member set: object-id factories take a String, no version or detach members.
 */
public interface PersistenceCapable {
    /** Values of the jdoFlags field. */
    static final byte READ_WRITE_OK = 0;
    static final byte LOAD_REQUIRED = 1;

    /** Field flags given to JDOImplHelper.registerClass. */
    static final byte CHECK_READ = 1;
    static final byte MEDIATE_READ = 2;
    static final byte CHECK_WRITE = 4;
    static final byte MEDIATE_WRITE = 8;
    static final byte SERIALIZABLE = 16;

    PersistenceManager jdoGetPersistenceManager();
    void jdoReplaceStateManager(StateManager sm) throws SecurityException;
    void jdoProvideField(int fieldNumber);
    void jdoProvideFields(int[] fieldNumbers);
    void jdoReplaceField(int fieldNumber);
    void jdoReplaceFields(int[] fieldNumbers);
    void jdoReplaceFlags();
    void jdoCopyFields(Object other, int[] fieldNumbers);
    void jdoMakeDirty(String fieldName);
    Object jdoGetObjectId();
    Object jdoGetTransactionalObjectId();
    boolean jdoIsDirty();
    boolean jdoIsTransactional();
    boolean jdoIsPersistent();
    boolean jdoIsNew();
    boolean jdoIsDeleted();
    PersistenceCapable jdoNewInstance(StateManager sm);
    PersistenceCapable jdoNewInstance(StateManager sm, Object oid);
    Object jdoNewObjectIdInstance();
    Object jdoNewObjectIdInstance(String str);
    void jdoCopyKeyFieldsToObjectId(Object oid);
    void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fm, Object oid);
    void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid);

    /** Hands key field values, by absolute field number, to an object id. */
    static interface ObjectIdFieldSupplier {
        boolean fetchBooleanField(int fieldNumber);
        char fetchCharField(int fieldNumber);
        byte fetchByteField(int fieldNumber);
        short fetchShortField(int fieldNumber);
        int fetchIntField(int fieldNumber);
        long fetchLongField(int fieldNumber);
        float fetchFloatField(int fieldNumber);
        double fetchDoubleField(int fieldNumber);
        String fetchStringField(int fieldNumber);
        Object fetchObjectField(int fieldNumber);
    }

    /** Takes key field values, by absolute field number, from an object id. */
    static interface ObjectIdFieldConsumer {
        void storeBooleanField(int fieldNumber, boolean value);
        void storeCharField(int fieldNumber, char value);
        void storeByteField(int fieldNumber, byte value);
        void storeShortField(int fieldNumber, short value);
        void storeIntField(int fieldNumber, int value);
        void storeLongField(int fieldNumber, long value);
        void storeFloatField(int fieldNumber, float value);
        void storeDoubleField(int fieldNumber, double value);
        void storeStringField(int fieldNumber, String value);
        void storeObjectField(int fieldNumber, Object value);
    }
}
