// Stand-in for the host platform: the data-entity cache of a type; the stand-in caches no entities, so removal has nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByDt() {
    }

    public void removeByPrimaryKey(Object... pks) {
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }
}
