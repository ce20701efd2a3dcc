/*
 * Gives a mapped member its declaring class and the columns it maps to.
 */
package com.sap.jdo.sql.mapping;

import com.sap.jdo.sql.catalog.Column;

public interface MappingClassMember {
	public MappingClass getDeclaringClass();
	
	public Column addColumn(String columnName, String tableName);
	public Column[] getColumns();
}
