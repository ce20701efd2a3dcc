package com.sap.jdo.sql.mapping;

import com.sap.jdo.sql.catalog.Column;

/**
 * Each column setter takes a name and SQL type and returns a column, which the matching getter
 * reads back.
 */
public interface MappingInterfaceKey extends MappingKey {
	//interface side
    public Column setReferenceColumn(String name, String sqlType);
    public Column getReferenceColumn();
    public Column setDiscriminatorColumn(String name, String sqlType);
    public Column getDiscriminatorColumn();
    public Column setSerializedDataColumn(String name, String sqlType);
    public Column getSerializedDataColumn();
}
