// Stand-in for the host platform: entity-level data access (queries over property paths, metadata, new objects).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmStore.query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** Rows with the selected field names as written as labels ("org.id"). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top) {
        OrmQuery q = OrmQuery.of(entityName);
        String sql = q.select(OrmQuery.parseSelect(q.getRoot(), selectFields), filters, orderBys, top);
        return DB.queryDataSet(algoKey, DBRoute.of(q.getRoot().getDBRouteKey()), sql, q.getParams().toArray());
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return OrmStore.exists(entityName, filters);
    }

    public boolean exists(String entityName, Object pk) {
        return OrmStore.exists(entityName, new QFilter[] {new QFilter(
                EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName(), "=", pk)});
    }
}
