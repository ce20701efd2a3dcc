// Stand-in for the SQL tree library (com.sap.sql.tree): a value bound after the statement is prepared.
package com.sap.sql.tree;

public class DynamicParameter extends ValueExpression {

	public String toSqlString() {
		return "?";
	}
}
