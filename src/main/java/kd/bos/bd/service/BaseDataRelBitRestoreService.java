/*
 * Rebuilds, for one base-data entity, a table of (row id, bit index, use org id) rows from each
 * control-unit org's usage bitmap, in the background. relBitRestore validates the control
 * strategy, loads the bitmaps, empties the target table, caches a progress record and hands
 * SolidifyRunnable to a thread pool. The runnable builds a RestoreOpDataContext of parent orgs and
 * shared indexes, then for each org unions its bitmap with those indexes and batch-inserts the
 * result. The cache partition from getCacheType holds two keys: the progress JSON under the entity
 * name and a stop flag under entity + "_stop". stop, isStop and reset coordinate through these
 * keys between the caller and the running task.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.SolidifyProgressInfo;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础数据组织位图的固化与还原服务
 */
@SdkInternal
public class BaseDataRelBitRestoreService extends AbstractBaseDataService {

    private static Log LOGGER = LogFactory.getLog(BaseDataRelBitRestoreService.class);

    /**
     * 基础数据对应的控制视图
     */
    private Long ctrlViewId;

    /**
     * Reads the control view once; its id later filters both the org lookup in relBitRestore and
     * the org-structure query in RestoreOpDataContext.
     */
    public BaseDataRelBitRestoreService(String entity) {
        // 初始化基础操作
        super.init(entity);

        // 加载控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        this.ctrlViewId = (Long) ctrlView.getPkValue();
    }

    /**
     * 获取水平分表的固化进度
     *
     * @param entity 基础数据标识
     * @return SolidifyProgressInfo
     */
    public static SolidifyProgressInfo getSolidifyProgressInfo(String entity) {
        // Blank means no task is running, or reset or stop has removed the record.
        String cacheValue = (String) BD_COMMON_CACHE.get(getCacheType(entity), entity);
        if (StringUtils.isBlank(cacheValue)) {
            return null;
        }

        return SerializationUtils.fromJsonString(cacheValue, SolidifyProgressInfo.class);
    }

    /**
     * 手动中断
     *
     * @param entity 基础数据
     * @return true：中断固化，false：不中断
     */
    public static boolean manualInterrupt(String entity) {
        // Any non-blank flag counts here, while isStop also requires the value to parse as true.
        return StringUtils.isNotBlank((CharSequence) BD_COMMON_CACHE.get(getCacheType(entity), entity + "_stop"));
    }

    /**
     * 停止固化任务
     *
     * @param entity 基础数据
     */
    public static void stop(String entity) {
        String type = getCacheType(entity);
        // Setting the flag before removing progress makes the worker stop at its next org check;
        // an org already in progress finds its progress gone and inserts nothing.
        BD_COMMON_CACHE.put(type, entity + "_stop", Boolean.TRUE.toString());
        BD_COMMON_CACHE.remove(type, entity);
    }

    /**
     * 是否停止固化
     */
    private static boolean isStop(String entity) {
        String value = (String) BD_COMMON_CACHE.get(getCacheType(entity), entity + "_stop");
        // stop stores Boolean.TRUE.toString(), that is "true", which parseBoolean accepts.
        return !StringUtils.isBlank(value) && Boolean.parseBoolean(value);
    }

    /**
     * 重置缓存
     */
    private void reset() {
        // Clearing both keys unblocks a later relBitRestore and clears a stale stop flag so a new
        // run is not halted at once.
        String type = getCacheType(entity);
        BD_COMMON_CACHE.remove(type, entity + "_stop");
        BD_COMMON_CACHE.remove(type, entity);
    }

    /**
     * 获取缓存的类型
     *
     * @param entity 基础数据
     * @return 缓存分区
     */
    private static String getCacheType(String entity) {
        // RequestContext is per thread, so the worker sees the same partition only because
        // relBitRestore passes its context to the pool.
        RequestContext context = RequestContext.get();
        // For entity "abc" and account "1" the partition is "bd_solidify_pro_abc_1".
        return String.format("bd_solidify_pro_%s_%s", entity, context.getAccountId());
    }

    /**
     * 缓存当前任务的固化进度信息
     *
     * @param info SolidifyProgressInfo
     */
    private void cacheSolidifyProgressInfo(SolidifyProgressInfo info) {
        // Stored as JSON so getSolidifyProgressInfo can rebuild it on any node sharing the cache.
        String value = SerializationUtils.toJsonString(info);
        BD_COMMON_CACHE.put(getCacheType(entity), entity, value);
    }

    /**
     * 位图信息固化和还原
     */
    public void relBitRestore() {
        //记录业务操作日志
        writOpLog();

        // 如果已经有进度信息，表示正在执行中
        SolidifyProgressInfo progressInfo = getSolidifyProgressInfo(entity);
        // Progress present means a run is active, or a failed run kept its record, so a new run
        // starts only after stop or reset clears it; the call returns silently.
        if (null != progressInfo) {
            return;
        }

        // Validation happens before anything destructive, such as the table delete below.
        DynamicObject config = this.validate();
        // 获取控制视图下的所有管控单元组织
        Set<Long> allCuOrgIds = this.getAllCuOrgByViewId(ctrlViewId, null);

        // 从数据库获取位图
        Map<Long, BaseDataUseRelBit> useRelBitMap;
        try {
            // Result maps each org id to its stored usage bitmap; a failure here aborts before the
            // cache or the target table is touched.
            useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(allCuOrgIds, this.entity);
        } catch (Exception e) {
            LOGGER.error("获取组织位图发生异常", e);
            throw new KDBizException(
                    ResManager.loadKDString("获取组织位图发生异常，请联系管理员。", "BaseDataRelBitRestoreService_4", "bos-bd-business", new Object[0]));
        }

        //重置
        this.reset();

        // 获取目标固化表，DB操作
        DynamicObject solidifyObj = config.getDynamicObject("solidifyobj");
        // The configured solidify object's primary key is the entity number of the target table.
        String solidifyEntity = solidifyObj.getPkValue().toString();

        // An empty dynamic object supplies the table alias and DB route without loading data.
        IDataEntityType dt = ORM.create().newDynamicObject(solidifyEntity).getDataEntityType();
        String tableName = dt.getAlias();
        DBRoute route = DBRoute.of(dt.getDBRouteKey());

        // 删除固化表数据
        DB.execute(route, "delete from " + tableName);

        // 初始化固化进度信息
        progressInfo = new SolidifyProgressInfo(allCuOrgIds.size());
        // The total is the number of control-unit orgs; the progress record is cached before the
        // task is submitted so the worker finds it on its first org.
        this.cacheSolidifyProgressInfo(progressInfo);

        // 异步线程执行固化操作
        ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
        // Runs asynchronously; the caller returns right after submission and must poll
        // getSolidifyProgressInfo for progress.
        pool.execute(new SolidifyRunnable(tableName, useRelBitMap, allCuOrgIds, route), RequestContext.get());
    }


    /**
     * 固化还原线程
     */
    private class SolidifyRunnable implements Runnable {

        /**
         * 当前适用组织的位图映射集合
         */
        private Map<Long, BaseDataUseRelBit> useRelBitMap;

        /**
         * 所有管控单元组织id集合
         */
        private Collection<Long> orgIds;

        private DBRoute route;

        private String insertSql;

        private RestoreOpDataContext context;

        /**
         * fid gets a generated global id; fbitindex and fuseorgid come from each org's merged
         * bitmap.
         */
        private SolidifyRunnable(String tableName, Map<Long, BaseDataUseRelBit> useRelBitMap, Collection<Long> orgIds, DBRoute route) {
            this.useRelBitMap = useRelBitMap;
            this.orgIds = orgIds;
            this.route = route;

            // 初始化插入sql
            this.insertSql = "insert into " + tableName + " (fid, fbitindex, fuseorgid) values (?, ?, ?);";
        }

        @Override
        public void run() {
            // The context is built here, on the worker thread, so its org and share queries run in
            // the background.
            LOGGER.info("--------------异步固化任务开始执行--------------------");
            // 初始化上下文
            this.context = new RestoreOpDataContext(this.orgIds);

            // 循环组织，进行位图固化
            for (Map.Entry<Long, BaseDataUseRelBit> entry : this.useRelBitMap.entrySet()) {
                // The stop flag is checked once per org, so a stop takes effect between orgs.
                if (isStop(entity)) {
                    this.context.stop = true;
                    BaseDataRelBitRestoreService.this.reset();
                    return;
                }

                // Iterates over orgs that returned a bitmap, not over every id in orgIds.
                this.executeOrgRelBitSolidify(entry.getKey(), entry.getValue());
            }

            // 更新固化状态，有组织固化失败时不更新，保留失败的进度信息
            if (!this.context.stop) {
                // Skipped after a failure, leaving the failed progress in the cache and
                // solidifystatus unset.
                this.updateSolidifyStatus();
            }
            LOGGER.info("--------------异步固化任务执行结束--------------------");
        }

        private void executeOrgRelBitSolidify(Long orgId, BaseDataUseRelBit value) {
            // Progress is reread for each org; if stop has removed it, this org is skipped rather
            // than writing a record back.
            SolidifyProgressInfo info = getSolidifyProgressInfo(entity);
            if (null == info) {
                LOGGER.error("进度信息丢失.", new KDBizException("progress information loss."));
                return;
            }

            try {
                LOGGER.info("--------------开始执行组织【" + orgId + "】的固化还原--------------------");

                insert(context, insertSql, orgId, value.getBit(), route);
                if (context.stop) {
                    return;
                }

                // Progress advances by one org only after its rows were written.
                info.incr(1);
                cacheSolidifyProgressInfo(info);

            } catch (Exception e) {
                LOGGER.error(String.format("固化组织位图数据异常，【%s】", orgId), e);

                // After a failure, context.stop makes the remaining orgs insert nothing and leaves
                // progress frozen with the error message.
                info.setMessage(e.getMessage());
                info.setSuccess(false);
                cacheSolidifyProgressInfo(info);
                context.stop = true;
            }
        }

        private void updateSolidifyStatus() {
            // Marking solidifystatus true makes validate reject any later run for this entity.
            QFilter[] filters = new QFilter[]{new QFilter("basedataid", "=", entity)};
            String prop = "solidifystatus";
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", prop, filters);
            config.set(prop, Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{config});

            // 重置
            BaseDataRelBitRestoreService.this.reset();
        }
    }

    /**
     * 插入数据，构建上下文的bit集合
     */
    private void insert(RestoreOpDataContext context, String sql, Long orgId, RoaringBitmap bit, DBRoute route) {
        // 构建bit集合
        RoaringBitmap insertBit = new RoaringBitmap();
        // A null bitmap starts from an empty set, so an org can still receive shared indexes.
        if (null != bit) {
            insertBit.or(bit);
        }

        // Indexes from audited strategy 5 rows go to every org; the unaudited and strategy 6 lists
        // apply only when this org created the row.
        this.addBit(context.auditShares, insertBit);
        this.addBit(context.unAuditShareMap.get(orgId), insertBit);
        this.addBit(context.unAuditCuShareMap.get(orgId), insertBit);
        this.addBit(context.cuShareTypeMap.get(orgId), insertBit);

        // 收集其父，执行插入
        collParentData(orgId, insertBit, context);
        // Example: org 3 with bitmap {1,2}, auditShares [7], cuShareTypeMap {3:[9], 2:[11]} and
        // parent 3→2→0 gives {1,2,7,9,11}; the bitmap removes duplicates and toArray returns
        // ascending order.
        if (!context.stop) {
            execute(sql, orgId, insertBit.toArray(), route, context);
        }
    }

    /**
     * 收集父组织的bit
     */
    private void collParentData(Long orgId, RoaringBitmap bit, RestoreOpDataContext context) {
        // A missing or zero parent ends the climb; a parent that is not itself a queried org still
        // adds its indexes but ends the chain.
        Long pId = context.supOrgMap.get(orgId);
        if (null == pId || 0L == pId) {
            return;
        }

        // Only audited strategy 6 indexes are inherited from ancestors; unaudited lists apply to
        // the creating org alone.
        this.addBit(context.cuShareTypeMap.get(pId), bit);

        // 递归
        collParentData(pId, bit, context);
    }

    /**
     * 加入集合
     */
    private void addBit(List<Integer> indexes, RoaringBitmap bit) {
        // Empty lists are skipped before conversion to an int array.
        if (!CollectionUtils.isEmpty(indexes)) {
            bit.add(covertIntegerList2IntArr(indexes));
        }
    }

    private void execute(String sql, Long orgId, int[] indexes, DBRoute route, RestoreOpDataContext context) {
        // Rows are flushed in batches of 10000; for example 25000 indexes give batches of 10000
        // and 10000, then 5000 after the loop.
        List<Object[]> params = new ArrayList<>(10000);
        // One global id is generated per index up front, so ids[i] pairs with indexes[i].
        long ids[] = DB.genGlobalLongIds(indexes.length);

        for (int i = 0; i < indexes.length; i++) {
            // Rechecking stop per row and before each batch leaves at most the batches already
            // sent in the table.
            if (context.stop) {
                return;
            }

            params.add(new Object[]{ids[i], indexes[i], orgId});
            if (10000 == params.size()) {
                if (context.stop) {
                    return;
                }
                DB.executeBatch(route, sql, params);
                params.clear();
            }
        }

        // The final partial batch is sent only when no stop is set and rows remain.
        if (!context.stop && !params.isEmpty()) {
            DB.executeBatch(route, sql, params);
        }
    }

    /**
     * 校验
     */
    private DynamicObject validate() {
        // Loads the entity's control strategy record from cache with the fields the checks and
        // relBitRestore need.
        QFilter[] filters = new QFilter[]{new QFilter("basedataid", "=", entity)};
        String selectFields = "upgradestatus, checkstatus, solidifyobj, enablesolidify, solidifystatus";
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, filters);
        // The upgrade status must equal "2"; otherwise the error reports that this is not the new
        // model.
        if (!"2".equals(config.getString("upgradestatus"))) {
            throw new KDBizException(
                    ResManager.loadKDString("不是新模型，不能执行固化还原操作。", "BaseDataRelBitRestoreService_0", "bos-bd-business", new Object[0]));
        }

        if (!config.getBoolean("enablesolidify")) {
            throw new KDBizException(
                    ResManager.loadKDString("未开启水平分表，不能执行固化还原。", "BaseDataRelBitRestoreService_1", "bos-bd-business", new Object[0]));
        }
        // A completed run blocks repeats until solidifystatus is cleared elsewhere.
        if (config.getBoolean("solidifystatus")) {
            throw new KDBizException(
                    ResManager.loadKDString("固化还原已经完成，不能重复执行。", "BaseDataRelBitRestoreService_2", "bos-bd-business", new Object[0]));
        }
        // A blank solidify object would leave relBitRestore without a target table.
        if (StringUtils.isBlank(config.get("solidifyobj"))) {
            throw new KDBizException(
                    ResManager.loadKDString("固化对象不存在，请先配置固化对象。", "BaseDataRelBitRestoreService_3", "bos-bd-business", new Object[0]));
        }

        return config;
    }

    /**
     * 手动执行固化写入操作日志
     */
    private void writOpLog() {
        // The local name shadows the entity field; the log is recorded against the strategy form
        // card, not the base-data entity.
        String entity = "bd_bdctrstratege_formcard";
        String appId = BizAppServiceHelp.getAppIdByFormNum(entity);

        // 构建日志信息
        AppLogInfo appLogInfo = buildAppLogInfo(new Date(), null, "bit_restore", entity, appId);
        // One log entry per call is written before the running-task check, so it is recorded even
        // when the call returns early.
        appLogInfo.setOpDescription(ResManager.loadKDString("执行位图固化还原操作。", "BaseDataRelBitRestoreService_6", "bos-bd-business", new Object[0]));
        List<AppLogInfo> logInfos = new ArrayList<>(1);
        logInfos.add(appLogInfo);

        //保存日志
        LogServiceHelper.addBatchLog(logInfos);
    }

    /**
     * 固化还原上下文
     */
    private class RestoreOpDataContext {

        /**
         * Set on a manual stop or an insert failure and read by insert and execute; it is written
         * and read only on the worker thread.
         */
        private boolean stop;

        /**
         * 已审核-共享组织类型
         */
        private List<Integer> auditShares = new ArrayList<>(10);

        /**
         * 未审核-共享组织类型
         */
        private Map<Long, List<Integer>> unAuditShareMap = new HashMap<>(0);

        /**
         * 未审核-共用组织类型
         */
        private Map<Long, List<Integer>> unAuditCuShareMap = new HashMap<>(0);

        /**
         * 共用组织类型
         */
        private Map<Long, List<Integer>> cuShareTypeMap = new HashMap<>(0);

        /**
         * 上级组织
         */
        private Map<Long, Long> supOrgMap = new HashMap<>(16);

        private RestoreOpDataContext(Collection<Long> allCuOrgIds) {
            // Only unfrozen control-unit nodes of this control view among the given orgs are
            // loaded.
            QFilter[] filters = new QFilter[]{
                    new QFilter("view.id", "=", ctrlViewId),
                    new QFilter("isctrlunit", "=", true),
                    new QFilter("isfreeze", "=", false),
                    new QFilter("org.id", "in", allCuOrgIds),
            };

            try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org_structure", "org.id, parent.id", filters)) {
                for (Row row : ds) {
                    // Maps each org to its parent id, which collParentData climbs.
                    supOrgMap.put(row.getLong("org.id"), row.getLong("parent.id"));
                }
            }

            // 初始化分共享组织类型的数据
            this.initShareTypeData(entity);
        }

        /**
         * 初始化数据
         *
         * @param entity 基础数据
         */
        private void initShareTypeData(String entity) {
            // Status is ignored when the entity has no bill status field or that field is not
            // stored in the database; then every row is treated as audited.
            BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
            String billStatusKey = dt.getBillStatus();
            boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();

            SqlBuilder builder = new SqlBuilder();
            builder.append("select fbitindex, fcreateorgid, fctrlstrategy", new Object[0]);
            if (!isIgnoreStatus) {
                String statusField = dt.getProperty(billStatusKey).getAlias();
                builder.append(", ", new Object[0]).append(statusField, new Object[0]);
            }
            // Only strategy 5 and 6 rows are read; other strategies add nothing beyond the stored
            // bitmaps.
            builder.append(" from ", new Object[0]).append(dt.getAlias(), new Object[0])
                    .append(" where ", new Object[0]).append("fctrlstrategy in ('5', '6')", new Object[0]);
            DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
                while (rs.next()) {
                    int index = rs.getInt("fbitindex");
                    // 跳过位图下标为0的数据
                    if (0 == index) {
                        continue;
                    }

                    String ctrlStrategy = rs.getString("fctrlstrategy");
                    // 创建组织
                    Long createOrgId = rs.getLong("fcreateorgid");

                    // Without a status, strategy 5 goes to auditShares and strategy 6 to
                    // cuShareTypeMap, keyed by creating org.
                    if (isIgnoreStatus) {
                        if ("5".equals(ctrlStrategy)) {
                            this.auditShares.add(index);
                        } else {
                            this.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                        }
                    } else {
                        String statusField = dt.getProperty(billStatusKey).getAlias();
                        // Status C counts as audited; any other value sends the row to the
                        // unaudited maps of its creating org.
                        if (BillStatus.C.name().equals(rs.getString(statusField))) {
                            if ("5".equals(ctrlStrategy)) {
                                this.auditShares.add(index);
                            } else {
                                this.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                            }
                        } else {
                            if ("5".equals(ctrlStrategy)) {
                                this.unAuditShareMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                            } else {
                                this.unAuditCuShareMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                            }
                        }
                    }
                }
                // Returning true ends the result-set handler after all rows are read.
                return true;
            });
        }
    }
}
