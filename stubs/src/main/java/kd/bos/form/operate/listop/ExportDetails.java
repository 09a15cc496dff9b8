// Stand-in for the host platform: the list operation that exports entry details.
package kd.bos.form.operate.listop;

import kd.bos.form.operate.FormOperate;

public class ExportDetails extends FormOperate {
}
