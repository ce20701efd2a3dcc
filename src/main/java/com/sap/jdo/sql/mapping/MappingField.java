package com.sap.jdo.sql.mapping;

import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.Table;

public interface MappingField extends MappingElement, MappingClassMember {
	public MappingClass getDeclaringClass();
	public JDOField getJDOField();
	public String getName();
	
	public boolean isVirtual();

	/**
	 * Both overloads take a multiplicity, MappingRelationship.ONE or MANY; the second also says
	 * whether the relationship is held in a join table.
	 */
	public MappingRelationship createMappingRelationship(int multiplicity, boolean update);
	public MappingRelationship createMappingRelationship(int multiplicity, boolean joinTable, boolean update);
	public MappingRelationship getMappingRelationship();

	public Column[] getColumns();
	/**
	 * Column lookup narrowed by a parent table.
	 */
	public Column[] getColumns(Table parentTable);
}
