// Stand-in for the host platform: a property stored in one column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    protected boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, String alias, String kind) {
        super(name, alias, kind);
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
