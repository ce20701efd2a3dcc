// Stand-in for the SQL tree library (com.sap.sql.tree): one entry of a SELECT list.
package com.sap.sql.tree;

import java.io.Serializable;

public class SelectSublist implements Serializable {

	private final ValueExpression value;

	public SelectSublist(ValueExpression value) {
		this.value = value;
	}

	public String toSqlString() {
		return value.toSqlString();
	}
}
