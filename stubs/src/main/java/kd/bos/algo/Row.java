// Stand-in for the host platform: one row of a DataSet; fields by label (case-insensitive) or by index.
package kd.bos.algo;

public interface Row {
    Object get(String label);

    Object get(int index);

    Long getLong(String label);

    Long getLong(int index);

    Integer getInteger(String label);

    Integer getInteger(int index);

    String getString(String label);

    String getString(int index);
}
