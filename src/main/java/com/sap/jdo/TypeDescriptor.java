/*
 * Describes a type by its name and Java class, and by whether it is compatible with another.
 */
package com.sap.jdo;

public interface TypeDescriptor {

  String getName();

  Class getJavaClass();

  boolean isCompatibleWith(TypeDescriptor other);

}
