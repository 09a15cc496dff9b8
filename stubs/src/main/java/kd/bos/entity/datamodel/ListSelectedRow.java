// Stand-in for the host platform: a row selected in a list: its primary key, number and name.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;
    private String number;
    private String name;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String number, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
