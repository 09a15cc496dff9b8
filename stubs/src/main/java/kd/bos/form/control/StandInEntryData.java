// Stand-in for the host platform: the rows an entry grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class StandInEntryData {

    private final DynamicObject[] dataEntitys;

    public StandInEntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys == null ? new DynamicObject[0] : dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
