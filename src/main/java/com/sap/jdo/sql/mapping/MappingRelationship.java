/*
 * Mapping for one relationship field. It records the multiplicity, the update flag and the
 * referred type, creates and returns the foreign or interface keys that carry the relationship,
 * and can hold a count column. Its type codes tell callers which kind of key layout is in use.
 */
package com.sap.jdo.sql.mapping;

import com.sap.jdo.model.jdo.JDORelationship;
import com.sap.jdo.sql.catalog.Column;

public interface MappingRelationship extends MappingElement {

		// key types, from getKeyType
		public static final int INVALID                         = 0;
		/**
		 * getKeyType returns INVALID, SINGLEFOREIGNKEY or DOUBLEFOREIGNKEY. Values 1 and 2 are
		 * also used by the relationship type codes below, so a key type must never be compared
		 * with a relationship type.
		 */
		public static final int SINGLEFOREIGNKEY                = 1;
		public static final int DOUBLEFOREIGNKEY                = 2;

		// relationship types, from getRelationshipType
		public static final int MAPPINGFOREIGNKEYTHISSIDE       = 1;
		public static final int MAPPINGFOREIGNKEYOTHERSIDE      = 2;
		public static final int MAPPINGINTERFACEKEY             = 3;
		public static final int MAPPINGFOREIGNKEYFOREIGNKEY     = 4;
		public static final int MAPPINGFOREIGNKEYINTERFACEKEY   = 5;

		// multiplicitys
		public static final int ONE                             = 1;
		/**
		 * ONE and MANY are the multiplicity values passed to
		 * MappingField.createMappingRelationship and returned by getMultiplicity.
		 */
		public static final int MANY                            = 2;

		public MappingField getDeclaringField();
		public JDORelationship getJDORelationship();

		public int getMultiplicity();
		public boolean getUpdate();
		public Class getReferredType();

		public MappingForeignKey createMappingForeignKey();
		public MappingInterfaceKey createMappingInterfaceKey();
		public int getKeyType();
		public int getRelationshipType();
		public MappingKey getMappingKey(int identNo);
		public MappingKey getMappingSingleKey();
		public MappingKey[] getMappingDoubleKeys();
		public MappingKey[] getMappingKeys();
		
		/**
		 * Sets the count column by column and table name and returns that column, which
		 * getCountColumn reads back.
		 */
		public Column setCountColumn(String columnName, String tableName);
		public Column getCountColumn();

		public boolean isInPlace(boolean forceInPlace);
}
