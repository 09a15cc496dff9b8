/*
 * Scheduled task that deletes archived control logs whose archive time is more than 30 days old.
 * It takes the ids from BDCtrlLogService.getNeedArchiveCleanLogIds and removes them through the
 * "bdctrl_archivelog" entity in a single delete call; it does nothing when no ids are found.
 */
package kd.bos.bd.log.timetask;

import java.util.List;
import java.util.Map;

import kd.bos.bd.log.service.BDCtrlLogService;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * <p>@Description: BDCtrlLogArchiveCleanTask 管控日志归档清理  </p>
 */
public class BDCtrlLogArchiveCleanTask extends AbstractTask {

    private static Log log = LogFactory.getLog(BDCtrlLogArchiveCleanTask.class);
    private static final String PROP_ID = "id";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取需要归档清理的日志
        List<Long> needArchiveCleanLogIds = BDCtrlLogService.getNeedArchiveCleanLogIds();

        // Returns early when there are no ids, so no delete runs and neither debug message is
        // written.
        if (needArchiveCleanLogIds == null || needArchiveCleanLogIds.isEmpty()) {
            return;
        }
        log.debug("管控日志归档清理-定时任务, 启动");
        long startTime = System.currentTimeMillis();
        // All ids go into one "in" filter on the id property, so every expired archived log is
        // removed in a single delete call.
        DeleteServiceHelper.delete("bdctrl_archivelog", new QFilter[]{new QFilter(PROP_ID, "in", needArchiveCleanLogIds)});
        long spendTime = System.currentTimeMillis() - startTime;
        log.debug("管控日志归档清理-定时任务, 完成所花费时长：" + spendTime);
    }
}
