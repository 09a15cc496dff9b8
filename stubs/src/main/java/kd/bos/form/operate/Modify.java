// Stand-in for the host platform: the form operation that opens data for editing.
package kd.bos.form.operate;

public class Modify extends FormOperate {
}
