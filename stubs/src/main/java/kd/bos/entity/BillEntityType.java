// Stand-in for the host platform: the type of a bill (or base data) with its bill-status property.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billStatus = "";

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** Name of the bill-status property ("" when the entity has none). */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus == null ? "" : billStatus;
    }
}
