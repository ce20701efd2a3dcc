// Stand-in for the SQL tree library (com.sap.sql.tree): a table expression, as found in a FROM clause.
package com.sap.sql.tree;

import java.io.Serializable;

public abstract class Query implements Serializable {

	public abstract String toSqlString();
}
