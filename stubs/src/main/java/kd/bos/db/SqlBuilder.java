// Stand-in for the host platform: builds SQL from fragments joined by whitespace, with bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... values) {
        separate(fragment);
        sql.append(fragment);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, values == null ? List.of() : Arrays.asList(values));
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        separate(column);
        if (values == null || values.isEmpty()) {
            sql.append("1 = 0");
            return this;
        }
        sql.append(column).append(" IN (");
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(')');
        return this;
    }

    private void separate(String fragment) {
        int n = sql.length();
        if (n == 0 || fragment == null || fragment.isEmpty()) {
            return;
        }
        char last = sql.charAt(n - 1);
        if (!Character.isWhitespace(last) && last != '.' && !Character.isWhitespace(fragment.charAt(0))) {
            sql.append(' ');
        }
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
