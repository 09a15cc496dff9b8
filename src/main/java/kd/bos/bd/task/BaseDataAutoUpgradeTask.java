/*
 * Scheduled task that, when the tenant passes the "6.0" feature check, reads the basedataid of
 * every bd_bddefctrlstrtgy row whose upgradestatus is not "2" and whose checkstatus is false, and
 * runs generateIndexAndFillBit for each of them in parallel on the shared base-data thread pool.
 * It waits for every submitted job, then switches its own schedule row to run once. If the feature
 * check fails or no rows match, it skips the upgrade. In that case it switches the schedule, marks
 * every strategy row as checked and clears the cached strategy entities.
 */
package kd.bos.bd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;

/**
 * 基础资料自动化升级定时任务（多线程版）
 */
public class BaseDataAutoUpgradeTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(BaseDataAutoUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // 不满足6.0新租户特性时，停止本任务
        if (!BaseDataCommonService.isNewTenantByFeatureOfCosmic("6.0")) {
            updateTaskCycleAndCheckStatus();
            return;
        }

        // Both conditions must hold, so a row that is already checked is skipped even when its
        // upgrade is not finished.
        QFilter[] filters = {new QFilter("upgradestatus", "!=", "2"),
            new QFilter("checkstatus", "=", Boolean.FALSE)};
        DynamicObjectCollection collection =
                QueryServiceHelper.query("bd_bddefctrlstrtgy", "basedataid", filters);

        // 如果没有需要处理的数据, 则更新为定时任务仅执行一次, 并更新检查状态为已检查, 清空缓存数据
        if (collection.isEmpty()) {
            updateTaskCycleAndCheckStatus();
            return;
        }

        // 否则提交线程池执行完成
        ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
        // The futures are kept only so that the loop below can block until every entity's job has
        // ended.
        List<Future> futures = new ArrayList<>(collection.size());

        // 多线程护航基础资料
        BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
        for (DynamicObject data : collection) {
            String entity = data.getString("basedataid");
            // Each job catches its own exception and still returns TRUE, so one failing entity
            // never stops the others. The current RequestContext is handed to submit together with
            // the job.
            futures.add(pool.submit(() -> {
                try {
                    service.generateIndexAndFillBit(entity);
                } catch (Exception e1) {
                    // 出现异常时, 记录日志
                    LOGGER.error(e1);
                }

                // 继续其他表护航
                return Boolean.TRUE;
            }, RequestContext.get()));
        }

        // 等待所有任务执行完成
        for (Future future : futures) {
            // future.get blocks in submission order; a failure here is only logged, and the loop
            // goes on waiting for the rest.
            try {
                future.get();
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }

        // 更新定时任务为仅执行一次
        updateTaskCycle();
    }

    /**
     * 更新定时周期, 并更新检查状态
     */
    private void updateTaskCycleAndCheckStatus() {
        updateTaskCycle();
        // There is no WHERE clause, so every strategy row is marked checked and gets the same
        // modify time.
        DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set fcheckstatus = '1', fmodifytime = ?;",
            new Object[] {new Date()});
        // The update above goes straight to the table, so the cached bd_bddefctrlstrtgy entities
        // are dropped here; otherwise they would still hold the old check status.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        cacheManager.removeByDt();
    }

    /**
     * 更新定时任务为执行一次
     */
    private void updateTaskCycle() {
        // Only the schedule row with this FID is changed. If no such row exists, the statement
        // changes nothing.
        DB.execute(DBRoute.base, "UPDATE T_SCH_SCHEDULE SET FREPEATMODE = 'n', FSTATUS = '0' "
            + "WHERE FID = '31G7/04245HL';");
    }
}
