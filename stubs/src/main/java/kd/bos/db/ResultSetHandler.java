// Stand-in for the host platform: turns the JDBC ResultSet of DB.query into the call's result.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
