package com.sap.jdo.common.descriptor;

import com.sap.jdo.TypeDescriptor;

public class TypeDescriptorImpl
  implements TypeDescriptor {

  protected String name;

  protected Class cls;

  /**
   * Creates a new instance of TypeDescriptorImpl.
   * 
   * @param name
   *          The name of the type.
   * @param cls
   *          The java class instance.
   */
  protected TypeDescriptorImpl(String name, Class cls) {
    this.name = name;
    this.cls = cls;
  }

  public String getName() {
    return name;
  }

  public Class getJavaClass() {
    return cls;
  }

  /**
   * True when this type is assignable to the given one. For example, a subclass is compatible with
   * its superclass, but not the reverse.
   */
  public boolean isCompatibleWith(TypeDescriptor type) {
    return type.getJavaClass().isAssignableFrom(this.getJavaClass());
  }

  public String toString() {
    return this.getName();
  }

  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;

    }
    else if (obj instanceof TypeDescriptorImpl) {
      // Equality is by name only, so same-named classes from different class loaders compare
      // equal.
      return this.name.equals(((TypeDescriptorImpl)obj).name);
    }
    else {
      return false;
    }
  }
}
