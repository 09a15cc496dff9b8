// Stand-in for the host platform: one found reference to a base-data row (the referencing entity and row).
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private String refEntityKey;
    private Object refPkValue;

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public void setRefEntityKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public Object getRefPkValue() {
        return refPkValue;
    }

    public void setRefPkValue(Object refPkValue) {
        this.refPkValue = refPkValue;
    }
}
