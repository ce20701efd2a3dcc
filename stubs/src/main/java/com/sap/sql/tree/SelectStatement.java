// Stand-in for the SQL tree library (com.sap.sql.tree): a query with its ORDER BY clause.
package com.sap.sql.tree;

import java.io.Serializable;

public class SelectStatement implements SQLStatement, Serializable {

	private final QuerySpecification querySpecification;

	private final SortSpecification[] sortSpecifications;

	/** sortSpecifications may be empty: then there is no ORDER BY. */
	public SelectStatement(QuerySpecification querySpecification, SortSpecification[] sortSpecifications) {
		this.querySpecification = querySpecification;
		this.sortSpecifications = sortSpecifications;
	}

	public String toSqlString() {
		StringBuffer s = new StringBuffer(querySpecification.toSqlString());
		for (int i = 0; i < sortSpecifications.length; i++) {
			s.append(i == 0 ? " ORDER BY " : ", ").append(sortSpecifications[i].toSqlString());
		}
		return s.toString();
	}
}
