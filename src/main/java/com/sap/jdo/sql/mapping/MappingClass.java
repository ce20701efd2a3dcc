package com.sap.jdo.sql.mapping;

import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.sql.catalog.Table;

/**
 * Maps one persistent class to its tables and links it to its super, root and sub classes. The uid
 * comes in three forms, and MappingModel.getMappingClassFromUID takes each of them.
 */
public interface MappingClass extends MappingElement{
	public MappingModel getDeclaringModel();

	public JDOClass getJDOClass();
	public Object getJavaClass();
	public String getName();
	public String getNonQualifiedName();
	public String getPackageName();

	public MappingClass getMappingSuperClass();
	public MappingClass getMappingRootClass();
	public MappingClass[] getMappingSubClasses();

	/**
	 * Lookup by field number or by field name.
	 */
	public MappingField getField(int no);
	public MappingField getField(String name);
	public MappingField[] getMappingFields();
	public MappingField[] getMappingFieldsInplace();
	public MappingField[] getMappingFieldsForceInplace();
	public MappingField[] getMappingFieldsInplace(Table table);
	public MappingField[] getMappingFieldsForceInplace(Table table);
	public MappingField[] getMappingPKFields();
	public MappingField[] getMappingNonPKDFGFields();
	public MappingField[] getMappingNonPKDFGFieldsInplace();
	public MappingField[] getMappingNonPKDFGFieldsInplace(Table parentTable);

	public MappingField[] getMappingRelationshipFields();
	public MappingField[] getMappingNonPKDFGRelationshipFields();
	public MappingDiscriminator getMappingDiscriminator();

	public Table[] getTables();
	public Table[] getDFGTables();

    /**
     * the uid of the model instance, which defines this classes (includes the serial of the class)
     */
    public String getUIDAsString();
    
    /**
     * the uid of the model instance, which defines this classes (includes the serial of the class)
     */
    public char[] getUIDAsCharArray();
    
    /**
     * the uid of the model instance, which defines this classes (includes the serial of the class)
     */
    public byte[] getUIDAsByteArray();

	/**
	 * Members created here are declared by this class.
	 */
	public MappingField createMappingField(String name);
	public MappingField createMappingVirtualField(String name);
	public MappingDiscriminator createMappingDiscriminator();
}
