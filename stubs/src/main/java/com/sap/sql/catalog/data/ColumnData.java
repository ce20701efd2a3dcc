// Stand-in for an in-memory column definition of the application server's SQL catalog
// (com.sap.sql.catalog.data): an immutable value, built by the catalog readers.
package com.sap.sql.catalog.data;

import com.sap.sql.catalog.Column;

public class ColumnData implements Column {

	private final String name;
	private final boolean primaryKey;
	private final int jdbcType;
	private final long size;
	private final int decimals;
	private final boolean nullable;
	private final Object defaultValue;

	public ColumnData(String name, boolean primaryKey, int jdbcType, long size, int decimals, boolean nullable,
			Object defaultValue) {
		this.name = name;
		this.primaryKey = primaryKey;
		this.jdbcType = jdbcType;
		this.size = size;
		this.decimals = decimals;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public int getJdbcType() {
		return jdbcType;
	}

	public long getSize() {
		return size;
	}

	public int getDecimals() {
		return decimals;
	}

	public boolean isNullable() {
		return nullable;
	}

	public Object getDefault() {
		return defaultValue;
	}
}
