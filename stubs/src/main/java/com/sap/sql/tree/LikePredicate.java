// Stand-in for the SQL tree library (com.sap.sql.tree): value [NOT] LIKE pattern ESCAPE 'c'.
package com.sap.sql.tree;

public class LikePredicate extends SearchCondition {

	private final ValueExpression value;

	private final ValueExpression pattern;

	private final char escape;

	private final boolean not;

	public LikePredicate(ValueExpression value, ValueExpression pattern, char escape, boolean not) {
		this.value = value;
		this.pattern = pattern;
		this.escape = escape;
		this.not = not;
	}

	public String toSqlString() {
		return value.toSqlString() + (not ? " NOT LIKE " : " LIKE ") + pattern.toSqlString() + " ESCAPE '" + escape + "'";
	}
}
