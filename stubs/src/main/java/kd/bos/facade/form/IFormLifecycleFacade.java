// Stand-in for the host platform: a hook the form runtime calls before it invokes an operation.
package kd.bos.facade.form;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IFormLifecycleFacade {

    /** params holds "formOperate" (a FormOperate) and "operationResult" (an OperationResult, may be absent). */
    FacadeResult beforeInvokeOperation(Map<String, Object> params);
}
