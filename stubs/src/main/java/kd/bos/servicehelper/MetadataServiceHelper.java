// Stand-in for the host platform: entity metadata by entity name.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
