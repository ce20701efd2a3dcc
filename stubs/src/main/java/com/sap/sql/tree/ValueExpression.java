// Stand-in for the SQL tree library (com.sap.sql.tree): an expression giving one value.
package com.sap.sql.tree;

import java.io.Serializable;

public abstract class ValueExpression implements Serializable {

	public abstract String toSqlString();
}
