// Stand-in for the SQL tree library (com.sap.sql.tree): [NOT] EXISTS (subquery).
package com.sap.sql.tree;

public class ExistsPredicate extends SearchCondition {

	private final QuerySpecification subquery;

	private final boolean not;

	public ExistsPredicate(QuerySpecification subquery, boolean not) {
		this.subquery = subquery;
		this.not = not;
	}

	public String toSqlString() {
		return (not ? "NOT EXISTS (" : "EXISTS (") + subquery.toSqlString() + ")";
	}
}
