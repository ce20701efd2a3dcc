// Stand-in for the SQL tree library (com.sap.sql.tree): left JOIN right ON condition, inner or left outer.
package com.sap.sql.tree;

public class JoinedTable extends Query {

	private final Query left;

	private final Query right;

	private final SearchCondition joinCondition;

	private final boolean leftOuter;

	public JoinedTable(Query left, Query right, SearchCondition joinCondition, boolean leftOuter) {
		this.left = left;
		this.right = right;
		this.joinCondition = joinCondition;
		this.leftOuter = leftOuter;
	}

	public String toSqlString() {
		return left.toSqlString() + (leftOuter ? " LEFT OUTER JOIN " : " JOIN ") + right.toSqlString()
			+ " ON " + joinCondition.toSqlString();
	}
}
