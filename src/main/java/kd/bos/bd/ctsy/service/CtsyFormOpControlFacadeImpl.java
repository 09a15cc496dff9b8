/*
 * Form lifecycle facade that blocks form operations on entities restricted to cross-tenant
 * master-data use. Before an operation runs, it checks the operation's class against a fixed
 * release list and asks CtsyDBUtils whether the entity is restricted; if it is, the rejection
 * message is placed on the facade result, the operation result and the form view.
 */
package kd.bos.bd.ctsy.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.operate.listop.ExportDetails;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.form.operate.listop.ExportList_expt;

/**
 * 如果开启了跨租户管控 主数据，当前操作不支持，请到集团租户执行
 */
public class CtsyFormOpControlFacadeImpl implements IFormLifecycleFacade{

    /**
     * Operations that remain allowed: refresh, modify, status convert, do-nothing and the three
     * export operations. Matching uses the exact runtime class, so subclasses of these operations
     * are not released.
     */
    private static final Set<Class<?>> OP_RELEASE = new HashSet<>(16);

    static {
        OP_RELEASE.add(Refresh.class);
        OP_RELEASE.add(Modify.class);
        OP_RELEASE.add(StatusConvert.class);
        OP_RELEASE.add(Donothing.class);
        OP_RELEASE.add(ExportList_expt.class);
        OP_RELEASE.add(ExportList.class);
        OP_RELEASE.add(ExportDetails.class);
    }

    @Override
    public FacadeResult beforeInvokeOperation(Map<String, Object> params) {
        FacadeResult facadeResult = new FacadeResult();
        facadeResult.setSuccess(true);
        // Code 3 is returned when the operation is allowed and code 6 when it is blocked; success
        // stays true either way, and the block is carried by the message and the failed
        // OperationResult.
        facadeResult.setCode(3);
        FormOperate operate = (FormOperate) params.get("formOperate");
        if (null != operate && !OP_RELEASE.contains(operate.getClass())) {
            if (CtsyDBUtils.ctsyBaseDataUseOnly(operate.getEntityId())) {
                facadeResult.setCode(6);
                String msg = ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。",
                        "CtsyFormOpControlFacadeImpl_0", "bos-bd-business");
                facadeResult.setMessage(msg);
                OperationResult result = (OperationResult) params.get("operationResult");
                if (null != result) {
                    result.setSuccess(false);
                    result.setMessage(msg);
                }
                IFormView view = operate.getView();
                if (null != view) {
                    view.showTipNotification(msg);
                }
            }
        }
        return facadeResult;
    }
}
