/*
 * Key of a relationship that links back to its declaring relationship. getKeyType returns one of
 * six codes: this or other side of a single foreign key, either part of a double foreign key, or
 * an interface-key side.
 */
package com.sap.jdo.sql.mapping;

public interface MappingKey extends MappingElement {
	public static final int SINGLEFOREIGNKEY_THISSIDE     = 1;
	public static final int SINGLEFOREIGNKEY_OTHERSIDE    = 2;
	public static final int DOUBLEFOREIGNKEY_PART1        = 3;
	public static final int DOUBLEFOREIGNKEY_PART2        = 4;
	public static final int SINGLEINTERFACEKEY_THISSIDE   = 5;
	public static final int DOUBLEINTERFACEKEY_PART2      = 6;

	public MappingRelationship getDeclaringRelationship();
	public int getKeyType();
}
