// Stand-in for the host platform: saves data entities (insert or update of main and entry rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.OrmStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return OrmStore.save(dataEntities);
    }
}
