// Stand-in for the SQL tree library (com.sap.sql.tree): a table with its correlation name.
package com.sap.sql.tree;

public class TableReference extends Query {

	private final String tableName;

	private final String correlationName;

	public TableReference(String tableName, String correlationName) {
		this.tableName = tableName;
		this.correlationName = correlationName;
	}

	public String toSqlString() {
		return tableName + " " + correlationName;
	}
}
