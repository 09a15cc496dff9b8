// Stand-in for the host platform: an entry grid of a form: its rows and the indexes of the selected ones.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid {

    private StandInEntryData entryData = new StandInEntryData(null);
    private int[] selectRows = new int[0];

    public StandInEntryData getEntryData() {
        return entryData;
    }

    public void setEntryData(DynamicObject[] rows) {
        this.entryData = new StandInEntryData(rows);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int... selectRows) {
        this.selectRows = selectRows == null ? new int[0] : selectRows;
    }
}
