package com.sap.jdo.sql.jdbc;

import com.sap.jdo.sql.catalog.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out table aliases for one statement: the first table asked for gets prefix + "0", the
 * next new one prefix + "1", and a table asked for again gets its alias again.
 */
public class TableStringGenerator {

    private String _prefix;
    private Map _aliasesForTables = new HashMap();

    public TableStringGenerator(String prefix) {
        _prefix = prefix;
    }

    public String getAliasForTable(Table table) {
        String alias = (String) _aliasesForTables.get(table);
        if (alias == null) {
            alias = _prefix + _aliasesForTables.size();
            _aliasesForTables.put(table, alias);
        }
        return alias;
    }
}
