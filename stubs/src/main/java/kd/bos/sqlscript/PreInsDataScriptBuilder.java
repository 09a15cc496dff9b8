// Stand-in for the host platform: writes the rows of a table as a SQL script that installs them again.
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    /**
     * Reads {@code select <fields> from <tableName> [where <where>] [order by <orderBy>]} on route and returns
     * "sql": {@code DELETE FROM <tableName> [WHERE <where>];} followed by one INSERT per row read, one statement a line
     * ("" when no row matches), and "count": the number of rows. options is not used.
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String fields, String where,
                                                  String orderBy, Map<String, Object> options) {
        String filter = where == null || where.isBlank() ? "" : " WHERE " + where;
        String select = "SELECT " + fields + " FROM " + tableName + filter
                + (orderBy == null || orderBy.isBlank() ? "" : " ORDER BY " + orderBy);
        List<String> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            columns.add(field.trim());
        }
        String insert = "INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES (";
        List<String> inserts = DB.query(route, select, (ResultSet rs) -> {
            List<String> lines = new ArrayList<>();
            while (rs.next()) {
                List<String> values = new ArrayList<>(columns.size());
                for (int i = 1; i <= columns.size(); i++) {
                    values.add(literal(rs.getObject(i)));
                }
                lines.add(insert + String.join(", ", values) + ");");
            }
            return lines;
        });
        Map<String, Object> result = new HashMap<>();
        result.put("count", inserts.size());
        if (inserts.isEmpty()) {
            result.put("sql", "");
        } else {
            result.put("sql", "DELETE FROM " + tableName + filter + ";\n" + String.join("\n", inserts));
        }
        return result;
    }

    private static String literal(Object value) throws Exception {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal d) {
            return d.toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean b) {
            return b ? "'1'" : "'0'";
        }
        if (value instanceof Blob blob) {
            value = blob.getBytes(1, (int) blob.length());
        }
        if (value instanceof byte[] bytes) {
            return "X'" + HexFormat.of().formatHex(bytes) + "'";
        }
        if (value instanceof Clob clob) {
            value = clob.getSubString(1, (int) clob.length());
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
