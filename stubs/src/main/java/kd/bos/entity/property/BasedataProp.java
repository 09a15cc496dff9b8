// Stand-in for the host platform: a reference to a base-data or other entity (its column holds the id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    public BasedataProp() {
    }

    public BasedataProp(String name, String alias, String kind, String refEntity) {
        super(name, alias, kind, refEntity);
    }
}
