// Stand-in for the host platform: names a database route; every route is the same H2 database here.
package kd.bos.db;

import java.util.Objects;

public final class DBRoute {
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
