package com.sap.jdo.sql.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.junit.jupiter.api.Test;

/**
 * Object ids stored as bytes (as JDBCInterfaceRequest.serializeOid/deserializeOid do): key fields
 * go out through OidSerializer and come back into a fresh id through OidDeserializer.
 */
class OidSerializerTest {

    private static final JDOImplHelper helper = JDOImplHelper.getInstance();

    private static byte[] serialize(Object oid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        helper.copyKeyFieldsFromObjectId(Item.class, new OidSerializer(out), oid);
        return out.toByteArray();
    }

    private static Object deserialize(byte[] bytes) {
        Object oid = helper.newObjectIdInstance(Item.class);
        helper.copyKeyFieldsToObjectId(Item.class, new OidDeserializer(new ByteArrayInputStream(bytes)), oid);
        return oid;
    }

    @Test
    void keyFieldsRoundTrip() {
        ItemId id = new ItemId();
        id.id = 7; id.serial = -5L; id.code = "Zoë"; id.grade = 'B'; id.active = true; id.rate = 0.25;
        id.size = -2; id.kind = 3; id.weight = 1.5f;
        byte[] bytes = serialize(id);
        // field number 0, then the int 7, big-endian
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 7}, java.util.Arrays.copyOf(bytes, 8));
        assertEquals(id, deserialize(bytes));
    }

    @Test
    void truncatedOrForeignBytesFail() {
        byte[] bytes = serialize(new ItemId());
        assertThrows(JDOFatalDataStoreException.class, () -> deserialize(java.util.Arrays.copyOf(bytes, 10)));
        bytes[3] = 1; // field number 1 where 0 is expected
        assertThrows(JDOFatalDataStoreException.class, () -> deserialize(bytes));
    }

    /** Application-identity object id of Item: the public fields are the key fields. */
    public static class ItemId {
        public int id;
        public long serial;
        public String code = "";
        public char grade;
        public boolean active;
        public double rate;
        public short size;
        public byte kind;
        public float weight;

        public boolean equals(Object o) {
            if (!(o instanceof ItemId)) return false;
            ItemId k = (ItemId) o;
            return id == k.id && serial == k.serial && code.equals(k.code) && grade == k.grade
                && active == k.active && rate == k.rate && size == k.size && kind == k.kind && weight == k.weight;
        }

        public int hashCode() { return id; }
    }

    /** A persistence-capable class in enhanced form, reduced to its key fields (no state manager here). */
    public static class Item implements PersistenceCapable {
        static {
            JDOImplHelper.registerClass(Item.class,
                new String[] {"id", "serial", "code", "grade", "active", "rate", "size", "kind", "weight"},
                new Class[] {int.class, long.class, String.class, char.class, boolean.class, double.class,
                             short.class, byte.class, float.class},
                new byte[] {24, 24, 24, 24, 24, 24, 24, 24, 24}, null, new Item());
        }

        public Object jdoNewObjectIdInstance() { return new ItemId(); }

        public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
            ItemId k = (ItemId) oid;
            k.id = fs.fetchIntField(0); k.serial = fs.fetchLongField(1); k.code = fs.fetchStringField(2);
            k.grade = fs.fetchCharField(3); k.active = fs.fetchBooleanField(4); k.rate = fs.fetchDoubleField(5);
            k.size = fs.fetchShortField(6); k.kind = fs.fetchByteField(7); k.weight = fs.fetchFloatField(8);
        }

        public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
            ItemId k = (ItemId) oid;
            fc.storeIntField(0, k.id); fc.storeLongField(1, k.serial); fc.storeStringField(2, k.code);
            fc.storeCharField(3, k.grade); fc.storeBooleanField(4, k.active); fc.storeDoubleField(5, k.rate);
            fc.storeShortField(6, k.size); fc.storeByteField(7, k.kind); fc.storeFloatField(8, k.weight);
        }

        public Object jdoNewObjectIdInstance(String str) { throw new UnsupportedOperationException(); }
        public void jdoCopyKeyFieldsToObjectId(Object oid) { throw new UnsupportedOperationException(); }
        public PersistenceCapable jdoNewInstance(StateManager sm) { return new Item(); }
        public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) { return new Item(); }
        public PersistenceManager jdoGetPersistenceManager() { return null; }
        public void jdoReplaceStateManager(StateManager sm) { }
        public void jdoProvideField(int fieldNumber) { }
        public void jdoProvideFields(int[] fieldNumbers) { }
        public void jdoReplaceField(int fieldNumber) { }
        public void jdoReplaceFields(int[] fieldNumbers) { }
        public void jdoReplaceFlags() { }
        public void jdoCopyFields(Object other, int[] fieldNumbers) { }
        public void jdoMakeDirty(String fieldName) { }
        public Object jdoGetObjectId() { return null; }
        public Object jdoGetTransactionalObjectId() { return null; }
        public boolean jdoIsDirty() { return false; }
        public boolean jdoIsTransactional() { return false; }
        public boolean jdoIsPersistent() { return false; }
        public boolean jdoIsNew() { return false; }
        public boolean jdoIsDeleted() { return false; }
    }
}
