package com.sap.jdo.common.descriptor;

import com.sap.jdo.TypeDescriptor;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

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

  /**
   * Makes the field accessible in a privileged block, so that a security manager checks this
   * code's permissions rather than the caller's. A refusal is thrown as SecurityException.
   */
  protected static void setAccessible(final Field field) {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        field.setAccessible(true);
        return null;
      }
    });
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
