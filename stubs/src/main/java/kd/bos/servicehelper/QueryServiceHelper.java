// Stand-in for the host platform: flat queries over an entity's property paths (rows keyed by the selected names).
package kd.bos.servicehelper;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return OrmStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        return OrmStore.query(entityName, selectFields, filters, orderBys, top);
    }

    /** Time-versioned query; the stand-in keeps no versions, so it is the plain query. */
    public static DynamicObjectCollection queryByDate(String entityName, String selectFields, QFilter[] filters,
                                                      Date date) {
        return query(entityName, selectFields, filters);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return OrmStore.queryPrimaryKeys(entityName, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmStore.exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.create().exists(entityName, pk);
    }
}
