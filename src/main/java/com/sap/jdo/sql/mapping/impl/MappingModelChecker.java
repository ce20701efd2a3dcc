/*
 * Checks a JDO-to-relational mapping model by acting as a MappingVisitor: the mapping class,
 * discriminator, field, relationship and key nodes call its Pre and Post hooks from accept. Each
 * hook checks rules linking the JDO metadata, the MAP declarations and the database catalog
 * (tables, columns, JDBC types, foreign keys). A hook stops at the first broken rule by throwing
 * JDOFatalUserException, or JDOFatalInternalException where the JDO and mapping metadata disagree
 * internally. Class-level rules run in visitMappingClassPre, but primary-key consistency runs in
 * visitMappingClassPost. Relationship and key checks depend on the per-instance
 * _checkRelationships flag, which the two static entry points choose. References to Collection and
 * PersistenceCapable are cached in static fields and loaded on first use.
 */
package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.SAPJDOImplHelper;
import com.sap.jdo.common.model.jdo.util.TypeSupport;
import com.sap.jdo.model.jdo.JDOArray;
import com.sap.jdo.model.jdo.JDOCollection;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOMap;
import com.sap.jdo.model.jdo.JDOReference;
import com.sap.jdo.model.jdo.JDORelationship;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.ForeignKey;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.jdbc.JDBCHelper;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingDiscriminator;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingInterfaceKey;
import com.sap.jdo.sql.mapping.MappingKey;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.MappingVisitor;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;

/**
 * An instance holds only the relationship flag and no per-node results, so one instance can walk a
 * whole subtree through accept. Every broken rule leaves accept as an unchecked JDO exception, and
 * no check collects more than one error.
 */
public class MappingModelChecker implements MappingVisitor {
    
    /**
     * When false, visitMappingRelationshipPre, visitMappingForeignKeyPre and
     * visitMappingInterfaceKeyPre return at once. Only class, discriminator and field rules then
     * apply, and relationship-only errors such as a wrong key count or a wrong count column go
     * unreported.
     */
    boolean _checkRelationships;
    /**
     * Shared by all instances and filled on first use by loadClass("java.util.Collection"). Every
     * use site repeats the inline "null ? load : cached" expression instead of reading the field
     * directly, so any new use must do the same or it may see null.
     */
    static Class collectionClass;
    /**
     * Cached like collectionClass, here for javax.jdo.spi.PersistenceCapable. isAssignableFrom on
     * it decides whether a relationship target is a persistent class, which selects a
     * mapping-class lookup, a foreign-key check or an interface/serialized-data path.
     */
    static Class persistenceCapableClass;
    
    /**
     * The relationship flag comes from the declaring model's _checkConsistencyDeep field, so
     * shallow models skip relationship and key checks. The cast requires getDeclaringModel() to
     * return a MappingModelImpl; any other MappingModel fails with ClassCastException before a
     * check runs.
     */
    public static void checkMappingClass (MappingClass mappingClass) throws Exception {
        MappingModelChecker mappingModelChecker = new MappingModelChecker(((MappingModelImpl)mappingClass.getDeclaringModel())._checkConsistencyDeep);
        mappingClass.accept(mappingModelChecker); 
    }
    
    /**
     * The flag is forced to true. With false, visitMappingRelationshipPre would return at once and
     * this entry point would check nothing about the relationship.
     */
    public static void checkMappingRelationship (MappingRelationship mappingRelationship) throws Exception {
        MappingModelChecker mappingModelChecker = new MappingModelChecker(true);
        mappingRelationship.accept(mappingModelChecker);
    }
    
    /**
     * Private, so instances exist only through the two static entry points, which decide whether
     * relationship checks run.
     */
    private MappingModelChecker(boolean checkRelationships){
        this._checkRelationships = checkRelationships;
    }
    
    /**
     * No model-wide rule exists; every check attaches to a class or to one of its members.
     */
    public void visitMappingModelPre(MappingModel mappingModel) throws Exception {
    }

   public void visitMappingModelPost(MappingModel mappingModel) throws Exception {
   }
   
    /**
     * The order matters: checkJDOModel comes first because every later step dereferences
     * getJDOClass(), then the table check, then the OID class lookup. Primary keys are not checked
     * here but in visitMappingClassPost. Field-level rules for each mapping field are checked
     * separately in visitMappingFieldPre.
     */
    public void visitMappingClassPre(MappingClass mappingClass) throws Exception {
        checkJDOModel(mappingClass);
        checkDBModel(mappingClass);
        checkOIDClassExistence(mappingClass);
        // A class that is not its own mapping root is a subclass in a hierarchy and must get a
        // discriminator from getMappingDiscriminator(). The error message blames the root class,
        // named through mappingRootClass, for the missing discriminator column.
        MappingClass mappingRootClass = mappingClass.getMappingRootClass();
        if ((mappingRootClass != mappingClass) && (mappingClass.getMappingDiscriminator()==null)) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName() + ". Super class " + mappingRootClass.getName() + " has no discriminator column.");
        }
        
        // Every managed field the JDO class declares needs a MAP entry. Matching is by object
        // identity between the JDO field and each mapping field's getJDOField(), with no early
        // exit; for n JDO fields and m mapping fields that is n*m comparisons. The reverse case, a
        // mapping field without a JDO field, is caught in visitMappingFieldPre.
        JDOField[] jdoFields = mappingClass.getJDOClass().getDeclaredManagedFields();
        MappingField[] mappingFields = mappingClass.getMappingFields();
        for (int i=0; i<jdoFields.length; i++){
            JDOField jdoField = jdoFields[i];
            boolean jdoFieldHasMappingField = false;
            for (int j=0; j<mappingFields.length; j++){
                MappingField mappingField = mappingFields[j];
                if (mappingField.getJDOField()==jdoField){
                     jdoFieldHasMappingField = true;
                }
            }
            if (!jdoFieldHasMappingField) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName() +  ". Field " + jdoField.getName() + " declared in JDO file has no corresponding mapping declared in MAP file.");
            }
        }
    }

    /**
     * Primary-key consistency is checked here rather than in the Pre hook, once the class node has
     * been visited.
     */
    public void visitMappingClassPost(MappingClass mappingClass) throws Exception {
        checkPrimaryKeys(mappingClass);    
    }

    /**
     * The first check on a class; visitMappingClassPre calls getJDOClass() on the result again, so
     * a null here must fail before those calls.
     */
    protected void checkJDOModel(MappingClass mappingClass) throws Exception {
        if (mappingClass.getJDOClass() == null) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName() + ": Cannot find JDO class for mapping class " + mappingClass.getName());
        }
    }

    /**
     * Per primary key field: no relationship, at least one column, every column a non-nullable
     * primary key column, and no table used twice by that field. All primary key fields must also
     * cover the same set of tables as the first one. Finally checkPKFieldsWhithOID matches field
     * names against the OID class.
     */
    protected void checkPrimaryKeys(MappingClass mappingClass) {
        MappingField[] pkFields = mappingClass.getMappingPKFields();
        // Holds the tables of the first primary key field (index 0) and serves as the reference
        // set for each later field.
        Vector pkTables = new Vector();

        for (int i = 0; i < pkFields.length; i++) {
            if (pkFields[i].getMappingRelationship() != null) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName() + ": Primary key field " + pkFields[i].getName() + " cannot declare relationship. ");
            }
            // A primary key field may have several columns, one per table, when the class is
            // spread over several tables; a null or empty column array is rejected.
            Column cols[] = pkFields[i].getColumns();
            if ((cols == null) || (cols.length == 0)) {
               throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName()  + ": " 
                   + "Primary key field " + pkFields[i].getName() + ": Primary key columns do not exist."); 
            }
            for (int j = 0; j < cols.length; j++) {
                if (!cols[j].isPrimaryKey()) {
                    throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName()  + ": " + "Relationship of field " + pkFields[i].getName() + ": Primary key column is not primary key: " + cols[j].getName() + ". ");
                }
                if (cols[j].isNullable()) {
                    throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName()  + ": " + "Relationship of field " + pkFields[i].getName() + ": Primary key column is nullable: " + cols[j].getName() + ". ");
                }
            }
            // HashSet.add returns false for a table already seen. Example: a field with columns
            // T1.ID and T1.ID2 fails on the second column, while T1.ID and T2.ID pass because each
            // table is used once.
            HashSet compTables = new HashSet();
            for (int j = 0; j < cols.length; j++) {
                boolean newElement = compTables.add(cols[j].getTable());
                if (!newElement) {
                    String excString = "Error in mapping model of class " + mappingClass.getName() + ": " 
                    + "Primary key field "+ pkFields[i].getName() + " . Multiple columns of a primary key field have to be declared on distinct tables. Table " + cols[j].getTable().getName() 
                    + " occurs more than once.";
                    throw new JDOFatalUserException(excString);
                }
            }
            // The first field fixes the reference tables. Example: field id mapped to T1.ID and
            // T2.ID gives pkTables [T1, T2].
            if (i==0) {
                for (int j = 0; j < cols.length; j++) {
                    pkTables.add(cols[j].getTable());
                }       
            } else {
                // Containment alone only shows that the field uses no foreign table. Together with
                // the size test below and the distinct-table rule above, it means each later field
                // covers exactly the reference tables.
                for (int j = 0; j < cols.length; j++) {
                    if (! pkTables.contains(cols[j].getTable())) {
                        String excString = "Error in mapping model of class " + mappingClass.getName()  + ": " 
                            + "All primary key fields' columns must be in the same tables. "
                            + "Found Mismatch: " 
                            + "Primary key field: " + pkFields[i].getName() + ". " 
                            + "Column: " + cols[j].getName() 
                            + "Table: " + cols[j].getTable().getName()
                            + "Primary key field: " + pkFields[0].getName() + ". " 
                            ;
                        // The first field's columns and tables are appended to the message so both
                        // sides of the mismatch show.
                        Column compareCols[] = pkFields[0].getColumns();
                        for (int k = 0; k < compareCols.length; k++) {
                            excString = excString + "Column: " + compareCols[k].getName() 
                            + "Table: " + compareCols[k].getTable().getName();
                        }
                                
                        throw new JDOFatalUserException(excString);
                        
                    }
                }
                // Catches a field that covers fewer tables. Example: reference [T1, T2] and a
                // second field with only T1.CODE passes the containment loop, but 2 != 1, so this
                // throws.
                if (pkTables.size() != cols.length) {
                    String excString = "Error in mapping model of class " + mappingClass.getName()  + ": " 
                        + "Primary key fields' columns must be in the same tables. "
                        + "Found Mismatch: " 
                        + "Primary key field: " + pkFields[i].getName() + " declared on " + cols.length + "tables. "  
                        + "Primary key field: " + pkFields[0].getName() + " declared on " + pkTables.size() + "tables. " 
                        ;
                    throw new JDOFatalUserException(excString);
                }
            }
        
        }
        // Runs only after all table checks passed, so the OID comparison sees a primary key that
        // is consistent across tables.
        checkPKFieldsWhithOID(mappingClass);
    }
    
    /**
     * The returned class is discarded; the call is made only to see whether the lookup throws
     * JDOFatalInternalException, which is reported as a user error about the OID class named in
     * the .jdo file.
     */
    protected void checkOIDClassExistence(MappingClass mappingClass) {
        try {
            mappingClass.getJDOClass().getObjectIdClass();
        } catch (javax.jdo.JDOFatalInternalException exc) {
            throw new JDOFatalUserException("Error in mapping model of class: " + mappingClass.getName() + ". " + " There is no OID class with the name defined in the .jdo file.");
        } 
    }


    /**
     * The OID class comes from the mapping root class, while the primary key fields come from this
     * class. Names must match both ways: each primary key field name must remove one public OID
     * field name, and any name left over fails. Class.getFields() returns public fields only,
     * inherited ones included. Example: OID fields {id, region} with primary key fields [id]
     * leaves region and throws.
     */
    protected void checkPKFieldsWhithOID(MappingClass mappingClass) {
        Class oidClass = (Class)mappingClass.getMappingRootClass().getJDOClass().getObjectIdClass();
        Field oidFields[] = oidClass.getFields();
        HashSet oidFieldNames = new HashSet();
        for (int i=0; i < oidFields.length; i++) {
            oidFieldNames.add(oidFields[i].getName());
        }
        MappingField[] mappingPKFields = mappingClass.getMappingPKFields();
        for (int i=0; i < mappingPKFields.length; i++) {
            mappingPKFields[i].getName();
            boolean namesMatch = false;
            namesMatch = oidFieldNames.remove(mappingPKFields[i].getName());
            if (!namesMatch) {
                throw new JDOFatalUserException("Error in mapping model of class: " + mappingClass.getName() + ". " + " Primary key field " + mappingPKFields[i].getName() + " declared in the .jdo file of the mapping model has no corresponding public attribute in class's OID class.");                
            }
        }
        
        if (!oidFieldNames.isEmpty()) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName() + ". This fields exist in the class's oid class and do not have a corresponding primary key field declared in the .jdo file of the mapping model: " + oidFieldNames.toString());
            
        }
        
    }
    
    /**
     * A null table array and an empty one fail with the same message, so both mean the class has
     * no table.
     */
    protected void checkDBModel(MappingClass mappingClass) throws Exception {
        if (mappingClass.getTables() == null) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName() + ": Cannot find table for mapping class " + mappingClass.getName());
        }
        if (mappingClass.getTables().length == 0) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingClass.getName() + ": Cannot find table for mapping class " + mappingClass.getName());
        }       
    }

    /**
     * Two rules: the discriminator must belong to the root class, and it must be stored in a
     * single VARCHAR column on one of that class's tables.
     */
    public void visitMappingDiscriminatorPre(MappingDiscriminator mappingDiscriminator) throws Exception {
        checkJDOModel(mappingDiscriminator);
        checkDBModel(mappingDiscriminator);
    } 

    public void visitMappingDiscriminatorPost(MappingDiscriminator mappingDiscriminator) throws Exception {
    } 

    /**
     * A discriminator is allowed only on a class with no mapping superclass. Example: subclass B
     * of root A declaring one fails, and the message names both B and its root A.
     */
    protected void checkJDOModel(MappingDiscriminator mappingDiscriminator) throws Exception {
        MappingClass discrDeclaringMappingClass = mappingDiscriminator.getDeclaringClass();
        discrDeclaringMappingClass.getMappingSuperClass();
        if (mappingDiscriminator.getDeclaringClass().getMappingSuperClass() != null) {
            throw new JDOFatalUserException("Error in mapping model of class " + discrDeclaringMappingClass.getName() + ": Mapping Discriminator declaration only in rootclass of class hierarchy. Declaring class is : " + discrDeclaringMappingClass.getName() + ". Rootclass is: " + discrDeclaringMappingClass.getMappingRootClass().getName() + ".");
        }
    }

    /**
     * The discriminator needs exactly one column: null or empty fails on the first test, more than
     * one on the second. Its JDBC type must be VARCHAR.
     */
    protected void checkDBModel(MappingDiscriminator mappingDiscriminator) throws Exception {
        Column[] discriminatorColumns =  mappingDiscriminator.getColumns();
        if (discriminatorColumns == null || discriminatorColumns.length == 0) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingDiscriminator.getDeclaringClass().getName() + ": No column given for " + mappingDiscriminator);
        } 
        if (discriminatorColumns == null || discriminatorColumns.length>1){
            throw new JDOFatalUserException("Error in mapping model: More than one column given for " + mappingDiscriminator);
        } 
        if (discriminatorColumns[0].getJdbcType()!= Types.VARCHAR){
            throw new JDOFatalUserException("Error in mapping model: Mapping discriminator of class " + mappingDiscriminator.getDeclaringClass() + "." + " Wrong JDBC tpye. Found" + getJdbcTypeName(discriminatorColumns[0].getJdbcType()) + ". Expected " + getJdbcTypeName(Types.VARCHAR)+ ". ");
        }
        Table discrTable = discriminatorColumns[0].getTable();
        MappingClass declaringClass = mappingDiscriminator.getDeclaringClass();
        // The declaring class's tables are the tables holding its primary key columns, as gathered
        // by getpkFieldTablesSet. The discriminator column must sit on one of them.
        Set declaringClassTables = getpkFieldTablesSet(declaringClass);
        if (!declaringClassTables.contains(discrTable)) {
            throw new JDOFatalUserException("Error in mapping model of class " + declaringClass.getName() + " . Discriminator column " + discriminatorColumns[0].getName() + " is declared on table " + discrTable.getName() + ". Has to be declared on one of the declaring class's " + declaringClass.getName()  + " tables: " + declaringClassTables.toString() + ". ");
        }   
    }
    
    /**
     * Gives the Java type a relationship points to: the field's declared type for a reference, the
     * element type for a collection. Any other JDORelationship subtype, a map or an array for
     * instance, is rejected here as a user error.
     */
    private Class getjdoRelationshipTargetType(JDORelationship jdoRelationship){
        if (jdoRelationship instanceof JDOReference){
            return (Class)jdoRelationship.getDeclaringField().getType();
        } else if (jdoRelationship instanceof JDOCollection){
            return (Class)((JDOCollection)jdoRelationship).getElementType();
        } else {
            throw new JDOFatalUserException("Error in Mapping model of class " + jdoRelationship.getDeclaringField().getDeclaringClass() + ". Unknown JDO relationship type of field " + jdoRelationship.getDeclaringField().getName() + ". Only collections and references are allowed.");
        }
    }
    
    /**
     * Gathers the distinct tables of all columns of all primary key fields. It returns null rather
     * than an empty set when there are none, so callers using the result directly need at least
     * one primary key column.
     */
    protected Set getpkFieldTablesSet(MappingClass mappingClass) {
        MappingField[] pkFields = mappingClass.getMappingPKFields();
        Set pkTables = new HashSet();   
        for (int i = 0; i < pkFields.length; i++) {
            Column[] colsOfPKField = pkFields[i].getColumns();
            for (int j = 0; j < colsOfPKField.length; j++) {
                Table colOfPKFieldTable = colsOfPKField[j].getTable();
                pkTables.add(colOfPKFieldTable);
            }
        }
        if (pkTables.size() == 0) {
            return null;
        }
        return pkTables;
    }

    /**
     * Same table gathering as getpkFieldTablesSet, returned as an array. The order comes from
     * HashSet iteration and is unspecified, so callers only search it. It is null when there is no
     * primary key column.
     */
    protected Table[] getpkFieldTablesArr(MappingClass mappingClass) {
        MappingField[] pkFields = mappingClass.getMappingPKFields();
        Set pkTables = new HashSet();   
        for (int i = 0; i < pkFields.length; i++) {
            Column[] colsOfPKField = pkFields[i].getColumns();
            for (int j = 0; j < colsOfPKField.length; j++) {
                Table colOfPKFieldTable = colsOfPKField[j].getTable();
                pkTables.add(colOfPKFieldTable);
            }
        }
        if (pkTables.size() == 0) {
            return null;
        }
        return (Table[])pkTables.toArray(new Table[0]);
    }

    
    /**
     * Every column of a simple field must be on a table that carries the declaring class's primary
     * key. Example: class tables {T1, T2} and a field column on T3 fail, and the message lists the
     * allowed tables.
     */
    protected void checkFieldColumnsDefinedOnMappingClassesTables(MappingField mappingField){
        MappingClass mappingClass = mappingField.getDeclaringClass();
        Column cols[] = mappingField.getColumns();
        Set pkTables = getpkFieldTablesSet(mappingClass);
        for (int i = 0; i < cols.length; i++) {
            boolean found = pkTables.contains(cols[i].getTable());
            if (!found){
                String className = mappingField.getDeclaringClass().getName();
                mappingField.getName();
                String col = cols[i].getName();
                throw new JDOFatalUserException("Error in mapping model of class" + className + ". " + "Column " + col + " is declared on table " + cols[i].getTable().getName() + " but should be declared on mapping classes tables: " + pkTables.toString() + ". ");
            }
        }

    }



    /**
     * Decision tree per field: a JDO field must exist, and column counts are checked next. With a
     * JDO relationship, the target type decides: persistent classes need a MAP relationship; value
     * types need one BLOB/CLOB column and no relationship; other types need an interface
     * relationship. Without a JDO relationship the field must be a plain value-typed column with
     * compatible JDBC types.
     */
    public void visitMappingFieldPre(MappingField mappingField) throws Exception {
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        JDOField jdoField = mappingField.getJDOField();
        if (jdoField == null) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingField.getDeclaringClass().getName() + ". Field " + mappingField.getName() + " in mapping file has no equipollent in jdo file. (JDO field not declared.)");
        }
        JDORelationship jdoRelationship = jdoField.getRelationship();
        Class jdoFieldTypeClass = (Class)jdoField.getType();
        
        Column[] columns = mappingField.getColumns();
        // Fields with a MAP relationship may have no columns of their own, since their columns
        // come from the relationship's keys; only plain fields need at least one.
        if (mappingRelationship == null && columns.length == 0) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingField.getDeclaringClass().getName() + ": No column given for " + mappingField.getName() + ". ");
        }
        boolean pkField = jdoField.isPrimaryKey();
        // Plain non-key fields take exactly one column, while primary key fields may take one per
        // table. Example: non-key field name mapped to [C1, C2] fails here; key field id mapped to
        // [T1.ID, T2.ID] passes.
        if (!pkField && mappingRelationship == null && columns.length != 1) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingField.getDeclaringClass().getName() + ": Only one column possible for non primary key field " + mappingField + ".");
        }
        
        if (jdoRelationship != null) {
            // A field whose Java type is Collection or a subtype must carry a JDOCollection
            // relationship. Any other relationship kind means the JDO metadata contradicts the
            // field type and is reported as an internal error.
            if ( (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass).isAssignableFrom(jdoFieldTypeClass) ){
                if (!(jdoRelationship instanceof JDOCollection)) {
                    throw new JDOFatalInternalException("Error in mapping model of class " + mappingField.getDeclaringClass().getName() + " in mapping field " + mappingField.getName() + ". Java field type is java.util.Collection or subtype. jdoRelationship is not instance of collection but is required to be collection.");
                }
            }
            
            Class jdoRelationshipTargetType = getjdoRelationshipTargetType(jdoRelationship);
            // Whether the target is persistence-capable chooses the branch: a persistent target
            // needs a MAP relationship; otherwise TypeSupport.isValueType decides between the
            // large-object value path and the interface path.
            boolean isPersistenceCapable = (persistenceCapableClass==null?(persistenceCapableClass= loadClass("javax.jdo.spi.PersistenceCapable")):persistenceCapableClass).isAssignableFrom(jdoRelationshipTargetType);
            if (isPersistenceCapable) {
                if (mappingRelationship == null) {
                    throw new JDOFatalUserException("Error in mapping model of class " + mappingField.getDeclaringClass().getName() + ". Field " + mappingField.getName() + " declares a relationship to type PersistenceCapable in JDO file. This has to be reflected in the mapping by declaring a relationship in the MAP file.");
                }
            } else {
                boolean isValueType = TypeSupport.isValueType(mappingField.getDeclaringClass().getJDOClass().getDeclaringModel(), jdoRelationshipTargetType);
                if (isValueType) {
                    // A value type reached through a JDO relationship is stored as one large
                    // object in one column.
                    Column cols[] = mappingField.getColumns();
                    if (cols.length != 1) {
                        // Builds the column list for the message, ending in ". " after the last
                        // name. Example: columns A, B give "A, B. ".
                        String colNames = "";
                        for (int i=0; i<cols.length; i++){
                            colNames = colNames + cols[i].getName() + ((i==cols.length-1)?". ":", ");                       
                        }
                        throw new JDOFatalUserException("Error in mapping model of class: " + mappingField.getDeclaringClass().getName() + ": Field " + mappingField.getName() + " declares relationship to value type (primitive or wrapper type) in JDO file. This needs to be mapped to exactly one column in the MAP file. Current column names are: " + colNames + ". ");
                    }
                    if (mappingRelationship!=null) {
                        throw new JDOFatalUserException("Error in mapping model of class: " + mappingField.getDeclaringClass().getName() + ": Field " + mappingField.getName() + " declares relationship to value type (primitive or wrapper type) in JDO file. This needs to be mapped to exactly one column in the MAP file. Do not declare a relationship for that in the MAP file, map this to a simple field instead.");
                    }
                    
                    int jdbcType = cols[0].getJdbcType();
                    // Only BLOB or CLOB are accepted for this stored value. Any other JDBC type
                    // fails, and the message gives its name through getJdbcTypeName.
                    if (jdbcType!=Types.BLOB && jdbcType!=Types.CLOB){
                        throw new JDOFatalUserException("Error in mapping model of class: " + mappingField.getDeclaringClass().getName() + ": Field " + mappingField.getName() + " declares relationship to value type (primitive or wrapper type) in JDO file. This needs to be mapped to exactly one column of JDBC type CLOB or BLOB. "
                                + "This column named " + cols[0].getName() + 
                                " on table " + cols[0].getTable()  +
                                "currently is of type " +
                                getJdbcTypeName(cols[0].getJdbcType()) +
                                ". ");
                    }
                    // The single value column must be on one of the declaring class's primary key
                    // tables, as for simple fields.
                    Set classTables = getpkFieldTablesSet(mappingField.getDeclaringClass());
                    if (!classTables.contains(cols[0].getTable())){
                        throw new JDOFatalUserException("Error in mapping model of class: " + mappingField.getDeclaringClass().getName() + ": Field " + mappingField.getName() + " declares relationship to value type (primitive or wrapper type) in JDO file. " 
                                + "This needs to be mapped to exactly one column of the class's tables. Currently, " + 
                                cols[0].getName() + " is declared on table " + cols[0].getTable()  + 
                                " but should be declared on one of the declaring class' tables: " +
                                classTables.toString() + " . "
                                );
                    }
                } else {
                    // A non-persistent, non-value target can only be stored through an interface
                    // key, so a missing relationship and a non-interface relationship fail
                    // separately.
                    if (mappingRelationship==null){
                        throw new JDOFatalUserException("Error in mapping model of class: " + mappingField.getDeclaringClass().getName() + ": Field " + mappingField.getName() + " declares a relationship to a non-persistence capable non-value type (primitive or wrapper type) in JDO file. This needs to be mapped to an interface relationship in the MAP file. No such interface relationship is declared there.");
                    }
                    if(!isInterfaceRelationship(mappingRelationship)){
                        throw new JDOFatalUserException("Error in mapping model of class: " + mappingField.getDeclaringClass().getName() + ": Field " + mappingField.getName() + " declares a relationship to a non-persistence capable non-value type (primitive or wrapper type) in JDO file. This needs to be mapped to an interface relationship in the MAP file. The declared relationship in the MAP file does not specify an interface relationship.");
                    }
                }
            }
        } else {
            // Without a JDO relationship, a Collection-typed field is a declaration error: a
            // collection must be declared in the JDO file for it.
            if ( (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass).isAssignableFrom(jdoFieldTypeClass) ) { 
                throw new JDOFatalUserException("Error in mapping model of class " + mappingField.getDeclaringClass().getName() + ". Field " + mappingField.getName() + " declares a relationship. The corresponding Java field type is java.util.Collection or subtype. A collection has to be declared at the corresponding field in the JDO file.");
            }
            // A MAP relationship with no JDO relationship behind it is rejected, so the two files
            // must agree on which fields are relationships.
            if (mappingRelationship != null) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingField.getDeclaringClass().getName() + ". Field " + mappingField.getName() + " missleadingly declares a relationship in the MAP file while there is no relationship declared in the JDO model. ");
            }
            // Plain fields must be value types. They then get the per-column JDBC compatibility
            // and table checks in checkDBModel.
            boolean isValueType = TypeSupport.isValueType(mappingField.getDeclaringClass().getJDOClass().getDeclaringModel(), jdoFieldTypeClass);
            if (!isValueType) {
                throw new JDOFatalUserException("Error in mapping model of class: " + mappingField.getDeclaringClass().getName() + ": Field " + mappingField.getName() + " declares an attribute to of a non-persistence capable type in the JDO file NOT mapped to an interface relationship in the MAP file. This can only be done for java value types (primitive or wrapper types). But not for attributes of type " + jdoFieldTypeClass.getName() + ". ");
            }
            checkDBModel(mappingField);
        }
    }
    
    /**
     * Returns true only for MAPPINGFOREIGNKEYINTERFACEKEY and MAPPINGINTERFACEKEY.
     */
    protected boolean isInterfaceRelationship(MappingRelationship mappingRelationship) {
        int relationshipType = mappingRelationship.getRelationshipType();
        if (relationshipType == MappingRelationship.MAPPINGFOREIGNKEYINTERFACEKEY || relationshipType == MappingRelationship.MAPPINGINTERFACEKEY) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Each column's JDBC type must be compatible with the field's Java type according to
     * JDBCHelper.isJdbcTypeCompatible. After that, every column must be on the declaring class's
     * primary key tables.
     */
    protected void checkDBModel(MappingField mappingField){
       Object javaType = mappingField.getJDOField().getType();
       Class javaClass = (Class)javaType;
       MappingModelImpl mappingModel = (MappingModelImpl)mappingField.getDeclaringClass().getDeclaringModel();
       // The four storage flags from the model are read only to compute the suggested default JDBC
       // type in the error message; they do not affect the compatibility test itself.
       boolean storeCharacterAsNumber = mappingModel._storeCharacterAsNumber;
       boolean storeAllNumbersAsDecimals = mappingModel._storeAllNumbersAsDecimals;
       boolean storeFloatAsDouble = mappingModel._storeFloatAsDouble;
       boolean storeDateAsLong = mappingModel._storeDateAsLong;
       
       Column cols[] = mappingField.getColumns();
       for (int i = 0; i < cols.length; i++) {
           int jdbcType = cols[i].getJdbcType();
           if (!JDBCHelper.isJdbcTypeCompatible(javaClass, jdbcType)) {
               // The suggestion is built only on failure, so an invalid flag combination can only
               // matter once a column is already incompatible.
               int defaultJDBCType = JDBCHelper.getDefaultJdbcTypeForClass(javaClass, storeCharacterAsNumber, storeAllNumbersAsDecimals, storeFloatAsDouble, storeDateAsLong);
               throw new JDOFatalUserException("Error in Mapping Model: Mapping field: " + mappingField.getName() + ". Can't map Java type " + javaType.toString() + " to " + getJdbcTypeName(jdbcType) + ". You may use " + getJdbcTypeName(defaultJDBCType) + " instead (this is the default JDBC type for this Java type). ");
           }
       }
       
       checkFieldColumnsDefinedOnMappingClassesTables(mappingField);
    }
        
    public void visitMappingFieldPost(MappingField mappingField) throws Exception {
    }

    /**
     * Checks run in order: mapping keys exist, the key count matches the key type, and the JDO
     * relationship kind is a reference or a collection. A count column is allowed only for tracked
     * Collection types. Then the reference or collection checks run.
     */
    public void visitMappingRelationshipPre(MappingRelationship mappingRelationship) throws Exception {
        if (!_checkRelationships) return;
        
        MappingKey[] mKeys = mappingRelationship.getMappingKeys();
        int keyType = mappingRelationship.getKeyType();

        // Null and empty key arrays fail alike, so no later step needs to guard against a missing
        // key array.
        if (mKeys == null || (mKeys.length == 0)) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + " does not declare any mapping keys.");
        }
        // key type 1: single key (join-table=false), key type 2: double key (join-table=true)
        if (keyType == MappingRelationship.SINGLEFOREIGNKEY){
            // A single-key relationship needs exactly one non-null key. Example: [fk, null] fails
            // on length, and [null] fails on the null test.
            if ((mKeys.length != 1) || (mKeys[0] == null)){
                throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + " has to declare one single foreign key as join-table is false " );
            }
        } else if (keyType == MappingRelationship.DOUBLEFOREIGNKEY){
            
            // A join-table relationship needs exactly two non-null keys, one for each side of the
            // join table.
            if ((mKeys.length != 2) || (mKeys[0] == null) || (mKeys[1] == null)){
                throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + " has to declare 2 foreign keys as join-table is true.");
            }
        } else {
            // Any other key type means the mapping model is corrupt, so it is reported as an
            // internal rather than a user error.
            throw new JDOFatalInternalException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Field " + mappingRelationship.getDeclaringField().getName() + ": Unknown key type of relationship: " + mappingRelationship.getKeyType());
        }
        // Maps and arrays are rejected with their own messages before the general test. That test
        // then rejects every other kind that is not a reference or collection, null included, and
        // prints "null" for it.
        JDORelationship jdoRel = mappingRelationship.getJDORelationship();
        if (jdoRel instanceof JDOMap) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + "Field " + mappingRelationship.getDeclaringField().getName() + ": Maps not supported. ");
        }
        if (jdoRel instanceof JDOArray) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + "Field " + mappingRelationship.getDeclaringField().getName() + ": Arrays not supported. ");
        }
        if ( !( (jdoRel instanceof JDOReference) || (jdoRel instanceof JDOCollection) ) ) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + "Field " + mappingRelationship.getDeclaringField().getName() + ": Unknown JDO relationship type not supported: " + (jdoRel == null ? "null" : jdoRel.getClass().toString()));
        }
        // A count column is accepted only for a collection relationship whose Java field type maps
        // to a tracked class assignable to the tracked Collection class.
        // checkCollectionCountColumn later checks its type and table.
        Column countCol = mappingRelationship.getCountColumn();
        if (countCol!=null) {
            if (jdoRel==null) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + " in MAP file declares count column. JDO file has to declare a collection for that field!");
            }
            if(!(jdoRel instanceof JDOCollection)) {
                    throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() +": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + " in MAP file declares count column. JDO file has to declare a collection for that field!");
            }
            Object javaType = mappingRelationship.getDeclaringField().getJDOField().getType();
            // getTrackedClass gives the tracked counterpart of a Java type; a null result is
            // treated as "type not tracked" and rejected.
            Class trackedClass = SAPJDOImplHelper.getTrackedClass((Class)javaType);
            Class trackedCollectionClass = SAPJDOImplHelper.getTrackedClass((collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass));
            if (trackedClass==null) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + " in MAP file declares count column. JDO file declares a collection for that field. This indicates a Java Collection type, but actual Java type is : " + ((Class)javaType).getName() + ". This type is not tracked by the JDO implementation and therefore must not declare a count column.");
            }
            if(!trackedCollectionClass.isAssignableFrom(trackedClass)) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + " in MAP file declares count column. JDO file declares a collection for that field. This indicates a Java Collection type, but actual Java type is : " + trackedClass.getName() + ". ");
            }
            
        }

        // At this point jdoRel is a reference or a collection, so exactly one of the two checks
        // below runs.
        if (jdoRel instanceof JDOReference) {
            checkJDOReference (mappingRelationship);
        }
        
        if (jdoRel instanceof JDOCollection) {
            checkJDOCollection(mappingRelationship);
        }
    }
    
    /**
     * The discriminator and reference columns are required; the reference column must be VARBINARY
     * or VARCHAR, the discriminator VARCHAR. A non-persistent target also needs a BLOB serialized
     * data column. All present columns share one table. For a reference (single) that table is one
     * of the declaring class's tables; for a join table (not single) it must not be.
     */
    private void checkInterfaceKey(MappingInterfaceKey mappingInterfaceKey, MappingRelationship mappingRelationship, boolean single) {
        Column discrCol = mappingInterfaceKey.getDiscriminatorColumn();
        Column refCol = mappingInterfaceKey.getReferenceColumn();
        
        if (discrCol==null) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + ": Discriminator column does not exist in MAP file.");
        }
        if (refCol==null) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + ": Reference column does not exist in MAP file.");
        }
        
        int dbType = refCol.getJdbcType();
        if (dbType!=Types.VARBINARY && dbType!=Types.VARCHAR ){
            throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship to interface of field " + mappingRelationship.getDeclaringField().getName() +  ". " + "Database type of reference column " + refCol.getName() + " is " + getJdbcTypeName(dbType) + ". " +
                    getJdbcTypeName(Types.VARBINARY) + " or " + getJdbcTypeName(Types.VARCHAR) + " is mandatory for interfaces.");
        }
        dbType = discrCol.getJdbcType();
        if (dbType!=Types.VARCHAR) {
            throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship to interface of field " + mappingRelationship.getDeclaringField().getName() +  ". " + "Database type of discriminator column " + discrCol.getName() + " is " + getJdbcTypeName(dbType) + ". " +
                    getJdbcTypeName(Types.VARCHAR) + " is mandatory for interfaces.");
        }
        
        Column serializedDataColumn = mappingInterfaceKey.getSerializedDataColumn();
        
        // single selects the referenced type: the field type for a reference, the element type for
        // a collection. The cast to JDOCollection assumes the caller passes false only for
        // collections.
        Class referencedType = null;
        if (single) {
            referencedType = (Class)mappingRelationship.getJDORelationship().getDeclaringField().getType();
        } else {
            referencedType = (Class)((JDOCollection)mappingRelationship.getJDORelationship()).getElementType();
        }
        // Persistent targets are found through reference and discriminator alone; any other target
        // is stored as serialized data, so the serialized column becomes mandatory.
        boolean isPersistenceCapable = (persistenceCapableClass==null?(persistenceCapableClass= loadClass("javax.jdo.spi.PersistenceCapable")):persistenceCapableClass).isAssignableFrom(referencedType);
        if (!isPersistenceCapable) {
            if (serializedDataColumn==null) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + ": serialized data column does not exist in MAP file.");
            }
            dbType = serializedDataColumn.getJdbcType();
            if (dbType!=Types.BLOB) {
                throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship to interface of field " + mappingRelationship.getDeclaringField().getName() +  ". " + "Database type of serialized data column " + serializedDataColumn.getName() + " is " + getJdbcTypeName(dbType) + ". " +
                        getJdbcTypeName(Types.BLOB) + " is mandatory for interfaces.");
            }
        }
        
        // The serialized data column is optional in this test. When absent, only discriminator and
        // reference must share a table; when present, all three must.
        if (!(discrCol.getTable()==refCol.getTable() && (serializedDataColumn==null ? true:discrCol.getTable() == serializedDataColumn.getTable()) )) {
            throw new JDOFatalUserException("Error in mapping model of class: " +  mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship to interface of field " + mappingRelationship.getDeclaringField().getName() + ". Discriminator column " + discrCol.getName() + " defined on table " +  discrCol.getTable() + " and " +
                    " reference column " + refCol.getName() + " defined on table " + refCol.getTable() + (serializedDataColumn==null?" ":"and serialized data column " + serializedDataColumn.getName() + " defined on table " + serializedDataColumn.getTable()) + " are to be declared on the same table.");
        }
        // Found means the interface columns live on a table that holds the declaring class's
        // primary key.
        Table[] declaringClassTables = getpkFieldTablesArr(mappingRelationship.getDeclaringField().getDeclaringClass());
        boolean found = false;
        for (int i = 0; i<declaringClassTables.length; i++) {
            if (declaringClassTables[i]==discrCol.getTable()) {
                found = true;
                break;
            }
        }
        // A reference's interface columns belong on the declaring class's own table; a
        // collection's belong on a separate join table. Hence found is required in one case and
        // forbidden in the other.
        if (single && !found) {
            throw new JDOFatalUserException("Error in mapping model of declared class: " +  mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship to interface of field " + mappingRelationship.getDeclaringField().getName() + ". Discriminator column " + discrCol.getName() +
                    " and reference column " + refCol.getName() + " defined on table " + discrCol.getTable() + " are not declared on the tables of declared class.");
        }
        if (!single && found) {
            throw new JDOFatalUserException("Error in mapping model of declared class: " +  mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship to interface of field " + mappingRelationship.getDeclaringField().getName() + ". Discriminator column " + discrCol.getName() +
                    " and reference column " + refCol.getName() + " defined on table " + discrCol.getTable() + " must not be declared on the tables of declared class.");
        }
    }
    
    /**
     * The foreign key's primary key columns must be exactly the target class's primary key
     * columns on the key's primary key table. Each column is consumed once, so a duplicate or
     * foreign column fails, and any column left over fails afterwards. Example: target PK columns
     * {A,B} with key columns [A] leaves B; [A,C] fails on C.
     */
    private void checkForeignKey(MappingForeignKey mappingForeignKey, MappingRelationship mappingRelationship, MappingClass targetClass){
        // Both column lists must be non-empty and of equal length before they are compared with
        // the target class's primary key columns.
        Column[] pkCols = mappingForeignKey.getForeignKey().getPrimaryKeyColumns();
        if (pkCols==null || pkCols.length==0) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + ": Primary key columns do not exist.");
        }
        
        Column[] fkCols = mappingForeignKey.getForeignKey().getForeignKeyColumns();
        if (fkCols==null || fkCols.length==0) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + ": Foreign key columns do not exist.");
        }
        if (!(pkCols.length==fkCols.length)) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + ": " + "Number of primary key columns and foreign key columns do not match.");
        }
        MappingField[] targetPKFields = targetClass.getMappingPKFields();
        HashSet targetPKColsSet = new HashSet();
        for (int i = 0;i < targetPKFields.length; i++){
            // getColumns(table) restricts each primary key field to its columns on the foreign
            // key's referenced table. The loop guard tolerates a null result for fields with no
            // column there.
            Column[] targetPKCols = targetPKFields[i].getColumns(mappingForeignKey.getForeignKey().getPrimaryKeyTable());
            for (int j = 0; targetPKCols != null && j < targetPKCols.length; j++) {
                targetPKColsSet.add(targetPKCols[j]);
            }
        }
        for (int i = 0; i < pkCols.length; i++) {
            boolean wasThere = targetPKColsSet.remove(pkCols[i]);
            if (!wasThere) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + ": " + "Primary key column " + pkCols[i].getName() + " of relationship's foreign key and target class's " + targetClass.getName() + " primary key columns do not match." );
            }
        }
        if (!targetPKColsSet.isEmpty()) {
            String elemString = new String();
            for (Iterator iter = targetPKColsSet.iterator(); iter.hasNext();) {
                Column element = (Column)iter.next();
                elemString = elemString + element.getName() + ", ";
            }
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Primary key columns of target class " + targetClass.getName() + " do not match primary key columns declared in mapping relationship of field " + mappingRelationship.getDeclaringField().getName() + " of class " + mappingRelationship.getDeclaringField().getJDOField().getDeclaringClass().getName() + ". " );
        }
    }
    
    /**
     * The target mapping class is looked up only for concrete persistent types; interfaces and
     * non-persistent types leave it null and are expected to use an interface key. A lookup
     * failure is reported as a user error naming the missing target type.
     */
    protected void checkJDOReference(MappingRelationship mappingRelationship){
        MappingModel mappingModel = mappingRelationship.getDeclaringField().getDeclaringClass().getDeclaringModel();
        Object targetType = mappingRelationship.getDeclaringField().getJDOField().getType();
        MappingClass targetMappingClass = null;
        if ((persistenceCapableClass==null?(persistenceCapableClass= loadClass("javax.jdo.spi.PersistenceCapable")):persistenceCapableClass).isAssignableFrom((Class)targetType) && !((Class)targetType).isInterface()) {
            try {
                targetMappingClass =  mappingModel.getMappingClass((Class)targetType, true);
            } catch (JDOFatalInternalException fiexc) {
                String excString = "Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ": " + "Field: " + mappingRelationship.getDeclaringField().getName() + ": Target type " + ((Class)targetType).getName() + " of relationship does not exist in mapping model (MAP file).";
                throw new JDOFatalUserException(excString);
            }
        }
        // A reference must use a single key (join-table=false). A null single key means the MAP
        // file declared a join table, which is rejected.
        MappingKey singleKey = mappingRelationship.getMappingSingleKey();
        if (singleKey != null) {
            if (singleKey instanceof MappingForeignKey) {
                // With SINGLEFOREIGNKEY_OTHERSIDE, the key's primary key columns are compared with
                // the declaring class's primary key; otherwise with the target class's.
                if (singleKey.getKeyType() == MappingKey.SINGLEFOREIGNKEY_OTHERSIDE) {
                    checkForeignKey((MappingForeignKey)singleKey, mappingRelationship, mappingRelationship.getDeclaringField().getDeclaringClass());
                } else {
                    checkForeignKey((MappingForeignKey)singleKey, mappingRelationship, targetMappingClass);
                }
            } else if (singleKey instanceof MappingInterfaceKey) {
                // An interface key on a reference is checked with single=true, so its columns must
                // sit on the declaring class's tables.
                checkInterfaceKey((MappingInterfaceKey)singleKey, mappingRelationship, true);
            }
        } else {
            throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Field " + mappingRelationship.getDeclaringField().getName() + " declares a JDO relationship in JDO file. There has to be an equipollent relationship (with join-table = false) in the MAP file." );
        }
    }
    /**
     * The field's Java type must be tracked. If its tracked class is a tracked Collection, a count
     * column is required, of JDBC type INTEGER, on one of expectedCountColumnTables. Otherwise a
     * count column must not exist.
     */
    protected void checkCollectionCountColumn(MappingRelationship mappingRelationship, Table[] expectedCountColumnTables) {
        mappingRelationship.getJDORelationship();
        Object javaType = mappingRelationship.getDeclaringField().getJDOField().getType();
        Class trackedClass = SAPJDOImplHelper.getTrackedClass((Class)javaType);
        Class trackedCollectionClass = SAPJDOImplHelper.getTrackedClass((collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass));
        if (trackedClass == null) {
            throw new JDOFatalInternalException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Field " +  mappingRelationship.getDeclaringField().getName() + " declares a collection in the JDO file whose Java element type is not tracked by the JDO implementation. Java element type is: " + ((Class)javaType).toString() + ". ");
        }
        int jdbcType;
        Column countCol = mappingRelationship.getCountColumn();
        // Example: a field tracked as a Collection type needs an INTEGER count column on an
        // expected table; a tracked type not assignable to it must not declare one.
        if (trackedCollectionClass.isAssignableFrom(trackedClass) ) {
            if (countCol==null) {
                throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Java field " + mappingRelationship.getDeclaringField().getName() + " is of type Collection. A count column has to be declared in the MAP file in the corresponding mapping relationship of this field. ");
            } else {
                jdbcType = countCol.getJdbcType();
                if (jdbcType!=Types.INTEGER) {
                    throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Field " + mappingRelationship.getDeclaringField().getName() + ": The count column " + countCol.getName() + " declared in the MAP file is not of JDBC type INTEGER. ");
                } else {
                    Table countColTable = countCol.getTable();
                    boolean match = false;
                    for (int i=0; i<expectedCountColumnTables.length; i++) {
                        if (countColTable==expectedCountColumnTables[i]) {
                            match = true;
                            break;
                        }
                    }
                    if (!match) {
                        // Table names are concatenated with no separator, only for the error text.
                        String expTablesString = "";
                        for (int i=0; i<expectedCountColumnTables.length; i++) {
                            expTablesString = expTablesString + expectedCountColumnTables[i].toString();
                        }
                        throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Field " + mappingRelationship.getDeclaringField().getName() + ": The count column " + countCol.getName() + " is declared on table " + countCol.getTable().getName() + ". Should be declared on one of these tables: " + expTablesString);
                    }
                }
            }
            
        } else {
            if (mappingRelationship.getCountColumn()!=null) {
                throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Field " + mappingRelationship.getDeclaringField().getName() + " declares a count column " + countCol.getName() + ". The corresponding Java type is not java.util.Collection. A count column must not be declared. " );
            }
        }
    }

    /**
     * Expected count column tables are the primary key tables of the given class. For a single
     * foreign key collection, checkJDOCollection passes the target class.
     */
    protected void checkCollectionCountColumn(MappingRelationship mappingRelationship, MappingClass classWithRelevantPKs) {
        Table[] expectedCountColumnTables = getpkFieldTablesArr(classWithRelevantPKs);
        checkCollectionCountColumn(mappingRelationship, expectedCountColumnTables);
    }

    /**
     * Accepts only Collection-typed fields. A single foreign key must reference the declaring
     * class's primary key and puts the count column on the target class's tables. A join table
     * needs two keys: either two foreign keys, or one foreign key plus one interface key. Each
     * combination is checked below.
     */
    protected void checkJDOCollection(MappingRelationship mappingRelationship) {
        Object javaType = mappingRelationship.getJDORelationship().getDeclaringField().getType();
        if(!(collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass).isAssignableFrom((Class)javaType) ) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Relationship declared by field " + mappingRelationship.getDeclaringField().getName() + " corresponds to Java field type " + ((Class)javaType).getName() + ". Only java.util.Collection and subtypes are allowed to declare a collection in the JDO file.");
            
        }
        
        MappingModel mappingModel = mappingRelationship.getDeclaringField().getDeclaringClass().getDeclaringModel();
        JDOCollection jdoRelship = ((JDOCollection)mappingRelationship.getJDORelationship());
        Object targetType = jdoRelship.getElementType();
        Class targetTypeClass = (Class)targetType;
        MappingClass targetMappingClass = null;
        if ((persistenceCapableClass==null?(persistenceCapableClass= loadClass("javax.jdo.spi.PersistenceCapable")):persistenceCapableClass).isAssignableFrom(targetTypeClass) && !targetTypeClass.isInterface()) {
            // This lookup reports a missing class by returning null rather than by throwing,
            // unlike the flagged lookup in checkJDOReference.
            targetMappingClass =  mappingModel.getMappingClass((Class)targetType);
            if (targetMappingClass==null){
                String excString = "Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass() + "Field: " + mappingRelationship.getDeclaringField().getName() + ((Class)mappingRelationship.getDeclaringField().getJDOField().getType()).getName() + ": Target type " + targetTypeClass.getName() + " of relationship does not exist in mapping model.";
                throw new JDOFatalUserException(excString);
            }
        }
        MappingKey singleKey = mappingRelationship.getMappingSingleKey();
        if (singleKey != null) {
            if (singleKey instanceof MappingForeignKey) {
                // The single key must reference the declaring class's primary key, and the count
                // column must sit on one of the target class's primary key tables.
                checkForeignKey((MappingForeignKey)singleKey, mappingRelationship, mappingRelationship.getDeclaringField().getDeclaringClass());
                checkCollectionCountColumn(mappingRelationship, targetMappingClass);
            } else if (singleKey instanceof MappingInterfaceKey) {
                // A collection cannot be mapped through a single interface key; interface targets
                // of a collection must use a join table.
                throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + " at field " + mappingRelationship.getDeclaringField().getName()+ ". declared as collection in JDO file. Cannot be mapped to a relationship with join-table=false in the MAP file. ");
            }
        } else {
            // Join-table path: anything but exactly two keys fails before the key kinds are
            // inspected.
            MappingKey[] doubleKeys = mappingRelationship.getMappingDoubleKeys();
            if (doubleKeys==null || doubleKeys.length!=2) {
                throw new JDOFatalUserException("Error in mapping model of declared class: " +  mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + " declares join-table as true. Therefore two foreign keys are mandatory.");
            }
            // Two foreign keys: they must be different parts. PART1 is checked against the
            // declaring class and fixes the count column on the join table; PART2 is checked
            // against the target class. Both must use the same join table, which must not be a
            // primary key table of either class. Their foreign key columns must not overlap.
            if (doubleKeys[0] instanceof MappingForeignKey && doubleKeys[1] instanceof MappingForeignKey ) {
                MappingForeignKey oneMappingForeignKey = (MappingForeignKey)doubleKeys[0];
                MappingForeignKey otherMappingForeignKey = (MappingForeignKey)doubleKeys[1];
                oneMappingForeignKey.getForeignKey().getPrimaryKeyColumns();
                oneMappingForeignKey.getForeignKey().getForeignKeyColumns();
                otherMappingForeignKey.getForeignKey().getPrimaryKeyColumns();
                otherMappingForeignKey.getForeignKey().getForeignKeyColumns();
                int oneKeyType = oneMappingForeignKey.getKeyType();
                int otherKeyType = otherMappingForeignKey.getKeyType();

                // Two keys of the same part type would leave one side of the join unmapped.
                // Example: PART1 and PART1 fails here.
                if (oneKeyType==otherKeyType) {
                    throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship to interface of field " + mappingRelationship.getDeclaringField().getName() +  ": " 
                            + "Double foreign keys have to be declared in two distinct parts."
                            );
                }
                
                // key type 3 refers to the declaring class, key type 4 to the target class
                if (oneKeyType == MappingKey.DOUBLEFOREIGNKEY_PART1) {
                    checkForeignKey(oneMappingForeignKey, mappingRelationship, mappingRelationship.getDeclaringField().getDeclaringClass());
                    Table[] tables = new Table[1];
                    tables[0] = oneMappingForeignKey.getForeignKey().getForeignKeyTable();
                    checkCollectionCountColumn (mappingRelationship, tables);
                } else if (oneKeyType == MappingKey.DOUBLEFOREIGNKEY_PART2) {
                    checkForeignKey(oneMappingForeignKey, mappingRelationship, targetMappingClass);
                }
                if (otherKeyType == MappingKey.DOUBLEFOREIGNKEY_PART1) {
                    Table[] tables = new Table[1];
                    tables[0] = oneMappingForeignKey.getForeignKey().getForeignKeyTable();
                    checkCollectionCountColumn (mappingRelationship, tables);
                    checkForeignKey(otherMappingForeignKey, mappingRelationship, mappingRelationship.getDeclaringField().getDeclaringClass());
                } else if (otherKeyType == MappingKey.DOUBLEFOREIGNKEY_PART2) {
                    checkForeignKey(otherMappingForeignKey, mappingRelationship, targetMappingClass);
                }
                // Both parts must name the same foreign key table, the join table, so each row
                // links one source to one target.
                if (oneMappingForeignKey.getForeignKey().getForeignKeyTable() != otherMappingForeignKey.getForeignKey().getForeignKeyTable()) {
                    throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship to interface of field " + mappingRelationship.getDeclaringField().getName() +  "" 
                            + " declares join-table=true, but double foreign key parts do not declare the same foreign key table: " 
                            + "Foreign key " + oneMappingForeignKey.getForeignKey().getName() + " declares table: " +  oneMappingForeignKey.getForeignKey().getForeignKeyTable().getName()  
                            + ", foreign key " + otherMappingForeignKey.getForeignKey().getName() + " declares table: " + otherMappingForeignKey.getForeignKey().getForeignKeyTable().getName() + ". "
                            );
                }
                // The join table must not be one of the target class's primary key tables; the
                // next loop applies the same rule to the source class.
                Table[] targetTables = getpkFieldTablesArr(targetMappingClass);
                for (int i=0; i<targetTables.length; i++)  {
                    if (targetTables[i]==oneMappingForeignKey.getForeignKey().getForeignKeyTable()) {
                        throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() +  ": " 
                                + "Foreign key table of m:n relationship must be different from the ones of source class" 
                                + "Foreign key table of m:n relationship is " + oneMappingForeignKey.getForeignKey().getForeignKeyTable() + ". "  + "This matches relationship's target class " +  targetMappingClass.getName() + " tables. "
                                );
                    }
                }
                Table[] sourceTables = getpkFieldTablesArr(mappingRelationship.getDeclaringField().getDeclaringClass());
                for (int i=0; i<sourceTables.length; i++)  {
                    if (sourceTables[i]==oneMappingForeignKey.getForeignKey().getForeignKeyTable()) {
                        throw new JDOFatalUserException("Error in mapping model of class: " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship of field " + mappingRelationship.getDeclaringField().getName()
                                + "Foreign key table of m:n relationship must be different from the ones of source class" 
                                + "Foreign key table of m:n relationship is " + oneMappingForeignKey.getForeignKey().getForeignKeyTable() + ". "  + "This matches one of relationship's source class " +  targetMappingClass.getName() + "tables. "
                                );
                    }
                }                
                // Column sets must be disjoint. Example: one part uses [J.A, J.B] and the other
                // [J.B, J.C]; removing J.B from the other set succeeds, so J.B is reported as
                // overlapping.
                Column[] oneFKColsArr = oneMappingForeignKey.getForeignKey().getForeignKeyColumns();
                Column[] otherFKColsArr = otherMappingForeignKey.getForeignKey().getForeignKeyColumns();
                HashSet otherFKColsSet = new HashSet();
                for (int i=0; i < otherFKColsArr.length; i++) {
                    otherFKColsSet.add(otherFKColsArr[i]);
                }
                for (int i=0; i < oneFKColsArr.length; i++) {
                    boolean overlapping = otherFKColsSet.remove(oneFKColsArr[i]);
                    if (overlapping) {
                        throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". " + "Relationship of field " + mappingRelationship.getDeclaringField().getName() + ": " + "Overlapping foreign key column " + oneFKColsArr[i].getName() + " of relationship's double foreign key columns used by both parts of double foreign key. ");
                    }
                }
            } else if ( (doubleKeys[0] instanceof MappingForeignKey && doubleKeys[1] instanceof MappingInterfaceKey) || (doubleKeys[0] instanceof MappingInterfaceKey && doubleKeys[1] instanceof MappingForeignKey)) {
                // Mixed keys can come in either order; both orders are normalized so the foreign
                // key always points to the declaring class and the interface key describes the
                // target.
                MappingForeignKey oneMappingForeignKey = null;
                MappingInterfaceKey oneMappingInterfaceKey = null;
                if (doubleKeys[0] instanceof MappingForeignKey) {
                    oneMappingForeignKey = (MappingForeignKey)doubleKeys[0];
                    oneMappingInterfaceKey = (MappingInterfaceKey)doubleKeys[1];
                } else {
                    oneMappingForeignKey = (MappingForeignKey)doubleKeys[1];
                    oneMappingInterfaceKey = (MappingInterfaceKey)doubleKeys[0];
                }
                checkForeignKey(oneMappingForeignKey, mappingRelationship, mappingRelationship.getDeclaringField().getDeclaringClass());
                // single=false forbids the interface columns on the declaring class's tables, and
                // the count column is required on the foreign key's join table.
                checkInterfaceKey(oneMappingInterfaceKey, mappingRelationship, false);
                checkCollectionCountColumn(mappingRelationship, new Table[]{oneMappingForeignKey.getForeignKey().getForeignKeyTable()});
                // The discriminator, reference and (if present) serialized data columns must all
                // be on the foreign key's join table; each column is tested separately so the
                // message names the one out of place.
                if (!(oneMappingForeignKey.getForeignKey().getForeignKeyTable() == oneMappingInterfaceKey.getDiscriminatorColumn().getTable())) {
                    throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Foreign key columns, discriminator and reference columns of double foreign key of relationship " + mappingRelationship.getDeclaringField().getName() + " of class " + mappingRelationship.getDeclaringField().getJDOField().getDeclaringClass().getName() + " have to be declared in the same table. " + "Foreign key table is: " + oneMappingForeignKey.getForeignKey().getForeignKeyTable() + ". Discriminator column's table is: " + oneMappingInterfaceKey.getDiscriminatorColumn().getTable());            
                }
                if (!(oneMappingForeignKey.getForeignKey().getForeignKeyTable() == oneMappingInterfaceKey.getReferenceColumn().getTable() )) {
                    throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Foreign key columns, discriminator and reference columns of double foreign key of relationship " + mappingRelationship.getDeclaringField().getName() + " of class " + mappingRelationship.getDeclaringField().getJDOField().getDeclaringClass().getName() + " have to be declared in the same table. " + "Foreign key table is: " + oneMappingForeignKey.getForeignKey().getForeignKeyTable() + ". Reference column's table is: " +  oneMappingInterfaceKey.getReferenceColumn().getTable() + ". ");            
                }
                if (!(oneMappingInterfaceKey.getSerializedDataColumn()==null ? true:oneMappingForeignKey.getForeignKey().getForeignKeyTable() == oneMappingInterfaceKey.getSerializedDataColumn().getTable()) ) {
                    throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Foreign key columns, discriminator, reference columns and serialized data column of double foreign key of relationship " + mappingRelationship.getDeclaringField().getName() + " of class " + mappingRelationship.getDeclaringField().getJDOField().getDeclaringClass().getName() + " have to be declared in the same table. " + "Foreign key table is: " + oneMappingForeignKey.getForeignKey().getForeignKeyTable() + ". Serialized data column's table is: " +  oneMappingInterfaceKey.getSerializedDataColumn().getTable() + ". ");            
                }
            } else{
                // Every other pair, such as two interface keys, is rejected.
                throw new JDOFatalUserException("Error in mapping model of class " + mappingRelationship.getDeclaringField().getDeclaringClass().getName() + ". Field " + mappingRelationship.getDeclaringField().getName() + " of class " + mappingRelationship.getDeclaringField().getJDOField().getDeclaringClass().getName() + " has to declare 2 foreign key parts: either 2 foreign keys or one foreign key and a interface key." );
            }
        }
    }
    
    public void visitMappingRelationshipPost(MappingRelationship mappingRelationship) throws Exception {
    }

    /**
     * A foreign key with no columns at all is a user error. One side empty, or the two column
     * counts differing, is reported as an internal model error. Example: 2 primary key columns
     * with 1 foreign key column fails as internal.
     */
    public void visitMappingForeignKeyPre(MappingForeignKey mappingForeignKey) throws Exception {
        if (!_checkRelationships) return;
        ForeignKey foreignKey = mappingForeignKey.getForeignKey();
        Column[] pkColumns = foreignKey.getPrimaryKeyColumns();
        Column[] fkColumns = foreignKey.getForeignKeyColumns();
        if ( (pkColumns.length == 0) && (fkColumns.length == 0) ) {
                throw new JDOFatalUserException("Error in mapping model of class " + mappingForeignKey.getDeclaringRelationship().getDeclaringField().getDeclaringClass().getName() + ". Field: "  + mappingForeignKey.getDeclaringRelationship().getDeclaringField() + ": " + "No primary key columns and foreign key columns declared for mapping foreign key.");
        }
        if (  (pkColumns.length==0) || (fkColumns.length==0) || (pkColumns.length!=fkColumns.length) ) {
            throw new JDOFatalInternalException("Error in mapping model of class " + mappingForeignKey.getDeclaringRelationship().getDeclaringField().getDeclaringClass().getName() + ". Field: "  + mappingForeignKey.getDeclaringRelationship().getDeclaringField() + ". " + "ASSERT: internal model error for " + mappingForeignKey);
        }
    }


    public void visitMappingForeignKeyPost(MappingForeignKey mappingForeignKey) throws Exception {
    }

    /**
     * Reference and discriminator columns are required; a target that is not persistence-capable
     * also needs a serialized data column. Any relationship that is not a JDOReference is treated
     * as a JDOCollection when the referenced type is taken.
     */
    public void visitMappingInterfaceKeyPre(MappingInterfaceKey mappingInterfaceKey) throws Exception {
        if (!_checkRelationships) return;
        if (mappingInterfaceKey.getReferenceColumn()==null) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingInterfaceKey.getDeclaringRelationship().getDeclaringField().getDeclaringClass().getName() + ". Field: "  + mappingInterfaceKey.getDeclaringRelationship().getDeclaringField() + ": " + "No reference column declared for mapping interface key.");
        }
        if (mappingInterfaceKey.getDiscriminatorColumn()==null) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingInterfaceKey.getDeclaringRelationship().getDeclaringField().getDeclaringClass().getName() + ". Field: "  + mappingInterfaceKey.getDeclaringRelationship().getDeclaringField() + ": " + "No discriminator column declared for mapping interface key.");
        }
        JDORelationship jdoRelationship = mappingInterfaceKey.getDeclaringRelationship().getJDORelationship();
        Class referencedType = null;
        if (jdoRelationship instanceof JDOReference) {
            referencedType = (Class)((JDOReference)jdoRelationship).getDeclaringField().getType();
        } else {
            referencedType = (Class)((JDOCollection)jdoRelationship).getElementType();
        }
        boolean isPersistenceCapable = (persistenceCapableClass==null?(persistenceCapableClass= loadClass("javax.jdo.spi.PersistenceCapable")):persistenceCapableClass).isAssignableFrom(referencedType);
        if (!isPersistenceCapable && mappingInterfaceKey.getSerializedDataColumn()==null) {
            throw new JDOFatalUserException("Error in mapping model of class " + mappingInterfaceKey.getDeclaringRelationship().getDeclaringField().getDeclaringClass().getName() + ". Field: "  + mappingInterfaceKey.getDeclaringRelationship().getDeclaringField() + ": " + "No serialized data column declared for mapping interface key.");
        }
    }

    public void visitMappingInterfaceKeyPost(MappingInterfaceKey mappingInterfaceKey) throws Exception {
    }


    /**
     * Turns a JDBC type code into a name for messages. An unrecognized code gives a quoted
     * placeholder, so building the error text never throws its own exception.
     */
    private String getJdbcTypeName(int jdbcType) {
        String result = null;
        try {
            result = JDBCHelper.getJdbcTypeName(jdbcType);
        } catch (JDBCHelper.InvalidJdbcType e) {
            result = "\"unknown JDBC type\"";
        }
        return result;
    }
    
    // Resolves a class by name for the lazily cached class references above.
    static Class loadClass(String className){
        try {
            return Class.forName(className);
        } catch(java.lang.ClassNotFoundException e) {
            // ClassNotFoundException is checked, so it is rethrown as NoClassDefFoundError, an
            // unchecked Error, which lets the inline cache expressions call loadClass without a
            // try block.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
