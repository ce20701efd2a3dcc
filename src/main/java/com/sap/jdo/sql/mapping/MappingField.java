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
	 * The first overload takes a relationship type and the second a key type, both from the
	 * constants in MappingRelationship.
	 */
	public MappingRelationship createMappingRelationship(int type, boolean owned);
	public MappingRelationship createMappingRelationship(int keyType, boolean bothSides, boolean inPlace);
	public MappingRelationship getMappingRelationship();

	public Column[] getColumns();
	/**
	 * Column lookup narrowed by a parent table.
	 */
	public Column[] getColumns(Table parentTable);
}
