// Stand-in for the SQL tree library (com.sap.sql.tree): value IS [NOT] NULL.
package com.sap.sql.tree;

public class NullPredicate extends SearchCondition {

	private final ValueExpression value;

	private final boolean not;

	public NullPredicate(ValueExpression value, boolean not) {
		this.value = value;
		this.not = not;
	}

	public String toSqlString() {
		return value.toSqlString() + (not ? " IS NOT NULL" : " IS NULL");
	}
}
