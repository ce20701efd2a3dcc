/*
 * Maps JDBC type codes to and from the constant names of java.sql.Types through two tables filled
 * once at class load by reflection, decides which Java and JDBC type pairs the request classes
 * handle and which JDBC type to suggest for a Java type, and builds or rewrites SQL text. The two
 * statement helpers count '?' markers outside single-quoted literals in the same way, so given the
 * same statement and removed set, the index map of one matches the text of the other. filterFields
 * applies the same kind of filtering to an array of field numbers.
 */
package com.sap.jdo.sql.jdbc;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.Table;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for JDBC type codes, SQL names and statement text. JDBC type names are the field
 * names of java.sql.Types, e.g. "VARCHAR".
 */
public final class JDBCHelper {

    /**
     * Thrown for a JDBC type code or name that java.sql.Types does not define.
     */
    public static class InvalidJdbcType extends Exception {
        public InvalidJdbcType(String message) {
            super(message);
        }
    }

    // type code -> name and name -> type code, both filled from java.sql.Types
    private static final Map _namesForTypes = new HashMap();
    private static final Map _typesForNames = new HashMap();

    static {
        // Every public field of Types is an int constant, so getInt(null) reads it without an
        // instance; if two names shared a code, the name kept for that code would be whichever
        // getFields lists last.
        Field[] fields = Types.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                Integer type = new Integer(fields[i].getInt(null));
                _namesForTypes.put(type, fields[i].getName());
                _typesForNames.put(fields[i].getName(), type);
            } catch (IllegalAccessException e) {
                // Failing here stops the class from loading instead of leaving it with half-filled
                // tables.
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    private JDBCHelper() {
    }

    public static String getJdbcTypeName(int jdbcType) throws InvalidJdbcType {
        // Unknown codes throw rather than returning null, so callers never see a null name.
        String name = (String) _namesForTypes.get(new Integer(jdbcType));
        if (name == null) {
            throw new InvalidJdbcType("unknown JDBC type " + jdbcType);
        }
        return name;
    }

    public static int parseJdbcType(String name) throws InvalidJdbcType {
        // Case and surrounding blanks are ignored: " varchar " becomes "VARCHAR" and gives
        // Types.VARCHAR; null and unknown names both throw.
        Integer type = (name == null) ? null : (Integer) _typesForNames.get(name.trim().toUpperCase());
        if (type == null) {
            throw new InvalidJdbcType("unknown JDBC type " + name);
        }
        return type.intValue();
    }

    /**
     * The types the request classes store and fetch.
     */
    public static boolean isSupportedJdbcType(int jdbcType) {
        // The list holds 18 codes; TINYINT, BINARY and LONGVARBINARY, for instance, are not among
        // them and give false.
        switch (jdbcType) {
            case Types.BIT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.VARBINARY: case Types.BLOB:
                return true;
            default:
                return false;
        }
    }

    /**
     * Types that can be matched with "col = ?". Approximate numbers and large objects are not.
     */
    public static boolean isComparable(int jdbcType) {
        // A subset of the supported codes: REAL, FLOAT, DOUBLE, LONGVARCHAR, CLOB, VARBINARY and
        // BLOB are left out.
        switch (jdbcType) {
            case Types.BIT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.DECIMAL: case Types.NUMERIC: case Types.CHAR: case Types.VARCHAR:
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the request classes can move a value of the Java type through a column of the JDBC
     * type. Wrapper classes follow their primitive types.
     */
    public static boolean isJdbcTypeCompatible(Class javaType, int jdbcType) {
        // Each Java type chooses a fixed list of allowed codes, which is then searched linearly.
        // Types are compared by identity, so a subclass of a listed class and any unlisted class
        // return false. Example: Integer with NUMERIC gives true, Float with DECIMAL false, Double
        // with DECIMAL true.
        int[] types;
        if (javaType == boolean.class || javaType == Boolean.class) {
            types = new int[] {Types.BIT, Types.SMALLINT, Types.INTEGER, Types.BIGINT};
        } else if (javaType == byte.class || javaType == Byte.class || javaType == short.class || javaType == Short.class
            || javaType == int.class || javaType == Integer.class || javaType == long.class || javaType == Long.class) {
            types = new int[] {Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC};
        } else if (javaType == float.class || javaType == Float.class) {
            types = new int[] {Types.REAL, Types.FLOAT, Types.DOUBLE};
        } else if (javaType == double.class || javaType == Double.class) {
            types = new int[] {Types.REAL, Types.FLOAT, Types.DOUBLE, Types.DECIMAL, Types.NUMERIC};
        } else if (javaType == char.class || javaType == Character.class) {
            // Character may use numeric columns as well, which matches the INTEGER default chosen
            // when characters are stored as numbers.
            types = new int[] {Types.CHAR, Types.VARCHAR, Types.NUMERIC, Types.DECIMAL, Types.INTEGER};
        } else if (javaType == String.class) {
            types = new int[] {Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB};
        } else if (javaType == java.util.Locale.class) {
            types = new int[] {Types.CHAR, Types.VARCHAR};
        } else if (javaType == BigDecimal.class || javaType == java.math.BigInteger.class) {
            types = new int[] {Types.DECIMAL, Types.NUMERIC, Types.REAL, Types.FLOAT, Types.DOUBLE};
        } else if (javaType == java.util.Date.class) {
            // BIGINT is allowed so that a java.util.Date stored as a long number still passes.
            types = new int[] {Types.TIMESTAMP, Types.BIGINT};
        } else if (javaType == java.sql.Date.class) {
            types = new int[] {Types.DATE};
        } else if (javaType == java.sql.Time.class) {
            types = new int[] {Types.TIME};
        } else if (javaType == java.sql.Timestamp.class) {
            types = new int[] {Types.TIMESTAMP};
        } else if (javaType == byte[].class) {
            types = new int[] {Types.VARBINARY, Types.BLOB};
        } else {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (types[i] == jdbcType) {
                return true;
            }
        }
        return false;
    }

    /**
     * The suggested JDBC type for a Java type; it always passes isJdbcTypeCompatible. Types
     * without a default give Types.OTHER.
     */
    public static int getDefaultJdbcTypeForClass(Class javaType, boolean storeCharacterAsNumber,
        boolean storeAllNumbersAsDecimals, boolean storeFloatAsDouble, boolean storeDateAsLong) {
        // The branches up to the first return handle the types the decimal flag must not touch:
        // float, char, BigDecimal and the others keep their type whatever
        // storeAllNumbersAsDecimals says.
        if (javaType == boolean.class || javaType == Boolean.class) {
            return Types.BIT;
        } else if (javaType == char.class || javaType == Character.class) {
            return storeCharacterAsNumber ? Types.INTEGER : Types.CHAR;
        } else if (javaType == float.class || javaType == Float.class) {
            return storeFloatAsDouble ? Types.DOUBLE : Types.REAL;
        } else if (javaType == String.class || javaType == java.util.Locale.class) {
            return Types.VARCHAR;
        } else if (javaType == BigDecimal.class || javaType == java.math.BigInteger.class) {
            return Types.DECIMAL;
        } else if (javaType == java.util.Date.class || javaType == java.sql.Timestamp.class) {
            // Timestamp shares this branch, but only java.util.Date turns into BIGINT when
            // storeDateAsLong is set.
            return (storeDateAsLong && javaType == java.util.Date.class) ? Types.BIGINT : Types.TIMESTAMP;
        } else if (javaType == java.sql.Date.class) {
            return Types.DATE;
        } else if (javaType == java.sql.Time.class) {
            return Types.TIME;
        } else if (javaType == byte[].class) {
            return Types.VARBINARY;
        }
        // The integral and double types reach this point so that one final check can apply the
        // decimal flag: int with storeAllNumbersAsDecimals true picks INTEGER and then returns
        // DECIMAL.
        int type;
        if (javaType == byte.class || javaType == Byte.class || javaType == short.class || javaType == Short.class) {
            type = Types.SMALLINT;
        } else if (javaType == int.class || javaType == Integer.class) {
            type = Types.INTEGER;
        } else if (javaType == long.class || javaType == Long.class) {
            type = Types.BIGINT;
        } else if (javaType == double.class || javaType == Double.class) {
            type = Types.DOUBLE;
        } else {
            return Types.OTHER;
        }
        return storeAllNumbersAsDecimals ? Types.DECIMAL : type;
    }

    /**
     * Drops trailing fractional zeros but never goes below scale 0: 1.500 gives 1.5, 100.00 gives
     * 100.
     */
    public static BigDecimal trimBigDecimal(BigDecimal value) {
        // stripTrailingZeros turns 100.00 into 1E+2 with scale -2; raising the scale back to 0
        // gives 100 and never rounds, because the scale only grows.
        BigDecimal result = value.stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /**
     * Appends the table name, preceded by "schema." when the catalog gives a schema.
     */
    public static void appendTable(StringBuffer s, Table table) {
        String schemaName = table.getSchemaName();
        // An empty schema name counts as no schema. Names are appended exactly as the catalog
        // returns them, without quoting.
        if (schemaName != null && schemaName.length() > 0) {
            s.append(schemaName).append('.');
        }
        s.append(table.getName());
    }

    /**
     * Appends the bare column name; callers put any alias in front.
     */
    public static void appendColumn(StringBuffer s, Column column) {
        s.append(getColumnName(column));
    }

    /**
     * Column names are produced only here, so any change in how they are written applies to every
     * statement that uses appendColumn or this method.
     */
    public static String getColumnName(Column column) {
        return column.getName();
    }

    /**
     * For the parameter markers of the statement (outside quoted literals, numbered from 1),
     * entry k-1 is the new 0-based index of marker k, or -1 if k is in removedParameters.
     */
    public static int[] filterStatementStringParameterMap(String statement, Set removedParameters) {
        // Example: "a = ? AND b = '?' AND c = ?" with removed {1}: the first marker gives -1, the
        // quoted '?' is not counted, and the third gives 0, so the result is [-1, 0]. A doubled
        // quote inside a literal toggles twice, so the quoted state stays right.
        List map = new ArrayList();
        int kept = 0;
        boolean quoted = false;
        for (int i = 0; i < statement.length(); i++) {
            char c = statement.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == '?' && !quoted) {
                // map.size() + 1 is the 1-based number of the current marker; kept counts only the
                // markers that survive and so supplies their new index.
                boolean removed = removedParameters.contains(new Integer(map.size() + 1));
                map.add(new Integer(removed ? -1 : kept++));
            }
        }
        int[] result = new int[map.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) map.get(i)).intValue();
        }
        return result;
    }

    /**
     * Rewrites each removed comparison "col = ?" as "col IS NULL"; the rest of the text stays.
     */
    public static StringBuffer filterStatementString(String statement, Set removedParameters) {
        StringBuffer result = new StringBuffer(statement.length() + 16);
        int marker = 0;
        boolean quoted = false;
        for (int i = 0; i < statement.length(); i++) {
            char c = statement.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            // ++marker runs only for an unquoted '?', because && stops at the first false test;
            // this keeps the numbering the same as in filterStatementStringParameterMap.
            if (c == '?' && !quoted && removedParameters.contains(new Integer(++marker))) {
                int end = result.length();
                // Blanks, then a single '=', then blanks again are removed from the text already
                // copied, so "col = ?" becomes "col" followed by " IS NULL". Any other text before
                // the marker stays.
                while (end > 0 && Character.isWhitespace(result.charAt(end - 1))) {
                    end--;
                }
                // end > 0 protects against a marker at the very start of the statement.
                if (end > 0 && result.charAt(end - 1) == '=') {
                    end--;
                    while (end > 0 && Character.isWhitespace(result.charAt(end - 1))) {
                        end--;
                    }
                }
                // The marker itself is never copied; setLength cuts back to the column text before
                // " IS NULL" is appended.
                result.setLength(end);
                result.append(" IS NULL");
            } else {
                result.append(c);
            }
        }
        return result;
    }

    /**
     * The field numbers without those contained (as Integer) in fieldsToDrop, order kept.
     */
    public static int[] filterFields(int[] fields, Set fieldsToDrop) {
        // The scratch array is sized for the case where nothing is dropped, so a single pass is
        // enough. Duplicate field numbers are each kept, and an empty input gives an empty array.
        int[] tmp = new int[fields.length];
        int n = 0;
        for (int i = 0; i < fields.length; i++) {
            if (!fieldsToDrop.contains(new Integer(fields[i]))) {
                tmp[n++] = fields[i];
            }
        }
        int[] result = new int[n];
        System.arraycopy(tmp, 0, result, 0, n);
        return result;
    }
}
