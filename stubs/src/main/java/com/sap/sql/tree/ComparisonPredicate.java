// Stand-in for the SQL tree library (com.sap.sql.tree): left operator right, for =, <>, <, <=, > and >=.
package com.sap.sql.tree;

public class ComparisonPredicate extends SearchCondition {

	private final ValueExpression left;

	private final String operator;

	private final ValueExpression right;

	public ComparisonPredicate(ValueExpression left, String operator, ValueExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public String toSqlString() {
		return left.toSqlString() + " " + operator + " " + right.toSqlString();
	}
}
