// Stand-in for the host platform: deep copy of a data entity (entries copied, references shared).
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return copy(source);
    }

    public Object clone(DynamicObjectType type, DynamicObject source) {
        return copy(source);
    }

    private DynamicObject copy(DynamicObject source) {
        if (source == null) {
            return null;
        }
        DynamicObjectType type = source.getDataEntityType();
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> e : source.getValueMap().entrySet()) {
            DynamicProperty p = type == null ? null : (DynamicProperty) type.getProperties().get(e.getKey());
            if (onlyDbProperty && (p == null || (p.isDbIgnore() && !p.isEntry()))) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copies.add(copy(row));
                }
                target.getValueMap().put(e.getKey(), copies);
            } else {
                target.getValueMap().put(e.getKey(), v);
            }
        }
        if (clearPrimaryKeyValue && type != null && type.getPrimaryKey() != null) {
            String pk = type.getPrimaryKey().getName();
            target.getValueMap().put(pk, ((DynamicProperty) type.getPrimaryKey()).getDefaultValue() instanceof Long ? 0L : null);
        }
        return target;
    }
}
