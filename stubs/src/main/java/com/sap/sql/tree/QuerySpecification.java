// Stand-in for the SQL tree library (com.sap.sql.tree): SELECT list FROM tables [WHERE condition].
package com.sap.sql.tree;

public class QuerySpecification extends Query {

	private final SelectSublist[] selectList;

	private final Query[] fromClause;

	private final SearchCondition whereClause;

	/** whereClause may be null. */
	public QuerySpecification(SelectSublist[] selectList, Query[] fromClause, SearchCondition whereClause) {
		this.selectList = selectList;
		this.fromClause = fromClause;
		this.whereClause = whereClause;
	}

	public String toSqlString() {
		StringBuffer s = new StringBuffer("SELECT ");
		for (int i = 0; i < selectList.length; i++) {
			s.append(i == 0 ? "" : ", ").append(selectList[i].toSqlString());
		}
		for (int i = 0; i < fromClause.length; i++) {
			s.append(i == 0 ? " FROM " : ", ").append(fromClause[i].toSqlString());
		}
		if (whereClause != null) {
			s.append(" WHERE ").append(whereClause.toSqlString());
		}
		return s.toString();
	}
}
