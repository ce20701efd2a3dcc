// Stand-in for an in-memory table definition of the application server's SQL catalog
// (com.sap.sql.catalog.data): a table's name, schema and immutable columns, held in memory so that
// they stay readable after the catalog's connection is closed.
package com.sap.sql.catalog.data;

import com.sap.sql.catalog.Column;
import com.sap.sql.catalog.Table;

import java.util.List;

public class TableData implements Table {

	private final String schemaName;
	private final String name;
	private final Column[] columns;
	private final int primaryKeyCnt;

	public TableData(String schemaName, String name, List<? extends Column> columns) {
		this.schemaName = schemaName;
		this.name = name;
		this.columns = columns.toArray(new Column[0]);
		int pk = 0;
		for (Column c : this.columns) {
			if (c.isPrimaryKey()) {
				pk++;
			}
		}
		primaryKeyCnt = pk;
	}

	/** A copy of source, sharing its immutable columns; the flag is not used by this stand-in. */
	public TableData(Table source, boolean flag) {
		this(source.getSchemaName(), source.getName(), columnsOf(source));
	}

	private static List<Column> columnsOf(Table t) {
		final Column[] cs = new Column[t.getColumnCnt()];
		for (int i = 0; i < cs.length; i++) {
			cs[i] = t.getColumn(i + 1);
		}
		return java.util.Arrays.asList(cs);
	}

	public String getName() {
		return name;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public int getColumnCnt() {
		return columns.length;
	}

	public int getPrimaryKeyCnt() {
		return primaryKeyCnt;
	}

	public Column getColumn(String columnName) {
		for (Column c : columns) {
			if (c.getName().equals(columnName)) {
				return c;
			}
		}
		for (Column c : columns) {
			if (c.getName().equalsIgnoreCase(columnName)) {
				return c;
			}
		}
		return null;
	}

	public Column getColumn(int position) {
		return columns[position - 1];
	}
}
