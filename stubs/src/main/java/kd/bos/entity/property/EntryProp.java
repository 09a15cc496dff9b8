// Stand-in for the host platform: an entry (rows in an entry table) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, null, ENTRY, itemType);
    }
}
