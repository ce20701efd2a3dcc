// Stand-in for the SQL tree library (com.sap.sql.tree): one key of an ORDER BY clause.
package com.sap.sql.tree;

import java.io.Serializable;

public class SortSpecification implements Serializable {

	private final ValueExpression sortKey;

	private final boolean ascending;

	public SortSpecification(ValueExpression sortKey, boolean ascending) {
		this.sortKey = sortKey;
		this.ascending = ascending;
	}

	public String toSqlString() {
		return sortKey.toSqlString() + (ascending ? " ASC" : " DESC");
	}
}
