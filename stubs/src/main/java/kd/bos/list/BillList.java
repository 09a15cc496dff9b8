// Stand-in for the host platform: a list control and the rows selected in it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BillList {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }
}
