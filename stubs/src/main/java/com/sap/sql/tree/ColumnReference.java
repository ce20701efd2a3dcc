// Stand-in for the SQL tree library (com.sap.sql.tree): a column, qualified by a correlation name.
package com.sap.sql.tree;

public class ColumnReference extends ValueExpression {

	private final String qualifier;

	private final String columnName;

	public ColumnReference(String qualifier, String columnName) {
		this.qualifier = qualifier;
		this.columnName = columnName;
	}

	public String toSqlString() {
		return qualifier + "." + columnName;
	}
}
