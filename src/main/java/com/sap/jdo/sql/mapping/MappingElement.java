/*
 * Every mapping element takes a visitor through accept, which may throw anything.
 */
package com.sap.jdo.sql.mapping;

public interface MappingElement {
	public void accept(MappingVisitor visitor) throws Exception;
}
