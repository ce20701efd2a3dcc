// Stand-in for the SQL tree library (com.sap.sql.tree): left operator right (+, -, *, / or ||), or
// operator right when there is no left operand.
package com.sap.sql.tree;

public class ArithmeticExpression extends ValueExpression {

	private final ValueExpression left;

	private final String operator;

	private final ValueExpression right;

	public ArithmeticExpression(ValueExpression left, String operator, ValueExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public String toSqlString() {
		return "(" + (left == null ? "" : left.toSqlString() + " ") + operator + " " + right.toSqlString() + ")";
	}
}
