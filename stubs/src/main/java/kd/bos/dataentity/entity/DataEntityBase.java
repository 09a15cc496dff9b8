// Stand-in for the host platform: base of data entities (primary key, type, state).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();

    public abstract DataEntityState getDataEntityState();
}
