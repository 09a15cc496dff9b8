// Stand-in for the host platform: the rows of an entry (a list of DynamicObject of one item type).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType dynamicObjectType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent,
                                   Collection<? extends DynamicObject> rows) {
        this(dynamicObjectType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    /** Appends a new row of the item type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent instanceof DynamicObject) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
