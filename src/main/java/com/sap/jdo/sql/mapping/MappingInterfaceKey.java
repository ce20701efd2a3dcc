package com.sap.jdo.sql.mapping;

import com.sap.jdo.sql.catalog.Column;

/**
 * Each column setter takes a column name and its table name and returns that column from the
 * catalog, which the matching getter reads back.
 */
public interface MappingInterfaceKey extends MappingKey {
	//interface side
    public Column setReferenceColumn(String columnName, String tableName);
    public Column getReferenceColumn();
    public Column setDiscriminatorColumn(String columnName, String tableName);
    public Column getDiscriminatorColumn();
    public Column setSerializedDataColumn(String columnName, String tableName);
    public Column getSerializedDataColumn();
}
