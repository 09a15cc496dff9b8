// Stand-in for the host platform: a text property (VARCHAR column).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class VarcharProp extends DynamicSimpleProperty {
    public VarcharProp() {
    }

    public VarcharProp(String name, String alias, String kind) {
        super(name, alias, kind);
    }
}
