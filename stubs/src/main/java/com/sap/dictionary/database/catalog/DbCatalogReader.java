// Stand-in for the database catalog reader of the application server's dictionary
// (com.sap.dictionary.database.catalog): reads a table from java.sql.DatabaseMetaData, eagerly, so the
// result stays usable after the connection is closed. The name is tried as given, then in the case the
// database stores unquoted names in; where one name exists in several schemas and none is given, the
// connection's current schema wins. Type codes the runtime does not handle are mapped to ones it does
// (BOOLEAN to BIT, TINYINT to SMALLINT, NCHAR to CHAR, NVARCHAR/LONGNVARCHAR to VARCHAR, NCLOB to CLOB,
// BINARY/LONGVARBINARY to VARBINARY).
package com.sap.dictionary.database.catalog;

import com.sap.sql.catalog.CatalogReader;
import com.sap.sql.catalog.Table;
import com.sap.sql.catalog.data.ColumnData;
import com.sap.sql.catalog.data.TableData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DbCatalogReader implements CatalogReader {

	private final Connection connection;

	public DbCatalogReader(Connection connection) {
		this.connection = connection;
	}

	public Table getTable(String name) throws SQLException {
		return getTable(null, name);
	}

	public Table getTable(String schema, String name) throws SQLException {
		final DatabaseMetaData md = connection.getMetaData();
		Table t = readTable(md, schema, name);
		if (t == null) {
			final String storedSchema = schema == null ? null : stored(md, schema);
			final String stored = stored(md, name);
			if (!stored.equals(name) || !Objects.equals(storedSchema, schema)) {
				t = readTable(md, storedSchema, stored);
			}
		}
		return t;
	}

	private static String stored(DatabaseMetaData md, String name) throws SQLException {
		return md.storesUpperCaseIdentifiers() ? name.toUpperCase()
				: md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
	}

	private Table readTable(DatabaseMetaData md, String wanted, String name) throws SQLException {
		final String schema = schemaOf(md, wanted, name);
		if (schema == null) {
			return null;
		}
		final Set<String> keys = new HashSet<String>();
		try (ResultSet rs = md.getPrimaryKeys(null, schema, name)) {
			while (rs.next()) {
				keys.add(rs.getString("COLUMN_NAME"));
			}
		}
		final List<ColumnData> columns = new ArrayList<ColumnData>();
		try (ResultSet rs = md.getColumns(null, schema, name, null)) {
			while (rs.next()) {
				// the names are search patterns ('_' matches any character): exact matches only
				if (!name.equals(rs.getString("TABLE_NAME")) || !schema.equals(schemaOfRow(rs))) {
					continue;
				}
				final String column = rs.getString("COLUMN_NAME");
				columns.add(new ColumnData(column, keys.contains(column), normalise(rs.getInt("DATA_TYPE")),
						rs.getLong("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
						rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, rs.getString("COLUMN_DEF")));
			}
		}
		return new TableData(schema, name, columns);
	}

	/**
	 * The schema holding a table of exactly that name, the wanted one if given, else the current one
	 * first; null if there is none.
	 */
	private String schemaOf(DatabaseMetaData md, String wanted, String name) throws SQLException {
		final String current = connection.getSchema();
		String first = null;
		try (ResultSet rs = md.getTables(null, wanted, name, null)) {
			while (rs.next()) {
				final String schema = schemaOfRow(rs);
				if (name.equals(rs.getString("TABLE_NAME")) && (wanted == null || wanted.equals(schema))) {
					if (schema.equals(current)) {
						return schema;
					}
					if (first == null) {
						first = schema;
					}
				}
			}
		}
		return first;
	}

	/** The schema of a metadata row, "" for none. */
	private static String schemaOfRow(ResultSet rs) throws SQLException {
		final String schema = rs.getString("TABLE_SCHEM");
		return schema == null ? "" : schema;
	}

	static int normalise(int jdbcType) {
		switch (jdbcType) {
			case Types.BOOLEAN: return Types.BIT;
			case Types.TINYINT: return Types.SMALLINT;
			case Types.NCHAR: return Types.CHAR;
			case Types.NVARCHAR: case Types.LONGNVARCHAR: return Types.VARCHAR;
			case Types.NCLOB: return Types.CLOB;
			case Types.BINARY: case Types.LONGVARBINARY: return Types.VARBINARY;
			default: return jdbcType;
		}
	}
}
