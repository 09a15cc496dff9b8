// Stand-in for the host platform: the parent reference of tree base data, with its long-number separator.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    private String longNumberDLM = ".";

    public ParentBasedataProp() {
    }

    public ParentBasedataProp(String name, String alias, String refEntity) {
        super(name, alias, PARENT, refEntity);
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }

    public void setLongNumberDLM(String longNumberDLM) {
        this.longNumberDLM = longNumberDLM;
    }
}
