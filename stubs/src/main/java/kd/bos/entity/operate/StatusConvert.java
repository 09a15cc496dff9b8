// Stand-in for the host platform: an operation that changes a bill's status.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
}
