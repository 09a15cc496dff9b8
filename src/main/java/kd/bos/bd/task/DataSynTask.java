/*
 * Scheduled task that tags base-data control logs as coming from ISC and then passes its custom
 * schedule parameters unchanged to DataSynService.consumeAssignData.
 */
package kd.bos.bd.task;

import java.util.Map;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.DataSynService;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class DataSynTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        // 设置基础资料管控日志来源为ISC
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.ISC);
        DataSynService dataSynService = new DataSynService();
        // The log source is set first so that control logs written during consumption carry the
        // ISC source.
        dataSynService.consumeAssignData(customParams);
    }

}
