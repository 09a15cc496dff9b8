// Stand-in for the host platform: the database kind DB.getDBType reports (H2 here, MySQL only in MySQL mode).
package kd.bos.db;

public enum DBType {
    MySQL,
    H2
}
