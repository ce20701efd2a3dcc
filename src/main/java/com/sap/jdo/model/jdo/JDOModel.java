package com.sap.jdo.model.jdo;

/**
 * The JDO metadata of the persistence-capable classes seen through one Java model.
 */
public interface JDOModel extends JDOElement {

    /**
     * Returns the package of that name, creating it if needed.
     */
    public JDOPackage createJDOPackage(String packageName) throws JDOModelException;

    /**
     * Returns the class of that name, creating it if needed. With loadXMLMetadata true the XML
     * metadata is read first.
     */
    public JDOClass createJDOClass(String className, boolean loadXMLMetadata)
    throws JDOModelException;

    /**
     * Same as getJDOClass(className, true).
     */
    public JDOClass getJDOClass(String className) throws JDOModelException;

    /**
     * Returns the class of that name, or null if it is not persistence-capable. With
     * loadXMLMetadata true its XML metadata is read when needed.
     */
    public JDOClass getJDOClass(String className, boolean loadXMLMetadata)
    throws JDOModelException;

    public JDOClass[] getDeclaredClasses();

    public void setParent(JDOModel parent);

    public JavaModel getJavaModel();

    public void setJavaModel(JavaModel javaModel);

}
