// Stand-in for the SQL tree library (com.sap.sql.tree): a condition that is always true or always false.
package com.sap.sql.tree;

public class TruthValue extends SearchCondition {

	private final boolean value;

	public TruthValue(boolean value) {
		this.value = value;
	}

	public String toSqlString() {
		return value ? "1 = 1" : "1 = 0";
	}
}
