/*
 * Root of the mapping tree. It holds the JDO model and the catalog reader, finds or creates
 * mapping classes by class, by class name or by uid, with or without a class loader, parses and
 * renders XML files, and is shut down through close.
 */
package com.sap.jdo.sql.mapping;

import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelFactory;
import com.sap.jdo.sql.catalog.JDOCatalogReader;

public interface MappingModel extends MappingElement{
	public JDOModelFactory getJDOModelFactory();
	public JDOModel getJDOModel();
    public JDOModel getJDOModel(ClassLoader classLoader);
	public JDOCatalogReader getCatalogReader();
	public MappingClass getMappingClass(Class clazz);
	public MappingClass getMappingClass(Class clazz, boolean create);
    public MappingClass getMappingClass(ClassLoader classLoader, String mappedClassName);
	/**
	 * The three uid lookups take the same class uid as a string, a char array or a byte array,
	 * matching MappingClass's getUIDAs methods, and resolve it with the given class loader.
	 */
	public MappingClass getMappingClassFromUID(String uid, ClassLoader classLoader);
	public MappingClass getMappingClassFromUID(char[] uid, ClassLoader classLoader);
	public MappingClass getMappingClassFromUID(byte[] uid, ClassLoader classLoader);
    public MappingClass[] getMappingClasses();
    public MappingClass[] getMappingClasses(ClassLoader classLoader);
	public MappingClass createMappingClass(Class clazz);
	public MappingClass createMappingClass(String className);

	public void parse(String xmlFilename);
	public void render(String xmlFilename);

    /**
     * close the mapping model
     */
    public void close();
}
