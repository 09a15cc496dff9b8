// Stand-in for the host platform: a data entity under validation, with its primary key.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The entity's primary key. */
    public Object getBillPkId() {
        return dataEntity == null ? null : dataEntity.getPkValue();
    }
}
