// Stand-in for the host platform: a property holding rows of an item type (entries).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    protected DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, String alias, String kind, DynamicObjectType itemType) {
        super(name, alias, kind);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }
}
