// Stand-in for the SQL tree library (com.sap.sql.tree): conditions joined by AND or by OR.
package com.sap.sql.tree;

public class LogicalCondition extends SearchCondition {

	private final boolean and;

	private final SearchCondition[] conditions;

	/** and true joins the conditions by AND, false by OR; there must be at least one. */
	public LogicalCondition(boolean and, SearchCondition[] conditions) {
		this.and = and;
		this.conditions = conditions;
	}

	public String toSqlString() {
		if (conditions.length == 1) {
			return conditions[0].toSqlString();
		}
		StringBuffer s = new StringBuffer("(");
		for (int i = 0; i < conditions.length; i++) {
			s.append(i == 0 ? "" : (and ? " AND " : " OR ")).append(conditions[i].toSqlString());
		}
		return s.append(")").toString();
	}
}
