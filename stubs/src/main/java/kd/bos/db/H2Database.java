// Stand-in for the host platform: the one H2 database behind every DBRoute, and the platform SQL dialect on it.
package kd.bos.db;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.H2Tx;
import kd.bos.entity.EntitySchema;

/**
 * Opens the database once per JVM (URL from system property kd.db.url), creates the dictionary views
 * KSQL_USERTABLES, KSQL_USERCOLUMNS, KSQL_INDEXES and the id sequence, then lets EntitySchema create the tables.
 * Statements run on the thread's transaction connection, or on a pooled auto-commit connection outside one.
 * "IF [NOT] EXISTS (select) statement" runs the statement only when the select finds (no) rows.
 */
public final class H2Database {
    public static final String DEFAULT_URL = "jdbc:h2:file:./target/kd-db/bos;MODE=MSSQLServer;AUTO_SERVER=TRUE";
    static final String ID_SEQUENCE = "KSQL_ID_SEQ";

    private static final Pattern IF_EXISTS = Pattern.compile("(?is)^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(");
    private static final String[] SETUP = {
        "CREATE SEQUENCE IF NOT EXISTS " + ID_SEQUENCE + " START WITH 1000000000000",
        "CREATE OR REPLACE VIEW KSQL_USERTABLES AS SELECT CAST(TABLE_NAME AS VARCHAR_IGNORECASE) AS KSQL_TABNAME"
            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_TYPE = 'BASE TABLE'",
        "CREATE OR REPLACE VIEW KSQL_USERCOLUMNS AS SELECT CAST(TABLE_NAME AS VARCHAR_IGNORECASE) AS KSQL_COL_TABNAME,"
            + " CAST(COLUMN_NAME AS VARCHAR_IGNORECASE) AS KSQL_COL_NAME"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA()",
        "CREATE OR REPLACE VIEW KSQL_INDEXES AS SELECT CAST(INDEX_NAME AS VARCHAR_IGNORECASE) AS KSQL_INDNAME,"
            + " CAST(TABLE_NAME AS VARCHAR_IGNORECASE) AS KSQL_IND_TABNAME"
            + " FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = SCHEMA()"
    };

    private static volatile boolean ready;
    private static boolean created;
    private static boolean opening;
    private static JdbcConnectionPool pool;
    private static String url;

    @FunctionalInterface
    interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private H2Database() {
    }

    public static String url() {
        return System.getProperty("kd.db.url", DEFAULT_URL);
    }

    /** Whether this JVM created the database: it had no id sequence when it was opened. */
    public static boolean created() {
        ensureOpen();
        return created;
    }

    /** Opens the database on first use in the JVM; the thread installing the schema re-enters freely. */
    static void ensureOpen() {
        if (ready) {
            return;
        }
        synchronized (H2Database.class) {
            if (ready || opening) {
                return;
            }
            opening = true;
            try {
                if (pool == null) {
                    url = url();
                    pool = JdbcConnectionPool.create(url, "sa", "");
                    pool.setMaxConnections(200);
                    try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
                        try {
                            st.execute("SET DEFAULT_LOCK_TIMEOUT 10000");
                        } catch (SQLException ignored) {
                            // not an admin of an existing database: keep its lock timeout
                        }
                        try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SEQUENCES"
                                + " WHERE SEQUENCE_NAME = '" + ID_SEQUENCE + "'")) {
                            created = rs.next() && rs.getInt(1) == 0;
                        }
                        for (String sql : SETUP) {
                            st.execute(sql);
                        }
                    } catch (SQLException e) {
                        pool.dispose();
                        pool = null;
                        throw new IllegalStateException("Cannot open the database " + url + ": " + e.getMessage(), e);
                    }
                }
                EntitySchema.install();
                ready = true;
            } finally {
                opening = false;
            }
        }
    }

    /** A fresh connection with auto-commit off, for a new transaction scope. */
    public static Connection openTransactionConnection() {
        ensureOpen();
        try {
            Connection c = pool.getConnection();
            c.setAutoCommit(false);
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot get a connection: " + e.getMessage(), e);
        }
    }

    static DBType dbType() {
        ensureOpen();
        return url.toUpperCase(Locale.ROOT).contains(";MODE=MYSQL") ? DBType.MySQL : DBType.H2;
    }

    /** Runs the work on the transaction's connection, or on a pooled one (one local transaction if atomic). */
    static <T> T withConnection(String sql, boolean atomic, Work<T> work) {
        ensureOpen();
        try {
            Connection tx = H2Tx.currentConnection();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = pool.getConnection()) {
                if (!atomic) {
                    c.setAutoCommit(true);
                    return work.run(c);
                }
                c.setAutoCommit(false);
                try {
                    T result = work.run(c);
                    c.commit();
                    return result;
                } catch (Exception e) {
                    c.rollback();
                    throw e;
                } finally {
                    c.setAutoCommit(true);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(sql, false, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    static DataSet queryDataSet(String sql, Object[] params) {
        return query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] labels = new String[n];
            for (int i = 0; i < n; i++) {
                labels[i] = md.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = read(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new ListDataSet(labels, rows);
        });
    }

    static void execute(String sql, Object[] params) {
        withConnection(sql, false, c -> {
            run(c, sql, params);
            return null;
        });
    }

    static void executeBatch(String sql, List<Object[]> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        withConnection(sql, true, c -> {
            if (IF_EXISTS.matcher(sql).find()) {
                for (Object[] row : rows) {
                    run(c, sql, row);
                }
                return null;
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : rows) {
                    bind(ps, row);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    static long[] nextIds(int count) {
        long[] ids = new long[count];
        if (count <= 0) {
            return ids;
        }
        String sql = "SELECT NEXT VALUE FOR " + ID_SEQUENCE + " FROM SYSTEM_RANGE(1, ?)";
        return query(sql, new Object[] {count}, rs -> {
            int i = 0;
            while (rs.next()) {
                ids[i++] = rs.getLong(1);
            }
            return ids;
        });
    }

    /** Runs one statement, handling the "IF [NOT] EXISTS (select) statement" form. */
    private static void run(Connection c, String sql, Object[] params) throws SQLException {
        Matcher m = IF_EXISTS.matcher(sql);
        if (!m.find()) {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                ps.execute();
            }
            return;
        }
        int open = m.end() - 1;
        int close = closingParen(sql, open);
        String condition = sql.substring(open + 1, close);
        Object[] all = params == null ? new Object[0] : params;
        int marks = Math.min(countMarks(condition), all.length);
        boolean found;
        try (PreparedStatement ps = prepare(c, condition, Arrays.copyOfRange(all, 0, marks));
             ResultSet rs = ps.executeQuery()) {
            found = rs.next();
        }
        boolean wantFound = m.group(1) == null;
        if (found == wantFound) {
            run(c, sql.substring(close + 1), Arrays.copyOfRange(all, marks, all.length));
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            bind(ps, params);
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof SqlParameter) {
                value = ((SqlParameter) value).getValue();
            }
            ps.setObject(i + 1, toJdbc(value));
        }
    }

    private static Object toJdbc(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time
                || value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static Object read(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            return blob.getBytes(1, (int) blob.length());
        }
        return value;
    }

    private static int closingParen(String sql, int open) {
        int depth = 0;
        char quote = 0;
        for (int i = open; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unbalanced parentheses in: " + sql);
    }

    private static int countMarks(String sql) {
        int count = 0;
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '?') {
                count++;
            }
        }
        return count;
    }
}
