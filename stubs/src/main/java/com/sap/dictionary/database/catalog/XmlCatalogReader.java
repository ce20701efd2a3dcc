// Stand-in for the file catalog reader of the application server's dictionary
// (com.sap.dictionary.database.catalog): reads table definitions from an XML catalog file, all at
// construction. The format:
//
//   <catalog>
//     <table name="PERSON" schema="PUBLIC">                              schema optional
//       <column name="ID" type="INTEGER" primary-key="true"/>
//       <column name="NAME" type="VARCHAR" size="40"/>
//       <column name="SALARY" type="DECIMAL" size="10" decimals="2" nullable="false" default="0"/>
//     </table>
//   </catalog>
//
// type is the name of a java.sql.Types constant; size and decimals default to 0; primary-key defaults
// to false; nullable defaults to true, and to false for a primary-key column; default is kept as text.
// getTable finds a name exactly, else ignoring case, and with a schema only a table declared in that
// schema; an unknown name gives null.
package com.sap.dictionary.database.catalog;

import com.sap.sql.catalog.CatalogReader;
import com.sap.sql.catalog.Table;
import com.sap.sql.catalog.data.ColumnData;
import com.sap.sql.catalog.data.TableData;

import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlCatalogReader implements CatalogReader {

	private final List<Table> tables = new ArrayList<Table>();

	public XmlCatalogReader(String path) throws Exception {
		final Element catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
				.getDocumentElement();
		final NodeList ts = catalog.getElementsByTagName("table");
		for (int i = 0; i < ts.getLength(); i++) {
			final Element t = (Element) ts.item(i);
			final NodeList cs = t.getElementsByTagName("column");
			final List<ColumnData> columns = new ArrayList<ColumnData>();
			for (int j = 0; j < cs.getLength(); j++) {
				final Element c = (Element) cs.item(j);
				final boolean pk = Boolean.parseBoolean(c.getAttribute("primary-key"));
				columns.add(new ColumnData(c.getAttribute("name"), pk,
						Types.class.getField(c.getAttribute("type")).getInt(null),
						Long.parseLong(attribute(c, "size", "0")), Integer.parseInt(attribute(c, "decimals", "0")),
						Boolean.parseBoolean(attribute(c, "nullable", String.valueOf(!pk))),
						c.hasAttribute("default") ? c.getAttribute("default") : null));
			}
			final String name = t.getAttribute("name");
			tables.add(new TableData(t.hasAttribute("schema") ? t.getAttribute("schema") : null, name, columns));
		}
	}

	private static String attribute(Element e, String name, String dflt) {
		return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
	}

	public Table getTable(String name) {
		return getTable(null, name);
	}

	public Table getTable(String schema, String name) {
		for (boolean exact : new boolean[] {true, false}) {
			for (Table t : tables) {
				if (matches(t.getName(), name, exact) && (schema == null || matches(t.getSchemaName(), schema, exact))) {
					return t;
				}
			}
		}
		return null;
	}

	private static boolean matches(String s, String wanted, boolean exact) {
		return exact ? wanted.equals(s) : wanted.equalsIgnoreCase(s);
	}
}
