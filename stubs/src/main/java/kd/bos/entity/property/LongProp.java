// Stand-in for the host platform: a whole-number property (BIGINT column).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    public LongProp() {
    }

    public LongProp(String name, String alias) {
        super(name, alias, LONG);
    }
}
