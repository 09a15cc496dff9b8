// Stand-in for the host platform: the type of base data (plain or tree).
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    private int masteridType = 1;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    /** 2: the master id refers to another entity; otherwise it refers to the data itself. */
    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }
}
