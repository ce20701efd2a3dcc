/*
 * Holds a package's name and the JDOModel that declares it; JDOModelImpl.createJDOPackage sets
 * both right after construction.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOPackage;

public class JDOPackageImpl extends JDOElementImpl implements JDOPackage {

  private String name;
  private JDOModel declaringModel;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public JDOModel getDeclaringModel()
  {
    return declaringModel;
  }

  public void setDeclaringModel(JDOModel model)
  {
    declaringModel = model;
  }

}
