// Stand-in for the SQL tree library (com.sap.sql.tree): value [NOT] IN (v1, v2, ...).
package com.sap.sql.tree;

public class InPredicate extends SearchCondition {

	private final ValueExpression value;

	private final ValueExpression[] values;

	private final boolean not;

	/** values must not be empty. */
	public InPredicate(ValueExpression value, ValueExpression[] values, boolean not) {
		this.value = value;
		this.values = values;
		this.not = not;
	}

	public String toSqlString() {
		StringBuffer s = new StringBuffer(value.toSqlString()).append(not ? " NOT IN (" : " IN (");
		for (int i = 0; i < values.length; i++) {
			s.append(i == 0 ? "" : ", ").append(values[i].toSqlString());
		}
		return s.append(")").toString();
	}
}
