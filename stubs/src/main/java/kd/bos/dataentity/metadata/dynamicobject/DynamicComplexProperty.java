// Stand-in for the host platform: a reference property (its column holds the id of another entity).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.EntityMetadataCache;

public class DynamicComplexProperty extends DynamicProperty {
    protected String refEntity;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, String alias, String kind, String refEntity) {
        super(name, alias, kind);
        this.refEntity = refEntity;
    }

    /** Name of the referenced entity. */
    public String getBaseEntityId() {
        return refEntity;
    }

    public void setBaseEntityId(String refEntity) {
        this.refEntity = refEntity;
    }

    /** Type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }

    /** Whether the referenced entity's primary key is a number (else text). */
    public boolean isLongRef() {
        DynamicObjectType t = EntityMetadataCache.findDataEntityType(refEntity);
        if (t == null || t.getPrimaryKey() == null) {
            return true;
        }
        return !STRING.equals(((DynamicProperty) t.getPrimaryKey()).getKind())
                && !TEXT.equals(((DynamicProperty) t.getPrimaryKey()).getKind());
    }
}
