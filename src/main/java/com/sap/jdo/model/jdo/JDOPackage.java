package com.sap.jdo.model.jdo;

/**
 * A package of a JDO model.
 */
public interface JDOPackage extends JDOElement {

    public String getName();

    public void setName(String name);

    public void setDeclaringModel(JDOModel model);

}
