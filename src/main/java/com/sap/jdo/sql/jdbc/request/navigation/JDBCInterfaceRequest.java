package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.sql.jdbc.OidDeserializer;
import com.sap.jdo.sql.jdbc.OidSerializer;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.jdbc.request.JDBCSingleStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOUserException;

/**
 * Abstract base class for navigational requests.
 * This class holds the needed methods for serialization and deserialization.
 */
public abstract class JDBCInterfaceRequest extends JDBCSingleStatementRequest
{
   /**
    * Flag, if a serialized Data column is available in the schema.
    */
   protected boolean _hasSerializedDataColumn;

   /**
    * The JDBC tpye of the reference column.
    */
   protected int _referenceColumnJDBCType;

    // ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------
    
    /**
     * protected constructor, only used for subclassing.
     * @param mappingClass MappingClass representing the corresponding java class
     */
    protected JDBCInterfaceRequest(MappingClass mappingClass, int fieldNo)
    {
        // This form leaves _hasSerializedDataColumn false and _referenceColumnJDBCType 0.
        // Subclasses set them directly where they need them.
        super(mappingClass, fieldNo);
    }
    
    /**
     * protected constructor, only used for subclassing.
     * @param mappingClass MappingClass representing the corresponding java class
     */
    protected JDBCInterfaceRequest(MappingClass mappingClass, int fieldNo, boolean hasCountColumn, boolean hasSerializedDataColumn, int referenceColumnJDBCType)
    {
        super(mappingClass, fieldNo, hasCountColumn);
        _hasSerializedDataColumn = hasSerializedDataColumn;
        _referenceColumnJDBCType = referenceColumnJDBCType;
    }
    
    // ---------------------------------------------------------------------
    // internal methods
    // ---------------------------------------------------------------------

    byte[] serializeObject(Object obj) {
        ByteArrayOutputStream binOutput = new ByteArrayOutputStream();
        try {
            ObjectOutputStream output = new ObjectOutputStream(binOutput);
            output.writeObject(obj);
        } catch (NotSerializableException e) {
            throw new JDOUserException(
                "Relationships with non persistence classes, "
                + "which are not serializable, are not supported", e);
        } catch (IOException e) {
            throw new JDOFatalDataStoreException("Error during serialization",
                e);
        }
        return binOutput.toByteArray();
    }

    Object deserializeObject(byte[] stream, ClassLoader classLoader) {
        return deserializeObject(new ByteArrayInputStream(stream), classLoader);
    }

    Object deserializeObject(InputStream stream, ClassLoader classLoader) {
        try {
            // Class lookups in the stream go through the given loader rather than the default one.
            MyObjectInputStream input = new MyObjectInputStream(this, stream, classLoader);
            return input.readObject();
        } catch (IOException e) {
            throw new JDOFatalDataStoreException("Error during deserialization",
                e);
        } catch (ClassNotFoundException e) {
            throw new JDOFatalDataStoreException("Error during deserialization",
                e);
        }
    }

    /**
     * The oid is written field by field through the JDO key-field copy, not with Java
     * serialization. deserializeOid fills a fresh oid of pcClass from these bytes, so both sides
     * must use the same class.
     */
    byte[] serializeOid(Object oid, Class pcClass) {
        ByteArrayOutputStream binOutput = new ByteArrayOutputStream();
        OidSerializer output = new OidSerializer(binOutput);
        JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pcClass, output, oid);
        return binOutput.toByteArray();
    }

    Object deserializeOid(byte[] stream, Class pcClass) {
        OidDeserializer input = new OidDeserializer(new ByteArrayInputStream(stream));
        Object oid = JDBCRequest._jdoImplHelper.newObjectIdInstance(pcClass);
        JDBCRequest._jdoImplHelper.copyKeyFieldsToObjectId(pcClass, input, oid);
        return oid;
    }

    /**
     * A special ObjectInputStream that resolves classes using an
     * alternate classloader.
     */
    static class MyObjectInputStream extends ObjectInputStream
    {
        /**
         * The class loader to use.
         */
        private ClassLoader _classLoader;

        private final JDBCInterfaceRequest  owner;

        /**
         * Customized behavior to allow usage of alternate classloader.
         *
         * @param classLoader The classloader used to resolve classes.
         */
        MyObjectInputStream (JDBCInterfaceRequest owner,
                             InputStream is,
                             ClassLoader classLoader)
            throws IOException, StreamCorruptedException
        {
            super(is);
            this.owner = owner;
            _classLoader = classLoader;
        }
 
        /**
         * Resolves the class only through the classloader passed in
         * at construction.
         */
        protected Class resolveClass(ObjectStreamClass objectStreamClass)
            throws IOException, ClassNotFoundException {
            // Every class named in the stream, nested ones included, is loaded through
            // _classLoader.
            return Class.forName(objectStreamClass.getName(), false, _classLoader);
        }
    } 
}
