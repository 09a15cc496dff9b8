// Stand-in for the host platform: runs SQL on the H2 database behind every route (queries, writes, DDL probes, ids).
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

public final class DB {
    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return H2Database.query(sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return H2Database.query(sql.getSql(), sql.getParams(), handler);
    }

    /** params: values bound to the ? marks in order; SqlParameter elements bind their value. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Database.query(sql, params, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return H2Database.queryDataSet(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return H2Database.queryDataSet(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return H2Database.queryDataSet(sql.getSql(), sql.getParams());
    }

    public static void execute(DBRoute route, String sql) {
        H2Database.execute(sql, null);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        H2Database.execute(sql, params);
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        H2Database.execute(sql.getSql(), sql.getParams());
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        H2Database.executeBatch(sql, paramsList);
    }

    /** (sic) Whether the table exists, its name compared without case. */
    public static boolean exitsTable(DBRoute route, String tableName) {
        return H2Database.query("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?",
                new Object[] {tableName.trim()}, rs -> rs.next());
    }

    public static boolean existColumn(DBRoute route, String tableName, String columnName) {
        return H2Database.query("SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = ? AND KSQL_COL_NAME = ?",
                new Object[] {tableName.trim(), columnName.trim()}, rs -> rs.next());
    }

    public static DBType getDBType(DBRoute route) {
        return H2Database.dbType();
    }

    public static long genGlobalLongId() {
        return H2Database.nextIds(1)[0];
    }

    public static long[] genGlobalLongIds(int count) {
        return H2Database.nextIds(count);
    }

    /** An id for a new row of the table; every table draws from the one sequence. */
    public static long genLongId(String tableName) {
        return H2Database.nextIds(1)[0];
    }
}
