// Stand-in for the host platform: an operation that does nothing but run its plug-ins.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
