/*
 * A discriminator is a visitable element and a class member with columns.
 */
package com.sap.jdo.sql.mapping;

public interface MappingDiscriminator extends MappingElement, MappingClassMember{
}
