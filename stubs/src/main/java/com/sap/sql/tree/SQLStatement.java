// Stand-in for the SQL tree library (com.sap.sql.tree): a statement that renders its own SQL text.
package com.sap.sql.tree;

public interface SQLStatement {

	/** The SQL text of the statement, with a ? for each value bound later. */
	String toSqlString();
}
