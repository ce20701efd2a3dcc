package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.virtual.VirtualColumn;
import com.sap.jdo.sql.jdbc.JDBCHelper;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingDiscriminator;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingInterfaceKey;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.MappingVisitor;

import java.sql.Types;

import javax.jdo.JDOFatalInternalException;

/**
 * Gives the virtual columns of one mapping class that still have JDBC type 0 a type: plain and
 * primary key fields from their Java type (primary key columns also become not null primary key
 * columns), discriminators and interface references VARCHAR, serialized data and value-type
 * relationship columns BLOB, count columns INTEGER. Columns typed by the mapping file and catalog
 * columns stay as they are. Foreign key columns take the type of their primary key column. Only
 * members declared by the class are visited.
 */
public class MappingModelJDBCTypeSupplier implements MappingVisitor {

    /**
     * Wide enough for a fully qualified class name.
     */
    private static final int NAME_LENGTH = 255;

    private MappingModelImpl _mappingModel;

    private MappingModelJDBCTypeSupplier(MappingModelImpl mappingModel) {
        _mappingModel = mappingModel;
    }

    public static void process(MappingClass mappingClass) {
        try {
            mappingClass.accept(new MappingModelJDBCTypeSupplier((MappingModelImpl) mappingClass.getDeclaringModel()));
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new JDOFatalInternalException("JDBC type supply error for " + mappingClass.getName(), e);
        }
    }

    public void visitMappingModelPre(MappingModel mappingModel) throws Exception {
    }

    public void visitMappingModelPost(MappingModel mappingModel) throws Exception {
    }

    public void visitMappingClassPre(MappingClass mappingClass) throws Exception {
    }

    public void visitMappingClassPost(MappingClass mappingClass) throws Exception {
    }

    public void visitMappingDiscriminatorPre(MappingDiscriminator mappingDiscriminator) throws Exception {
        Column[] columns = mappingDiscriminator.getColumns();
        for (int i = 0; i < columns.length; i++) {
            supply(columns[i], Types.VARCHAR, NAME_LENGTH);
        }
    }

    public void visitMappingDiscriminatorPost(MappingDiscriminator mappingDiscriminator) throws Exception {
    }

    /**
     * Relationship fields are left out: their columns are foreign key columns. Virtual fields are
     * left out too, because their columns include the super class's, which must not be resolved
     * while the class is still being built.
     */
    public void visitMappingFieldPre(MappingField mappingField) throws Exception {
        JDOField jdoField = mappingField.getJDOField();
        if (jdoField == null || mappingField.isVirtual() || mappingField.getMappingRelationship() != null) {
            return;
        }
        int jdbcType;
        if (jdoField.getRelationship() != null) {
            jdbcType = Types.BLOB;
        }
        else {
            jdbcType = JDBCHelper.getDefaultJdbcTypeForClass((Class) jdoField.getType(),
                _mappingModel._storeCharacterAsNumber.booleanValue(),
                _mappingModel._storeAllNumbersAsDecimals.booleanValue(),
                _mappingModel._storeFloatAsDouble.booleanValue(),
                _mappingModel._storeDateAsLong.booleanValue());
        }
        Column[] columns = mappingField.getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (supply(columns[i], jdbcType, 0) && jdoField.isPrimaryKey()) {
                ((VirtualColumn) columns[i]).setIsPrimaryKey(true);
                ((VirtualColumn) columns[i]).setIsNullable(false);
            }
        }
    }

    public void visitMappingFieldPost(MappingField mappingField) throws Exception {
    }

    public void visitMappingRelationshipPre(MappingRelationship mappingRelationship) throws Exception {
        supply(mappingRelationship.getCountColumn(), Types.INTEGER, 0);
    }

    public void visitMappingRelationshipPost(MappingRelationship mappingRelationship) throws Exception {
    }

    public void visitMappingForeignKeyPre(MappingForeignKey mappingForeignKey) throws Exception {
    }

    public void visitMappingForeignKeyPost(MappingForeignKey mappingForeignKey) throws Exception {
    }

    public void visitMappingInterfaceKeyPre(MappingInterfaceKey mappingInterfaceKey) throws Exception {
        supply(mappingInterfaceKey.getDiscriminatorColumn(), Types.VARCHAR, NAME_LENGTH);
        supply(mappingInterfaceKey.getReferenceColumn(), Types.VARCHAR, NAME_LENGTH);
        supply(mappingInterfaceKey.getSerializedDataColumn(), Types.BLOB, 0);
    }

    public void visitMappingInterfaceKeyPost(MappingInterfaceKey mappingInterfaceKey) throws Exception {
    }

    /**
     * Sets type and size of a virtual column whose type is still 0, and tells whether it did.
     */
    private static boolean supply(Column column, int jdbcType, long size) {
        if (column instanceof VirtualColumn && column.getJdbcType() == 0) {
            ((VirtualColumn) column).setJdbcType(jdbcType);
            ((VirtualColumn) column).setSize(size);
            return true;
        }
        return false;
    }
}
