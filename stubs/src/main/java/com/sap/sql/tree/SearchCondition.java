// Stand-in for the SQL tree library (com.sap.sql.tree): a condition, as in WHERE or ON.
package com.sap.sql.tree;

import java.io.Serializable;

public abstract class SearchCondition implements Serializable {

	public abstract String toSqlString();
}
