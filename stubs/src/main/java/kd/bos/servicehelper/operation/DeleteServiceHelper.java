// Stand-in for the host platform: deletes data entities (main and entry rows) by primary keys or filters.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return OrmStore.delete(type, OrmStore.queryPrimaryKeys(entityName, filters, null, -1));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return pks == null ? 0 : OrmStore.delete(type, Arrays.asList(pks));
    }
}
