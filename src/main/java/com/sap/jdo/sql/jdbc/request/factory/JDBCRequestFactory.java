package com.sap.jdo.sql.jdbc.request.factory;

import com.sap.jdo.SAPJDOImplHelper;
import com.sap.jdo.common.model.jdo.util.TypeSupport;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.model.jdo.JDOArray;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOCollection;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOMap;
import com.sap.jdo.model.jdo.JDOReference;
import com.sap.jdo.model.jdo.JDORelationship;
import com.sap.jdo.model.jdo.NullValueTreatment;
import com.sap.jdo.query.QueryTree;
import com.sap.jdo.sql.Request;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.ForeignKey;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.jdbc.JDBCHelper;
import com.sap.jdo.sql.jdbc.JDBCQueryRequest;
import com.sap.jdo.sql.jdbc.QueryParameterEvaluator;
import com.sap.jdo.sql.jdbc.SQLQueryTreeWalker;
import com.sap.jdo.sql.jdbc.TableStringGenerator;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDeleteRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDiscriminatorRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDummyDiscriminatorRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCExistenceRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCExtendedExtentRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCExtentRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCFetchRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCInsertRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCUpdateRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCUpdateVerifyRequest;
import com.sap.jdo.sql.jdbc.request.basic.JDBCVerifyRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleDeleteRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKDeleteRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKInsertRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleFKUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceDeleteRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceDeleteSerDataRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceInsertRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCDoubleInterfaceUpdateSerDataRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSimpleSingleFKRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSimpleSingleFKUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleFKRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleFKUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleInterfaceRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleInterfaceUpdateRequest;
import com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleUpdateRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingDiscriminator;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingInterfaceKey;
import com.sap.jdo.sql.mapping.MappingKey;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.impl.MappingModelImpl;
import com.sap.sql.tree.QuerySpecification;
import com.sap.sql.tree.SearchCondition;
import com.sap.sql.tree.SelectStatement;
import com.sap.sql.tree.SelectSublist;
import com.sap.sql.tree.SortSpecification;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.Query;

/**
 * The JDBCRequestFactory class generates and caches runtime JDBC Requests
 * without parameters.
 *
 */
public class JDBCRequestFactory extends JDBCRequestCloneCache {
    private static final Location LOCATION = Location.getLocation(JDBCRequestFactory.class);

    /**
     * A shared zero-length array passed to toArray so a typed MappingField[] comes back.
     */
    private static final MappingField[] __initialMappingFieldArray = new MappingField[0];

    /**
     * Marks "no field" (the whole default fetch group) as a fieldNum, and an empty slot in the
     * parameter maps.
     */
    static final int UNDEFINED = -1;
    
    private static final HashMap _instances = new HashMap();
    
    private final transient MappingModel  _mm;

    private Properties _properties;

    private JDBCRequestFactory(Properties properties) {
        final String METHOD = "<init>(Properties properties)";
        if (LOCATION.bePath()) {
            LOCATION.entering(METHOD, new Object[]{properties});
        }
        
        _properties = properties;
        // The mapping model is resolved once per Properties key.
        _mm = MappingModelImpl.getRuntimeMappingModelImpl(properties);

        if (LOCATION.bePath()) {
            LOCATION.exiting();
        }
    }

    /**
     * Properties inherits equals and hashCode from Hashtable. Two Properties objects with the same
     * entries therefore share one factory, and a Properties object changed after it became a key
     * is no longer found under it. This class never removes entries.
     */
    public static synchronized JDBCRequestFactory getInstance(Properties properties) {
        JDBCRequestFactory instance = (JDBCRequestFactory)_instances.get(properties);
        
        if (instance == null) {
            instance = new JDBCRequestFactory(properties);
            _instances.put(properties, instance);
        }
        
        return instance;
    }

    /**
     * Builds one INSERT per class table. Each table binds its discriminator column first, only if
     * stored in that table, then the columns of the fields getMappingFieldsForceInplace returns
     * for it. A table with a discriminator and two field columns gives INSERT INTO t (D, A, B)
     * VALUES (?, ?, ?), with D as parameter 1.
     */
    protected Request getInsertRequestImpl(MappingClass mappingClass) {
        final String METHOD = "getInsertRequestImpl(MappingClass mappingClass)";
        MappingDiscriminator mappingDiscriminator;
        try
        {
            // A failure is traced before it is rethrown, so it reaches the log even if a caller
            // swallows it.
            mappingDiscriminator = mappingClass.getMappingDiscriminator();
        } catch (RuntimeException ex) {
            LOCATION.traceThrowableT(0, ex.getMessage(), ex);
            throw ex;
        }
        Table []tables = mappingClass.getTables();

        StringBuffer[] insertStrings = new StringBuffer[tables.length];

        for (int i = 0; i< tables.length; i++) {
            insertStrings[i] = new StringBuffer();
        }

        int[][] provideFields = new int[tables.length][];

        Object[][] JDBCMaps = new Object[tables.length][];

        int[][] jdbcTypes = new int[tables.length][];

        for (int i = 0; i< tables.length; i++) {
            Table table = tables[i];

            ArrayList parameterIndexMap = new ArrayList();
            if (mappingDiscriminator != null) {
                addDiscriminatorToIndexMap(mappingDiscriminator, table, parameterIndexMap);
            }

            // retrieves only those fields where inplace=true or static
            MappingField[] mappingFields 
                    = mappingClass.getMappingFieldsForceInplace(table);

            addColumnsToIndexMap(mappingFields, table, parameterIndexMap);

            int numberOfParameters = parameterIndexMap.size();

            insertStrings[i] = new StringBuffer("INSERT INTO ");
            JDBCHelper.appendTable(insertStrings[i], table);
            insertStrings[i].append(" (");
            appendColumns(insertStrings[i], ", ", parameterIndexMap, 0, numberOfParameters);
            insertStrings[i].append(") VALUES (");
            appendColumns(insertStrings[i], ", ", null, 0, numberOfParameters);
            insertStrings[i].append(')');

            // provideFields uses the same field list as the INSERT columns. The map covers PK and
            // non-PK fields and starts at offset 1 because JDBC parameters are 1-based.
            provideFields[i] = initAndComputeFieldNumberArray(mappingFields);
            JDBCMaps[i] = initMap(mappingClass);

            // inplace
            computeMap(JDBCMaps[i], mappingFields, parameterIndexMap, table, 1, true, true);
            jdbcTypes[i] = computeJDBCTypes(parameterIndexMap);
        }
        
        MappingField[] mappingRelationshipFields 
          = mappingClass.getMappingRelationshipFields();
        // The forced-inplace view here matches getMappingFieldsForceInplace above and
        // computeObjectFieldTypes(mappingClass, true) below. All three decide which relationships
        // are written inplace.
        mappingRelationshipFields = filterRelationshipFields(mappingRelationshipFields, true, true, true);
        int[] relationshipFields = initAndComputeFieldNumberArray(mappingRelationshipFields);

        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        // Sized to inherited plus declared managed fields, because nullValueTreatment is indexed
        // by JDO field number.
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        Request request = new JDBCInsertRequest(
                mappingClass,
                stringBufferArrayToStringArray(insertStrings),
                objectArrayArrayToIntArrayArray(JDBCMaps, UNDEFINED),
                objectArrayArrayToIntArrayArrayArray(JDBCMaps),
                provideFields,
                relationshipFields,
                computeObjectFieldTypes(mappingClass, true),
                jdbcTypes,
                nullValueTreatment,
                defaultValues,
                mappingDiscriminator != null);
        trace(METHOD, request, mappingClass);
        return request;
    }

    private Object[] initDefaultValuesAndTreatments(
        MappingField[] mappingFields,
        byte[] nullValueTreatment)
    {
        Object[] defaultValues = null;
        boolean defaultValue = false;
        boolean nonNullDefaultValue = false;

        for (int i = 0; i < mappingFields.length; i++) {
            JDOField jdoField = mappingFields[i].getJDOField();
            int fieldNum = jdoField.getFieldNumber();
            // nullValueTreatment is indexed by JDO field number. Slots of fields not in
            // mappingFields keep 0.
            nullValueTreatment[fieldNum] = (byte)jdoField.getNullValueTreatment();
            if( nullValueTreatment[fieldNum] == NullValueTreatment.DEFAULT) {
                defaultValue = true;
            }
            // defaultValue stays true once set. From the first field with treatment 2 onward,
            // every later field in mappingFields order also records the default of its first
            // column.
            if( defaultValue ) {
                if( defaultValues == null ) {
                    defaultValues = new Object[nullValueTreatment.length];
                }
                Column[] columns = mappingFields[i].getColumns();
                if( columns == null || columns.length == 0 ) {
                    defaultValues[fieldNum] = null;
                }
                else
                {
                    defaultValues[fieldNum] = columns[0].getDefault();
                    if( !nonNullDefaultValue && defaultValues[fieldNum] != null){
                        nonNullDefaultValue = true;
                    }
                }
            }
        }
        // Returns null when no field has treatment 2 or when every recorded default is null. For
        // example, one field with treatment 2 whose column default is null gives null.
        return defaultValue && nonNullDefaultValue ? defaultValues : null;
    }

    /**
     * fieldNum UNDEFINED updates the non-PK DFG inplace fields of every DFG table. A single field
     * updates the table of its first column. A non-inplace relationship field selects no table at
     * all, and only its relationship entry is built. Each statement reads UPDATE t SET a = ?, b =
     * ? WHERE pk = ?, with SET parameters before PK parameters.
     */
    protected Request getUpdateRequestImpl(
        MappingClass mappingClass,
        int fieldNum) {
        final String METHOD =
            "getUpdateRequestImpl(MappingClass mappingClass, int fieldNum)";
        // retrieve the mapping field
        MappingField mappingField = 
          (fieldNum != UNDEFINED) ? mappingClass.getField(fieldNum) : null;
        
        // retrieve the tables that must be updated
        Table []tables = new Table[0];
        if(mappingField == null) {
            tables = filterTablesWithoutSetFields(mappingClass, mappingClass.getDFGTables());
        }
        else {
            MappingRelationship mr = mappingField.getMappingRelationship();
            if( mr == null || mr.isInPlace(false) ){
                tables = new Table[] { mappingField.getColumns()[0].getTable() };
            }
        }

        StringBuffer[] updateStrings = new StringBuffer[tables.length];

        for (int t = 0; t< tables.length; t++) {
            updateStrings[t] = new StringBuffer();
        }

        int[][] provideFields = new int[tables.length][];

        Object[][] JDBCMaps = new Object[tables.length][];
        
        int[][] jdbcTypes = new int[tables.length][];

        for (int i = 0; i< tables.length; i++) {
            Table table = tables[i];
            ArrayList parameterIndexMap = new ArrayList();

            // retrieve the declared fields of the javaclass for the DFG
            MappingField[] mappingNonPKDFGFieldsInplaceForTable = null;
            if(mappingField == null) {
                mappingNonPKDFGFieldsInplaceForTable = 
                        mappingClass.getMappingNonPKDFGFieldsInplace(table);

            }
            else {
                mappingNonPKDFGFieldsInplaceForTable = 
                        new MappingField[] { mappingField };
            }
            addColumnsToIndexMap(mappingNonPKDFGFieldsInplaceForTable, table, parameterIndexMap);
                                    
            int numberOfSetClauseParameters = parameterIndexMap.size();
  
            // and the primary key fields
            MappingField[] mappingPKFields = 
                mappingClass.getMappingPKFields();
            
            addColumnsToIndexMap(mappingPKFields, table, parameterIndexMap);

            int numberOfParameters = parameterIndexMap.size();;

            // A table with no SET columns would get no statement; such DFG tables are left out
            // above, so the per-table arrays stay in step with the statements.
            if (numberOfSetClauseParameters > 0) {
                updateStrings[i].append("UPDATE ");
                JDBCHelper.appendTable(updateStrings[i], table);
                updateStrings[i].append(" SET ");
                appendColumns(updateStrings[i], ", ", null, " = ?", parameterIndexMap, 0, numberOfSetClauseParameters);
                updateStrings[i].append(" WHERE ");
                appendColumns(updateStrings[i], " AND ", null, " = ?", parameterIndexMap, numberOfSetClauseParameters, numberOfParameters);
            }

            provideFields[i] = initAndComputeFieldNumberArray(mappingNonPKDFGFieldsInplaceForTable);
            JDBCMaps[i] = initMap(mappingClass);
            // Both maps use offset 1 on the full list. The PK fields land after the SET columns
            // because indexOf counts them: two SET columns and one PK column make the PK parameter
            // 3.
            computeMap(JDBCMaps[i], mappingPKFields, parameterIndexMap, table, 1, true, false);
            
            // inplace
            computeMap(JDBCMaps[i], mappingNonPKDFGFieldsInplaceForTable, parameterIndexMap, table, 1, false, true);

            jdbcTypes[i] = computeJDBCTypes(parameterIndexMap);
        }

        MappingField[] mappingRelationshipFields;
        if( mappingField == null ) {
            mappingRelationshipFields = mappingClass.getMappingNonPKDFGRelationshipFields();
        }
        else if(mappingField.getMappingRelationship() != null) {
            mappingRelationshipFields = new MappingField[] { mappingField };
        }
        else {
            mappingRelationshipFields = new MappingField[0];
        }
        // Only updatable relationships are kept, and among them only those not inplace without
        // forcing.
        mappingRelationshipFields = filterRelationshipFields(mappingRelationshipFields, true, true, false);
        int[] relationshipFields = initAndComputeFieldNumberArray(mappingRelationshipFields);

        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        Request request = new JDBCUpdateRequest(
                mappingClass, 
                fieldNum,
                stringBufferArrayToStringArray(updateStrings),
                objectArrayArrayToIntArrayArray(JDBCMaps, UNDEFINED),
                objectArrayArrayToIntArrayArrayArray(JDBCMaps),
                provideFields,
                relationshipFields,
                computeObjectFieldTypes(mappingClass, false),
                jdbcTypes,
                nullValueTreatment,
                defaultValues);
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }

    /**
     * Works like the plain update, except that the WHERE clause also checks the discriminator on
     * the first table and the current values of comparable fields. SET and WHERE get separate
     * maps, and their provided-field lists are passed to the request.
     */
    protected Request getUpdateVerifyRequestImpl(
        MappingClass mappingClass,
        int fieldNum) {
        final String METHOD =
            "getUpdateVerifyRequestImpl(MappingClass mappingClass, int fieldNum)";
        // retrieve the mapping field
        MappingField mappingField = 
          (fieldNum != UNDEFINED) ? mappingClass.getField(fieldNum) : null;
        MappingDiscriminator mappingDiscriminator = mappingClass.getMappingDiscriminator();
        int discriminatorParameterIndex = 0;
        
        // retrieve the tables that must be updated
        Table []tables = new Table[0];
        if(mappingField == null) {
            tables = filterTablesWithoutSetFields(mappingClass, mappingClass.getDFGTables());
        }
        else {
            MappingRelationship mr = mappingField.getMappingRelationship();
            if( mr == null || mr.isInPlace(false) ){
                tables = new Table[] { mappingField.getColumns()[0].getTable() };
            }
        }

        StringBuffer[] updateStrings = new StringBuffer[tables.length];

        for (int t = 0; t< tables.length; t++) {
            updateStrings[t] = new StringBuffer();
        }

        int[][] provideFieldsSetClause = new int[tables.length][];
        int[][] provideFieldsWhereClause = new int[tables.length][];
        
        Object[][] JDBCMapsSetClause = new Object[tables.length][];
        Object[][] JDBCMapsWhereClause = new Object[tables.length][];
        
        int[][] jdbcTypes = new int[tables.length][];

        for (int i = 0; i< tables.length; i++) {
            Table table = tables[i];
            ArrayList parameterIndexMap = new ArrayList();

            // retrieve the declared fields of the javaclass for the DFG
            MappingField[] mappingNonPKDFGFieldsInplaceForTable = null;
            if(mappingField == null) {
                // these fields are for set clause
                mappingNonPKDFGFieldsInplaceForTable = 
                        mappingClass.getMappingNonPKDFGFieldsInplace(table);
            }
            else {
                // these fields are for set clause                
                mappingNonPKDFGFieldsInplaceForTable = 
                        new MappingField[] { mappingField };
            }

            // begin set clause
            // include the fields of the table for the set clause, i.e. only the selected field or set of declared fields
            addColumnsToIndexMap(mappingNonPKDFGFieldsInplaceForTable, table, parameterIndexMap);
            int numberOfSetClauseParameters = parameterIndexMap.size();
            // end set clause            

            // begin where clause
            // if a discriminator exists add its column
            if( i == 0 && mappingDiscriminator != null && getMappingDiscriminatorColumn(mappingDiscriminator).getTable() == table ) {
                addDiscriminatorToIndexMap(mappingDiscriminator, parameterIndexMap);
                // The discriminator is appended after the SET columns, so its 1-based parameter
                // position equals the list size just after adding it; with three SET columns it is
                // parameter 4. Only the first table's statement carries it. When there is no
                // discriminator, or the first table does not hold it, discriminatorParameterIndex
                // stays 0 and nothing is checked.
                discriminatorParameterIndex = parameterIndexMap.size();
            }

            // include the column for the primary key fields of the class
            MappingField[] mappingPKFields = 
                mappingClass.getMappingPKFields();            
            addColumnsToIndexMap(mappingPKFields, table, parameterIndexMap);            
            
            // include the fields of the table for the where clause            
            // include all non pk columns whose JDBC type is comparable
            MappingField[] mappingNonPkDFGNonCollectionFieldsInplace 
                            = filterNonComparableFields(
                                    mappingNonPKDFGFieldsInplaceForTable);
            // These columns come from getColumns() with no table filter and land in the WHERE
            // clause as col = ?. The update therefore hits a row only if every such column still
            // equals its bound value.
            addColumnsToIndexMap(mappingNonPkDFGNonCollectionFieldsInplace, parameterIndexMap);            
            // end where clause
            
            int numberOfParameters = parameterIndexMap.size();

            // create the update SQL statement
            if (numberOfSetClauseParameters > 0) {
                updateStrings[i].append("UPDATE ");
                JDBCHelper.appendTable(updateStrings[i], table);
                updateStrings[i].append(" SET ");
                appendColumns(updateStrings[i], ", ", null, " = ?", parameterIndexMap, 0, numberOfSetClauseParameters);
                updateStrings[i].append(" WHERE ");
                appendColumns(updateStrings[i], " AND ", null, " = ?", parameterIndexMap, numberOfSetClauseParameters, numberOfParameters);
            }
            
            // create the mapping information for the statements
            provideFieldsSetClause[i] = initAndComputeFieldNumberArray(mappingNonPKDFGFieldsInplaceForTable);
            // Only comparable fields supply WHERE values. Fields whose first column has a
            // non-comparable JDBC type are only written, never compared.
            provideFieldsWhereClause[i] = initAndComputeFieldNumberArray(mappingNonPkDFGNonCollectionFieldsInplace);

            // Set Clause
            JDBCMapsSetClause[i] = initMap(mappingClass);            
            // The SET map is computed on the SET slice with offset 1. The WHERE maps are computed
            // on the rest of the list with offset 1 + numberOfSetClauseParameters, so parameter
            // positions continue across both clauses. That rest of the list includes the
            // discriminator when present. Example: two SET columns, a discriminator and one PK
            // column put the PK at slice index 1, which is parameter 1 + 2 + 1 = 4.
            computeMap(JDBCMapsSetClause[i], 
                       mappingNonPKDFGFieldsInplaceForTable, 
                       parameterIndexMap.subList(0, numberOfSetClauseParameters), 
                       table, 
                       1, 
                       false, 
                       true);

            // Where Clause 
            JDBCMapsWhereClause[i] = initMap(mappingClass);            
            // the primary key fields
            computeMap(JDBCMapsWhereClause[i], mappingPKFields, 
                       parameterIndexMap.subList(numberOfSetClauseParameters, numberOfParameters), 
                       table, 
                       1+numberOfSetClauseParameters, 
                       true, 
                       false);
            // the non primary key fields
            computeMap(JDBCMapsWhereClause[i], 
                       mappingNonPkDFGNonCollectionFieldsInplace,           
                       parameterIndexMap.subList(numberOfSetClauseParameters, numberOfParameters), 
                       table, 
                       1+numberOfSetClauseParameters, 
                       false, 
                       true);   
            
            jdbcTypes[i] = computeJDBCTypes(parameterIndexMap);
        }

        MappingField[] mappingRelationshipFields;
        if( mappingField == null ) {
            mappingRelationshipFields = mappingClass.getMappingNonPKDFGRelationshipFields();
        }
        else if(mappingField.getMappingRelationship() != null) {
            mappingRelationshipFields = new MappingField[] { mappingField };
        }
        else {
            mappingRelationshipFields = new MappingField[0];
        }
        mappingRelationshipFields = filterRelationshipFields(mappingRelationshipFields, true, true, false);
        int[] relationshipFields = initAndComputeFieldNumberArray(mappingRelationshipFields);

        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        Request request = new JDBCUpdateVerifyRequest(
                mappingClass, 
                fieldNum,

                stringBufferArrayToStringArray(updateStrings),

                objectArrayArrayToIntArrayArray(JDBCMapsSetClause, UNDEFINED),
                objectArrayArrayToIntArrayArrayArray(JDBCMapsSetClause),
                provideFieldsSetClause,
                
                objectArrayArrayToIntArrayArray(JDBCMapsWhereClause, UNDEFINED),
                objectArrayArrayToIntArrayArrayArray(JDBCMapsWhereClause),
                provideFieldsWhereClause,
                relationshipFields,
                computeObjectFieldTypes(mappingClass, false),
                jdbcTypes,
                nullValueTreatment,
                defaultValues,
                discriminatorParameterIndex > 0,
                discriminatorParameterIndex);
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }

    /**
     * Builds one DELETE per class table, keyed by that table's PK columns. Relationship fields are
     * filtered as for insert, with forced inplace.
     */
    protected Request getDeleteRequestImpl(MappingClass mappingClass) {
        final String METHOD =
            "getDeleteRequestImpl(MappingClass mappingClass)";
        Table[] tables = mappingClass.getTables();
        StringBuffer[] deleteStrings = new StringBuffer[tables.length];
        
        for (int i = 0; i< tables.length; i++) {
            deleteStrings[i] = new StringBuffer();
        }

        // delete never accesses fields, except the primary key fields
        Object[][] JDBCMaps = new Object[tables.length][];

        int[][] jdbcTypes = new int[tables.length][];
        
        for (int i = 0; i< tables.length; i++) {
            Table table = tables[i];
            ArrayList parameterIndexMap = new ArrayList();

            MappingField[] mappingFields 
            	= mappingClass.getMappingPKFields();

            addColumnsToIndexMap(mappingFields, table, parameterIndexMap);             
            int numberOfParameters = parameterIndexMap.size();

            deleteStrings[i].append("DELETE FROM ");
            JDBCHelper.appendTable(deleteStrings[i], table);
            deleteStrings[i].append(" WHERE ");
            appendColumns(deleteStrings[i], " AND ", null, " = ?", parameterIndexMap, 0, numberOfParameters);
            JDBCMaps[i] = initMap(mappingClass);
            computeMap(JDBCMaps[i], mappingFields, parameterIndexMap, table, 1, true, false);
            jdbcTypes[i] = computeJDBCTypes(parameterIndexMap);
        }
        
        MappingField[] mappingRelationshipFields 
          = mappingClass.getMappingRelationshipFields();
        mappingRelationshipFields = filterRelationshipFields(mappingRelationshipFields, true, true, true);

        int[] relationshipFields = initAndComputeFieldNumberArray(mappingRelationshipFields);

        Request request
            = new JDBCDeleteRequest(
                    mappingClass, 
                    stringBufferArrayToStringArray(deleteStrings),
                    objectArrayArrayToIntArrayArray(JDBCMaps, UNDEFINED),
                    relationshipFields,
                    computeObjectFieldTypes(mappingClass, false),
                    jdbcTypes);
        trace(METHOD, request, mappingClass);
        return request;
    }

    /**
     * UNDEFINED selects the default fetch group, and any other value fetches that single field.
     */
    protected Request getFetchRequestImpl(
        MappingClass mappingClass,
        int fieldNum) {
        final String METHOD =
            "getFetchRequestImpl(MappingClass mappingClass, int fieldNum)";
        if (fieldNum == UNDEFINED) {
        	return getFetchRequestDFGImpl(mappingClass);
        } else {
        	return getFetchRequestFieldImpl(mappingClass, fieldNum);
        }       
    }
    
    /**
     * Builds SELECT pk.., dfg.. FROM dfgTables WHERE pk = ? on the first DFG table. For one table
     * with key ID and fields A, B the text is SELECT ID, A, B FROM t WHERE ID = ?.
     */
    private Request getFetchRequestDFGImpl(MappingClass mappingClass) {
        final String METHOD =
            "getFetchRequestDFGImpl(MappingClass mappingClass)";        	

        // the parameter map matches the ones defined by the primary key fields
        MappingField[] mappingPKFields 
             = mappingClass.getMappingPKFields(); 
            
        Table []dfgTables = mappingClass.getDFGTables();

        // as last resort, take the PK column table
        if( dfgTables.length == 0 ) {
            // With no DFG table the PK column's table is used. At least one PK field with a column
            // is required.
            dfgTables = new Table[] { mappingPKFields[0].getColumns()[0].getTable() };
        }

        // create a table string generator when it may be needed to generate DFG select columns
        // on a table other than the first one
        TableStringGenerator tableStringGenerator = null;
        // This test must stay in step with appendFromClause, which needs aliases only when it
        // joins tables. With a single table the columns stay unqualified and the FROM clause has
        // no alias.
        if( dfgTables.length > 1 ) {
            tableStringGenerator = new TableStringGenerator("TA");
        }
    
        // find all the columns on the first table relevant for the primary keys
        ArrayList parameterIndexMap = new ArrayList();
        // Both the parameter list and the select list start with the first table's PK columns, so
        // the PK parameters and result columns 1.. coincide.
        addPKColumnsToIndexMap(mappingPKFields, dfgTables[0], parameterIndexMap);
        Object[] jdbcMap = initMap(mappingClass);
        // this is the non inplace map
        computeMap(jdbcMap, mappingPKFields, parameterIndexMap, dfgTables[0], 1, true, false);
        
        // the column index map contains the columns to be fetched
        ArrayList columnIndexMap = new ArrayList();
        addPKColumnsToIndexMap(mappingPKFields, dfgTables[0], columnIndexMap);
        MappingField[] mappingNonPkDFGFieldsInplace = mappingClass.getMappingNonPKDFGFieldsInplace();

        addColumnsToIndexMap(mappingNonPkDFGFieldsInplace, columnIndexMap);

        Object[] resultSetJdbcMap = initMap(mappingClass);
        // The PK map is restricted to dfgTables[0]. The non-PK map accepts columns of any DFG
        // table, because those columns were added without a table filter.
        computeMap(resultSetJdbcMap, mappingPKFields, columnIndexMap, dfgTables[0], 1, true, false);
        // this is the inplace map
        computeMap(resultSetJdbcMap, mappingNonPkDFGFieldsInplace, columnIndexMap, dfgTables, 1, false, true);

        StringBuffer selectString = new StringBuffer();
        selectString.append("SELECT ");
        appendColumns(selectString, ", ", null, null, columnIndexMap, 0, columnIndexMap.size(), tableStringGenerator);
        selectString.append(" FROM ");
        appendFromClause(selectString, dfgTables, mappingPKFields, tableStringGenerator);
        selectString.append(" WHERE ");
        appendColumns(selectString, " AND ", null, " = ? ", parameterIndexMap, 0, parameterIndexMap.size(), tableStringGenerator);

        // all the non primary key fields for the providing fields, because the fetch request also does
        // normal field fetches:-)
        MappingField[] mappingNonPKDFGFields
            = mappingClass.getMappingNonPKDFGFields();
        // provideFields lists all non-PK DFG fields, inplace or not, while only inplace ones are
        // selected.
        int[] provideFields = initAndComputeFieldNumberArray(mappingNonPKDFGFields);
        
        MappingField[] mappingNonPKDFGRelationshipFields
        = mappingClass.getMappingNonPKDFGRelationshipFields();
        // Relationship fields are kept whatever their update flag, as long as they are not
        // inplace.
        mappingNonPKDFGRelationshipFields = filterRelationshipFields(mappingNonPKDFGRelationshipFields, false, true, false);
        int[] relationshipFields 
          = initAndComputeFieldNumberArray(mappingNonPKDFGRelationshipFields);

        Request request
            = new JDBCFetchRequest(
                    mappingClass, 
                    selectString.toString(), 
                    objectArrayToIntArray(jdbcMap, UNDEFINED), 
                    objectArrayToIntArray(resultSetJdbcMap, UNDEFINED),
                    objectArrayToIntArrayArray(resultSetJdbcMap),
                    provideFields ,
                    relationshipFields, 
                    computeObjectFieldTypes(mappingClass, false),
                    computeJDBCTypes(parameterIndexMap),
                    computeJDBCTypes(columnIndexMap));
        trace(METHOD, request, mappingClass);
        return request;
    }

    /**
     * A relationship field gets a request without SQL, with only its own type code set. Any other
     * field is read with SELECT col FROM t WHERE pk = ? from the table of its first column.
     */
    private Request getFetchRequestFieldImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getFetchRequestFieldImpl(MappingClass mappingClass, int fieldNum)";
        Request request;        
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mr = mappingField.getMappingRelationship();
        if(mr != null) {
            // a relationship field is not provided, so we can get away

            int[] objectFieldTypes = new int[mappingClass.getJDOClass().getManagedFieldNumbers().length];
            // All other slots stay 0.
            objectFieldTypes[fieldNum] = computeObjectFieldType(mappingField);
            
            request
                = new JDBCFetchRequest(
                        mappingClass, 
                        fieldNum,
                        objectFieldTypes
                        );
            trace(METHOD, request, mappingClass, fieldNum);
            return request;
        }
        
        // there is only one single column for this to be fetched
        Column column = mappingField.getColumns()[0];

        // we take the table from the fetch field.....
        Table table = column.getTable();

        // PK columns are taken from the field's own table, and addPKColumnsToIndexMap throws if a
        // PK field has no column there.
        MappingField[] mappingPKFields 
             = mappingClass.getMappingPKFields(); 
            
        ArrayList parameterIndexMap = new ArrayList();
        addPKColumnsToIndexMap(mappingPKFields, table, parameterIndexMap);
        Object[] jdbcMap = initMap(mappingClass);
        computeMap(jdbcMap, mappingPKFields, parameterIndexMap, table, 1, true, false);        

        // the column index map contains the column to be fetched
        ArrayList columnIndexMap = new ArrayList(1);
        columnIndexMap.add(column);

        Object[] resultSetJdbcMap = initMap(mappingClass);
        computeMap(resultSetJdbcMap, new MappingField[] { mappingField }, columnIndexMap, table, 1, false, true);

        StringBuffer selectString = new StringBuffer();
        selectString.append("SELECT ");
        // Only list index 0 is selected, so the field's column is result column 1.
        appendColumns(selectString, null, columnIndexMap, 0, 1);
        selectString.append(" FROM ");
        JDBCHelper.appendTable(selectString, table);
        selectString.append(" WHERE ");
        appendColumns(selectString, " AND ", null, " = ? ", parameterIndexMap, 0, parameterIndexMap.size());

        request
            = new JDBCFetchRequest(
                    mappingClass,
                    fieldNum,
                    selectString.toString(), 
                    objectArrayToIntArray(jdbcMap, UNDEFINED), 
                    objectArrayToIntArray(resultSetJdbcMap, UNDEFINED),
                    computeObjectFieldTypes(mappingClass, false),
                    computeJDBCTypes(parameterIndexMap),
                    computeJDBCTypes(columnIndexMap)
                    );
        trace(METHOD, request, mappingClass, fieldNum);        
        return request;
    }    

    protected Request getVerifyRequestImpl(
        MappingClass mappingClass,
        int fieldNum) {
        final String METHOD =
            "getVerifyRequestImpl(MappingClass mappingClass, int fieldNum)";
        if (fieldNum == UNDEFINED) {
        	return getVerifyRequestDFGImpl(mappingClass);
        } else {
        	return getVerifyRequestFieldImpl(mappingClass, fieldNum);
        }              
    }
    
    /**
     * Selects the PK columns of the first DFG table. The WHERE clause binds the optional
     * discriminator, the PK and every comparable non-PK DFG field, so a row comes back only if all
     * of them still match.
     */
    private Request getVerifyRequestDFGImpl(MappingClass mappingClass) {
        final String METHOD =
            "getVerifyRequestDFGImpl(MappingClass mappingClass)";
        // the parameter map matches the ones defined by the primary key fields
        MappingField[] mappingPKFields 
             = mappingClass.getMappingPKFields(); 

        Table []dfgTables = mappingClass.getDFGTables();

        // as last resort, take the PK column table
        if( dfgTables.length == 0 ) {
            dfgTables = new Table[] { mappingPKFields[0].getColumns()[0].getTable() };
        }
        
        // PK (+DF) columns are needed in the where clause
        ArrayList parameterIndexMap = new ArrayList();
        
        // if a discriminator exists add its column
        MappingDiscriminator mappingDiscriminator = mappingClass.getMappingDiscriminator();
        // The discriminator comes first, so it is parameter 1 when present and the PK columns
        // start at 2.
        if( mappingDiscriminator != null ) {
            addDiscriminatorToIndexMap(mappingDiscriminator, parameterIndexMap);
        }
        
        // PK (+DF) columns on the first table are needed in select and where clause
        addPKColumnsToIndexMap(mappingPKFields, dfgTables[0], parameterIndexMap);

        // non primary key (+DF) fields are needed for non primary key verification
        
        // include all non pk columns whose JDBC type is comparable
        MappingField[] mappingNonPkDFGNonCollectionFieldsInplace 
                        = filterNonComparableFields(
                                mappingClass.getMappingNonPKDFGFieldsInplace());
        addColumnsToIndexMap(mappingNonPkDFGNonCollectionFieldsInplace, parameterIndexMap);            

        // lets create the mapping for the values from the jdo model object to set as parameters
        Object[] jdbcMap = initMap(mappingClass);
        computeMap(jdbcMap, mappingPKFields, parameterIndexMap, dfgTables[0], 1, true, false);
        // One list serves both maps with offset 1. PK fields resolve on the first table, compared
        // fields on any DFG table.
        computeMap(jdbcMap, mappingNonPkDFGNonCollectionFieldsInplace, parameterIndexMap, dfgTables, 1, false, true);

        // create a table string generator when it may be needed to generate DFG select columns
        // on a table other than the first one
        TableStringGenerator tableStringGenerator = null;
        if( dfgTables.length > 1 ) {
            tableStringGenerator = new TableStringGenerator("TA");
        }

        // the columns we need to select are only those where the primary key has to be checked, the dfg does not have to be reread
        ArrayList columnIndexMap = new ArrayList();
        addPKColumnsToIndexMap(mappingPKFields, dfgTables[0], columnIndexMap);

        StringBuffer verifyString = new StringBuffer();
        verifyString.append("SELECT ");
        appendColumns(verifyString, ", ", null, null, columnIndexMap, 0, columnIndexMap.size(), tableStringGenerator);
        verifyString.append(" FROM ");
        appendFromClause(verifyString, dfgTables, mappingPKFields, tableStringGenerator);
        verifyString.append(" WHERE ");
        appendColumns(verifyString, " AND ", null, " = ? ", parameterIndexMap, 0, parameterIndexMap.size(), tableStringGenerator);

        // the comparable non primary key fields are the providing fields
        int [] provideFields 
            = initAndComputeFieldNumberArray(mappingNonPkDFGNonCollectionFieldsInplace);

        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        // UNDEFINED as the field number marks a whole-DFG verify.
        Request request
            = new JDBCVerifyRequest(
                    mappingClass,
                    UNDEFINED,
                    verifyString.toString(),
                    objectArrayToIntArray(jdbcMap, UNDEFINED),
                    objectArrayToIntArrayArray(jdbcMap),
                    provideFields,
                    computeObjectFieldTypes(mappingClass, false),
                    computeJDBCTypes(parameterIndexMap),
                    nullValueTreatment,
                    defaultValues,
                    mappingDiscriminator != null
                 );
        trace(METHOD, request, mappingClass);
        return request;
    }
    
    /**
     * Verifies a single non-relationship field whose type code is not 5. The WHERE clause binds
     * the optional discriminator, the PK on the field's table and then the field's column, which
     * is the last parameter.
     */
    private Request getVerifyRequestFieldImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getVerifyRequestFieldImpl(MappingClass mappingClass, int fieldNum)";
        Request request;        
        
        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mr = mappingField.getMappingRelationship();

        // neither a relationship field nor a value collection (type 5) is verified
        if(mr == null && JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION != computeObjectFieldType(mappingField)) {

            // right now, we will only have one column
            Column column = mappingField.getColumns()[0];

            // but we still use the table of the field (and not the first table)
            Table table = column.getTable();
            
            // the primary key fields of the class
            MappingField[] mappingPKFields 
                 = mappingClass.getMappingPKFields(); 
                
            // these primary key fields must be able to map to an object field
            ArrayList parameterIndexMap = new ArrayList();
            // start with discriminator
            MappingDiscriminator mappingDiscriminator = mappingClass.getMappingDiscriminator();
            if( mappingDiscriminator != null ) {
                addDiscriminatorToIndexMap(mappingDiscriminator, parameterIndexMap);
            }
            
            // then primary key columns
            addPKColumnsToIndexMap(mappingPKFields, table, parameterIndexMap);
            
            // finally the non pk column
            parameterIndexMap.add(column);
            
            Object[] jdbcMap = initMap(mappingClass);
            computeMap(jdbcMap, mappingPKFields, parameterIndexMap, table, 1, true, false);
            computeMap(jdbcMap, new MappingField[] { mappingField }, parameterIndexMap, table, 1, false, true);        
    
            // the column index map contains the columns to be fetched
            ArrayList columnIndexMap = new ArrayList();
            addPKColumnsToIndexMap(mappingPKFields, table, columnIndexMap);
            
            StringBuffer verifyString = new StringBuffer();
            verifyString.append("SELECT ");
            // Only the first PK column is selected; the row's presence is the result.
            appendColumns(verifyString, null, columnIndexMap, 0, 1);
            verifyString.append(" FROM ");
            JDBCHelper.appendTable(verifyString, table);
            verifyString.append(" WHERE ");
            appendColumns(verifyString, " AND ", null, " = ? ", parameterIndexMap, 0, parameterIndexMap.size());

            MappingField[] mappingFields 
                = mappingClass.getMappingFields();
            byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                                  + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
            Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

            request
                = new JDBCVerifyRequest(
                    mappingClass,                            
                    fieldNum,
                    verifyString.toString(), 
                    objectArrayToIntArray(jdbcMap, UNDEFINED), 
                    computeObjectFieldTypes(mappingClass, false),
                    computeJDBCTypes(parameterIndexMap),
                    nullValueTreatment,
                    defaultValues,
                    mappingDiscriminator != null
                    );            
        }
        else {
            // Relationship fields and fields with type code 5 get a request with no SQL, no maps
            // and no discriminator flag.
            request
            = new JDBCVerifyRequest(
                    mappingClass,                            
                    fieldNum,
                    null, 
                    null, 
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false
                    );
        }
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }
    
    /**
     * Uses only tables[0] and selects its first PK column. For key (ID, ID2) the text is SELECT ID
     * FROM t WHERE ID = ? AND ID2 = ?.
     */
    protected Request getExistenceRequestImpl(MappingClass mappingClass) {
        final String METHOD =
            "getExistenceRequestImpl(MappingClass mappingClass)";
        Table []tables = mappingClass.getTables();

        // there is only one table for this existence request
        Table table = tables[0];

        StringBuffer existenceString = new StringBuffer();

        // the main difference between fetch and existence is, that the select list is smaller
        // and only one row is needed when checking for existence
        // just an existence check of the primary key is needed, we do not set the non primary
        // key field values here
        ArrayList parameterIndexMap = new ArrayList();

        MappingField[] mappingFields 
            = mappingClass.getMappingPKFields();

        addColumnsToIndexMap(mappingFields, table, parameterIndexMap); 
        int numberOfParameters = parameterIndexMap.size();

        existenceString.append("SELECT ");
        appendColumns(existenceString, null, parameterIndexMap, 0, 1);
        existenceString.append(" FROM ");
        JDBCHelper.appendTable(existenceString, table);
        existenceString.append(" WHERE ");
        appendColumns(existenceString, " AND ", null, " = ?", parameterIndexMap, 0, numberOfParameters);

        Object[] JDBCMap = initMap(mappingClass);

        computeMap(JDBCMap, mappingFields, parameterIndexMap, table, 1, true, false);

        Request request
            = new JDBCExistenceRequest(
                    mappingClass, 
                    existenceString.toString(), 
                    objectArrayToIntArray(JDBCMap, UNDEFINED),
                    computeJDBCTypes(parameterIndexMap));
        trace(METHOD, request, mappingClass);        
        return request;
    }    

    protected Request getDiscriminatorRequestImpl(MappingClass mappingClass) {
        final String METHOD =
            "getDiscriminatorRequestImpl(MappingClass mappingClass)";
        Request request = null;

        MappingField[] mappingFields = mappingClass.getMappingPKFields();
   
        MappingDiscriminator mappingDiscriminator = mappingClass.getMappingDiscriminator();
        if( mappingDiscriminator != null ) {
	        Column discriminatorColumn = mappingDiscriminator.getColumns()[0];
	        Table discriminatorTable = discriminatorColumn.getTable();
	        List parameterIndexMap = new ArrayList();
	
	        addPKColumnsToIndexMap(mappingFields, discriminatorTable, parameterIndexMap);
	        int numberOfParameters = parameterIndexMap.size();
	        
	        StringBuffer discriminatorString = new StringBuffer("SELECT ");
	        JDBCHelper.appendColumn(discriminatorString, discriminatorColumn);
	        discriminatorString.append(" FROM ");
	        JDBCHelper.appendTable(discriminatorString, discriminatorTable);
	        discriminatorString.append(" WHERE ");
	        appendColumns(discriminatorString, " AND ", null, " = ?", parameterIndexMap, 0, numberOfParameters);
	        // The lookup runs without a table and uses the first column of each PK field. That
	        // column must lie in the discriminator's table, or indexOf misses and the entry
	        // becomes 0.
	        int[] JDBCMap = initSimpleMap(mappingClass);
	        computeSimplePKMap(JDBCMap, mappingFields, parameterIndexMap, 1);
	        request = new JDBCDiscriminatorRequest(mappingClass, discriminatorString.toString(), JDBCMap, computeJDBCTypes(parameterIndexMap));
        }
        else {
            // Without a discriminator a dummy request is returned.
            request = new JDBCDummyDiscriminatorRequest(mappingClass);
        }
        
        trace(METHOD, request, mappingClass);
        return request;
    }

    protected Request getExtentRequestImpl(
        MappingClass mappingClass,
        boolean subclasses)
    {
        final String METHOD =
            "getExtentRequestImpl(MappingClass mappingClass, boolean subclasses)";
        Request request = null;
        
        // With subclasses no SQL is built; the UID list is passed on. Index 0 holds this class,
        // followed by the subclasses in getMappingSubClasses order, so the array length is
        // subclasses + 1.
        if( subclasses ) {
            MappingClass[] mappingSubclasses = mappingClass.getMappingSubClasses();
            String[] classNames = new String[mappingSubclasses.length + 1];
            classNames[0] = mappingClass.getUIDAsString();
            for( int i=0; i<mappingSubclasses.length; i++ ) {
                classNames[i+1] = mappingSubclasses[i].getUIDAsString();
            }
            request = new JDBCExtendedExtentRequest(mappingClass,classNames);
        }
        else {    

            // the parameter map matches the ones defined by the primary key fields
            MappingField[] mappingPKFields 
                 = mappingClass.getMappingPKFields(); 
                
            Table []dfgTables = mappingClass.getDFGTables();

            // as last resort, take the PK column table
            if( dfgTables.length == 0 ) {
                // With no DFG table the PK column's table is used, so at least one PK field is
                // required.
                dfgTables = new Table[] { mappingPKFields[0].getColumns()[0].getTable() };
            }

            // create a table string generator when it may be needed to generate DFG select columns
            // on a table other than the first one
            TableStringGenerator tableStringGenerator = null;
            if( dfgTables.length > 1 ) {
                tableStringGenerator = new TableStringGenerator("TA");
            }
        
            // find all the columns on the first table relevant for the primary keys
            ArrayList columnIndexMap = new ArrayList();
            addPKColumnsToIndexMap(mappingPKFields, dfgTables[0], columnIndexMap);
            
            // and the non PK DFG fields
            MappingField[] mappingNonPKDFGFieldsInplace = mappingClass.getMappingNonPKDFGFieldsInplace();
            addColumnsToIndexMap(mappingNonPKDFGFieldsInplace, columnIndexMap);

            // lets create the mapping for the values from the result set to the jdo model object
            Object[] resultSetJdbcMap = initMap(mappingClass);
            // the primary key fields
            computeMap(resultSetJdbcMap, mappingPKFields, columnIndexMap, dfgTables[0], 1, true, false);
            // and the DFG fields can be inplace
            computeMap(resultSetJdbcMap, mappingNonPKDFGFieldsInplace, columnIndexMap, dfgTables, 1, false, true);
            
            StringBuffer selectString = new StringBuffer();
            selectString.append("SELECT ");
            appendColumns(selectString, ", ", null, null, columnIndexMap, 0, columnIndexMap.size(), tableStringGenerator);
            selectString.append(" FROM ");
            appendFromClause(selectString, dfgTables, mappingPKFields, tableStringGenerator);
            
            // if there is a discriminator
            MappingDiscriminator mappingDiscriminator = mappingClass.getMappingDiscriminator();
            if( mappingDiscriminator != null ) {
                selectString.append(" WHERE ");
                // The alias is needed only when a generator exists, that is when several tables
                // are joined.
                if( tableStringGenerator != null ) {
                    selectString.append(tableStringGenerator.getAliasForTable(dfgTables[0]));
                    selectString.append(".");
                }
	            selectString.append(JDBCHelper.getColumnName(mappingDiscriminator.getColumns()[0]));
	            selectString.append(" = '");
	            // The class UID goes into the SQL as a quoted literal, not a bound parameter, so
	            // this extent statement binds nothing. Only rows whose discriminator equals this
	            // class's UID are read.
	            selectString.append(mappingClass.getUIDAsString());
	            selectString.append("'");
            }            

            // all the non primary key fields for the providing fields, because the fetch request also does
            // normal field fetches:-)
            MappingField[] mappingNonPKDFGFields 
                = mappingClass.getMappingNonPKDFGFields();
            int[] provideFields = initAndComputeFieldNumberArray(mappingNonPKDFGFields);
            MappingField[] mappingNonPKDFGRelationshipFields 
            = mappingClass.getMappingNonPKDFGRelationshipFields();
            mappingNonPKDFGRelationshipFields = filterRelationshipFields(mappingNonPKDFGRelationshipFields, false, true, false);
            int[] relationshipFields = initAndComputeFieldNumberArray(mappingNonPKDFGRelationshipFields);

            request = new JDBCExtentRequest(mappingClass, 
                                     selectString.toString(), 
                                     objectArrayToIntArray(resultSetJdbcMap, UNDEFINED),
                                     objectArrayToIntArrayArray(resultSetJdbcMap),
                                     provideFields,
                                     relationshipFields,
                                     computeObjectFieldTypes(mappingClass, false),
                                     computeJDBCTypes(columnIndexMap),
                                     mappingDiscriminator != null);
        }
        
        trace(METHOD, request, mappingClass);        
        return request;
    }

    protected Request getQueryRequestImpl(
        MappingClass mappingClass,
        Class candidateClass,
        QueryTree queryTree,
        Query query,
        boolean subclasses) {
        final String METHOD =
            "getQueryRequestImpl(MappingClass mappingClass, Class candidateClass, QueryTree queryTree, Query query, boolean subclasses)";
        Request request = null;       
        SQLQueryTreeWalker walker 
                = new SQLQueryTreeWalker(
                        mappingClass, 
                        queryTree,
                        subclasses);

        // An always-empty result and an in-memory evaluation both return requests without a
        // statement.
        if( walker.getForceEmptyResult()) {
            // the query can never return any result
            request = new JDBCQueryRequest(mappingClass, true, false);
        }
        else if( walker.forceMemoryQuery() ) {
            // handle expressions which cannot be processed in SQL
            request = new JDBCQueryRequest(mappingClass, false, true);            
        }
        else {

            // the parameter map matches the ones defined by the primary key fields
            MappingDiscriminator mappingDiscriminator = mappingClass.getMappingDiscriminator();

            // PK columns are needed in select and where clause
            List columnIndexMap = new ArrayList();
            // table0 is the discriminator's table when there is one, otherwise the table of the
            // first PK column. It restricts the PK result map.
            Table table0 = null;
            // if a discriminator exists add its column
            if( mappingDiscriminator != null ) {
                Column[] columns = 
                    walker.getColumnsForObject(mappingDiscriminator);
                // Only the first column the walker reports for each object is used.
                columnIndexMap.add(columns[0]);
                table0 = columns[0].getTable();
            }
            
            MappingField[] mappingPKFields = 
                mappingClass.getMappingPKFields(); 
            for(int fieldIndex = 0; fieldIndex < mappingPKFields.length; fieldIndex++) {
                Column[] columns = 
                    walker.getColumnsForObject(mappingPKFields[fieldIndex]);
                columnIndexMap.add(columns[0]);
                if( table0 == null ) {
                    table0 = columns[0].getTable();                    
                }
            }

            //get the jdbc map for the non primary key DFG fields  
            // some fields may already be selected (e.g. indirect query access)
            MappingField[] mappingNonPKDFGFields = 
                mappingClass.getMappingNonPKDFGFields();
            for(int fieldIndex = 0; fieldIndex < mappingNonPKDFGFields.length; fieldIndex++) {
                Column[] columns = 
                    walker.getColumnsForObject(mappingNonPKDFGFields[fieldIndex]);
                columnIndexMap.add(columns[0]);
            }
    
            // insert columns in the select clause list
            int numberOfColumns = columnIndexMap.size();
            // Columns are handed to the walker from last to first. The result map below is
            // computed on the list read back from the walker afterwards, not on this list.
            for (int i = numberOfColumns - 1; i >= 0; i--) {
                Column column = (Column) columnIndexMap.get(i);
                walker.insertColumnForSelect(column);
            }

            // we need to reassign it to get the added sub select columns
            columnIndexMap = walker.getSelectColumns();
            // building the select tree
            com.sap.sql.tree.Query[] fromClause = walker.getFromClause();
            SelectSublist[] selectList = walker.getSelectClause();
            SearchCondition whereClause = walker.getWhereClause();
            QuerySpecification querySpecification =
                new QuerySpecification(selectList, fromClause, whereClause);
            SortSpecification[] sortSpecifications = walker.getOrderByClause();
            SelectStatement selectStatement =
                new SelectStatement(querySpecification, sortSpecifications);
            QueryParameterEvaluator[] parameterEvaluators = 
                    walker.getParametersEvaluators();
            
            Object[] resultSetMap = initMap(mappingClass);
            computeMap(resultSetMap, mappingPKFields, columnIndexMap, table0, 1, true, false);
            // The non-PK map accepts columns of any DFG table.
            computeMap(resultSetMap, mappingNonPKDFGFields, columnIndexMap, mappingClass.getDFGTables(), 1, false, true);

    
            // all the non primary key fields for the providing fields, because 
            // the jdo query does normal field fetches:-)
            int [] provideFields 
                = initAndComputeFieldNumberArray(mappingNonPKDFGFields);
    
            MappingField[] mappingNonPKDFGRelationshipFields 
            = mappingClass.getMappingNonPKDFGRelationshipFields();
            mappingNonPKDFGRelationshipFields = filterRelationshipFields(mappingNonPKDFGRelationshipFields, false, true, false);
            int[] relationshipFields = initAndComputeFieldNumberArray(mappingNonPKDFGRelationshipFields);

            request =
                new JDBCQueryRequest(mappingClass,
                                     selectStatement,                                         
                                     objectArrayToIntArray(resultSetMap, UNDEFINED),
                                     objectArrayToIntArrayArray(resultSetMap),
                                     provideFields,
                                     relationshipFields,
                                     computeObjectFieldTypes(mappingClass, false),
                                     computeJDBCTypes(columnIndexMap),
                                     mappingDiscriminator != null,
                                     parameterEvaluators);
        }
        return request;
    }

    /**
     * Reads the referred PK values from the rows of the foreign key table that point to the
     * referring object's key. The select list holds the optional count column, the optional
     * discriminator and the referred PK columns, in that order.
     */
    protected Request getSingleFKRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getSingleFKRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        Column countColumn = mappingRelationship.getCountColumn();

        MappingClass referringMappingClass = mappingClass;
        MappingClass referredMappingClass = mappingModel.getMappingClass(mappingRelationship.getReferredType());

        // the primary key fields of the class
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
        MappingField[] referredPKMappingFields = referredMappingClass.getMappingPKFields();
            
        // setup a mapping to match the PK columns of the referring class
        MappingForeignKey msfk = (MappingForeignKey)mappingRelationship.getMappingSingleKey();
        ForeignKey fk = msfk.getForeignKey();
        fk.getPrimaryKeyColumns();
        fk.getForeignKeyColumns();
        Table pkTable = fk.getPrimaryKeyTable();
        Table fkTable = fk.getForeignKeyTable();
            
        // these primary key fields must be able to map to an object field
        List parameterIndexMap = new ArrayList();
        // The referring PK columns on pkTable become the bound parameters.
        addPKColumnsToIndexMap(referringPKMappingFields, pkTable, parameterIndexMap);

        int numberOfParameters = parameterIndexMap.size();

        // setup up another mapping for the select columns
        List columnIndexMap = new ArrayList();
        if( countColumn != null ) {
            columnIndexMap.add(countColumn);
        }

        // The discriminator
        MappingDiscriminator mappingDiscriminator = referredMappingClass.getMappingDiscriminator();
        if( mappingDiscriminator != null ) {
            addDiscriminatorToIndexMap(mappingDiscriminator, columnIndexMap);
        }

        addPKColumnsToIndexMap(referredPKMappingFields, fkTable, columnIndexMap);
        
        int numberOfColumns = columnIndexMap.size();
        
        StringBuffer singleFKString = new StringBuffer("SELECT ");
        // Every select column gets the FK. prefix, including the count and discriminator columns,
        // so all of them must belong to the foreign key table.
        appendColumns(singleFKString, ", ", "FK.", null, columnIndexMap, 0, numberOfColumns);
        singleFKString.append(" FROM ");
        // we do not know which table is in front of which
        JDBCHelper.appendTable(singleFKString, msfk.getForeignKey().getForeignKeyTable());
        singleFKString.append(" FK, ");
        JDBCHelper.appendTable(singleFKString, msfk.getForeignKey().getPrimaryKeyTable());
        singleFKString.append(" PK ");
        singleFKString.append("WHERE ");
        
        // ... use PK and FK join
        for (int i=0; i<numberOfParameters; i++) {
        	Column column = (Column)parameterIndexMap.get(i);
            if (i > 0) {
                singleFKString.append(" AND ");
            }
            singleFKString.append("PK.");
            JDBCHelper.appendColumn(singleFKString, column);
            // Each referring PK column is both bound and joined: PK.c = ? AND PK.c = FK.f, where f
            // is the FK column paired with c. Each pair binds one parameter, so parameter i
            // belongs to list index i - 1.
            singleFKString.append(" = ? AND PK.");
            JDBCHelper.appendColumn(singleFKString, column);
            singleFKString.append(" = FK.");
            JDBCHelper.appendColumn(singleFKString, msfk.getForeignKey().getFKColumnForPKColumn(column));
        }        
        
        // Both maps are looked up without a table, using the first column of each PK field. The
        // referring field's first column must be its column in pkTable, and the referred field's
        // first column must be in fkTable. Result positions count the count and discriminator
        // columns: with both present and one PK column, the PK is result column 3.
        int[] JDBCMap = initSimpleMap(referringMappingClass);
        computeSimplePKMap(JDBCMap, referringPKMappingFields, parameterIndexMap, 1);
        int[] ResultSetMap = initSimpleMap(referredMappingClass);
        computeSimplePKMap(ResultSetMap, referredPKMappingFields, columnIndexMap, 1);
        
        request =
            new JDBCSingleFKRequest(
                mappingClass,
                fieldNum,
                singleFKString.toString(),
                JDBCMap,
                ResultSetMap,
                computeJDBCTypes(parameterIndexMap),
                computeJDBCTypes(columnIndexMap),
                mappingDiscriminator != null,
                countColumn != null,
                computeObjectFieldTypes(mappingClass, false));
        trace(METHOD, request, mappingClass, fieldNum);
        
        return request;
    }
    
    /**
     * Reads the interface key columns of the referring row. The select list is discriminator,
     * reference, optional serialized data and optional count. Only presence flags are passed on,
     * so positions follow from this order.
     */
    protected Request getSingleInterfaceRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getSingleInterfaceRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        Column countColumn = mappingRelationship.getCountColumn();

        MappingClass referringMappingClass = mappingClass;

        // the primary key fields of the class
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup a mapping to match the PK columns of the referring class
        MappingInterfaceKey mik = (MappingInterfaceKey)mappingRelationship.getMappingSingleKey();
        Column iDiscrColumn = mik.getDiscriminatorColumn();
        Column iRefColumn = mik.getReferenceColumn();
        Column serializedDataColumn = mik.getSerializedDataColumn();
        Table table = iDiscrColumn.getTable();
            
        // these primary key fields must be able to map to an object field
        List parameterIndexMap = new ArrayList();
        addPKColumnsToIndexMap(referringPKMappingFields, table, parameterIndexMap);

        int numberOfParameters = parameterIndexMap.size();

        // setup up another mapping for the select columns
        List columnIndexMap = new ArrayList();
        columnIndexMap.add(iDiscrColumn);
        columnIndexMap.add(iRefColumn);
        if( serializedDataColumn != null ) {
            columnIndexMap.add(serializedDataColumn);
        }
        if( countColumn != null ) {
            columnIndexMap.add(countColumn);
        }
        
        int numberOfColumns = columnIndexMap.size();
        
        StringBuffer singleIFString = new StringBuffer("SELECT ");
        appendColumns(singleIFString, ", ", columnIndexMap, 0, numberOfColumns);
        singleIFString.append(" FROM ");
        // The FROM table is taken from the first parameter column, so at least one referring PK
        // column must exist in the interface key's table. addPKColumnsToIndexMap throws if a PK
        // field has no column there.
        JDBCHelper.appendTable(singleIFString, ((Column)parameterIndexMap.get(0)).getTable());
        singleIFString.append(" WHERE ");
        
        appendColumns(singleIFString, " AND ", null, " = ? ", parameterIndexMap, 0, numberOfParameters);

        int[] JDBCMap = initSimpleMap(referringMappingClass);
        // The lookup is restricted to the interface key's table, so the PK parameters are found
        // even when a PK field has columns in other tables.
        computeSimplePKMap(JDBCMap, referringPKMappingFields, parameterIndexMap, 1, ((Column)parameterIndexMap.get(0)).getTable());
        request =
            new JDBCSingleInterfaceRequest(
                mappingClass,
                fieldNum,
                singleIFString.toString(),
                JDBCMap,
                computeJDBCTypes(parameterIndexMap),
                countColumn != null,
                serializedDataColumn != null,
                iRefColumn.getJdbcType());
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    
    
    /**
     * Binds the referring PK on the foreign key table and returns the referred PK columns from
     * pkTable, optionally preceded by the discriminator.
     */
    protected Request getSimpleSingleFKRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getSimpleSingleFKRequestImpl(MappingClass mappingClass, int fieldNum)";

        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();

        MappingClass referringMappingClass = mappingClass;
        MappingClass referredMappingClass = mappingModel.getMappingClass(mappingRelationship.getReferredType());

        // the primary key fields of the class
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
        MappingField[] referredPKMappingFields = referredMappingClass.getMappingPKFields();
            
        // setup a mapping to match the PK columns of the referring class
        MappingForeignKey msfk = (MappingForeignKey)mappingRelationship.getMappingSingleKey();
        ForeignKey fk = msfk.getForeignKey();
        Column[] pkColumns = fk.getPrimaryKeyColumns();
        Column[] fkColumns = fk.getForeignKeyColumns();
        Table pkTable = fk.getPrimaryKeyTable();
        Table fkTable = fk.getForeignKeyTable();
            
        // these primary key fields must be able to map to an object field
        List parameterIndexMap = new ArrayList();
        addPKColumnsToIndexMap(referringPKMappingFields, fkTable, parameterIndexMap);

        int numberOfParameters = parameterIndexMap.size();

        // setup up another mapping for the select columns
        List columnIndexMap = new ArrayList();

        // The discriminator
        MappingDiscriminator mappingDiscriminator = referredMappingClass.getMappingDiscriminator();
        if( mappingDiscriminator != null ) {
            addDiscriminatorToIndexMap(mappingDiscriminator, columnIndexMap);
        }

        addPKColumnsToIndexMap(referredPKMappingFields, pkTable, columnIndexMap);
        
        int numberOfColumns = columnIndexMap.size();
        
        StringBuffer singleFKString = new StringBuffer("SELECT ");
        appendColumns(singleFKString, ", ", "PK.", null, columnIndexMap, 0, numberOfColumns);
        singleFKString.append(" FROM ");
        JDBCHelper.appendTable(singleFKString, fk.getForeignKeyTable());
        singleFKString.append(" FK, ");
        JDBCHelper.appendTable(singleFKString, fk.getPrimaryKeyTable());
        singleFKString.append(" PK ");
        singleFKString.append("WHERE ");
        
        // use SVA parameters for the FK columns of the referring table ...
        appendColumns(singleFKString, " AND ", "FK.", " = ?", parameterIndexMap, 0, numberOfParameters);
        
        // ... and our own join to the referred table
        for (int i=0; i<pkColumns.length; i++) {
        	// Columns are paired by array position, so getPrimaryKeyColumns and
        	// getForeignKeyColumns must have the same length and matching order. Every pair adds
        	// one join condition after the bound FK conditions.
        	singleFKString.append(" AND ");
            singleFKString.append("PK.");
            JDBCHelper.appendColumn(singleFKString, pkColumns[i]);
            singleFKString.append(" = FK.");
            JDBCHelper.appendColumn(singleFKString, fkColumns[i]);            
        }
        int[] JDBCMap = initSimpleMap(referringMappingClass);
        // The lookup runs without a table, so the first column of each referring PK field must be
        // its column in fkTable. The referred PK columns follow the discriminator in
        // columnIndexMap and are shifted by one when it is present.
        computeSimplePKMap(JDBCMap, referringPKMappingFields, parameterIndexMap, 1);
        int[] ResultSetMap = initSimpleMap(referredMappingClass);
        computeSimplePKMap(ResultSetMap, referredPKMappingFields, columnIndexMap, 1);
        request =
            new JDBCSimpleSingleFKRequest(
                mappingClass,
                fieldNum,
                singleFKString.toString(),
                JDBCMap,
                ResultSetMap,
                computeJDBCTypes(parameterIndexMap),
                computeJDBCTypes(columnIndexMap),
                mappingDiscriminator != null,
                computeObjectFieldTypes(mappingClass, false));
        trace(METHOD, request, mappingClass, fieldNum);
        
        return request;
    }
    
    
    
    /**
     * Reads the N-side objects linked to one M object through the MN table. FROM lists N, M and
     * MN, where MN is the M-side foreign key table.
     */
    protected Request getDoubleFKRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleFKRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        Column countColumn = mappingRelationship.getCountColumn();

        MappingClass referringMappingClass = mappingClass;
        MappingClass referredMappingClass = mappingModel.getMappingClass(mappingRelationship.getReferredType());

        // the primary key fields of the class
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
        MappingField[] referredPKMappingFields = referredMappingClass.getMappingPKFields();
            
        // setup the foreign key mapping
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey [] mdfks = new MappingForeignKey[2];
        mdfks[0] = (MappingForeignKey)mdks[0];
        mdfks[1] = (MappingForeignKey)mdks[1];
        // The foreign keys of the DF have to be in m,n order
        ForeignKey fKeyMSide = mdfks[0].getForeignKey();
        // mdks[0] is read as the M side and mdks[1] as the N side. Swapping them would bind the
        // owner's key against the wrong join table columns.
        ForeignKey fKeyNSide = mdfks[1].getForeignKey();

        Table pkMSideTable = fKeyMSide.getPrimaryKeyTable();
        Table pkNSideTable = fKeyNSide.getPrimaryKeyTable();
            
        // these primary key fields must be able to map to an object field
        List parameterIndexMap = new ArrayList();
        // The referring PK columns are taken on the M side's primary key table and become the
        // bound parameters.
        addPKColumnsToIndexMap(referringPKMappingFields, pkMSideTable, parameterIndexMap);

        int numberOfParameters = parameterIndexMap.size();

        // setup up another mapping for the select columns
        List columnIndexMap = new ArrayList();

        // The discriminator
        MappingDiscriminator mappingDiscriminator = referredMappingClass.getMappingDiscriminator();
        if( mappingDiscriminator != null ) {
            addDiscriminatorToIndexMap(mappingDiscriminator, columnIndexMap);
        }

        addPKColumnsToIndexMap(referredPKMappingFields, pkNSideTable, columnIndexMap);

        int numberOfColumnsNSide = columnIndexMap.size();
        
        StringBuffer doubleFKString = new StringBuffer("SELECT ");
        // If a CountColumn is defined, then we will select it. If multiple rows are replaced, 
        // this is the only way to distinguish between different Many sides for the same One side object.
        if( countColumn != null ) {
            // The count column is qualified with MN and selected first. It joins columnIndexMap
            // only after the joins below, so that the result column types start with its type.
            doubleFKString.append("MN.");
            JDBCHelper.appendColumn(doubleFKString, countColumn);
            doubleFKString.append(", ");
            appendColumns(doubleFKString, ", ", "N.", null, columnIndexMap, 0, numberOfColumnsNSide);
        }
        else {
            appendColumns(doubleFKString, ", ", "N.", null, columnIndexMap, 0, numberOfColumnsNSide);
        }
        doubleFKString.append(" FROM ");

        // we do not know which table is in front of which
        JDBCHelper.appendTable(doubleFKString, fKeyNSide.getPrimaryKeyTable());
        doubleFKString.append(" N, ");
        JDBCHelper.appendTable(doubleFKString, fKeyMSide.getPrimaryKeyTable());
        doubleFKString.append(" M, ");
        JDBCHelper.appendTable(doubleFKString, fKeyMSide.getForeignKeyTable());
        doubleFKString.append(" MN ");
        doubleFKString.append("WHERE ");
        // use SVA parameters for the FK columns of the referring table ...
        for (int i = 0; i < numberOfParameters; i++) {
        	// Each parameter adds M.c = ? AND M.c = MN.f, where f is the M-side FK column paired
        	// with c. Parameter i belongs to list index i - 1.
        	Column column = (Column)parameterIndexMap.get(i);
            if (i > 0) {
                doubleFKString.append(" AND ");
            }
            doubleFKString.append("M.");
            JDBCHelper.appendColumn(doubleFKString, column);
            doubleFKString.append(" = ? AND M.");
            JDBCHelper.appendColumn(doubleFKString, column);
            doubleFKString.append(" = MN.");
            JDBCHelper.appendColumn(doubleFKString, fKeyMSide.getFKColumnForPKColumn(column));            
        }        
        
        // ... and our own join to the referred table
        for (int i=(mappingDiscriminator != null ? 1 : 0); i<numberOfColumnsNSide; i++) {
        	// MN is joined to N on every PK column in columnIndexMap (not the discriminator), using
        	// the N-side foreign key to find MN's column.
        	Column column = (Column)columnIndexMap.get(i);
            doubleFKString.append(" AND MN.");
            JDBCHelper.appendColumn(doubleFKString, fKeyNSide.getFKColumnForPKColumn(column));
            doubleFKString.append(" = N.");
            JDBCHelper.appendColumn(doubleFKString, column);            
        }
        if( countColumn != null ) {
            columnIndexMap.add(0, countColumn);
        }
        int[] JDBCMap = initSimpleMap(referringMappingClass);
        computeSimplePKMap(JDBCMap, referringPKMappingFields, parameterIndexMap, 1);
        int[] ResultSetMap = initSimpleMap(referredMappingClass);
        // Result positions count the count and discriminator columns: with both present and one
        // referred PK column, the PK is result column 3.
        computeSimplePKMap(ResultSetMap, referredPKMappingFields, columnIndexMap, 1);
        request =
            new JDBCDoubleFKRequest(
                mappingClass,
                fieldNum,
                doubleFKString.toString(),
                JDBCMap,
                ResultSetMap,
                computeJDBCTypes(parameterIndexMap),
                computeJDBCTypes(columnIndexMap),
                mappingDiscriminator != null,
                countColumn != null,
                computeObjectFieldTypes(mappingClass, false));
        trace(METHOD, request, mappingClass, fieldNum);
        
        return request;
    }    
    
    /**
     * Reads the interface key columns from the M-side link table MN for one owner. The columns are
     * in the same order as the single interface read.
     */
    protected Request getDoubleInterfaceRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleInterfaceRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        Column countColumn = mappingRelationship.getCountColumn();

        MappingClass referringMappingClass = mappingClass;

        // the primary key fields of the class
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup a mapping to match the PK columns of the referring class
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey mfk = (MappingForeignKey)mdks[0];
        ForeignKey fk = mfk.getForeignKey();
        Table pkTable = fk.getPrimaryKeyTable();
        MappingInterfaceKey mik = (MappingInterfaceKey)mdks[1];
        Column serializedDataColumn = mik.getSerializedDataColumn();

        // these primary key fields must be able to map to an object field
        ArrayList parameterIndexMap = new ArrayList();
        addPKColumnsToIndexMap(referringPKMappingFields, pkTable, parameterIndexMap);

        int numberOfParameters = parameterIndexMap.size();

        // setup up another mapping for the select columns
        ArrayList columnIndexMap = new ArrayList();
        
        // The select columns are unqualified while M and MN are both in FROM. Their names must
        // occur in only one of the two tables, or the database reports an ambiguous column.
        columnIndexMap.add(mik.getDiscriminatorColumn());
        columnIndexMap.add(mik.getReferenceColumn());
        if( serializedDataColumn != null ) {
            columnIndexMap.add(serializedDataColumn);
        }
        if( countColumn != null ) {
            columnIndexMap.add(countColumn);
        }
        
        int numberOfColumns = columnIndexMap.size();
        
        StringBuffer doubleIKString = new StringBuffer("SELECT ");
        appendColumns(doubleIKString, ", ", columnIndexMap, 0, numberOfColumns);
        doubleIKString.append(" FROM ");
        JDBCHelper.appendTable(doubleIKString, mfk.getForeignKey().getPrimaryKeyTable());
        doubleIKString.append(" M, ");
        JDBCHelper.appendTable(doubleIKString, mfk.getForeignKey().getForeignKeyTable());
        doubleIKString.append(" MN ");
        doubleIKString.append("WHERE ");
        
        // ... do the join and use parameter for the interface key reference
        for (int i=0; i<numberOfParameters; i++) {
        	// Per parameter the text reads M.c = MN.f AND M.c = ?. There is one placeholder per
        	// referring PK column, in list order.
        	Column column = (Column)parameterIndexMap.get(i);
            if (i > 0) {
                doubleIKString.append(" AND ");
            }
            doubleIKString.append("M.");
            JDBCHelper.appendColumn(doubleIKString, column);
            doubleIKString.append(" = MN.");
            JDBCHelper.appendColumn(doubleIKString, mfk.getForeignKey().getFKColumnForPKColumn(column));
            doubleIKString.append(" AND M.");
            JDBCHelper.appendColumn(doubleIKString, column);
            doubleIKString.append(" = ?");
        }        
        int[] JDBCMap = initSimpleMap(referringMappingClass);
        computeSimplePKMap(JDBCMap, referringPKMappingFields, parameterIndexMap, 1);

        request =
            new JDBCDoubleInterfaceRequest(
                mappingClass,
                fieldNum,
                doubleIKString.toString(),
                JDBCMap,
                computeJDBCTypes(parameterIndexMap),
                countColumn != null,
                serializedDataColumn != null,
                mik.getReferenceColumn().getJdbcType());
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    


    
    /**
     * Rewrites the FK columns, and the optional count column, of the foreign key table row
     * identified by the referred PK columns on that table.
     */
    protected Request getSingleFKUpdateRequestImpl(MappingClass mappingClass, int fieldNum, boolean nullValuesOnly) {
        final String METHOD =
            "getSingleFKUpdateRequestImpl(MappingClass mappingClass, int fieldNum, boolean nullValuesOnly)";
        // nullValuesOnly is not evaluated
        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        Column countColumn = mappingRelationship.getCountColumn();

        MappingClass referringMappingClass = mappingClass;
        MappingClass referredMappingClass = mappingModel.getMappingClass(mappingRelationship.getReferredType());

        // the primary key fields of the class
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
        MappingField[] referredPKMappingFields = referredMappingClass.getMappingPKFields();
            
        // setup a mapping to match the PK columns of the referring class
        MappingForeignKey msfk = (MappingForeignKey)mappingRelationship.getMappingSingleKey();
        ForeignKey fk = msfk.getForeignKey();
        fk.getPrimaryKeyColumns();
        Column[] fkColumns = fk.getForeignKeyColumns();
        Table pkTable = fk.getPrimaryKeyTable();
        Table fkTable = fk.getForeignKeyTable();
                    
        List parameterIndexMap = new ArrayList();

        // the non PK columns are defined by the column index map
        boolean hasCountColumn = (countColumn != null);

        if( hasCountColumn ) {
            parameterIndexMap.add(countColumn);
        }
        
        // append the foreign keys for the set clause
        for (int i = 0; i < fkColumns.length; i++) {
            parameterIndexMap.add(fkColumns[i]);
        }
        int numberOfForeignKeyParameters = parameterIndexMap.size();

        // and append the primary key columns for the where clause
        addPKColumnsToIndexMap(referredPKMappingFields, fkTable, parameterIndexMap);

        int numberOfParameters = parameterIndexMap.size();

        StringBuffer singleFKUpdateString = new StringBuffer("UPDATE ");
        JDBCHelper.appendTable(singleFKUpdateString, fk.getForeignKeyTable());
        
        singleFKUpdateString.append(" SET ");
        appendColumns(singleFKUpdateString, ", ", null, " = ?", parameterIndexMap, 0, numberOfForeignKeyParameters);
        singleFKUpdateString.append(" WHERE ");
        appendColumns(singleFKUpdateString, " AND ", null, " = ?", parameterIndexMap, numberOfForeignKeyParameters, numberOfParameters);
        

        // Referring PK fields are translated through fk to their FK columns, and the count column,
        // when present, shifts them by one. With a count column and one FK column, the FK is
        // parameter 2. The referred PK columns follow in the WHERE clause.
        int[] FKJDBCMap = initSimpleMap(referringMappingClass);
        computeSimpleFKMap(FKJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fk);
        // The referred PK map is restricted to fkTable, matching the columns added to the WHERE
        // clause.
        int[] PKJDBCMap = initSimpleMap(referredMappingClass);
        computeSimplePKMap(PKJDBCMap, referredPKMappingFields, parameterIndexMap, 1, fkTable);
        
        int[] JDBCTypeMap = null;
        JDBCTypeMap = initJDBCTypes(numberOfParameters);
        // Type slots follow list positions. When a count column leads the list, the first pass
        // starts at 1 and slot 0 keeps 0. With a count column, two FK columns and one PK column
        // there are 4 slots, and slots 1..3 are filled.
        computeJDBCTypes(JDBCTypeMap, parameterIndexMap, hasCountColumn ? 1 : 0, numberOfForeignKeyParameters);
        computeJDBCTypes(JDBCTypeMap, parameterIndexMap, numberOfForeignKeyParameters, numberOfParameters);

        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        request =
            new JDBCSingleFKUpdateRequest(
                mappingClass,
                fieldNum,
                singleFKUpdateString.toString(),
                FKJDBCMap,
                PKJDBCMap,
                JDBCTypeMap,
                nullValueTreatment,
                defaultValues,
                hasCountColumn);
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }

    /**
     * Writes the discriminator, reference and optional serialized data columns of the referring
     * row, keyed by its PK on the same table.
     */
    protected Request getSingleInterfaceUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getSingleInterfaceUpdateRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();

        MappingClass referringMappingClass = mappingClass;

        // the primary key fields of the class
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup a mapping to match the PK columns of the referring class
        MappingInterfaceKey mik = (MappingInterfaceKey)mappingRelationship.getMappingSingleKey();
        Column iDiscrColumn = mik.getDiscriminatorColumn();
        Column iRefColumn = mik.getReferenceColumn();
        Column serializedDataColumn = mik.getSerializedDataColumn();
        Table table = iDiscrColumn.getTable();
            
        List parameterIndexMap = new ArrayList();

        // the non PK columns are defined by the column index map
        parameterIndexMap.add(iDiscrColumn);
        parameterIndexMap.add(iRefColumn);
        if( serializedDataColumn != null ) {
            parameterIndexMap.add(serializedDataColumn);
        }
        int numberOfInterfaceKeyParameters = parameterIndexMap.size();

        // and append the primary key columns for the where clause
        addPKColumnsToIndexMap(referringPKMappingFields, table, parameterIndexMap);

        int numberOfParameters = parameterIndexMap.size();

        StringBuffer singleIFUpdateString = new StringBuffer("UPDATE ");
        JDBCHelper.appendTable(singleIFUpdateString, ((Column)parameterIndexMap.get(0)).getTable());
        
        singleIFUpdateString.append(" SET ");
        appendColumns(singleIFUpdateString, ", ", null, " = ?", parameterIndexMap, 0, numberOfInterfaceKeyParameters);
        singleIFUpdateString.append(" WHERE ");
        appendColumns(singleIFUpdateString, " AND ", null, " = ?", parameterIndexMap, numberOfInterfaceKeyParameters, numberOfParameters);
        int[] JDBCMap = initSimpleMap(referringMappingClass);
        // The SET columns come first, so the PK parameters follow them. With a serialized data
        // column and one PK column, the PK is parameter 4. Without a serialized data column it is
        // parameter 3.
        computeSimplePKMap(JDBCMap, referringPKMappingFields, parameterIndexMap, 1, ((Column)parameterIndexMap.get(0)).getTable());

        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        request =
            new JDBCSingleInterfaceUpdateRequest(
                mappingClass,
                fieldNum,
                singleIFUpdateString.toString(),
                JDBCMap,
                computeJDBCTypes(parameterIndexMap),
                nullValueTreatment,
                defaultValues,
                serializedDataColumn != null);
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    
    
    /**
     * Writes the FK columns on the foreign key table, keyed by the referring PK columns on that
     * table.
     */
    protected Request getSimpleSingleFKUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getSimpleSingleFKUpdateRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();

        MappingClass referringMappingClass = mappingClass;
        MappingClass referredMappingClass = mappingModel.getMappingClass(mappingRelationship.getReferredType());

        // the primary key fields of the class
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
        MappingField[] referredPKMappingFields = referredMappingClass.getMappingPKFields();
            
        // setup a mapping to match the PK columns of the referring class
        MappingForeignKey msfk = (MappingForeignKey)mappingRelationship.getMappingSingleKey();
        ForeignKey fk = msfk.getForeignKey();
        fk.getPrimaryKeyColumns();
        Column[] fkColumns = fk.getForeignKeyColumns();
        Table pkTable = fk.getPrimaryKeyTable();
        Table fkTable = fk.getForeignKeyTable();
                    
        List parameterIndexMap = new ArrayList();

        // append the foreign keys for the set clause
        for (int i = 0; i < fkColumns.length; i++) {
            parameterIndexMap.add(fkColumns[i]);
        }
        int numberOfForeignKeyParameters = parameterIndexMap.size();

        // and append the primary key columns for the where clause
        addPKColumnsToIndexMap(referringPKMappingFields, fkTable, parameterIndexMap);

        int numberOfParameters = parameterIndexMap.size();

        StringBuffer singleFKUpdateString = new StringBuffer("UPDATE ");
        JDBCHelper.appendTable(singleFKUpdateString, fk.getForeignKeyTable());
        
        singleFKUpdateString.append(" SET ");
        appendColumns(singleFKUpdateString, ", ", null, " = ?", parameterIndexMap, 0, numberOfForeignKeyParameters);
        singleFKUpdateString.append(" WHERE ");
        appendColumns(singleFKUpdateString, " AND ", null, " = ?", parameterIndexMap, numberOfForeignKeyParameters, numberOfParameters);
        

        // The referred class's PK fields map to the FK columns in SET, for example parameters 1..2
        // for two FK columns.
        int[] FKJDBCMap = initSimpleMap(referredMappingClass);
        computeSimpleFKMap(FKJDBCMap, referredPKMappingFields, parameterIndexMap, 1, fk);
        // The lookup runs without a table, so the first column of each referring PK field must be
        // its column in fkTable. With two FK columns and one PK column, the PK is parameter 3.
        int[] PKJDBCMap = initSimpleMap(referringMappingClass);
        computeSimplePKMap(PKJDBCMap, referringPKMappingFields, parameterIndexMap, 1);
        
        int[] JDBCTypeMap = computeJDBCTypes(parameterIndexMap);

        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        request =
            new JDBCSimpleSingleFKUpdateRequest(
                mappingClass,
                fieldNum,
                singleFKUpdateString.toString(),
                FKJDBCMap,
                PKJDBCMap,
                JDBCTypeMap,
                nullValueTreatment,
                defaultValues,
                (Class)referredMappingClass.getJavaClass());
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    
    
    /**
     * Rewrites a foreign key row located by its current FK values. The same FK columns are bound
     * in both SET and WHERE.
     */
    protected Request getSingleUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getSingleUpdateRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        Column countColumn = mappingRelationship.getCountColumn();

        MappingClass referringMappingClass = mappingClass;
        mappingModel.getMappingClass(mappingRelationship.getReferredType());

        // the primary key fields of the class
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup a mapping to match the PK columns of the referring class
        MappingForeignKey msfk = (MappingForeignKey)mappingRelationship.getMappingSingleKey();
        ForeignKey fk = msfk.getForeignKey();
        Column[] fkColumns = fk.getForeignKeyColumns();
                    
        List parameterIndexMap = new ArrayList();

        boolean hasCountColumn = (countColumn != null);
        
        if( hasCountColumn ) {
            parameterIndexMap.add(countColumn);
        }
        
        // append the foreign keys for the set clause
        for (int i = 0; i < fkColumns.length; i++) {
            parameterIndexMap.add(fkColumns[i]);
        }
        int numberOfFKParameters = parameterIndexMap.size();
        // The statement binds the SET columns and then the FK columns a second time for the WHERE
        // clause. The count column appears only in SET. A count column plus two FK columns gives 3
        // + 2 = 5 parameters; two FK columns alone give 2 + 2 = 4.
        int numberOfRealFKParameters = hasCountColumn ? numberOfFKParameters - 1 : numberOfFKParameters; 
        // the foreign key columns are used as parameters in the set and in the where clause
        int numberOfParameters = numberOfFKParameters + numberOfRealFKParameters;

        // The statement has the shape UPDATE t SET [cnt = ?, ] fk1 = ?, ... WHERE fk1 = ? AND ....
        // It finds the row by its current foreign key values and rewrites those same columns.
        StringBuffer updateString = new StringBuffer("UPDATE ");
        JDBCHelper.appendTable(updateString, fk.getForeignKeyTable());
        
        updateString.append(" SET ");
        // append count column (if existing) + foreign key
        appendColumns(updateString, ", ", null, " = ?", parameterIndexMap, 0, numberOfFKParameters);
        updateString.append(" WHERE ");
        // the foreign key columns form the where clause
        appendColumns(updateString, " AND ", null, " = ?", parameterIndexMap, hasCountColumn ? 1 : 0, numberOfFKParameters);

        int[] FKJDBCMap = initSimpleMap(referringMappingClass);
        // The WHERE clause repeats the foreign key columns after the SET list, so the offset skips
        // the SET placeholders. With a count column and two FK columns, fk1 sits at list index 1
        // and maps to 1 + 1 + 2 = 4, the first WHERE placeholder. Without a count column it sits
        // at index 0 and maps to 0 + 1 + 2 = 3.
        computeSimpleFKMap(FKJDBCMap, referringPKMappingFields, parameterIndexMap, 1+numberOfRealFKParameters, fk);
        
        // Each type slot is its parameter position minus one. The SET pass starts after the count
        // column, so slot 0 keeps 0 when a count column exists. The WHERE pass shifts list indices
        // by numberOfRealFKParameters. With a count column and two FK columns, list indices 1..2
        // fill slots 3..4, which are parameters 4 and 5.
        int[] parameterJDBCTypes = initJDBCTypes(numberOfParameters);
        
        // set clause
        computeJDBCTypes(parameterJDBCTypes, parameterIndexMap, hasCountColumn ? 1 : 0, numberOfFKParameters);
        
        // where clause
        computeJDBCTypes(parameterJDBCTypes, parameterIndexMap, hasCountColumn ? 1 : 0, numberOfFKParameters, numberOfRealFKParameters);

        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        // The null map lists the SET positions of the FK columns and leaves out the count column.
        // Two FK columns give {2, 3} with a count column and {1, 2} without one.
        request =
            new JDBCSingleUpdateRequest(
                mappingClass,
                fieldNum,
                updateString.toString(),
                FKJDBCMap,
                computeNullMap(numberOfRealFKParameters, 1+(hasCountColumn ? 1 : 0)),
                parameterJDBCTypes,
                nullValueTreatment,
                defaultValues,
                hasCountColumn);
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    
    
    /**
     * Rewrites only the count column of the link row chosen by both sides' FK columns.
     */
    protected Request getDoubleFKUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleFKUpdateRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        Column countColumn = mappingRelationship.getCountColumn();

        // the DoubleFK can only be updated when there is a count column
        if( countColumn != null ) {
            MappingClass referringMappingClass = mappingClass;
            MappingClass referredMappingClass = mappingModel.getMappingClass(mappingRelationship.getReferredType());

            // the primary key fields of the class                
            MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            MappingField[] referredPKMappingFields = referredMappingClass.getMappingPKFields();
                
            // setup the foreign key mapping
            MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
            MappingForeignKey [] mdfks = new MappingForeignKey[2];
            mdfks[0] = (MappingForeignKey)mdks[0];
            mdfks[1] = (MappingForeignKey)mdks[1];
            // The foreign keys of the DF have to be in m,n order
            ForeignKey fkMSide = mdfks[0].getForeignKey();
            ForeignKey fkNSide = mdfks[1].getForeignKey();
            Column[] fkColumnsMSide = fkMSide.getForeignKeyColumns();
            Column[] fkColumnsNSide = fkNSide.getForeignKeyColumns();
                        
            List parameterIndexMap = new ArrayList();
            
            // the non PK numeric columns are defined by the column index map
            parameterIndexMap.add(countColumn);
            
            // append the foreign keys for the where clause in the m,n order
            for (int i = 0; i < fkColumnsMSide.length; i++) {
                parameterIndexMap.add(fkColumnsMSide[i]);
            }
            int numberOfMSideFKParameters = parameterIndexMap.size();
            for (int i = 0; i < fkColumnsNSide.length; i++) {
                parameterIndexMap.add(fkColumnsNSide[i]);
            }
            int numberOfForeignKeyParameters = parameterIndexMap.size();
            
            StringBuffer doubleFKUpdateString = new StringBuffer("UPDATE ");
            JDBCHelper.appendTable(doubleFKUpdateString, fkMSide.getForeignKeyTable());
            
            doubleFKUpdateString.append(" SET ");
            // only update the CNT value
            appendColumns(doubleFKUpdateString, ", ", null, " = ? ", parameterIndexMap, 0, 1);
            
            doubleFKUpdateString.append("WHERE ");
            appendColumns(doubleFKUpdateString, " AND ", null, " = ? ", parameterIndexMap, 1, numberOfForeignKeyParameters);
                
            // line up the foreign keys in the m,n order
            int[] FKMSideJDBCMap = initSimpleMap(referringMappingClass);
            // The count column is parameter 1, so the M-side FK columns start at 2 and the N-side
            // columns follow them. With one column per side this gives count 1, M 2, N 3.
            computeSimpleFKMap(FKMSideJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fkMSide);
            int[] FKNSideJDBCMap = initSimpleMap(referredMappingClass);
            computeSimpleFKMap(FKNSideJDBCMap, referredPKMappingFields, parameterIndexMap, 1, fkNSide);
                   
            MappingField[] mappingFields 
                = mappingClass.getMappingFields();
            byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                                  + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
            Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

            request =
                new JDBCDoubleFKUpdateRequest(
                    mappingClass,
                    fieldNum,
                    doubleFKUpdateString.toString(),
                    FKMSideJDBCMap,
                    FKNSideJDBCMap,
                    computeJDBCTypes(parameterIndexMap),
                    nullValueTreatment,
                    defaultValues);
        }
        else {
            // Without a count column there is nothing to update, so the request carries no SQL.
            request = new JDBCDoubleFKUpdateRequest(mappingClass, fieldNum);
        }
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    

    /**
     * Rewrites the count and/or serialized data of the link row chosen by the interface key and
     * the M-side FK.
     */
    protected Request getDoubleInterfaceUpdateRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleInterfaceUpdateRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();

        MappingClass referringMappingClass = mappingClass;

        // the primary key fields of the class                
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup the foreign key mapping
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey mfk = (MappingForeignKey)mdks[0];
        ForeignKey fk = mfk.getForeignKey();
        Column[] fkColumns = fk.getForeignKeyColumns();

        // Counter and/Or Serialized Data                    
        MappingInterfaceKey mik = (MappingInterfaceKey)mdks[1];
        Column countColumn = mappingRelationship.getCountColumn();
        Column serializedDataColumn = mik.getSerializedDataColumn();

        // An update is built only when a count column or a serialized data column exists.
        // Otherwise the request carries no SQL.
        if( countColumn != null || serializedDataColumn != null ) {
            // Interface key
            Column discriminatorColumn = mik.getDiscriminatorColumn();
            Column iRefColumn = mik.getReferenceColumn();
            
            ArrayList parameterIndexMap = new ArrayList();
            
            // the non PK numeric columns
            int countSetVars = 0;
            if( countColumn != null ) {
            	parameterIndexMap.add(countColumn);
                countSetVars++;
            }
            
            // the non PK columns are defined by the column index map
            if( serializedDataColumn != null ) {
                parameterIndexMap.add(serializedDataColumn);
                countSetVars++;
            }
            // Interface key
            parameterIndexMap.add(discriminatorColumn);
            // The interface key columns go into the WHERE clause as bound values ahead of the FK
            // columns. With a count column, a serialized data column and one FK column, SET binds
            // 1 and 2, and WHERE binds the discriminator at 3, the reference at 4 and the FK at 5.
            parameterIndexMap.add(iRefColumn);

            // append the foreign keys for the where clause
            for (int i = 0; i < fkColumns.length; i++) {
                parameterIndexMap.add(fkColumns[i]);
            }
            int numberOfParameters = parameterIndexMap.size();
            
            StringBuffer doubleIFUpdateString = new StringBuffer("UPDATE ");
            JDBCHelper.appendTable(doubleIFUpdateString, fk.getForeignKeyTable());
            
            doubleIFUpdateString.append(" SET ");
            appendColumns(doubleIFUpdateString, ", ", null, " = ?", parameterIndexMap, 0, countSetVars);
            doubleIFUpdateString.append(" WHERE ");
            appendColumns(doubleIFUpdateString, " AND ", null, " = ? ", parameterIndexMap, countSetVars, numberOfParameters);
            
            // line up the foreign keys of the M side
            int[] FKMSideJDBCMap = initSimpleMap(referringMappingClass);
            // FK positions count every column before them in the list, including the SET and
            // interface key columns.
            computeSimpleFKMap(FKMSideJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fk);
                   
            MappingField[] mappingFields 
                = mappingClass.getMappingFields();
            byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                                  + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
            Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

            request =
                new JDBCDoubleInterfaceUpdateRequest(
                    mappingClass,
                    fieldNum,
                    doubleIFUpdateString.toString(),
                    FKMSideJDBCMap,
                    computeJDBCTypes(parameterIndexMap),
                    nullValueTreatment,
                    defaultValues,
                    countColumn != null,
                    serializedDataColumn != null,
                    iRefColumn.getJdbcType());
        }
        else {
            request = new JDBCDoubleInterfaceUpdateRequest(mappingClass, fieldNum);
        }
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    

    /**
     * Fills the serialized data of link rows that have no discriminator or reference yet.
     */
    protected Request getDoubleInterfaceUpdateSerDataRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleInterfaceUpdateSerDataRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();

        MappingClass referringMappingClass = mappingClass;

        // the primary key fields of the class                
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup the foreign key mapping
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey mfk = (MappingForeignKey)mdks[0];
        ForeignKey fk = mfk.getForeignKey();
        Column[] fkColumns = fk.getForeignKeyColumns();

        // Serialized Data                    
        MappingInterfaceKey mik = (MappingInterfaceKey)mdks[1];
        Column serializedDataColumn = mik.getSerializedDataColumn();

        Column discriminatorColumn = mik.getDiscriminatorColumn();
        Column iRefColumn = mik.getReferenceColumn();
        ArrayList parameterIndexMap = new ArrayList();
        
        // A serialized data column is assumed here; it is added without a presence check. It is
        // parameter 1, and the FK columns follow from parameter 2.
        parameterIndexMap.add(serializedDataColumn);
        ArrayList isNullParameter = new ArrayList();

        isNullParameter.add(discriminatorColumn);
        isNullParameter.add(iRefColumn);
            
        // append the foreign keys for the where clause
        for (int i = 0; i < fkColumns.length; i++) {
            parameterIndexMap.add(fkColumns[i]);
        }
        int numberOfParameters = parameterIndexMap.size();
            
        StringBuffer doubleIFUpdateString = new StringBuffer("UPDATE ");
        JDBCHelper.appendTable(doubleIFUpdateString, fk.getForeignKeyTable());
            
        doubleIFUpdateString.append(" SET ");
        appendColumns(doubleIFUpdateString, ", ", null, " = ?", parameterIndexMap, 0, 1);
        doubleIFUpdateString.append(" WHERE ");
        // The discriminator and reference columns are tested with IS NULL and take no parameters.
        // Only rows with both columns null receive the serialized data. With one FK column, the
        // serialized data is parameter 1 and the FK is parameter 2.
        appendColumns(doubleIFUpdateString, " AND ", null, " IS NULL ", isNullParameter, 0, 2);
        doubleIFUpdateString.append(" AND ");
        appendColumns(doubleIFUpdateString, " AND ", null, " = ? ", parameterIndexMap, 1, numberOfParameters);
            
        // line up the foreign keys of the M side
        int[] FKMSideJDBCMap = initSimpleMap(referringMappingClass);
        computeSimpleFKMap(FKMSideJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fk);
                   
        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        request =
            new JDBCDoubleInterfaceUpdateSerDataRequest(
                mappingClass,
                fieldNum,
                doubleIFUpdateString.toString(),
                FKMSideJDBCMap,
                computeJDBCTypes(parameterIndexMap),
                nullValueTreatment,
                defaultValues);
 
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    

    /**
     * Inserts one link row into the M-side foreign key table.
     */
    protected Request getDoubleFKInsertRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleFKInsertRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        Column countColumn = mappingRelationship.getCountColumn();

        MappingClass referringMappingClass = mappingClass;
        MappingClass referredMappingClass = mappingModel.getMappingClass(mappingRelationship.getReferredType());

        // the primary key fields of the class                
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
        MappingField[] referredPKMappingFields = referredMappingClass.getMappingPKFields();
            
        // setup the foreign key mapping
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey [] mdfks = new MappingForeignKey[2];
        mdfks[0] = (MappingForeignKey)mdks[0];
        mdfks[1] = (MappingForeignKey)mdks[1];
        // The foreign keys of the DF have to be in m,n order
        ForeignKey fkMSide = mdfks[0].getForeignKey();
        ForeignKey fkNSide = mdfks[1].getForeignKey();
        Column[] fkColumnsMSide = fkMSide.getForeignKeyColumns();
        Column[] fkColumnsNSide = fkNSide.getForeignKeyColumns();
                            
        List parameterIndexMap = new ArrayList();
        
        // set count column first, if defined
        if( countColumn != null ) {
            parameterIndexMap.add(countColumn);
        }
        
        // append the foreign keys in the m,n order
        for (int i = 0; i < fkColumnsMSide.length; i++) {
            parameterIndexMap.add(fkColumnsMSide[i]);
        }
        int numberOfMSideFKParameters = parameterIndexMap.size();
        for (int i = 0; i < fkColumnsNSide.length; i++) {
            parameterIndexMap.add(fkColumnsNSide[i]);
        }
        // The statement has the shape INSERT INTO MN (cnt, m1.., n1..) VALUES (?, ...). The count
        // column, when present, is parameter 1 and shifts both FK maps by one.
        int numberOfForeignKeyParameters = parameterIndexMap.size() - (countColumn == null ? 0 : 1);
            
        int numberOfParameters = parameterIndexMap.size();
        
        StringBuffer doubleFKInsertString = new StringBuffer("INSERT INTO ");
        JDBCHelper.appendTable(doubleFKInsertString, fkMSide.getForeignKeyTable());
            
        doubleFKInsertString.append(" (");
        appendColumns(doubleFKInsertString, ", ", parameterIndexMap, 0, numberOfParameters);
        doubleFKInsertString.append(") ");
        doubleFKInsertString.append("VALUES ");
        doubleFKInsertString.append("(");
        appendColumns(doubleFKInsertString, ", ", null, 0, numberOfParameters);
        doubleFKInsertString.append(") ");
            
        // line up the foreign keys in the m,n order for the double insert
        int[] FKMSideJDBCMap = initSimpleMap(referringMappingClass);
        // M-side and N-side positions come from the same list, so with a count column and one
        // column per side they are parameters 2 and 3.
        computeSimpleFKMap(FKMSideJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fkMSide);
        int[] FKNSideJDBCMap = initSimpleMap(referredMappingClass);
        computeSimpleFKMap(FKNSideJDBCMap, referredPKMappingFields, parameterIndexMap, 1, fkNSide);
                   
        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        request =
            new JDBCDoubleFKInsertRequest(
                mappingClass,
                fieldNum,
                doubleFKInsertString.toString(),
                FKMSideJDBCMap,
                FKNSideJDBCMap,
                computeJDBCTypes(parameterIndexMap),
                nullValueTreatment,
                defaultValues,
                countColumn != null);
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    
    
    /**
     * Inserts one interface link row into the M-side foreign key table.
     */
    protected Request getDoubleInterfaceInsertRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleInterfaceInsertRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        Column countColumn = mappingRelationship.getCountColumn();

        MappingClass referringMappingClass = mappingClass;

        // the primary key fields of the class                
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup the foreign key mapping
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey mfk = (MappingForeignKey)mdks[0];
        ForeignKey fk = mfk.getForeignKey();
        Column[] fkColumns = fk.getForeignKeyColumns();

        // Interface Key
        MappingInterfaceKey mik = (MappingInterfaceKey)mdks[1];
        Column discriminatorColumn = mik.getDiscriminatorColumn();
        Column iRefColumn = mik.getReferenceColumn();
        Column serializedDataColumn = mik.getSerializedDataColumn();
            
        ArrayList parameterIndexMap = new ArrayList();
        
        // set all interface columns first
        parameterIndexMap.add(discriminatorColumn);
        // The insert order is discriminator, reference, optional count, optional serialized data,
        // then the M-side FK columns. With all optional columns present and one FK column, the FK
        // is parameter 5.
        parameterIndexMap.add(iRefColumn);
        if( countColumn != null ) {
            parameterIndexMap.add(countColumn);
        }
        if( serializedDataColumn != null ) {
            parameterIndexMap.add(serializedDataColumn);
        }
        
        // append the foreign keys of the M side
        for (int i = 0; i < fkColumns.length; i++) {
            parameterIndexMap.add(fkColumns[i]);
        }
        int numberOfParameters = parameterIndexMap.size();
        
        StringBuffer doubleIFInsertString = new StringBuffer("INSERT INTO ");
        JDBCHelper.appendTable(doubleIFInsertString, fk.getForeignKeyTable());
            
        doubleIFInsertString.append(" (");
        appendColumns(doubleIFInsertString, ", ", parameterIndexMap, 0, numberOfParameters);
        doubleIFInsertString.append(") ");
        doubleIFInsertString.append("VALUES ");
        doubleIFInsertString.append("(");
        appendColumns(doubleIFInsertString, ", ", null, 0, numberOfParameters);
        doubleIFInsertString.append(") ");
            
        // line up the foreign keys of the M side
        int[] FKMSideJDBCMap = initSimpleMap(referringMappingClass);
        // FK positions count the interface, count and serialized data columns in front of them.
        computeSimpleFKMap(FKMSideJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fk);
                   
        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        Object[] defaultValues = initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        request =
            new JDBCDoubleInterfaceInsertRequest(
                mappingClass,
                fieldNum,
                doubleIFInsertString.toString(),
                FKMSideJDBCMap,
                computeJDBCTypes(parameterIndexMap),
                nullValueTreatment,
                defaultValues,
                countColumn != null,
                serializedDataColumn != null,
                iRefColumn.getJdbcType());
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    
    
    /**
     * Deletes all link rows of one owner through the M-side foreign key.
     */
    protected Request getDoubleDeleteRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleDeleteRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();

        MappingClass referringMappingClass = mappingClass;

        // the primary key fields of the class                
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup the foreign key mapping
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey [] mdfks = new MappingForeignKey[2];
        mdfks[0] = (MappingForeignKey)mdks[0];
        // The foreign keys of the DF have to be in m,n order
        ForeignKey fkMSide = mdfks[0].getForeignKey();
        // Only the M-side foreign key is used, so this deletes every link row of the owner, not a
        // single pair.
        Column[] fkColumnsMSide = fkMSide.getForeignKeyColumns();
                            
        List parameterIndexMap = new ArrayList();
        
        // append the foreign keys of the M side for the where clause
        for (int i = 0; i < fkColumnsMSide.length; i++) {
            parameterIndexMap.add(fkColumnsMSide[i]);
        }
        int numberOfMSideFKParameters = parameterIndexMap.size();
        
        StringBuffer deleteString = new StringBuffer("DELETE FROM ");
        JDBCHelper.appendTable(deleteString, fkMSide.getForeignKeyTable());
            
        deleteString.append(" WHERE ");
        appendColumns(deleteString, " AND ", null, " = ?", parameterIndexMap, 0, numberOfMSideFKParameters);
            
        // line up the foreign keys of the M side
        int[] FKMSideJDBCMap = initSimpleMap(referringMappingClass);
        computeSimpleFKMap(FKMSideJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fkMSide);
                   
        request =
            new JDBCDoubleDeleteRequest(
                mappingClass,
                fieldNum,
                deleteString.toString(),
                FKMSideJDBCMap,

                computeJDBCTypes(parameterIndexMap)
                );
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    

    /**
     * Deletes the link row that matches both the M-side and the N-side foreign keys.
     */
    protected Request getDoubleFKDeleteRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleFKDeleteRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        MappingModel mappingModel = mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();

        MappingClass referringMappingClass = mappingClass;
        MappingClass referredMappingClass = mappingModel.getMappingClass(mappingRelationship.getReferredType());

        // the primary key fields of the class                
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
        MappingField[] referredPKMappingFields = referredMappingClass.getMappingPKFields();
            
        // setup the foreign key mapping
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey [] mdfks = new MappingForeignKey[2];
        mdfks[0] = (MappingForeignKey)mdks[0];
        mdfks[1] = (MappingForeignKey)mdks[1];
        // The foreign keys of the DF have to be in m,n order
        ForeignKey fkMSide = mdfks[0].getForeignKey();
        ForeignKey fkNSide = mdfks[1].getForeignKey();
        Column[] fkColumnsMSide = fkMSide.getForeignKeyColumns();
        Column[] fkColumnsNSide = fkNSide.getForeignKeyColumns();
                            
        List parameterIndexMap = new ArrayList();
        
        // append the foreign keys for the where clause in the m,n order
        for (int i = 0; i < fkColumnsMSide.length; i++) {
            parameterIndexMap.add(fkColumnsMSide[i]);
        }
        int numberOfMSideFKParameters = parameterIndexMap.size();
        for (int i = 0; i < fkColumnsNSide.length; i++) {
            parameterIndexMap.add(fkColumnsNSide[i]);
        }
        int numberOfForeignKeyParameters = parameterIndexMap.size();
        
        StringBuffer deleteString = new StringBuffer("DELETE FROM ");
        JDBCHelper.appendTable(deleteString, fkMSide.getForeignKeyTable());
            
        deleteString.append(" WHERE ");
        // Both sides' FK columns are bound, so one link row between a given M and N object is
        // deleted.
        appendColumns(deleteString, " AND ", null, " = ?", parameterIndexMap, 0, numberOfForeignKeyParameters);
            
        // line up the foreign keys in the m,n order
        int[] FKMSideJDBCMap = initSimpleMap(referringMappingClass);
        computeSimpleFKMap(FKMSideJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fkMSide);
        int[] FKNSideJDBCMap = initSimpleMap(referredMappingClass);
        computeSimpleFKMap(FKNSideJDBCMap, referredPKMappingFields, parameterIndexMap, 1, fkNSide);
                   
        request =
            new JDBCDoubleFKDeleteRequest(
                mappingClass,
                fieldNum,
                deleteString.toString(),
                FKMSideJDBCMap,
                FKNSideJDBCMap,
                computeJDBCTypes(parameterIndexMap)
                );
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    

    /**
     * Deletes the link row matching the discriminator, the reference and the M-side FK.
     */
    protected Request getDoubleInterfaceDeleteRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleInterfaceDeleteRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();

        MappingClass referringMappingClass = mappingClass;

        // the primary key fields of the class                
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup the foreign key mapping
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey mfk = (MappingForeignKey)mdks[0];
        ForeignKey fk = mfk.getForeignKey();
        Column[] fkColumns = fk.getForeignKeyColumns();

        // Interface key
        MappingInterfaceKey mik = (MappingInterfaceKey)mdks[1];
        Column discriminatorColumn = mik.getDiscriminatorColumn();
        Column iRefColumn = mik.getReferenceColumn();
  
        List parameterIndexMap = new ArrayList();
        
        // set interface references
        parameterIndexMap.add(discriminatorColumn);
        // The discriminator and reference are parameters 1 and 2, so the M-side FK columns start
        // at 3.
        parameterIndexMap.add(iRefColumn);

        // append the foreign keys of the M side
        for (int i = 0; i < fkColumns.length; i++) {
            parameterIndexMap.add(fkColumns[i]);
        }
        int numberOfParameters = parameterIndexMap.size();
        
        StringBuffer deleteString = new StringBuffer("DELETE FROM ");
        JDBCHelper.appendTable(deleteString, fk.getForeignKeyTable());
            
        deleteString.append(" WHERE ");
        appendColumns(deleteString, " AND ", null, " = ?", parameterIndexMap, 0, numberOfParameters);
            
        // line up the foreign keys of the M side
        int[] FKMSideJDBCMap = initSimpleMap(referringMappingClass);
        computeSimpleFKMap(FKMSideJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fk);
                   
        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        request =
            new JDBCDoubleInterfaceDeleteRequest(
                mappingClass,
                fieldNum,
                deleteString.toString(),
                FKMSideJDBCMap,
                computeJDBCTypes(parameterIndexMap)
                );
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    

    /**
     * Deletes the owner's link rows whose interface key columns are null.
     */
    protected Request getDoubleInterfaceDeleteSerDataRequestImpl(MappingClass mappingClass, int fieldNum) {
        final String METHOD =
            "getDoubleInterfaceDeleteSerDataRequestImpl(MappingClass mappingClass, int fieldNum)";
        Request request;

        mappingClass.getDeclaringModel();

        // these are the mapping entities for the field
        MappingField mappingField = mappingClass.getField(fieldNum);
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();

        MappingClass referringMappingClass = mappingClass;

        // the primary key fields of the class                
        MappingField[] referringPKMappingFields = referringMappingClass.getMappingPKFields();
            
        // setup the foreign key mapping
        MappingKey[] mdks = (MappingKey[])mappingRelationship.getMappingDoubleKeys();
        MappingForeignKey mfk = (MappingForeignKey)mdks[0];
        ForeignKey fk = mfk.getForeignKey();
        Column[] fkColumns = fk.getForeignKeyColumns();

        // Interface key
        MappingInterfaceKey mik = (MappingInterfaceKey)mdks[1];
        Column discriminatorColumn = mik.getDiscriminatorColumn();
        Column iRefColumn = mik.getReferenceColumn();

        List isNullParameter = new ArrayList(2);

        isNullParameter.add(discriminatorColumn);
        isNullParameter.add(iRefColumn);

        List parameterIndexMap = new ArrayList();
                    
        // append the foreign keys of the M side
        for (int i = 0; i < fkColumns.length; i++) {
            parameterIndexMap.add(fkColumns[i]);
        }
        int numberOfParameters = parameterIndexMap.size();
        
        StringBuffer deleteString = new StringBuffer("DELETE FROM ");
        JDBCHelper.appendTable(deleteString, fk.getForeignKeyTable());
            
        deleteString.append(" WHERE ");
        // The IS NULL tests bind nothing, so the FK placeholders start at parameter 1. Only link
        // rows with a null discriminator and a null reference column are deleted.
        appendColumns(deleteString, " AND ", null, " IS NULL ", isNullParameter, 0, 2);
        deleteString.append(" AND ");
        appendColumns(deleteString, " AND ", null, " = ?", parameterIndexMap, 0, numberOfParameters);
            
        // line up the foreign keys of the M side
        int[] FKMSideJDBCMap = initSimpleMap(referringMappingClass);
        computeSimpleFKMap(FKMSideJDBCMap, referringPKMappingFields, parameterIndexMap, 1, fk);
                   
        MappingField[] mappingFields 
            = mappingClass.getMappingFields();
        byte[] nullValueTreatment = new byte[ mappingClass.getJDOClass().getInheritedManagedFieldCount()
                                              + mappingClass.getJDOClass().getDeclaredManagedFieldCount()];
        initDefaultValuesAndTreatments(mappingFields, nullValueTreatment);

        request =
            new JDBCDoubleInterfaceDeleteSerDataRequest(
                mappingClass,
                fieldNum,
                deleteString.toString(),
                FKMSideJDBCMap,
                computeJDBCTypes(parameterIndexMap)
                );
        
        trace(METHOD, request, mappingClass, fieldNum);
        return request;
    }    

    /**
     * Nothing is held that needs releasing.
     */
    public void close() {
    }

    private static void appendColumns(StringBuffer jdbcString, String separator, List columns, int from, int to) {
        appendColumns(jdbcString, separator, null, null, columns, from, to);
    }        

    private static void appendColumns(StringBuffer jdbcString, String separator, String prefix, String postfix, List columns, int from, int to) {
        appendColumns(jdbcString, separator, prefix, postfix, columns, from, to, null);
    }        
    
    /**
     * Appends the columns from index from up to, but not including, to. Without a column list it
     * writes one ? per slot, so from 0 to 3 with ", " gives ?, ?, ?. The prefix and postfix wrap
     * every item, and the alias is added only when a generator is given.
     */
    private static void appendColumns(StringBuffer jdbcString, String separator, String prefix, String postfix, List columns, int from, int to, TableStringGenerator tableStringGenerator) {
    	for(int i=from; i<to; i++) {
    		if( i > from) {
    			jdbcString.append(separator);
    		}
    		if( prefix != null ) {
    			jdbcString.append(prefix);
    		}
    		if (columns != null) {
    			if( tableStringGenerator != null ) {
                    Table table = ((Column)columns.get(i)).getTable();
                    jdbcString.append(tableStringGenerator.getAliasForTable(table));
                    jdbcString.append(".");    			    
    			}
    			JDBCHelper.appendColumn(jdbcString, (Column)columns.get(i));
    		}
    		else {
    			jdbcString.append((String)"?");
    		}
    		if( postfix != null ) {
    			jdbcString.append(postfix);
    		}
    	}    	
    }


    /**
     * Adds all columns for all mapping fields to an index map.
     * 
     * @param mappingFields The mapping fields for which the columns are added.
     * @param indexMap Out: The index map.         
     */
    private static void addColumnsToIndexMap(MappingField[] mappingFields, List indexMap) {
        for (int fieldIndex = 0; fieldIndex < mappingFields.length; fieldIndex++) {            
            Column[] columns = mappingFields[fieldIndex].getColumns();
            if( columns != null ) {
                for( int i=0; i< columns.length; i++ ) {
                    indexMap.add(columns[i]);
                }
            }
        }
    }
    
    /**
     * Adds the columns for all mapping fields and a given table to an index map.
     * 
     * @param mappingFields The mapping fields for which the columns are added.
     * @param table The table for which the columns are added. 
     * @param indexMap Out: The index map.         
     */
    private static void addColumnsToIndexMap(MappingField[] mappingFields, Table table, List indexMap) { 
        for (int fieldIndex = 0; fieldIndex < mappingFields.length; fieldIndex++) {            
            Column[] columns = mappingFields[fieldIndex].getColumns(table);
            if( columns != null ) {
                for( int i=0; i< columns.length; i++ ) {
                    indexMap.add(columns[i]);
                }
            }
        }
    }

    /**
     * Adds the primary key columns for all mapping fields and a given table to an index map.
     * 
     * @param mappingFields The primary key mapping fields for which the columns are added.
     * @param table The table for which the columns are added. 
     * @param indexMap Out: The index map.         
     */
    // ensure that added fields are known to be primary key fields
    private static void addPKColumnsToIndexMap(MappingField[] mappingFields, Table table, List indexMap) { 
        for (int fieldIndex = 0; fieldIndex < mappingFields.length; fieldIndex++) {            
        	// Only PK fields are accepted, so a wrong list fails early instead of producing a
        	// wrong key.
        	if( !mappingFields[fieldIndex].getJDOField().isPrimaryKey() ) {
                throw new JDOFatalInternalException("non primary key fields not allowed");
            }
            Column[] columns = mappingFields[fieldIndex].getColumns(table);
            // A null column array throws. An empty array adds nothing.
            if(columns == null) {
                throw new JDOFatalInternalException("no column for primary key field in this table found");   
            }
            for( int i=0; i< columns.length; i++ ) {
                indexMap.add(columns[i]);
            }
        }
    }
    
    /**
     * Returns the single column of the mapping discriminator.
     */ 
    private static Column getMappingDiscriminatorColumn(MappingDiscriminator mappingDiscriminator) {
        Column[] discriminatorColumns = mappingDiscriminator.getColumns();
        // Exactly one column is required; a null or multi-column discriminator throws.
        if( discriminatorColumns == null || discriminatorColumns.length != 1 ) {
            throw new JDOFatalInternalException("ASSERTION: discriminator must have exactly one column");
        }
        return discriminatorColumns[0];
    }
    
    /**
     * Adds the single discriminator column to an index map if it belongs to a given table.
     * 
     * @param mappingDiscriminator The discriminator for which the discriminator column is added.
     * @param table The table for which the discriminator column must be added.
     * @param indexMap Out: The index map.                 
     */
    private static void addDiscriminatorToIndexMap(MappingDiscriminator mappingDiscriminator, Table table, List indexMap) {
    	Column column = getMappingDiscriminatorColumn(mappingDiscriminator);
    	// Tables are compared by identity. A discriminator stored in another table is left out of
    	// this table's statement.
    	if( column.getTable() == table ) {
                indexMap.add(column);
        }                
    }

    /**
     * Adds the single discriminator column to an index map.
     * 
     * @param mappingDiscriminator The discriminator for which the discriminator column is added.
     * @param indexMap Out: The index map.                 
     */
    private static void addDiscriminatorToIndexMap(MappingDiscriminator mappingDiscriminator, List indexMap) {
        Column column = getMappingDiscriminatorColumn(mappingDiscriminator);
        indexMap.add(column);
    }

    /**
     * Appends the from clause for several tables joined on their primary key columns.
     * 
     * @param s Out: The string buffer to which the FROM clause will be appended. 
     * @param tables The tables for the FROM clause.
     * @param mappingPKFields The primary key fields whose columns are used for the table joins.           
     * @param tableStringGenerator The table string generator which provides the table aliases.     
     */
    private static void appendFromClause(StringBuffer s, Table[] tables, MappingField[] mappingPKFields, TableStringGenerator tableStringGenerator) {
        if( tables.length == 0 ) {
        	return;
        }
        if(tables.length == 1 ) {
            JDBCHelper.appendTable(s, tables[0]);
            if( tableStringGenerator != null ) {
                s.append(" ");
                s.append(tableStringGenerator.getAliasForTable(tables[0]));
            }
        }
        else {
        	// For two tables the text reads: first table, its alias, JOIN, second table, its
        	// alias, ON a1.K = a2.K, with one condition per PK field. Each condition uses the
        	// first column of the PK field in each table, so every PK field needs a column in each
        	// joined table.
        	for( int i=1; i<tables.length;i++) {
                if( i == 1 ) {
                	JDBCHelper.appendTable(s, tables[i-1]);
                	s.append(" ");                    
                }
                // tableStringGenerator is used here without a null check. Callers must pass one
                // whenever more than one table is given. The fetch, verify and extent builders
                // create one exactly when dfgTables.length > 1.
                s.append(tableStringGenerator.getAliasForTable(tables[i-1]));
                s.append(" JOIN ");
                JDBCHelper.appendTable(s, tables[i]);
                s.append(" ");
                s.append(tableStringGenerator.getAliasForTable(tables[i]));
                s.append(" ON ");
                for(int j=0; j<mappingPKFields.length; j++) {
                	if( j > 0 ) {
                		s.append(" AND ");                        
                	}
                    s.append(tableStringGenerator.getAliasForTable(tables[i-1]));
                    s.append(".");
                    JDBCHelper.appendColumn(s, mappingPKFields[j].getColumns(tables[i-1])[0]);
                    s.append(" = ");
                    s.append(tableStringGenerator.getAliasForTable(tables[i]));
                    s.append(".");
                    JDBCHelper.appendColumn(s, mappingPKFields[j].getColumns(tables[i])[0]);
                }
            }
        }
    }
    
    /**
     * Filters the relationship fields according to several filter criteria.
     * 
     * @param mappingRelationshipFields Array of all relationship fields.
     * @param checkUpdateFlag Flag how to handle the update property of the relationship.
     *                          if true, only updateable relationships are included
     *                          if false, all relationships will be included.
     * @param excludeInplace Flag how to handle the inplace property of the relationship.
     *                          if true, inplace relationships will be excluded.
     * @param forceInplace Passed on to the inplace check of the relationship.
     */
    private static MappingField[] filterRelationshipFields(MappingField[] mappingRelationshipFields, boolean checkUpdateFlag, boolean excludeInplace, boolean forceInplace) {
        List result = new ArrayList(mappingRelationshipFields.length);
        for(int i=0; i<mappingRelationshipFields.length; i++) {
        	MappingField mappingField = mappingRelationshipFields[i];
        	MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        	// A field is kept only if it passes both tests. (true, true, true) keeps updatable
        	// relationships that are not inplace when inplace is forced. (false, true, false)
        	// keeps every relationship that is not inplace.
        	if( (!checkUpdateFlag || mappingRelationship.getUpdate()) && (!excludeInplace || !mappingRelationship.isInPlace(forceInplace)) ) {
        		result.add(mappingField);
        	}
        }
        return (MappingField[]) result.toArray(__initialMappingFieldArray);
    }

    /**
     * Keeps the tables, in input order, that hold non-PK DFG inplace fields. The others would get
     * no UPDATE statement, and every per-table array must line up with the statements.
     */
    private static Table[] filterTablesWithoutSetFields(MappingClass mappingClass, Table[] tables) {
        List result = new ArrayList(tables.length);
        for(int i=0; i<tables.length; i++) {
            if( mappingClass.getMappingNonPKDFGFieldsInplace(tables[i]).length > 0 ) {
                result.add(tables[i]);
            }
        }
        return (Table[]) result.toArray(new Table[result.size()]);
    }

    private static MappingField[] filterNonComparableFields(MappingField[] mappingFields) {
        List result = new ArrayList(mappingFields.length);
        for(int i=0; i<mappingFields.length; i++) {
            MappingField mappingField = mappingFields[i];
            // Each field needs at least one column. Only the first column's JDBC type decides
            // comparability.
            Column[] fieldCols = mappingField.getColumns();
            // only the first column of a field is considered
            Column fieldCol = fieldCols[0];
            int fieldColJDBCType = fieldCol.getJdbcType();
            boolean nonComparableJDBCType = !JDBCHelper.isComparable(fieldColJDBCType);
            if( !nonComparableJDBCType ) {
                result.add(mappingField);
            }
        }
        return (MappingField[]) result.toArray(__initialMappingFieldArray);
    }
    
    /**
     * Initialize and compute an array of field numbers from mapping fields.
     * This methods takes a list of mapping fields and extracts the
     * field numbers of the jdo fields.
     * 
     * The resulting array will contain an entry for each mapping field.
     * @param mappingFields Initialized mapping fields.
     * @return Array of jdo field numbers.
     */
    private static int[] initAndComputeFieldNumberArray(MappingField[] mappingFields) {
        int[] result = new int[mappingFields.length];
        for(int i=0; i< mappingFields.length; i++) {
        	result[i] = mappingFields[i].getJDOField().getFieldNumber();
        }
        return result;        
    }    
        
    /**
     * Initialize a simple map from field numbers to parameter indices.
     * 
     * The resulting array contains an UNDEFINED entry for each managed field.
     * @param mappingClass Initialized mapping class.
     * @return The initialized map. 
     */
    private static int[] initSimpleMap(MappingClass mappingClass) {
        // init map
        int[] map = new int[mappingClass.getJDOClass().getManagedFieldNumbers().length];
        // The map has one slot per managed field, all set to UNDEFINED.
        for(int i=0; i<map.length; i++) {
        	map[i] = UNDEFINED;
        }
        return map;
    }

    /**
     * Computes a simple map for primary key columns with offset.
     * 
     * This method computes a map for those fields for which it finds matching mapping fields table columns
     * and sets their parameter index to the position in the parameter index map plus offset. 
     * 
     * The resulting map initialized via the accompanied initSimpleMap method may contain
     * UNDEFINED values for fields which do not contain any column matching that table.
     * @param map The resulting map which must be allocated with the UNDEFINED default values.
     * @param mappingFields The mapping fields which are computed. Other mapping fields must have a value of UNDEFINED in the
     * resulting map.
     * @param indexMap The parameter index map which must already contain the columns in the order they should within the parameter index.
     * @param offset The offset for the parameter index.
     */
    private static void computeSimplePKMap(int[] map, MappingField[] mappingFields, List indexMap, int offset) {
        computeSimpleMapInternal(map, mappingFields, indexMap, offset, null, null);
    }
    
    /**
     * Computes a simple map for primary key columns with offset for a given table. 
     * 
     * This method computes a map for those fields for which it finds matching mapping fields table columns
     * and sets their parameter index to the position in the parameter index map plus offset. 
     * 
     * The resulting map initialized via the accompanied initSimpleMap method may contain
     * UNDEFINED values for fields which do not contain any column matching that table.
     * @param map The resulting map which must be allocated with the UNDEFINED default values.
     * @param mappingFields The mapping fields which are computed. Other mapping fields must have a value of UNDEFINED in the
     * resulting map.
     * @param indexMap The parameter index map which must already contain the columns in the order they should within the parameter index.
     * @param offset The offset for the parameter index.
     * @param table The given table.
     */
    private static void computeSimplePKMap(int[] map, MappingField[] mappingFields, List indexMap, int offset, Table table) {
        computeSimpleMapInternal(map, mappingFields, indexMap, offset, null, table);
    }

    /**
     * Computes a simple map for foreign key columns with offset.
     * 
     * This method computes a map for those fields for which it finds the corresponding foreign key columns
     * and sets their parameter index to the position in the parameter index map plus offset. The foreign key
     * columns are derived from the primary key columns and a mapped fk delivered as method parameter. 
     * 
     * The resulting map initialized via the accompanied initSimpleMap method may contain
     * UNDEFINED values for fields which do not contain any column matching that table.
     * @param map The resulting map which must be allocated with the UNDEFINED default values.
     * @param mappingFields The mapping fields which are computed. Other mapping fields must have a value of UNDEFINED in the
     * resulting map.
     * @param indexMap The parameter index map which must already contain the columns in the order they should within the parameter index.
     * @param offset The offset for the parameter index.
     * @param fk The given mapped foreign key from which the foreign key relationship with the primary key is derived.
     */
    private static void computeSimpleFKMap(int[] map, MappingField[] mappingFields, List indexMap, int offset, ForeignKey fk) {
        computeSimpleMapInternal(map, mappingFields, indexMap, offset, fk, fk.getPrimaryKeyTable());
        
    }
    
    /**
     * The internal method to compute simple maps for single and double keys.
     *  
     * This method iterates over all mapping fields. For each field the index of its first column
     * (within the specified table, if any) in the parameter index map plus offset is stored in the map.
     * If a mapped foreign key is specified, the primary key column is converted into the corresponding
     * foreign key column before the lookup.   
     * 
     * @param map The resulting map which must be allocated with the UNDEFINED default values.
     * @param mappingFields The mapping fields which are computed. Other mapping fields must have a value of UNDEFINED in the
     * resulting map.
     * @param indexMap The parameter index map which must already contain the columns in the order they should within the parameter index.
     * @param offset The offset for the parameter index.
     * @param fk The given mapped foreign key from which the foreign key relationship with the primary key is derived.
     * @param indexTable A specific table whose columns are looked up, or null to use the first column of each field.
     */
    private static void computeSimpleMapInternal(int[] map, MappingField[] mappingFields, List indexMap, int offset, ForeignKey fk, Table indexTable) {
        // The checks below throw for any relationship or non-PK field, so only PK fields without
        // relationships may be passed.
        if( mappingFields.length == 0 ) {
        	return;
        }
        for(int fieldIndex=0;fieldIndex < mappingFields.length; fieldIndex++) {
            MappingField mappingField=mappingFields[fieldIndex];
            if( !mappingField.getJDOField().isPrimaryKey() ) {
                throw new JDOFatalInternalException("non primary key fields not allowed");
            }
            if(mappingField.getMappingRelationship() != null) {
                throw new JDOFatalInternalException("Relationship fields not allowed here");
            }
            
            // indexOf returns -1 for a column missing from indexMap, so such a field is stored as
            // offset - 1 (0 for offset 1) rather than UNDEFINED. Without indexTable the first
            // column of each field is looked up. That column must therefore be the one that was
            // put in indexMap.
            if( indexTable == null ) {
                map[mappingField.getJDOField().getFieldNumber()] = 
                    indexMap.indexOf(fk == null ? mappingField.getColumns()[0] : fk.getFKColumnForPKColumn(mappingField.getColumns()[0])) + offset;
            }
            else {
                map[mappingField.getJDOField().getFieldNumber()] = 
                    indexMap.indexOf(fk == null ? mappingField.getColumns(indexTable)[0] : fk.getFKColumnForPKColumn(mappingField.getColumns(indexTable)[0])) + offset;
            }
        }        
    }    


    /**
     * Initialize a map to Integers with undefined values.
     * This methods initializes the jdbc map from jdo field number to
     * jdbc parameter indices with new Integer(UNDEFINED) entries for all
     * jdo fields available in the mapping class.
     * 
     * The resulting map may contain a single value (Integer) 
     * or an array of values (int[]) per field.
     * 
     * @param mappingClass
     * @return The resulting map.
     */
    private static Object[] initMap(MappingClass mappingClass) {
        // init map
        Object[] map = new Object[mappingClass.getJDOClass().getManagedFieldNumbers().length];
        for(int i=0; i<map.length; i++) {
            map[i] = new Integer(UNDEFINED);            
        }
        return map;
    }

    /**
     * Compute the jdbc map entry to the parameter of the resulting sql statement.
     * Assertion: The result map has undefined values at positions where
     * to map does not contain any keys. When setting a new value, changes to/an array's
     * entries are allowed, no local variables should point to int arrays 
     * 
     * @param map A map which contains Integer or int[] values per jdo field.
     * @param mappingFields Mapping fields for this table. 
     * @param indexMap Index map for the columns of this table.
     * @param indexMapTable The index map table for columns of the specified table.
     * @param offset Offset of the parameter index within the parameter list. 
     */ 
    public static void computeMap(Object[] map, MappingField[] mappingFields, List indexMap, Table indexMapTable, int offset, boolean primaryKeyFields, boolean nonPrimaryKeyFields) {
        // A null table would turn into a set holding null and match no column, so it is rejected.
        if( indexMapTable == null ) {
            throw new JDOFatalInternalException("ASSERT: indexMapTable is null");
        }
        computeMap(map, mappingFields, indexMap, new Table[] { indexMapTable }, offset, primaryKeyFields, nonPrimaryKeyFields);
    }
    
    /**
     * @see #computeMap(Object[], MappingField[], List, Table, int, boolean, boolean)
     */
    public static void computeMap(Object[] map, MappingField[] mappingFields, List indexMap, Table[] indexMapTables, int offset, boolean primaryKeyFields, boolean nonPrimaryKeyFields) {
        Set indexMapTablesAsSet = new HashSet(indexMapTables.length);
        for( int i=0; i<indexMapTables.length; i++ ) {
            indexMapTablesAsSet.add(indexMapTables[i]);
        }
        computeMap(map, mappingFields, indexMap, indexMapTablesAsSet, offset, primaryKeyFields, nonPrimaryKeyFields);
    }
    
    /**
     * Compute the jdbc map entry to the parameter of the resulting sql statement.
     * Assertion: The result map has undefined values at positions where
     * to map does not contain any keys. When setting a new value, changes to/an array's
     * entries are allowed, no local variables should point to int arrays
     * @param mappingFields Mapping fields for this table. 
     * @param indexMap Index map for the columns of this table.
     * @param indexMapTables The index map tables for columns of the specified tables.
     * @param offset Offset of the parameter index within the parameter list. 
     */ 
    private static void computeMap(Object[] map, MappingField[] mappingFields, List indexMap, Set indexMapTables, int offset, boolean primaryKeyFields, boolean nonPrimaryKeyFields) {
        // Returning early also avoids reading mappingFields[0] from an empty array.
        if( mappingFields.length == 0 ) {
            return;
        }

        // The model comes from the first field, so all fields must belong to one model.
        MappingModel mm = mappingFields[0].getDeclaringClass().getDeclaringModel();
        
        for(int fieldIndex = 0; fieldIndex < mappingFields.length; fieldIndex++) {            
            MappingField mappingField = mappingFields[fieldIndex];

            // select only wanted fields (primary key or non primary key)
            boolean isPrimaryKeyField = mappingField.getJDOField().isPrimaryKey(); 
            if( (isPrimaryKeyField && primaryKeyFields) || (!isPrimaryKeyField && nonPrimaryKeyFields)) {

                Class referredPCClass = null;
                MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
                if(mappingRelationship == null) {
                	// not a relationship
                    Column[] columns = mappingField.getColumns();
                    if( columns != null ) {
                        for( int i=0; i< columns.length; i++ ) {
                            Column column = columns[i];
                            if( indexMapTables.contains(column.getTable()) ) {
                                // If more than one column of the field lies in the given tables,
                                // the last one wins. A column missing from indexMap is stored as
                                // offset - 1.
                                map[mappingField.getJDOField().getFieldNumber()] = new Integer(indexMap.indexOf(column)+offset);
                            }
                        }
                    }
                } else {
                	// a field mapped to a relationship
                    JDORelationship jdoRelationship = mappingRelationship.getJDORelationship();
                    // A mapping relationship without a JDO relationship is a data store error, not
                    // an internal assertion.
                    if( jdoRelationship == null ) {
                        throw new JDODataStoreException("Mapping relationship without jdo relationship for field "+mappingField.getName());
                    }
                    
                    // check whether the access is through the pc class or the interface class
                    // only a reference to a pc class creates a relationship map
                    if(jdoRelationship instanceof JDOReference) {
                        // A relationship map is built only for a JDOReference whose single key has
                        // type 1. Any other relationship leaves its slot as it was initialised.
                        if( MappingKey.SINGLEFOREIGNKEY_THISSIDE == mappingRelationship.getMappingSingleKey().getKeyType() ) {
                            referredPCClass = (Class)jdoRelationship.getDeclaringField().getType();
                        }
                    }

                    if( referredPCClass != null ) {
                        MappingClass referredMappingClass = mm.getMappingClass(referredPCClass);
                        JDOClass referredJDOClass = referredMappingClass.getJDOClass();
                        int[] relationshipMap = new int[referredJDOClass.getManagedFieldNumbers().length];
                        for(int j=0; j< relationshipMap.length; j++) {
                            relationshipMap[j] = UNDEFINED;
                        } 
                        MappingField[] referredPrimaryKeyMappingFields = referredMappingClass.getMappingPKFields();
                        
                        for(int j=0; j < referredPrimaryKeyMappingFields.length; j++) {
                            MappingForeignKey msfk = (MappingForeignKey)mappingRelationship.getMappingSingleKey();
                            ForeignKey foreignKey = msfk.getForeignKey();
                            Table foreignKeyPrimaryKeyTable = foreignKey.getPrimaryKeyTable();                      
                            
                            Column[] primaryKeyColumns = referredPrimaryKeyMappingFields[j].getColumns();
                            for( int i=0; i<primaryKeyColumns.length; i++ ) {
                                Column primaryKeyColumn = primaryKeyColumns[i]; 
                                // Tables are compared by identity. Only PK columns stored in the
                                // foreign key's primary key table are translated to their FK
                                // columns. An FK column absent from indexMap yields offset - 1.
                                if( primaryKeyColumn.getTable() == foreignKeyPrimaryKeyTable ) {
                                    // only a primary key column of the foreign key's primary key table
                                    // is mapped to its foreign key column
                                    Column foreignKeyColumn = foreignKey.getFKColumnForPKColumn(primaryKeyColumn);
                                    relationshipMap[referredPrimaryKeyMappingFields[j].getJDOField().getFieldNumber()] = indexMap.indexOf(foreignKeyColumn)+offset;
                                }
                            }
                        }
                        // A reference field gets an int[] keyed by the referred class's field
                        // numbers instead of an Integer. The converters later separate Integer
                        // entries from int[] entries, so both kinds must stay in this map.
                        map[mappingField.getJDOField().getFieldNumber()] = relationshipMap;
                    }    
                }
            }
        }
    }    

    
    public static int[] computeObjectFieldTypes(MappingClass mappingClass, boolean forceInPlace) {
        // objectFieldTypes has the size of the managed fields (inherited plus declared)
        int[] result = new int[mappingClass.getJDOClass().getManagedFieldNumbers().length];
        // Fields missing from getMappingFields keep code 0.
        MappingField[] mappingFields = mappingClass.getMappingFields();
        for (int fieldIndex = 0; fieldIndex < mappingFields.length; fieldIndex++) {
            MappingField mappingField = mappingFields[fieldIndex];
            int fieldNum = mappingField.getJDOField().getFieldNumber();
            result[fieldNum] = computeObjectFieldType(mappingField);
            // a static reference (1) becomes an inplace reference (2) when forced
            if (result[fieldNum] == JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE && forceInPlace) {
               result[fieldNum] = JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_INPLACE;
            }
        }
        return result;
    }

    /**
     * Codes by case. A field without a relationship gets 0. A reference with single key type 1
     * gets 2 in the default fetch group and 1 otherwise; single key type 2 gives 3 and type 5
     * gives 4. A collection of value elements without a mapping relationship gets 5. A collection
     * with a single key gets 6 or 9, and with a double key whose second key has type 4 or 6 it
     * gets 7/10 or 8/11. In each pair the first code applies when the tracked class is
     * ScoCollection. Arrays, maps and unknown kinds throw.
     */
    private static int computeObjectFieldType(MappingField mappingField) {
    	JDOField jdoField = mappingField.getJDOField();
        JDOClass jdoClass = jdoField.getDeclaringClass();
        JDORelationship jdoRelationship = jdoField.getRelationship();
        if( jdoRelationship == null ) {
            // compute only relationship relevant field types, others use the ResultSet
            return JDBCRequest.OBJECT_FIELD_TYPE_IMMUTABLE;
        }
                    
        MappingRelationship mappingRelationship = mappingField.getMappingRelationship();
        // is a reference relationship
        if(jdoRelationship instanceof JDOReference) {
            int mappingRelationshipKeyType = mappingRelationship.getKeyType();
            if(mappingRelationshipKeyType == MappingRelationship.SINGLEFOREIGNKEY) {
                MappingKey mappingSingleKey = mappingRelationship.getMappingSingleKey();
                int mappingSingleKeyType = mappingSingleKey.getKeyType();
                if(mappingSingleKeyType == MappingKey.SINGLEFOREIGNKEY_THISSIDE) {
                    if(jdoField.isDefaultFetchGroup()) {
                        return JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_INPLACE;
                    } else {
                        return JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE;
                    }
                }
                else if(mappingSingleKeyType == MappingKey.SINGLEFOREIGNKEY_OTHERSIDE) {
                    return JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_OTHERSIDE;
                }
                else if(mappingSingleKeyType == MappingKey.SINGLEINTERFACEKEY_THISSIDE) {
                    return JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_GENERIC;
                }
                else {
                    throw new JDOFatalInternalException("ASSERT: Unkown Mapping Single Key Type "+mappingSingleKeyType);
                }
            }
            else if(mappingRelationshipKeyType == MappingRelationship.DOUBLEFOREIGNKEY) {
                throw new JDOFatalInternalException("ASSERT: Double Foreign Key and JDO reference not possible");
            }
            else {
                throw new JDOFatalInternalException("ASSERT: Unkown Mapping Relationship Key Type "+mappingRelationshipKeyType);
            }
        } else if(jdoRelationship instanceof JDOCollection) {
            JDOCollection jdoCollection = (JDOCollection)jdoRelationship;
            
            if( mappingRelationship == null ) {
                // A collection without a mapping relationship is allowed only for value element
                // types.
                if( TypeSupport.isValueType(mappingField.getDeclaringClass().getJDOClass().getDeclaringModel(), jdoCollection.getElementType())) {
                    return JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION;
                }
                throw new JDOFatalDataStoreException("NOT SUPPORTED: " + jdoCollection.getElementTypeName() + " as element type of a collection");                
            }
            
            int mappingRelationshipKeyType = mappingRelationship.getKeyType();
            if(mappingRelationshipKeyType == MappingRelationship.SINGLEFOREIGNKEY) {
                return (SAPJDOImplHelper.getTrackedClass((Class)jdoField.getType())
                        == ScoCollection.class
                        ? JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION_ONE
                        : JDBCRequest.OBJECT_FIELD_TYPE_SET_ONE);
            }
            else if(mappingRelationshipKeyType == MappingRelationship.DOUBLEFOREIGNKEY) {
                MappingKey mdks [] = mappingRelationship.getMappingDoubleKeys();
                int mappingDoubleKeyType = mdks[1].getKeyType();
                if(mappingDoubleKeyType == MappingKey.DOUBLEFOREIGNKEY_PART2) {
                    return (SAPJDOImplHelper.getTrackedClass((Class)jdoField.getType())
                            == ScoCollection.class
                        ? JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION_MANY
                        : JDBCRequest.OBJECT_FIELD_TYPE_SET_MANY);
                }
                else if(mappingDoubleKeyType == MappingKey.DOUBLEINTERFACEKEY_PART2) {
                    return (SAPJDOImplHelper.getTrackedClass((Class)jdoField.getType())
                            == ScoCollection.class
                        ? JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION_GENERIC
                        : JDBCRequest.OBJECT_FIELD_TYPE_SET_GENERIC);
                }
                else {
                    throw new JDOFatalInternalException("ASSERTION: Unkown Mapping Single Key Type "+mappingDoubleKeyType);                    
                }
            }
            else {
                throw new JDOFatalInternalException("ASSERTION: Unkown Mapping Relationship Key Type "+mappingRelationshipKeyType);                
            }
        }
        else if(jdoRelationship instanceof JDOArray) {
            throw new UnsupportedOperationException("NOT SUPPORTED: Arrays");
        }
        else if(jdoRelationship instanceof JDOMap) {
            throw new UnsupportedOperationException("NOT SUPPORTED: Maps not supported");
        }
        else
        {
            throw new UnsupportedOperationException("ASSERTION: Unknown JDORelationship "+jdoRelationship.getClass().getName());                
        }
    }

    /**
     * Initializes an array of integers which has the size equal to the
     * number of the parameter indices.
     * 
     * Each element value is 0.
     * @param size The number of parameters.
     * @return The initialized array of jdbc types per parameter.
     */
    private static int[] initJDBCTypes(int size) {

        return new int[size];
    }
    
    private static int[] computeJDBCTypes(List indexMap) {
        int size = indexMap.size();
    	int[] result = initJDBCTypes(size);
        computeJDBCTypes(result, indexMap, 0, size);
        return result;
    }
    
    private static void computeJDBCTypes(int[] jdbcTypes, List indexMap, int from, int to) {
        computeJDBCTypes(jdbcTypes, indexMap, from, to, 0);

    }
    
    private static void computeJDBCTypes(int[] jdbcTypes, List indexMap, int from, int to, int offset) {
    	for(int i=from; i<to; i++) {
            Column column = (Column)indexMap.get(i);
            // The target array must hold index to - 1 + offset.
            jdbcTypes[i+offset] = column.getJdbcType(); 
    	}
    }

    /**
     * Returns offset, offset + 1, and so on: size 2 with offset 2 gives {2, 3}.
     */
    private static int[] computeNullMap(int size, int offset) {
    	int[] result = new int[size];
    	for(int i=0; i< size; i++) {
            result[i] = offset+i;
    	}
    	return result;
    }
            
    /**
     * int[] entries, the relationship maps, become undefined here; objectArrayToIntArrayArray
     * carries them instead.
     */
    private static int[] objectArrayToIntArray(Object[] objects, int undefined) {
        int[] result = new int[objects.length];
        for(int i=0; i<objects.length; i++) {
            if( objects[i] instanceof Integer ) {
                result[i] = ((Integer) (objects[i])).intValue();
            }
            else {
                result[i] = undefined;
            }
        }
        return result;        
    }

    /**
     * Integer entries become null and int[] entries pass through unchanged. Any other entry type
     * fails the cast.
     */
    private static int[][] objectArrayToIntArrayArray(Object[] objects) {    
        int[][] result = new int[objects.length][];
        for(int i=0; i<objects.length; i++) {
            // a value must be an integer (UNDEFINED) or an array int[]
            result[i] = (objects[i] instanceof Integer) ? null : (int[]) objects[i];
        }
        return result;        
    }

    private static int[][][] objectArrayArrayToIntArrayArrayArray(Object[][] objectArrays) {   
        int[][][] result = new int[objectArrays.length][][];
        for(int i=0; i<result.length; i++) {
            Object[] objArray = objectArrays[i];
            int[][] intArrayArray = objectArrayToIntArrayArray(objArray);
            result[i] = intArrayArray;
        }
        return result;        
    }

    private static int[][] objectArrayArrayToIntArrayArray(Object[][] objectArrays, int undefined) {
        int[][] result = new int[objectArrays.length][];
        for(int i=0; i<result.length; i++) {
            Object[] objArray = objectArrays[i];
            int[] intArray = objectArrayToIntArray(objArray, undefined);
            result[i] = intArray;
        }
        return result;        
    }

    private static String[] stringBufferArrayToStringArray(StringBuffer[] strBuffArr) {
        int size = 0;
        for(int i=0; i<strBuffArr.length; i++) {
            if( strBuffArr[i] != null && strBuffArr[i].length() > 0 ) {
                size++;
            }
        }
        String [] stringArray = new String[size];
        // Null or empty buffers are dropped and order is kept. For three buffers with an empty one
        // in the middle, the result holds two strings. In the update builders, a table with no SET
        // columns leaves its buffer empty and so contributes no statement.
        for(int i=0, j=0; i<strBuffArr.length; i++) {
            if( strBuffArr[i] != null && strBuffArr[i].length() > 0 ) {
                stringArray[j++] = strBuffArr[i].toString();
            }
        }
        return stringArray;        
    }

    /**
     * Builds its message only when debug tracing is on.
     */
    private static void trace(String methodName, Request request, MappingClass mappingClass) {
        if( LOCATION.beDebug() ) {
            LOCATION.debugT(methodName, "Created new Request {0} for {1}", new Object[] { request, mappingClass });
        }
    }

    private static void trace(String methodName, Request request, MappingClass mappingClass, int fieldNum) {
        if( LOCATION.beDebug() ) {
            LOCATION.debugT(methodName, "Created new Request {0} for {1} and {2}", new Object[] { request, mappingClass, new Integer(fieldNum) });
        }
    }

    private static void trace(String methodName, Request request, MappingClass mappingClass, QueryTree queryTree, Query query) {
        if( LOCATION.beDebug() ) {
            LOCATION.debugT(methodName, "Created new Request {0} for {1} and {2} and {3}", new Object[] { request, mappingClass, queryTree, query });
        }
    }

}
