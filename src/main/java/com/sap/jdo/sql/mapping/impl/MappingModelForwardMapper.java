/*
 * Builds SQL mapping metadata from a JDO class model. For each class it derives table and column
 * names, then attaches virtual columns, class discriminators, relationships, foreign keys and
 * interface keys to mapping fields. Each mapper is built for one set of Properties, which supply
 * name prefixes, length limits and whether generic references get their own table. All naming goes
 * through createTableNameFromJDOModel and createColumnNameFromJDOModel, which cache results in the
 * instance and fall back to hashed digit suffixes to stay unique and within length. The primary
 * key step must run for a root class before its subclasses, and before the non-key step of any
 * class that uses or refers to it, because later steps read the root tables and key columns it
 * creates.
 */
package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.JDODefaultProperties;
import com.sap.jdo.SAPJDOImplHelper;
import com.sap.jdo.common.model.jdo.util.TypeSupport;
import com.sap.jdo.model.jdo.JDOArray;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOCollection;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOMap;
import com.sap.jdo.model.jdo.JDOReference;
import com.sap.jdo.model.jdo.JDORelationship;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.catalog.virtual.VirtualColumn;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingInterfaceKey;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.tc.logging.Location;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;

/**
 * Naming state lives in the instance, so names are only unique among those one instance has handed
 * out.
 */
public class MappingModelForwardMapper {

    private static final Location LOCATION = Location.getLocation(MappingModelForwardMapper.class);

    /**
     * Zero-length typed array passed to List.toArray, so the result is a Column[] and the cast
     * succeeds.
     */
    private static final Column[] __initialColumnArray = new Column[0];

    /**
     * Counter shared by all instances; each foreign key created takes the next value as its name,
     * giving "1", "2" and so on in creation order.
     */
    private static int __foreignkeyNumber = 0;

    /**
     * Instances keyed by Properties; since Properties is a Hashtable, lookup matches on equal
     * contents.
     */
    private static final Map _instances = new HashMap();

    /**
     * Key is the class name plus a postfix: empty for a root table, or the field number for an
     * additional table. Value is the generated table name, and the values also serve as the set of
     * table names already taken.
     */
    private Map _tableNamesForClassNames;

    /**
     * Key is "class.field" without the table, so a field keeps the first column name it got in
     * every table it is placed in.
     */
    private Map _columnNamesForFieldNames;

    /**
     * Table name to the set of column names already used in it; an entry appears when the table
     * name is first generated, and column naming fails for tables not found here.
     */
    private Map _usedNamesForTables;

    // mapping properties
    private String _tableNamePrefix;

    private String _columnNamePrefix;

    private Integer _maxTableNameLength = JDODefaultProperties.MAX_TABLENAME_LENGTH_DEFAULT_VALUE;

    private Integer _maxColumnNameLength = JDODefaultProperties.MAX_COLUMNNAME_LENGTH_DEFAULT_VALUE;

    /**
     * The constructor reads this default as the fallback for the property, which works because
     * field initializers run before the constructor body.
     */
    private Boolean _genericReferenceToAdditionalTable = JDODefaultProperties.GENERIC_REFERENCE_TO_ADDITIONAL_TABLE_DEFAULT_VALUE;

    /**
     * Missing length properties fall back to the library defaults; the flag is true only for the
     * text "true" in any letter case.
     */
    private MappingModelForwardMapper(Properties props)
    {
        _tableNamesForClassNames = new HashMap();
        _columnNamesForFieldNames = new HashMap();
        _usedNamesForTables = new HashMap();
        _tableNamePrefix = props.getProperty("com.sap.jdo.sql.mapping.tableNamePrefix");
        _columnNamePrefix = props.getProperty("com.sap.jdo.sql.mapping.columnNamePrefix");
        String mtnlStr = props.getProperty("com.sap.jdo.sql.mapping.maxTableNameLength",
            JDODefaultProperties.MAX_TABLENAME_LENGTH_DEFAULT_VALUE.toString());
        // A non-numeric value makes the Integer constructor throw NumberFormatException.
        _maxTableNameLength = new Integer(mtnlStr);
        String mcnlStr = props.getProperty("com.sap.jdo.sql.mapping.maxColumnNameLength",
            JDODefaultProperties.MAX_COLUMNNAME_LENGTH_DEFAULT_VALUE.toString());
        _maxColumnNameLength = new Integer(mcnlStr);
        String grtatStr = props.getProperty("com.sap.jdo.sql.mapping.genericReferenceToAdditionalTable",
            _genericReferenceToAdditionalTable.toString());
        _genericReferenceToAdditionalTable = new Boolean(grtatStr);
        // A prefix must leave room for at least one character. For example, a maximum of 18 with
        // prefix "APP_" leaves 14, while a maximum of 4 leaves 0 and fails; createUniqueName
        // derives its suffix width from the same difference.
        int length = _maxTableNameLength.intValue()
            - (_tableNamePrefix == null ? 0 : _tableNamePrefix.length());
        if (length < 1) {
            throw new JDOFatalUserException("FORWARD MAPPING: Table name prefix too long or maximum table length too small.");
        }
        length = _maxColumnNameLength.intValue()
            - (_columnNamePrefix == null ? 0 : _columnNamePrefix.length());
        if (length < 1) {
            throw new JDOFatalUserException("FORWARD MAPPING: Column name prefix too long or maximum column length too small.");
        }
    }

    /**
     * Synchronized so concurrent callers with equal properties get one shared instance; validation
     * in the constructor runs only when the instance is first created.
     */
    public static synchronized MappingModelForwardMapper getInstance(Properties props) {
        MappingModelForwardMapper instance = (MappingModelForwardMapper)_instances.get(props);
        if (instance == null) {
            instance = new MappingModelForwardMapper(props);
            _instances.put(props, instance);
        }
        return instance;
    }

    /**
     * Throws a fatal internal error naming the class when it is an interface.
     */
    private static void assertIsNoInterface(Class pcClass) {
        if (pcClass.isInterface()) {
            throw new JDOFatalInternalException (
                new StringBuffer()
                    .append("Impossible to generate mapping metadata for an interface ")
                    .append(pcClass.getName()).toString()
            );
        }
    }

    /**
     * Rejects models before any names are generated: classes without key fields, and persistent
     * non-key fields whose relationship has an inverse or is a map or array. Also rejected are
     * fields pointing to a concrete class that is neither persistence capable nor a value type.
     * Interfaces and java.lang.Object pass, since they are mapped through interface keys.
     */
    void checkSupported(MappingClass mappingClass) {
        JDOClass jdoClass = mappingClass.getJDOClass();

        if (jdoClass.getPrimaryKeyFields().length == 0) {
           // forward mapping requires primary key attribute
            throw new JDOFatalUserException(
                    new StringBuffer().append("FORWARD MAPPING RESTRICTION: ")
                        .append("PC classes without primary key fields are not supported, class: ")
                        .append(jdoClass.getName()).toString()
            );
        }

        JDOField[] jdoFields = jdoClass.getDeclaredManagedFields();
        for (int i = 0 ; i < jdoFields.length; i++) {
            if (jdoFields[i].isPersistent() && !jdoFields[i].isPrimaryKey()) {
                JDORelationship jdoRelationship = jdoFields[i].getRelationship();
                if (jdoRelationship != null) {
                    JDORelationship inverseRelationship = jdoRelationship.getInverseRelationship();
                    if (inverseRelationship != null) {
                        throw new JDOFatalUserException(
                                new StringBuffer().append("FORWARD MAPPING RESTRICTION: ")
                                    .append("inverse releationship are not supported, field: ")
                                    .append(mappingClass.getName()).append(".")
                                    .append(jdoFields[i].getName()).toString()
                        );
                    }
                    if (jdoRelationship instanceof JDOMap || jdoRelationship instanceof JDOArray) {
                        throw new JDOFatalUserException(
                                new StringBuffer().append("FORWARD MAPPING RESTRICTION: ")
                                    .append("maps and arrays are not supported, field: ")
                                    .append(mappingClass.getName()).append(".")
                                    .append(jdoFields[i].getName()).toString()
                        );
                    }
                    // Target type: the field's declared type for a single reference, or the
                    // element type for a collection.
                    Class referencedClass = null;
                    if (jdoRelationship instanceof JDOReference) {
                        referencedClass = (Class)jdoRelationship.getDeclaringField().getType();
                    } else if (jdoRelationship instanceof JDOCollection) {
                        referencedClass = (Class)((JDOCollection)jdoRelationship).getElementType();
                    }
                    // The outer test admits targets that are persistence capable or not value
                    // types. The inner test then rejects only concrete, non-Object,
                    // non-persistence-capable ones, so a reference to a plain non-value class
                    // fails while a collection of an interface passes. The inline null check loads
                    // PersistenceCapable once and keeps it in the static field.
                    if ((persistenceCapableClass != null ? persistenceCapableClass : (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable"))).isAssignableFrom(referencedClass) ||
                       !TypeSupport.isValueType(jdoClass.getDeclaringModel(), referencedClass)) {
                        if (!referencedClass.isInterface() && !referencedClass.getName().equals("java.lang.Object") &&
                            !(persistenceCapableClass != null ? persistenceCapableClass : (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable"))).isAssignableFrom(referencedClass)) {
                            if (jdoRelationship instanceof JDOReference) {
                                throw new JDOFatalUserException(
                                        new StringBuffer().append("FORWARD MAPPING RESTRICTION: ")
                                            .append("References with types (")
                                            .append(mappingClass.getName()).append(" -> ")
                                            .append(referencedClass.getName()).append(") ")
                                            .append("are not supported, field: ")
                                            .append(jdoFields[i].getName()).toString()
                                );
                            } else if (jdoRelationship instanceof JDOCollection) {
                                throw new JDOFatalUserException(
                                        new StringBuffer().append("FORWARD MAPPING RESTRICTION: ")
                                            .append("Collections with types (")
                                            .append(mappingClass.getName()).append(" -> ")
                                            .append(referencedClass.getName()).append(") ")
                                            .append("are not supported, field: ")
                                            .append(jdoFields[i].getName()).toString()
                                );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For the root class, creates one mapping field per persistent key field, each with one column
     * in the root table. For a subclass, it adds a class discriminator column to the root table
     * once per hierarchy instead. The root must have been processed first, or its table list is
     * empty and an assertion error is thrown.
     */
    void createPKMappingFieldsFromJDOModel(MappingClassImpl mappingClass) {
        mappingClass.getDeclaringModel();
        MappingClassImpl baseClass = (MappingClassImpl)mappingClass.getMappingRootClass();

        // For the root class we have to create the PK mapping fields itself.
        if (mappingClass == baseClass) {

            JDOField[] jdoFields = mappingClass.getJDOClass().getDeclaredManagedFields();
            for (int i = 0; i < jdoFields.length; i++) {
                if (jdoFields[i].isPersistent() && jdoFields[i].isPrimaryKey()) {
                    MappingFieldImpl mappingField;
                    mappingField = (MappingFieldImpl)baseClass.createMappingField(jdoFields[i].getName());

                    String tableName = createTableNameFromJDOModel(baseClass);
                    // Column name comes from the class and field: a field id becomes ID, or the
                    // column prefix plus ID.
                    String columnName = createColumnNameFromJDOModel(mappingClass, tableName, jdoFields[i].getName());
                    VirtualColumn transientColumn = (VirtualColumn)mappingField.addColumn(columnName, tableName);
                }
            }

        } else {

            // The null check makes later subclass calls in the same hierarchy do nothing here.
            if (baseClass.getMappingDiscriminator() == null) {
                // Sub class: create the class discriminator on the root table, only once.
                Table[] tables = baseClass.getTables();
                if (tables.length == 0) {
                    throw new JDOFatalInternalException(
                        new StringBuffer()
                            .append("ASSERTION FAILED: No root table found for ")
                            .append(info(mappingClass)).toString());
                }
                MappingDiscriminatorImpl mappingDiscriminator;
                mappingDiscriminator = (MappingDiscriminatorImpl)baseClass.createMappingDiscriminator();
                // The root table by name: the class's tables come in no fixed order, and may
                // hold a collection table already.
                String tableName = createTableNameFromJDOModel(baseClass);
                // Qualified by the root class, so every subclass resolves to the same cached name.
                String columnName = createColumnNameFromJDOModel(baseClass, tableName, "CLASSDISCRIMINATOR");
                VirtualColumn transientColumn = (VirtualColumn)mappingDiscriminator.addColumn(columnName, tableName);
            }
        }
    }

    /**
     * Creates mapping fields for persistent non-key fields and picks a layout by target type.
     * Plain fields become root-table columns, and value-type targets get an additional table.
     * References and collections of concrete persistence-capable classes get foreign keys, while
     * interface or Object targets get interface keys. Needs the key columns created earlier for
     * this class and for every referenced class.
     */
    void createNonPKMappingFieldsFromJDOModel(MappingClassImpl mappingClass) {
        MappingClassImpl baseClass = (MappingClassImpl)mappingClass.getMappingRootClass();
        JDOClass jdoClass = mappingClass.getJDOClass();
        if (jdoClass != null) {
            JDOField[] jdoFields = jdoClass.getDeclaredManagedFields();
            // get primary key MappingFields first, see below
            MappingFieldImpl[] mappingPKFields = (MappingFieldImpl[])mappingClass.getMappingPKFields();

            for (int i = 0; i < jdoFields.length; i++) {
                if (jdoFields[i].isPersistent() && !jdoFields[i].isPrimaryKey()) {
                    MappingFieldImpl mappingField;
                    mappingField = (MappingFieldImpl)mappingClass.createMappingField(jdoFields[i].getName());
                    JDORelationship jdoRelationship = jdoFields[i].getRelationship();
                    if (jdoRelationship == null) {
                        // field without relationship is mapped to a column of the root table
                        String tableName = createTableNameFromJDOModel(baseClass);
                        // The table is the root's, so subclass fields share the root table and are
                        // told apart by the discriminator column.
                        String columnName = createColumnNameFromJDOModel(mappingClass, tableName, jdoFields[i].getName());
                        VirtualColumn transientColumn = (VirtualColumn)mappingField.addColumn(columnName, tableName);
                    } else {
                        Class referencedClass = null;
                        if (jdoRelationship instanceof JDOReference) {
                            referencedClass = (Class)jdoRelationship.getDeclaringField().getType();
                        } else if (jdoRelationship instanceof JDOCollection) {
                            referencedClass = (Class)((JDOCollection)jdoRelationship).getElementType();
                        }
                        // A value type that is not persistence capable goes to a table named after
                        // the class plus the field's relative number, such as ORDER3 for field 3
                        // of Order. That table also gets a column for each key field to link rows
                        // back.
                        if (!(persistenceCapableClass != null ? persistenceCapableClass : (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable"))).isAssignableFrom(referencedClass) && // value object
                            TypeSupport.isValueType(jdoClass.getDeclaringModel(), referencedClass))
                        { // mapping to an additional table and the primary key fields of the class must be created in this table
                            String tableName = createTableNameFromJDOModel(mappingClass, mappingField.getJDOField().getRelativeFieldNumber());
                            String columnName = createColumnNameFromJDOModel(mappingClass, tableName, jdoFields[i].getName());
                            mappingField.addColumn(columnName, tableName);
                            for (int j = 0; j < mappingPKFields.length; j++) {
                                // For the root class this hits the cache entry from the key step,
                                // so the name matches the root-table column; a subclass has its
                                // own cache key and is named afresh.
                                columnName = createColumnNameFromJDOModel(mappingClass, tableName, mappingPKFields[j].getName());
                                mappingPKFields[j].addColumn(columnName, tableName);
                            }
                        } else if ((persistenceCapableClass != null ? persistenceCapableClass : (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable"))).isAssignableFrom(referencedClass)&& // persistence capable class
                                   !referencedClass.isInterface()) {
                           MappingRelationshipImpl mappingRelationship = null;
                           // Mapping of the referenced class; its key fields must already carry
                           // columns.
                           MappingClassImpl referencedMappingClass = (MappingClassImpl)mappingClass.getDeclaringModel().getMappingClass(referencedClass);
                           MappingFieldImpl[] referencedMappingFields = (MappingFieldImpl[])referencedMappingClass.getMappingFields();
                           List pkColumns = new ArrayList();       // for primary key columns
                           List fkColumns = new ArrayList();       // for foreign key columns

                           if (jdoRelationship instanceof JDOReference) {
                                // column on the table of the declaring class to store a key to referenced instance
                                mappingRelationship = (MappingRelationshipImpl)mappingField.createMappingRelationship(
                                    MappingRelationship.ONE, false, true);
                                // All columns of each referenced key field are copied without
                                // filtering by table, so each one gets its own foreign key column
                                // in the root table. Names join the field and the column, so field
                                // customer with key column ID gives CUSTOMERID.
                                for (int j = 0; j < referencedMappingFields.length; j++) {
                                    if (referencedMappingFields[j].getJDOField().isPrimaryKey()) {
                                        // save primary key columns of referenced PC for later use
                                        Column[] referencedPkColumns = referencedMappingFields[j].getColumns();
                                        if (referencedPkColumns.length == 0) {
                                            throw new JDOFatalDataStoreException(
                                                new StringBuffer()
                                                    .append("ASSERTION FAILED: Number of primary key columns is 0 for ")
                                                    .append(info(referencedMappingFields[j])).toString()
                                            );
                                        }
                                        for (int k = 0; k < referencedPkColumns.length; k++) {
                                            pkColumns.add(referencedPkColumns[k]);
                                            String tableName = createTableNameFromJDOModel(baseClass);
                                            String columnName = createColumnNameFromJDOModel(mappingClass, tableName, jdoFields[i].getName() + referencedPkColumns[k].getName());
                                            VirtualColumn fkColumn = (VirtualColumn)mappingField.addColumn(columnName, tableName);
                                            fkColumns.add(fkColumn);
                                        }
                                    }
                                }
                                // An empty list means no key field was found among the referenced
                                // class's mapping fields.
                                if (fkColumns.size() == 0) {
                                    throw new JDOFatalInternalException(
                                        new StringBuffer()
                                            .append("ASSERTION FAILED: Number of foreing key columns is 0 for ")
                                            .append(info(mappingField)).toString());
                                }
                            } else if (jdoRelationship instanceof JDOCollection) {
                                // column on the table of the referenced class to store a key to referencing instance
                                mappingRelationship = (MappingRelationshipImpl)mappingField.createMappingRelationship(
                                    MappingRelationship.MANY, false, true);
                                // The foreign key sits in the referenced class's root table. Each
                                // key field of this class pairs its one root-table column with a
                                // referenced-table column named field plus key column, looked up
                                // in the catalog. A catalog SQLException becomes a fatal user
                                // error.
                                try {
                                    String referencedTableName = createTableNameFromJDOModel(referencedMappingClass.getMappingRootClass());
                                    Table referencedTable = mappingClass.getDeclaringModel().getCatalogReader().getTable(referencedTableName);

                                    for (int j = 0; j < mappingPKFields.length; j++) {
                                        // save primary key columns of the referencing instance for later use
                                        String tableName = createTableNameFromJDOModel(baseClass);
                                        Table referencingTable = mappingClass.getDeclaringModel().getCatalogReader().getTable(tableName);
                                        Column[] referencingPkColumns = mappingPKFields[j].getColumns(referencingTable);
                                        // getColumns(table) keeps only the root-table column and
                                        // ignores copies in additional tables; any count other
                                        // than one is an assertion failure.
                                        if (referencingPkColumns.length != 1) {
                                            throw new JDOFatalInternalException(
                                                new StringBuffer()
                                                    .append("ASSERTION FAILED: Number of primary key columns is not equal to 1 for ")
                                                    .append(info(mappingPKFields[j])).toString());
                                        }
                                        pkColumns.add(referencingPkColumns[0]);
                                        String columnName = createColumnNameFromJDOModel(mappingClass, referencedTableName,
                                                jdoFields[i].getName() + referencingPkColumns[0].getName());
                                        // The column is looked up, not created, so it comes from
                                        // the catalog reader's view of the referenced table.
                                        VirtualColumn fkColumn = (VirtualColumn)referencedTable.getColumn(columnName);
                                        fkColumns.add(fkColumn);
                                    }
                                    Class collectionFieldClass = (Class)mappingField.getJDOField().getType();
                                    // Only a field whose declared type is tracked as ScoCollection
                                    // gets a COUNT column, placed here on the referenced table.
                                    if (SAPJDOImplHelper.getTrackedClass(collectionFieldClass) == (scoCollectionClass != null ? scoCollectionClass : (scoCollectionClass = loadClass("com.sap.jdo.common.sco.ScoCollection")))) {
                                        String columnName = createColumnNameFromJDOModel(mappingClass, referencedTableName, jdoFields[i].getName() + "COUNT");
                                        VirtualColumn col = (VirtualColumn)mappingRelationship.setCountColumn(columnName, referencedTableName);
                                    }
                                    if (fkColumns.size() == 0) {
                                        throw new JDOFatalDataStoreException(
                                            new StringBuffer()
                                                .append("ASSERTION FAILED: Number of foreing key columns is 0 for ")
                                                .append(info(mappingField)).toString()
                                        );
                                    }
                                } catch (SQLException sqle) {
                                    throw new JDOFatalUserException("catalog error", sqle);
                                }
                            }
                            // create a foreign key for the column
                            MappingForeignKeyImpl mappingForeignKey = (MappingForeignKeyImpl)mappingRelationship.createMappingForeignKey();
                            // Foreign key columns and key columns pair up by list position; for
                            // example, foreign key entry 0, CUSTOMERID, points to key entry 0, ID.
                            mappingForeignKey.setForeignKey(String.valueOf(++__foreignkeyNumber),
                                                            (Column[])fkColumns.toArray(__initialColumnArray),
                                                            (Column[])pkColumns.toArray(__initialColumnArray));
                        } else if (referencedClass.isInterface()||
                                  referencedClass.getName().equals("java.lang.Object")) // interface or object
                        {
                            // Interface or Object targets store an identity column, a
                            // discriminator column and, unless the target type is persistence
                            // capable, a serialized data column, in place of a plain foreign key.
                            if (jdoRelationship instanceof JDOReference) {
                                // columns on the table of the declaring class to store a key to referenced instance

                                // need a mapping interface key for this field
                                String tableName = createTableNameFromJDOModel(baseClass);
                                // With the flag set, the three columns go to the field's
                                // additional table together with copies of the key columns;
                                // otherwise they go to the root table.
                                if (_genericReferenceToAdditionalTable) {
                                    // we want to use an additional table, not the default one
                                    tableName = createTableNameFromJDOModel(mappingClass, mappingField.getJDOField().getRelativeFieldNumber());
                                    // and the primary key fields must be created in this table
                                    for (int j = 0; j < mappingPKFields.length; j++) {
                                        String columnName = createColumnNameFromJDOModel(mappingClass, tableName, mappingPKFields[j].getName());
                                        mappingPKFields[j].addColumn(columnName, tableName);
                                    }
                                }
                                // create a mapping relationship
                                MappingRelationshipImpl mappingRelationship;
                                mappingRelationship = (MappingRelationshipImpl)mappingField.createMappingRelationship(
                                    MappingRelationship.ONE, false, true);
                                // create a mapping interface key to map the reference data
                                MappingInterfaceKey mappingInterfaceKey = mappingRelationship.createMappingInterfaceKey();

                                // create a virtual column for the OID
                                String columnName = createColumnNameFromJDOModel(mappingClass, tableName, jdoFields[i].getName());
                                VirtualColumn oidColumnPart = (VirtualColumn)mappingInterfaceKey.setReferenceColumn(columnName, tableName);

                                // create a virtual column for the discriminator
                                columnName = createColumnNameFromJDOModel(mappingClass, tableName,
                                                jdoFields[i].getName() + "DISCRIMINATOR");
                                VirtualColumn discrColumnPart = (VirtualColumn)mappingInterfaceKey.setDiscriminatorColumn(columnName, tableName);

                                // create a virtual column for the serialized data
                                if (!(persistenceCapableClass != null ? persistenceCapableClass : (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable"))).isAssignableFrom(referencedClass)) {
                                    columnName = createColumnNameFromJDOModel(mappingClass, tableName, jdoFields[i].getName() + "SERDATA");
                                    VirtualColumn serdataColumnPart = (VirtualColumn)mappingInterfaceKey.setSerializedDataColumn(columnName, tableName);
                                }
                            } else if (jdoRelationship instanceof JDOCollection) {
                                // collection table with a key of the referencing object

                                try {
                                    // Here the "referenced" table is this class's own root table;
                                    // rows of the field's collection table point back to it.
                                    String referencedTableName = createTableNameFromJDOModel(baseClass);
                                    Table referencedTable = mappingClass.getDeclaringModel().getCatalogReader().getTable(referencedTableName);

                                    List pkColumns = new ArrayList();       // for primary key columns
                                    List fkColumns = new ArrayList();       // for foreign key columns

                                    // create a mapping relationship
                                    MappingRelationshipImpl mappingRelationship;
                                    // The second flag is true here, while the persistence-capable
                                    // collection case passes false.
                                    mappingRelationship = (MappingRelationshipImpl)mappingField.createMappingRelationship(
                                        MappingRelationship.MANY, true, true);
                                    String tableName = createTableNameFromJDOModel(mappingClass, mappingField.getJDOField().getRelativeFieldNumber());
                                    Table collectionTable = mappingClass.getDeclaringModel().getCatalogReader().getTable(tableName);
                                    Class collectionFieldClass = (Class)mappingField.getJDOField().getType();
                                    if (SAPJDOImplHelper.getTrackedClass(collectionFieldClass) == (scoCollectionClass != null ? scoCollectionClass : (scoCollectionClass = loadClass("com.sap.jdo.common.sco.ScoCollection")))) {
                                        String columnName = createColumnNameFromJDOModel(mappingClass, tableName, jdoFields[i].getName() + "COUNT");
                                        VirtualColumn col = (VirtualColumn) mappingRelationship.setCountColumn(columnName, tableName);
                                    }
                                    // Each key field adds a looked-up collection-table column as a
                                    // foreign key and its single root-table column as its target,
                                    // so both lists stay aligned by index.
                                    for (int j = 0; j < mappingPKFields.length; j++) {
                                        // store a foreign key from the collection table to referencing instance
                                        String columnName = createColumnNameFromJDOModel(mappingClass, tableName, mappingPKFields[j].getName());
                                        VirtualColumn fkColumn = (VirtualColumn)collectionTable.getColumn(columnName);
                                        fkColumns.add(fkColumn);
                                        // store also the referenced primary key column to store as primary key
                                        Column[] referencedPkColumns = mappingPKFields[j].getColumns(referencedTable);
                                        if (referencedPkColumns.length != 1) {
                                            throw new JDOFatalInternalException(
                                                new StringBuffer()
                                                    .append("ASSERTION FAILED: Number of primary key columns is not equal to 1 for ")
                                                    .append(info(mappingField)).toString()
                                            );
                                        }
                                        pkColumns.add(referencedPkColumns[0]);
                                    }
                                    // create a foreign key
                                    MappingForeignKey mappingForeignKey = mappingRelationship.createMappingForeignKey();
                                    // Takes the next shared counter value as the key name, as the
                                    // persistence-capable branch does.
                                    mappingForeignKey.setForeignKey(String.valueOf(++__foreignkeyNumber),
                                                                    (Column[])fkColumns.toArray(__initialColumnArray),
                                                                    (Column[])pkColumns.toArray(__initialColumnArray));

                                    // create a mapping interface key to map the reference data
                                    MappingInterfaceKey mappingInterfaceKey = mappingRelationship.createMappingInterfaceKey();

                                    // create a virtual column for the OID
                                    String columnName = createColumnNameFromJDOModel(mappingClass, tableName, jdoFields[i].getName());
                                    // Identity, discriminator and serialized data columns all go
                                    // in the collection table, next to the back-pointing key
                                    // columns.
                                    VirtualColumn oidColumnPart = (VirtualColumn)mappingInterfaceKey.setReferenceColumn(columnName, tableName);

                                    // create a virtual column for the discriminator
                                    columnName = createColumnNameFromJDOModel(mappingClass, tableName,
                                                    jdoFields[i].getName() + "DISCRIMINATOR");
                                    VirtualColumn discrColumnPart = (VirtualColumn)mappingInterfaceKey.setDiscriminatorColumn(columnName, tableName);

                                    // create a virtual column for the serialized data
                                    if (!(persistenceCapableClass != null ? persistenceCapableClass : (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable"))).isAssignableFrom(referencedClass)) {
                                        columnName = createColumnNameFromJDOModel(mappingClass, tableName, jdoFields[i].getName() + "SERDATA");
                                        VirtualColumn serdataColumnPart = (VirtualColumn)mappingInterfaceKey.setSerializedDataColumn(columnName, tableName);
                                    }
                                } catch (SQLException sqle) {
                                    throw new JDOFatalUserException("catalog error", sqle);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Root-table name: with an empty postfix the cache key is just the class name.
     */
    private String createTableNameFromJDOModel(MappingClass mappingClass) {
        return createTableNameFromJDOModel(mappingClass, "");
    }

    /**
     * Additional-table name for one field; field number 3 turns class com.x.Order into key
     * com.x.Order3 and table ORDER3.
     */
    private String createTableNameFromJDOModel(MappingClass mappingClass, int fieldNum) {
        return createTableNameFromJDOModel(mappingClass, new Integer(fieldNum).toString());
    }

    /**
     * Builds the table prefix, then the upper-cased simple class name, then the postfix. Results
     * are cached by class name plus postfix, so repeat calls return the same name. A name that is
     * too long or already taken gets a hashed digit suffix in place of its tail, and if none is
     * free a fatal user error is thrown.
     */
    private String createTableNameFromJDOModel(MappingClass mappingClass, String postfix) {
        String tableName;
        String className = mappingClass.getName();
        if (postfix != null) {
            // append field number, allow access by class.fieldnumber
            className = new StringBuffer().append(className).append(postfix).toString();
        }
        tableName = (String)_tableNamesForClassNames.get(className);
        if (tableName == null) {
            tableName = mappingClass.getNonQualifiedName().toUpperCase();
            if (_tableNamePrefix != null) {
                tableName = new StringBuffer().append(_tableNamePrefix).append(tableName).toString();
            }
            if (postfix != null) {
                tableName = new StringBuffer().append(tableName).append(postfix).toString();
            }
            // For example, with a maximum of 10, CUSTOMERADDRESS (15 characters) is too long, so
            // createUniqueName returns CUSTOMER_ followed by one digit, 10 characters in all.
            if (tableName.length() > _maxTableNameLength.intValue()||
                _tableNamesForClassNames.values().contains(tableName)) {
                tableName = createUniqueName(tableName, _maxTableNameLength.intValue(),
                                             _tableNamePrefix == null ? 0 : _tableNamePrefix.length(),
                                             _tableNamesForClassNames.values());
                if (tableName==null) {
                    throw new JDOFatalUserException(
                        new StringBuffer()
                            .append("impossible to generate unique table name for class ")
                            .append(mappingClass.getName()).append(" with postfix ")
                            .append(postfix).toString());
                }
            }
            // Registering the new table here is what lets createColumnNameFromJDOModel accept it
            // later.
            _usedNamesForTables.put(tableName, new HashSet());
            _tableNamesForClassNames.put(className, tableName);
        }
        return tableName;
    }
    
    /**
     * Upper-cases the field name and adds the column prefix; a name too long or already used in
     * the target table gets a hashed digit suffix. A cache hit returns the first name without
     * adding it to the current table's used set. The table must have been named by this instance
     * first.
     */
    String createColumnNameFromJDOModel(MappingClass mappingClass, String tableName, String fieldName) {
        String columnName;
        String qualifiedFieldName = new StringBuffer().append(mappingClass.getName())
            .append(".").append(fieldName).toString();
        columnName = (String)_columnNamesForFieldNames.get(qualifiedFieldName);
        if (columnName == null) {
            columnName = fieldName.toUpperCase();
            if (_columnNamePrefix != null) {
                columnName = new StringBuffer().append(_columnNamePrefix).append(columnName).toString();
            }
            Set usedNamesForTable = (Set)_usedNamesForTables.get(tableName);
            // The table name did not come from createTableNameFromJDOModel of this instance.
            if (usedNamesForTable == null) {
                throw new JDOFatalInternalException(
                    new StringBuffer().append("table name unknown: ").append(tableName).toString()
                );
            }
            if (columnName.length() > _maxColumnNameLength.intValue()||
                usedNamesForTable.contains(columnName)) {
                columnName = createUniqueName(columnName, _maxColumnNameLength.intValue(),
                                              _columnNamePrefix == null ? 0 : _columnNamePrefix.length(),
                                              usedNamesForTable);
                if (columnName==null) {
                    throw new JDOFatalUserException(
                        new StringBuffer()
                            .append("impossible to generate unique column name for field ")
                            .append(fieldName).toString());
                }
            }
            // remember the column name
            usedNamesForTable.add(columnName);
            _columnNamesForFieldNames.put(qualifiedFieldName, columnName);
        }
        return columnName;
    }

    /**
     * Tries suffix widths from 1 up to len-min-1 digits, capped at 9, and cuts the name so the
     * result is at most len characters. Returns null when every width is used up, including when
     * len-min-1 is below 1.
     */
    private static String createUniqueName(String name, int len, int min, Collection used) {
        int max = len-min-1;
        if (max >= 10) {
            max = 9;
        }
        int digits = 1;
        int mod = 10;
        while (digits <= max) {
            String prefix;
            // Truncation keeps len-digits-1 characters, never fewer than min since digits is at
            // most len-min-1, so the configured prefix survives. A shorter name is kept whole.
            if (name.length()>= len-digits) {
                prefix = new StringBuffer().append(name.substring(0, len-digits-1)).append('_').toString();
            } else {
                prefix = new StringBuffer().append(name).append('_').toString();
            }
            String result = createUniqueName0(name, prefix, digits, mod, used);
            if (result != null) {
                return result;
            }
            // The next width allows ten times as many candidate suffixes.
            ++digits;
            mod *= 10;
        }
        return null;
    }

    /**
     * Walks all mod suffixes of the given width, starting at one derived from the name's hash, and
     * returns the first one not in used, or null. Java's % can be negative, so twice mod is added
     * to get a positive number with one extra leading digit; dropping that digit leaves (hash+i)
     * mod 10^digits, zero-padded. For example, mod 10, remainder -3, i 0 gives 17, so "7"; i 3
     * gives 20, so "0".
     */
    private static String createUniqueName0(String name, String prefix, int digits, int mod, Collection used) {
        int hashCode = name.hashCode() % mod;
        for (int i = 0; i < mod; i++) {
            String hashValue = new Integer(hashCode+i+mod+mod).toString();
            hashValue = hashValue.substring(1, 1+digits);
            String t = new StringBuffer().append(prefix).append(hashValue).toString();
            if (!used.contains(t)) {
                return t;
            }
        }
        return null;
    }

    private String info(MappingClass mappingClass) {
        return new StringBuffer().append("class ").append(mappingClass.getName()).toString();
    }

    /**
     * Produces "field NAME.class CLASSNAME" for assertion messages.
     */
    private String info(MappingField mappingField) {
        return new StringBuffer()
            .append("field ").append(mappingField.getName()).append(".")
            .append(info(mappingField.getDeclaringClass()))
            .toString();
    }

    /**
     * Loaded on first use by the inline null checks above, then reused.
     */
    static Class persistenceCapableClass;

    static Class scoCollectionClass;

    /**
     * Loads through Class.forName and turns a missing class into NoClassDefFoundError, an Error
     * rather than a checked exception.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
