// Stand-in for the host platform: loads whole data entities (with entries and referenced objects); the cache variants read the database too.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmStore.load(type, pks == null ? java.util.List.of() : Arrays.asList(pks));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return OrmStore.load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
                                       String orderBy) {
        return OrmStore.load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
                                       String orderBy, int top) {
        return OrmStore.load(entityName, filters, orderBy, top);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objs = OrmStore.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pk));
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] objs = OrmStore.load(entityName, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(load(pks, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(OrmStore.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        return toMap(OrmStore.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters, String orderBy) {
        return toMap(OrmStore.load(entityName, filters, orderBy, -1));
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
