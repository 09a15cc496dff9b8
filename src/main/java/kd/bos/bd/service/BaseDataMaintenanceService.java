/*
 * Maintains per-organization usage bitmaps for one base data entity: each record carries a bit
 * index, and each organization's RoaringBitmap, kept as a BaseDataUseRelBit row in a "_bit"
 * relation table, holds a set of those indexes. The package-private correctOrgUseData completes
 * bitmaps for given record ids. The public correctOrgUseData recomputes the bitmaps of
 * control-unit organizations in the entity's control view. The two clear methods reset
 * non-control-unit bitmaps to the indexes of data those organizations created. A
 * MaintenanceContext carries the rows gathered by query helpers into the update helpers during one
 * call, and writes run under the distributed lock from getBaseDataUnifiedLockKey, which the
 * correction paths nest inside a per-entity "bd_bit_correct_lock_" lock.
 */
package kd.bos.bd.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * <p>位图维护服务</p>
 */
@SdkInternal
public class BaseDataMaintenanceService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataMaintenanceService.class);

    /**
     * Package-private constructor that skips init; the map-based correctOrgUseData passes its
     * entity explicitly through every helper it calls, so it does not rely on the inherited entity
     * field.
     */
    BaseDataMaintenanceService() {
    }

    /**
     * The public methods read the inherited entity field (for metadata, lock keys and
     * default-route table lookups), so instances used for them must be built through init here.
     */
    public BaseDataMaintenanceService(String entity) {
        super.init(entity);
    }

    /**
     * 补全逻辑兼容
     *
     * @param idIndexMap 实体Id和位图映射关系
     */
    void correctOrgUseData(Map<Long, Integer> idIndexMap, String entity, DBRoute route, String tableName, boolean isTreeType) {
        // An empty or null map ends the call before any query or lock.
        if (CollectionUtils.isEmpty(idIndexMap)) {
            return;
        }
        SqlBuilder builder = new SqlBuilder();
        // Reads one default control strategy row for the entity, with upgrade status "2" and
        // solidify enabled. If a row exists, asyncRecord becomes true when fsolidifyobj is
        // non-blank and viewId takes fctrlview. With no row, asyncRecord stays false and viewId
        // stays 0, which later makes shareDataGenerate message only the creating organizations.
        builder.append("select top 1 fsolidifyobj, fctrlview from t_bd_defaultctrlstrategy where")
                .append("fbasedataid = ?", entity).append("and")
                .append("fupgradestatus = ?", "2").append("and")
                .append("fenablesolidify = ?", Boolean.TRUE);
        // This constructor creates shareData; ownerData and ownerCuShareData come from field
        // initializers, while tempShareData, auditShareData and allCuShareIndexes stay null on
        // this path.
        MaintenanceContext context = new MaintenanceContext(isTreeType, route, tableName);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.base, builder)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                context.asyncRecord = StringUtils.isNotBlank(row.getString("fsolidifyobj"));
                context.viewId = row.getLong("fctrlview");
            }
        }
        // Only the record ids (the map's keys) are used to look up rows; their bit indexes are
        // read back from the table and bucketed by creating organization.
        buildCorrectContext(context, idIndexMap.keySet().toArray());
        // If no row survived the strategy filters, there is nothing to merge or publish, so no
        // lock is taken.
        if (context.ownerData.isEmpty() && context.shareData.isEmpty() && context.ownerCuShareData.isEmpty()) {
            return;
        }
        // The same per-entity key is taken by the public correctOrgUseData, so the two correction
        // paths for one entity do not interleave; updateOrgBitInfo then nests the unified lock
        // inside this one.
        DLock lock = DLock.createReentrant("bd_bit_correct_lock_" + entity);
        lock.lock();
        try {
            updateOrgBitInfo(entity, context);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 构造t_xxx_bit上下文
     */
    private void buildCorrectContext(MaintenanceContext context, Object... dataIds) {
        // Routing of rows, by control strategy. Without asyncRecord, '5' rows (and '6' rows for
        // non-tree data) are filtered out in SQL, and every remaining row goes to ownerData. With
        // asyncRecord, all rows are read: '5' goes to shareData; '6' goes to both ownerData and
        // ownerCuShareData for tree data but only to ownerCuShareData otherwise; anything else
        // goes to ownerData. Example: async non-tree row, org 100, index 7, strategy '6' gives
        // ownerCuShareData {100:[7]}, so 7 is only published to 100's subtree, not stored in its
        // bitmap.
        SqlBuilder builder = new SqlBuilder();
        builder.append("SELECT FCREATEORGID, FBITINDEX, FCTRLSTRATEGY FROM")
                .append(context.tableName)
                .append("WHERE").appendIn("FID", dataIds);
        if (!context.asyncRecord) {
            if (context.isTreeType) {
                builder.append("AND FCTRLSTRATEGY != '5'");
            } else {
                builder.append("AND FCTRLSTRATEGY NOT IN('5', '6')");
            }
        }
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), context.route, builder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long orgId = row.getLong("FCREATEORGID");
                Integer index = row.getInteger("FBITINDEX");
                if (!context.asyncRecord) {
                    context.ownerData.computeIfAbsent(orgId, k -> new HashSet<>(10)).add(index);
                    continue;
                }
                String strategy = row.getString("FCTRLSTRATEGY");
                if ("5".equals(strategy)) {
                    context.shareData.computeIfAbsent(orgId, k -> new HashSet<>(10)).add(index);
                    continue;
                }
                // For tree data a '6' index is written into the creator's own bitmap and also
                // fanned out to subordinate control units by shareDataGenerate.
                if (context.isTreeType && "6".equals(strategy)) {
                    context.ownerData.computeIfAbsent(orgId, k -> new HashSet<>(10)).add(index);
                    context.ownerCuShareData.computeIfAbsent(orgId, k -> new HashSet<>(10)).add(index);
                    continue;
                }
                if (!context.isTreeType && "6".equals(strategy)) {
                    context.ownerCuShareData.computeIfAbsent(orgId, k -> new HashSet<>(10)).add(index);
                    continue;
                }
                context.ownerData.computeIfAbsent(orgId, k -> new HashSet<>(10)).add(index);
            }
        }
    }

    /**
     * 更新t_xxx_bit组织位图
     */
    private void updateOrgBitInfo(String entity, MaintenanceContext context) {
        // Loads existing bitmaps for every organization the context touches, then merges owner
        // indexes inside a new transaction. Without asyncRecord it only writes. With it, share and
        // CU-share add messages are built first, owner add messages are appended, and the whole
        // DTO is published with the route key. Any exception marks the transaction for rollback
        // and is rethrown as KDBizException; the unified lock is released in every case.
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            try (TXHandle tx = TX.requiresNew("bd_ctrl_preset_org_data")) {
                try {
                    Collection<Long> orgIds = context.getUseOrgIds();
                    // Relation table name is the data table name plus "_bit", upper-cased, e.g.
                    // "t_bd_x" becomes "T_BD_X_BIT".
                    String relTableName = (context.tableName + "_bit").toUpperCase();
                    Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity, relTableName, context.route);
                    if (!context.asyncRecord) {
                        updateOrgBitInfo(entity, context, useRelBitMap);
                        // Returning here closes the transaction handle normally, so the non-async
                        // writes are kept.
                        return;
                    }
                    // The organization count is passed as the DTO's initial size; messages for
                    // every control unit in the view may be added beyond that.
                    BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
                    shareDataGenerate(entity, context, messageDto);
                    List<BaseDataSolidifyMessage> solidifyMessages = updateOrgBitInfo(entity, context, useRelBitMap);
                    messageDto.addAll(solidifyMessages);
                    publish(messageDto, context.route.getRouteKey());
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.error("预置数据补全位图异常", e);
                    throw new KDBizException(e, new ErrorCode("", "correct org use data error."));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * share数据生成incrBit
     */
    private void shareDataGenerate(String entity, MaintenanceContext context, BaseDataSolidifyMessageDTO messageDto) {
        // Builds add messages for share ('5') and CU-share ('6') indexes; these are published only
        // and never written into bitmaps by this path.
        if (context.ownerCuShareData.isEmpty() && context.shareData.isEmpty()) {
            return;
        }
        // Without a control view id, each creating organization receives only its own share and
        // CU-share indexes.
        if (0L == context.viewId) {
            shareDataGenerate(entity, context.ownerCuShareData, messageDto);
            shareDataGenerate(entity, context.shareData, messageDto);
            return;
        }
        // Collects every control unit of the view with its long number; these are the share
        // recipients and the candidates for subordinates.
        Map<Long, String> orgLnMap = new HashMap<>(16);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid, flongnumber from t_org_structure where ")
                .append("fisctrlunit = ?", Boolean.TRUE)
                .append("and fviewid  = ?", context.viewId);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.base, builder)) {
            ds.forEach(r -> orgLnMap.put(r.getLong("forgid"), r.getString("flongnumber")));
        }
        // Share indexes from all creating organizations are pooled and sent to every control unit
        // of the view. Example: shareData {100:[3], 200:[5]} and view control units 100, 200, 300
        // give three messages, each with bitmap {3, 5}.
        if (!context.shareData.isEmpty()) {
            List<Integer> indexes = new ArrayList<>(10);
            context.shareData.values().forEach(indexes::addAll);
            for (Long orgId : orgLnMap.keySet()) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                int[] addIndexArr = indexes.stream().mapToInt(v -> v).toArray();
                RoaringBitmap bit = RoaringBitmap.bitmapOf(addIndexArr);
                message.add(createAddSolidifyMessage(bit));
                messageDto.add(message);
            }
        }
        if (context.ownerCuShareData.isEmpty()) {
            return;
        }
        // Each CU-share creating organization's indexes go to itself and to every control unit
        // below it in the view, as resolved by getSubOrgMap.
        Map<Long, List<Long>> subOrgMap = getSubOrgMap(context, orgLnMap);
        for (Map.Entry<Long, Set<Integer>> entry : context.ownerCuShareData.entrySet()) {
            Long supOrgId = entry.getKey();
            List<Long> subOrgIds = subOrgMap.get(supOrgId);
            Set<Integer> indexes = entry.getValue();
            if (CollectionUtils.isEmpty(subOrgIds) || CollectionUtils.isEmpty(indexes)) {
                continue;
            }

            int[] addIndexArr = indexes.stream().mapToInt(v -> v).toArray();
            RoaringBitmap bit = RoaringBitmap.bitmapOf(addIndexArr);
            for (Long orgId : subOrgIds) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                message.add(createAddSolidifyMessage(bit));
                messageDto.add(message);
            }
        }
    }

    /**
     * Maps each CU-share creating organization to itself plus every view control unit whose long
     * number starts with that organization's long number followed by "!". Example: org 100 with
     * "01" and org 300 with "01!02!05" give 100 -> [100, 300], so all levels below match, not just
     * direct children; "011" does not match because of the "!". A creating organization missing
     * from orgLnMap maps to a null long number, which the blank check skips, so it keeps only
     * itself.
     */
    private Map<Long, List<Long>> getSubOrgMap(MaintenanceContext context, Map<Long, String> orgLnMap) {
        Map<Long, List<Long>> subOrgMap = new HashMap<>(16);
        context.ownerCuShareData.keySet().forEach(e -> subOrgMap.computeIfAbsent(e, k -> new ArrayList<>(10)).add(e));
        Map<String, Long> lnmOrgMap = new HashMap<>(context.ownerCuShareData.size());
        context.ownerCuShareData.keySet().forEach(e -> lnmOrgMap.put(orgLnMap.get(e), e));
        for (Map.Entry<Long, String> entry : orgLnMap.entrySet()) {
            String lnm = entry.getValue();
            if (StringUtils.isBlank(lnm)) {
                continue;
            }
            for (Map.Entry<String, Long> e : lnmOrgMap.entrySet()) {
                String longNum = e.getKey();
                // The organization's own long number ("01") never matches "01!", so it is not
                // added a second time.
                if (StringUtils.isNotBlank(longNum) && lnm.startsWith(longNum + "!")) {
                    subOrgMap.computeIfAbsent(e.getValue(), k -> new ArrayList<>(10)).add(entry.getKey());
                }
            }
        }
        return subOrgMap;
    }

    /**
     * Fallback used when there is no view id: one add message per creating organization, carrying
     * exactly that organization's indexes.
     */
    private void shareDataGenerate(String entity, Map<Long, Set<Integer>> share, BaseDataSolidifyMessageDTO messageDto) {
        for (Map.Entry<Long, Set<Integer>> entry : share.entrySet()) {
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, entry.getKey());
            int[] addIndexArr = entry.getValue().stream().mapToInt(v -> v).toArray();
            RoaringBitmap bit = RoaringBitmap.bitmapOf(addIndexArr);
            message.add(createAddSolidifyMessage(bit));
            messageDto.add(message);
        }
    }

    /**
     * For each owner organization, builds a bitmap of its indexes and either stores it as a new
     * row (no row yet), sets it on a row whose bitmap is null, or ORs it into the existing bitmap.
     * Example: stored {1, 2} plus owner {2, 5} becomes {1, 2, 5}. In async mode the message
     * carries only the owner indexes ({2, 5}), not the merged result. Every loaded row is then
     * updated, including rows of organizations that had only share data, and the new rows are
     * inserted.
     */
    private List<BaseDataSolidifyMessage> updateOrgBitInfo(String entity, MaintenanceContext context, Map<Long, BaseDataUseRelBit> useRelBitMap) throws Exception {
        List<BaseDataSolidifyMessage> solidifyMessages = new ArrayList<>(10);
        List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
        for (Map.Entry<Long, Set<Integer>> entry : context.ownerData.entrySet()) {
            Long orgId = entry.getKey();
            BaseDataUseRelBit useRelBit = useRelBitMap.get(orgId);
            int[] addIndexArr = entry.getValue().stream().mapToInt(v -> v).toArray();
            RoaringBitmap bit = RoaringBitmap.bitmapOf(addIndexArr);
            bit.runOptimize();
            // A loaded row with a null bitmap is not added to inserts; it gets the new bitmap here
            // and is written by the update call below.
            if (null == useRelBit || null == useRelBit.getBit()) {
                if (null == useRelBit) {
                    useRelBit = new BaseDataUseRelBit();
                    useRelBit.setOrgId(orgId);
                    inserts.add(useRelBit);
                }
                useRelBit.setBit(bit);
            } else {
                RoaringBitmap relBit = useRelBit.getBit();
                relBit.or(bit);
                relBit.runOptimize();
            }
            if (context.asyncRecord) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                message.add(createAddSolidifyMessage(bit));
                solidifyMessages.add(message);
            }
        }
        // Derived the same way as in the caller, so update and insert target the table the bitmaps
        // were read from.
        String relTableName = (context.tableName + "_bit").toUpperCase();
        BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity, relTableName, context.route);
        BaseDataUseRelUpdateEngine.insert(inserts, entity, relTableName, context.route);
        return solidifyMessages;
    }

    /**
     * 补全用Org使用数据
     *
     * @param orgIds     组织id
     * @return 返回每个组织最新维护数据位图索引
     */
    public Map<Long, int[]> correctOrgUseData(Set<Long> orgIds) {
        // Recomputes bitmaps for the given organizations and returns, per organization, the
        // indexes added. A missing control view, or no enabled unfrozen control unit among the
        // ids, gives an empty map. Share data is collected before the per-entity lock; owner data,
        // currently present CU-share indexes and superiors are gathered under it. Each
        // organization is then written separately, and log entries are written asynchronously
        // after the lock is released.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return Collections.emptyMap();
        }
        // Organizations that are not enabled, unfrozen control units of the view are dropped
        // without error and get no entry in the result.
        orgIds = getCuOrgIds(orgIds, ctrlView);
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        MaintenanceContext context = new MaintenanceContext(entity, asyncRecord());
        collectShareData(context);
        List<AppLogInfo> logInfos = new ArrayList<>(orgIds.size());
        Map<Long, int[]> correctOrgUseData = new HashMap<>(orgIds.size());
        DLock lock = DLock.createReentrant("bd_bit_correct_lock_" + entity);
        lock.lock();
        try {
            initOrgOwnerData(orgIds, context);
            // Union of the indexes currently in these organizations' bitmaps, cut down to CU-share
            // ('6') indexes. Example: org 100 has {1, 4}, org 200 has {4, 9}, allCuShareIndexes
            // {4, 9, 12} gives {4, 9}; updateOrgUseRel removes these from each bitmap before
            // adding the recomputed ones, so stale CU-share bits disappear.
            context.presentCuShareBit = getOrgPresentBit(orgIds);
            context.presentCuShareBit.retainAll(context.allCuShareIndexes);
            // Superiors are looked up in the view's organization tree by its number; they widen
            // the query below so inherited CU-share rows are found.
            Map<Long, List<Long>> allSupers = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), new ArrayList<>(orgIds));
            Set<Long> allOrgIds = new HashSet<>(orgIds);
            allSupers.values().forEach(allOrgIds::addAll);

            BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
            String billStatusKey = dt.getBillStatus();
            // Bill status is considered only when the entity has a bill status property stored in
            // the database; otherwise every row counts as audited.
            boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            List<String> fields = new ArrayList<>(Arrays.asList("fbitindex", masterIdFieldName, "fcreateorgid"));
            if (!isIgnoreStatus) {
                fields.add(dt.getProperty(billStatusKey).getAlias());
            }
            SqlBuilder builder = new SqlBuilder();
            // Selects only '6' rows created by the target organizations or any of their superiors.
            builder.append("select ").append(String.join(String.valueOf(','), fields))
                    .append("from ").append(dt.getAlias())
                    .append("where").append("fctrlstrategy = '6' and")
                    .appendIn("fcreateorgid", allOrgIds.toArray());
            // Filled inside the query callback as a side effect, while the callback's return value
            // becomes mstBitIndexMap.
            Map<Long, Set<DataInfo>> orgDataMap = new HashMap<>(allOrgIds.size());
            Map<Long, Set<Integer>> mstBitIndexMap = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
                Map<Long, Set<Integer>> result = new HashMap<>(16);
                while (rs.next()) {
                    int index = rs.getInt("fbitindex");
                    // Index 0 never enters either map; updateOrgBitInfo also removes 0 from the
                    // set it adds.
                    if (index == 0) {
                        continue;
                    }
                    Long createOrgId = rs.getLong("fcreateorgid");
                    long masterId = rs.getLong(masterIdFieldName);
                    orgDataMap.computeIfAbsent(createOrgId, k -> new HashSet<>(16)).add(new DataInfo(masterId, index));
                    // Unaudited rows are still kept in orgDataMap, so an organization's own
                    // CU-share rows count regardless of status, but only audited rows (status "C")
                    // reach mstBitIndexMap, which gates inherited rows.
                    if (!isIgnoreStatus && !BillStatus.C.name().equals(rs.getString(dt.getProperty(billStatusKey).getAlias()))) {
                        continue;
                    }
                    result.computeIfAbsent(masterId, k -> new HashSet<>(16)).add(index);
                }
                return result;
            });

            // All log entries of this call share one operation time.
            Date opTime = new Date();
            for (Long orgId : orgIds) {
                int[] indexes = updateOrgBitInfo(context, orgId, orgDataMap, mstBitIndexMap, allSupers);
                correctOrgUseData.put(orgId, indexes);
                String opName = ResManager.loadKDString("清除缓存", "BaseDataMaintenanceService_1", "bos-bd-business", new Object[0]);
                String opDescription = String.format(ResManager.loadKDString("清除缓存成功，组织：%1$s，实体：%2$s",
                                "BaseDataMaintenanceService_2", "bos-bd-business", new Object[0]), orgId, entity);
                AppLogInfo appLogInfo = buildAppLogInfo(opTime, null, opName, entity, BizAppServiceHelp.getAppIdByFormNum(entity));
                appLogInfo.setOpDescription(opDescription);
                logInfos.add(appLogInfo);
            }
        } finally {
            lock.unlock();
        }
        // Logs are submitted to the common pool with the current request context and not awaited,
        // so a logging failure does not change the returned result.
        BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> {
            LogServiceHelper.addBatchLog(logInfos);
            return true;
        }, RequestContext.get());
        return correctOrgUseData;
    }

    /**
     * Returns the ids of the given organizations that are enabled, unfrozen control units of the
     * view; an empty lookup yields an empty set.
     */
    private Set<Long> getCuOrgIds(Set<Long> orgIds, DynamicObject view) {
        QFilter[] filters = new QFilter[]{
                new QFilter("view.id", "=", view.getPkValue()),
                new QFilter("org.id", "in", orgIds),
                new QFilter("org.enable", "=", Boolean.TRUE),
                new QFilter("isctrlunit", "=", Boolean.TRUE),
                new QFilter("isfreeze", "=", Boolean.FALSE)
        };
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org.id", filters);
        if (CollectionUtils.isEmpty(map)) {
            return Collections.emptySet();
        }
        Set<Long> cuIds = new HashSet<>(map.size());
        map.values().forEach(e -> cuIds.add(e.getLong("org.id")));
        return cuIds;
    }

    /**
     * Writes one organization's bitmap under the unified lock, nested inside the per-entity lock
     * held by the caller. For tree data, inherited CU-share indexes are merged with owner indexes
     * into what is stored. For non-tree data with asyncRecord they are kept apart in cuShareData
     * and only published. It then branches to insert or update depending on whether a bitmap
     * exists. Exceptions, including KDBizException from the branches, are logged and rethrown
     * wrapped in a new KDBizException.
     */
    private int[] updateOrgBitInfo(MaintenanceContext context, Long orgId, Map<Long, Set<DataInfo>> orgDataMap,
                                   Map<Long, Set<Integer>> mstBitIndexMap, Map<Long, List<Long>> allSupers) {
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            // 1. 计算本组织应该包含的CU共享的bitIndex
            Set<Integer> cuShareData = Collections.emptySet();
            // getNeedAddCuShareBitIndexes returns a new mutable set, while the initial
            // Collections.emptySet() is immutable; the addAll further down runs only after
            // cuShareData has been reassigned to such a set.
            if (context.isTreeType) {
                cuShareData = getNeedAddCuShareBitIndexes(orgId, orgDataMap, mstBitIndexMap, allSupers);
            }
            // 获取本组织数据
            Set<Integer> addIndexes = new HashSet<>(cuShareData);
            Set<Integer> ownerData = context.ownerData.get(orgId);
            if (!CollectionUtils.isEmpty(ownerData)) {
                addIndexes.addAll(ownerData);
            }
            // Index 0 is never stored, even if it came from owner data.
            addIndexes.remove(0);
            // 3. 非树形资料记录share数据时，计算需要额外记录的CU共享bitIndex
            if (context.asyncRecord && !context.isTreeType) {
                cuShareData = getNeedAddCuShareBitIndexes(orgId, orgDataMap, mstBitIndexMap, allSupers);
                Set<Integer> bitIndexes = context.ownerCuShareData.get(orgId);
                if (!CollectionUtils.isEmpty(bitIndexes)) {
                    cuShareData.addAll(bitIndexes);
                }
            }
            // 4. 查询使用组织位图映射表数据
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Collections.singleton(orgId), entity);
            // This lookup uses the overload without a route, unlike the map-based path which
            // passes context.route.
            BaseDataUseRelBit useRelBit = useRelBitMap.get(orgId);
            if (null == useRelBit || null == useRelBit.getBit()) {
                return addUseRelBit(context, orgId, addIndexes, cuShareData);
            }
            return updateOrgUseRel(context, addIndexes, useRelBit, orgId, cuShareData);
        } catch (Exception e) {
            LOGGER.error("清除缓存数据异常", e);
            throw new KDBizException(e, new ErrorCode("", "correct org use data error."));
        } finally {
            lock.unlock();
        }
    }

    /**
     * In a new transaction, removes presentCuShareBit from the stored bitmap, adds addIndexes and
     * updates the row. With asyncRecord it publishes one message per organization: a delete part
     * for indexes that were present, removed and not re-added, and an add part for genuinely new
     * indexes plus audited share data and this organization's unaudited share data. Example
     * (tree): stored {1, 4, 9}, present {4, 9}, add {4, 7} gives stored {1, 4, 7}, delete {9}, add
     * {7} plus share bits. For non-tree data cuShareData joins the message but never the stored
     * bitmap.
     */
    private int[] updateOrgUseRel(MaintenanceContext context, Set<Integer> addIndexes, BaseDataUseRelBit useRelBit, Long orgId,
                                  Set<Integer> cuShareData) {
        try (TXHandle tx = TX.requiresNew("correct_org_use_data")) {
            try {
                // 更新实际使用组织位图对象
                RoaringBitmap bit = useRelBit.getBit();
                // The clone keeps the pre-update bitmap, needed to compute which indexes were
                // really removed and which are really new.
                RoaringBitmap clone = bit.clone();
                if (!CollectionUtils.isEmpty(context.presentCuShareBit)) {
                    RoaringBitmap delBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(context.presentCuShareBit));
                    delBit.runOptimize();
                    bit.andNot(delBit);
                }
                int[] addIndexArr = covertIntegerList2IntArr(addIndexes);
                bit.add(addIndexArr);
                bit.runOptimize();
                BaseDataUseRelUpdateEngine.update(new ArrayList<>(Collections.singletonList(useRelBit)), entity);
                if (context.asyncRecord) {
                    RoaringBitmap incrBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(addIndexes));
                    if (!context.isTreeType) {
                        incrBit.add(covertIntegerList2IntArr(cuShareData));
                    }
                    BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(1);
                    BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                    if (!context.presentCuShareBit.isEmpty()) {
                        RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(context.presentCuShareBit));
                        deleteBit.and(clone);
                        deleteBit.andNot(incrBit);
                        if (!deleteBit.isEmpty()) {
                            message.add(createDelSolidifyMessage(deleteBit));
                        }
                    }
                    // Removing the old bitmap keeps re-added indexes (4 in the example) out of the
                    // add message; share bits are ORed in afterwards, so they are always sent.
                    incrBit.andNot(clone);
                    if (null != context.auditShareData) {
                        incrBit.or(context.auditShareData);
                    }
                    RoaringBitmap tempBit = context.tempShareData.get(orgId);
                    if (null != tempBit) {
                        incrBit.or(tempBit);
                    }
                    if (!incrBit.isEmpty()) {
                        incrBit.runOptimize();
                        message.add(createAddSolidifyMessage(incrBit));
                    }
                    messageDto.add(message);
                    publish(messageDto);
                }
                // The returned array holds only addIndexes, not the full stored bitmap.
                return addIndexArr;
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("清除缓存数据异常，组织【{}】", orgId, e);
                throw new KDBizException(e, new ErrorCode("", "correct org use data error."));
            }
        }
    }

    /**
     * Used when the organization has no row or a row with a null bitmap: inserts a row holding
     * exactly addIndexes. If addIndexes is empty it returns an empty array with no insert and no
     * message, even when share data exists. With asyncRecord the add message is built from a
     * clone, extended by non-tree cuShareData, unaudited and audited share bits; no delete part is
     * needed since nothing was stored before.
     */
    private int[] addUseRelBit(MaintenanceContext context, Long orgId, Set<Integer> addIndexes, Set<Integer> cuShareData) {
        try (TXHandle tx = TX.requiresNew("correct_org_use_data")) {
            try {
                if (addIndexes.isEmpty()) {
                    return new int[0];
                }
                BaseDataUseRelBit useRelBit = new BaseDataUseRelBit();
                useRelBit.setOrgId(orgId);
                int[] indexes = covertIntegerList2IntArr(addIndexes);
                RoaringBitmap bit = RoaringBitmap.bitmapOf(indexes);
                bit.runOptimize();
                useRelBit.setBit(bit);
                BaseDataUseRelUpdateEngine.insert(new ArrayList<>(Collections.singleton(useRelBit)), entity);
                if (context.asyncRecord) {
                    // Cloning keeps the share indexes out of the bitmap object already handed to
                    // the inserted row.
                    bit = bit.clone();
                    if (!context.isTreeType) {
                        bit.add(covertIntegerList2IntArr(cuShareData));
                        bit.runOptimize();
                    }
                    RoaringBitmap tempBit = context.tempShareData.get(orgId);
                    if (null != tempBit) {
                        bit.or(tempBit);
                        bit.runOptimize();
                    }
                    if (null != context.auditShareData) {
                        bit.or(context.auditShareData);
                        bit.runOptimize();
                    }
                    BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(1);
                    BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                    message.add(createAddSolidifyMessage(bit));
                    messageDto.add(message);
                    publish(messageDto);
                }
                return indexes;
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("清除缓存数据异常，组织【{}】", orgId, e);
                throw new KDBizException(e, new ErrorCode("", "correct org use data error."));
            }
        }
    }

    /**
     * 获取组织自身及其上级组织已审核数据中应由该组织使用的CU共享位图索引
     *
     * @param orgId  组织id
     * @param orgDataMap 创建组织与CU共享数据的映射关系
     * @param mstBitIndexMap 主数据id与已审核数据位图索引的映射关系
     * @param allSupers 组织的全部上级组织
     * @return 需要补充的CU共享位图索引
     */
    private Set<Integer> getNeedAddCuShareBitIndexes(Long orgId, Map<Long, Set<DataInfo>> orgDataMap,
                                                     Map<Long, Set<Integer>> mstBitIndexMap, Map<Long, List<Long>> allSupers) {
        // Groups candidate CU-share indexes by master id: the organization's own '6' rows
        // regardless of status, plus its superiors' rows whose index appears among the audited
        // indexes of the same master. For each master, only the highest index is kept. Example:
        // master 10 with index 5 from a superior and 8 from the organization itself yields 8.
        // Because DataInfo equality uses only the index, each orgDataMap set holds one entry per
        // index.
        Map<Long, Set<Integer>> currMstBitIndexMap = new HashMap<>(16);
        Set<DataInfo> currDataInfos = orgDataMap.get(orgId);
        if (!CollectionUtils.isEmpty(currDataInfos)) {
            currDataInfos.forEach(v -> currMstBitIndexMap.computeIfAbsent(v.masterId, k -> new HashSet<>(16)).add(v.index));
        }
        // 上级组织已审核的CU共享数据
        List<Long> supperOrgIds = allSupers.get(orgId);
        if (!CollectionUtils.isEmpty(supperOrgIds)) {
            for (Long superOrgId : supperOrgIds) {
                Set<DataInfo> dataInfos = orgDataMap.get(superOrgId);
                if (CollectionUtils.isEmpty(dataInfos)) {
                    continue;
                }
                for (DataInfo dataInfo : dataInfos) {
                    Set<Integer> auditIndexes = mstBitIndexMap.get(dataInfo.masterId);
                    if (!CollectionUtils.isEmpty(auditIndexes) && auditIndexes.contains(dataInfo.index)) {
                        currMstBitIndexMap.computeIfAbsent(dataInfo.masterId, k -> new HashSet<>(16)).add(dataInfo.index);
                    }
                }
            }
        }
        Set<Integer> cuShareData = new HashSet<>(16);
        for (Map.Entry<Long, Set<Integer>> entry : currMstBitIndexMap.entrySet()) {
            Set<Integer> bitIndexes = entry.getValue();
            if (bitIndexes.size() > 1) {
                cuShareData.add(Collections.max(bitIndexes));
            } else {
                cuShareData.addAll(bitIndexes);
            }
        }
        return cuShareData;
    }

    /**
     * 初始化所有组织自身的数据
     */
    private void initOrgOwnerData(Collection<Long> orgIds, MaintenanceContext context) {
        // Loads owner data for the given creating organizations, always excluding '5' rows and,
        // for non-tree data without asyncRecord, also '6' rows. Tree data puts every remaining
        // index into ownerData; non-tree data routes '6' to ownerCuShareData and the rest to
        // ownerData. Index 0 is skipped.
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append(String.format("select fbitindex, fcreateorgid, fctrlstrategy from %s where fctrlstrategy !=  '5' and ", dt.getAlias()))
                .appendIn("fcreateorgid", orgIds.toArray());
        if (!context.asyncRecord && !context.isTreeType) {
            builder.append(" and fctrlstrategy != '6'");
        }

        DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            while (rs.next()) {
                int bitIndex = rs.getInt("fbitindex");
                if (0 == bitIndex) {
                    continue;
                }
                Long createOrgId = rs.getLong("fcreateorgid");
                if (context.isTreeType) {
                    context.ownerData.computeIfAbsent(createOrgId, k -> new HashSet<>(16)).add(bitIndex);
                    continue;
                }
                if ("6".equals(rs.getString("fctrlstrategy"))) {
                    context.ownerCuShareData.computeIfAbsent(createOrgId, k -> new HashSet<>(16)).add(bitIndex);
                    continue;
                }
                context.ownerData.computeIfAbsent(createOrgId, k -> new HashSet<>(16)).add(bitIndex);
            }
            return true;
        });
    }

    /**
     * 获取组织使用的位图数据
     *
     * @param orgIds 组织ids
     * @return 使用数据
     */
    private Set<Integer> getOrgPresentBit(Collection<Long> orgIds) {
        // Union of all indexes currently stored for the organizations. Any failure is logged and
        // an empty set is returned, which means no present CU-share index is removed afterwards.
        try {
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
            Set<Integer> allBitIndexes = new HashSet<>(16);
            for (BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                if (null != bit) {
                    allBitIndexes.addAll(Arrays.stream(bit.toArray()).boxed().collect(Collectors.toSet()));
                }
            }
            return allBitIndexes;
        } catch (Exception e) {
            LOGGER.error("获取组织位图数据异常", e);
        }
        return Collections.emptySet();
    }

    /**
     * Scans the whole entity table, not just the target organizations. Every '6' index goes to
     * allCuShareIndexes whatever its status. With asyncRecord, '5' rows are also read: audited
     * ones (or all, when status is ignored) go to auditShareData, sent to every organization
     * written later; unaudited ones go to tempShareData under their creating organization, sent
     * only to it.
     */
    private void collectShareData(MaintenanceContext context) {
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        StringBuilder builder = new StringBuilder("SELECT FCREATEORGID, FBITINDEX, FCTRLSTRATEGY");
        if (!isIgnoreStatus) {
            builder.append(", ").append(dt.getProperty(billStatusKey).getAlias());
        }
        builder.append(" FROM ").append(dt.getAlias());
        if (context.asyncRecord) {
            builder.append(" WHERE FCTRLSTRATEGY IN ('5', '6')");
        } else {
            builder.append(" WHERE FCTRLSTRATEGY = '6'");
        }
        // Replaces the set created by the constructor, so repeated calls on one context do not
        // accumulate indexes.
        context.allCuShareIndexes = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of(dt.getDBRouteKey()), builder.toString())) {
            for (Row row : ds) {
                Integer index = row.getInteger("FBITINDEX");
                if ("6".equals(row.getString("FCTRLSTRATEGY"))) {
                    context.allCuShareIndexes.add(index);
                    continue;
                }
                if (!context.asyncRecord) {
                    continue;
                }
                if (isIgnoreStatus || BillStatus.C.name().equals(row.getString(dt.getProperty(billStatusKey).getAlias()))) {
                    context.auditShareData.add(index.intValue());
                } else {
                    context.tempShareData.computeIfAbsent(row.getLong("FCREATEORGID"), k -> new RoaringBitmap()).add(index.intValue());
                }
            }
        }
    }

    /**
     * 清除单个非CU组织位图
     *
     * @param orgStructureId 组织结构ID
     * @return 清除结果
     */
    public boolean clearUnCuOrgBit(Long orgStructureId) {
        // Resets one non-control-unit organization's bitmap to exactly the non-zero indexes of
        // records it created, discarding everything else. A missing control view throws; an id
        // that is not a non-control-unit structure of the view is logged and returns false. When
        // the organization has neither indexes nor a row, nothing is written and true is returned.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            throw new KDBizException(ResManager.loadKDString("资料视图不存在。", "BaseDataMaintenanceService_0", "bos-bd-business"));
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", orgStructureId),
                new QFilter("view.id", "=", ctrlView.getPkValue()),
                new QFilter("isctrlunit", "=", Boolean.FALSE)
        };
        DynamicObject orgStructure = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "org.id", filters);
        if (null == orgStructure) {
            // The exception object is only logged, not thrown, so the caller just sees false.
            LOGGER.error(new KDBizException(String.format("根据组织结构ID:%s, 视图id：%s，无法查询非CU组织信息",
                    orgStructureId, ctrlView.getPkValue())));
            return false;
        }
        Long orgId = orgStructure.getLong("org.id");
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "bitindex", new QFilter[]{new QFilter("createorg", "=", orgId)});
        List<Integer> bitIndexes = new ArrayList<>(collection.size());
        for (DynamicObject data : collection) {
            int index = data.getInt("bitindex");
            if (0 == index) {
                continue;
            }
            bitIndexes.add(index);
        }
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            BaseDataUseRelBit useRelBit = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Collections.singleton(orgId), entity).get(orgId);
            // If indexes exist but no row does, eachClearBit builds a fresh record which is then
            // passed to update.
            if (CollectionUtils.isEmpty(bitIndexes) && null == useRelBit) {
                return true;
            }
            useRelBit = eachClearBit(useRelBit, orgId, bitIndexes);
            BaseDataUseRelUpdateEngine.update(new ArrayList<>(Collections.singleton(useRelBit)), entity);
            writOpLog(Collections.singleton(useRelBit));
        } catch (Exception e) {
            LOGGER.error("清除单个非CU组织位图异常...", e);
            throw new KDBizException(e.getMessage());
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * 清除所有非CU组织位图
     *
     * @return 清除结果
     */
    public boolean clearAllUnCuOrgBit() {
        // Resets the bitmaps of every non-control-unit organization in the view, in batches of
        // BaseDataCommon.BATCH_MAX on the common pool, each batch taking the unified lock on its
        // own. Returns false if any batch fails, if the wait exceeds the timeout, or if the task
        // throws. A timeout does not cancel the task, which may still finish.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            throw new KDBizException(ResManager.loadKDString("资料视图不存在。", "BaseDataMaintenanceService_0", "bos-bd-business"));
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("view.id", "=", ctrlView.getPkValue()),
                new QFilter("isctrlunit", "=", Boolean.FALSE)
        };
        Map<Object, DynamicObject> orgStructureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org.id,org.number", filters);
        Map<Long, String> orgMap = new HashMap<>(orgStructureMap.size());
        for (DynamicObject value : orgStructureMap.values()) {
            orgMap.put(value.getLong("org.id"), value.getString("org.number"));
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "createorg, bitindex", new QFilter[]{
                new QFilter("createorg", "in", orgMap.keySet())});
        Map<Long, Set<Integer>> indexMap = new HashMap<>(16);
        for (DynamicObject data : collection) {
            int index = data.getInt("bitindex");
            if (0 == index) {
                continue;
            }
            Long orgId = getLongDataFromDynamicObject(data.get("createorg"));
            indexMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(index);
        }
        // The request context is handed to the pool so batches run with the caller's context.
        Future<Boolean> future = BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> {
            boolean success = true;
            List<Long> orgIds = new ArrayList<>(orgMap.keySet());
            int size = orgIds.size();
            // Ceiling division: if BATCH_MAX were 500, 1201 organizations would give 3 pages,
            // covering 0-499, 500-999 and 1000-1200.
            int totalPage = size % BaseDataCommon.BATCH_MAX > 0 ? (size / BaseDataCommon.BATCH_MAX) + 1 : (size / BaseDataCommon.BATCH_MAX);
            for (int pageNo = 0; pageNo < totalPage; pageNo++) {
                //截取批量数据每页数据
                int fromIndex = pageNo * BaseDataCommon.BATCH_MAX;
                int toIndex = Math.min((pageNo + 1) * BaseDataCommon.BATCH_MAX, size);
                List<Long> values = orgIds.subList(fromIndex, toIndex);
                // A failed batch does not stop later batches; it only turns the overall result to
                // false.
                if (!batchClearUnCuOrgBit(values, indexMap)) {
                    success = false;
                }
            }
            return success;
        }, RequestContext.get());
        try {
            long timeout = getThreadWaitTimeOut();
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LOGGER.error("异步清除任务执行异常", e);
            return false;
        }
    }

    /**
     * Resets, under the unified lock, the bitmap of every organization in the batch that already
     * has a row, using its created indexes or an empty bitmap when it has none. Organizations with
     * no row are left as they are. Errors are logged with the organization ids as JSON and
     * reported as false instead of thrown.
     */
    private boolean batchClearUnCuOrgBit(List<Long> orgIds, Map<Long, Set<Integer>> indexMap) {
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
            List<BaseDataUseRelBit> updates = new ArrayList<>(useRelBitMap.size());
            for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
                Long orgId = entry.getKey();
                BaseDataUseRelBit value = entry.getValue();
                Set<Integer> indexes = indexMap.get(orgId);
                if (null != value) {
                    updates.add(eachClearBit(value, orgId, indexes));
                }
            }
            if (!updates.isEmpty()) {
                BaseDataUseRelUpdateEngine.update(new ArrayList<>(updates), entity);
                writOpLog(updates);
            }
        } catch (Exception e) {
            LOGGER.error(String.format("批量清除非CU组织位图异常，组织信息为【%s】", JSON.toJSONString(orgIds)), e);
            return false;
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Builds a replacement, not a merge: the record's bitmap becomes exactly the given indexes, or
     * an empty bitmap for null or empty input, and a new record is created when none is passed.
     */
    private BaseDataUseRelBit eachClearBit(BaseDataUseRelBit useRelBit, Long orgId, Collection<Integer> indexes) {
        RoaringBitmap bit = CollectionUtils.isEmpty(indexes) ? new RoaringBitmap() :
                RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
        bit.runOptimize();
        if (null == useRelBit) {
            useRelBit = new BaseDataUseRelBit();
            useRelBit.setOrgId(orgId);
        }
        useRelBit.setBit(bit);
        return useRelBit;
    }

    /**
     * Writes one log entry per record, all with the same time, synchronously in the calling
     * thread, unlike the asynchronous logging of correctOrgUseData.
     */
    private void writOpLog(Collection<BaseDataUseRelBit> useRelBits) {
        List<AppLogInfo> logInfos = new ArrayList<>(10);
        Date opTime = new Date();
        for (BaseDataUseRelBit useRelBit : useRelBits) {
            AppLogInfo appLogInfo = buildAppLogInfo(opTime, null, "clear_un_cu_org_bit", entity, BizAppServiceHelp.getAppIdByFormNum(entity));
            appLogInfo.setOpDescription(String.format("execute clear_un_cu_org_bit [Org:%s, Entity:%s]", useRelBit.getOrgId(), entity));
            logInfos.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(logInfos);
    }

    /**
     * Timeout in milliseconds from system property "bit.clear.timeout", defaulting to 300000 (5
     * minutes). A non-numeric value throws NumberFormatException, which the caller's try block
     * turns into a false result.
     */
    private long getThreadWaitTimeOut() {
        String timeout = System.getProperty("bit.clear.timeout");
        if (StringUtils.isBlank(timeout)) {
            return 5 * 60 * 1000;
        }
        return Long.parseLong(timeout);
    }

    /**
     * Per-call state. The (entity, asyncRecord) constructor serves the public correction path and
     * leaves shareData, route and tableName null. The (isTreeType, route, tableName) constructor
     * serves the map-based path and leaves tempShareData, auditShareData, allCuShareIndexes and
     * presentCuShareBit null. viewId stays 0 unless a strategy row sets it.
     */
    private static final class MaintenanceContext {
        /**
         * 是否树形基础资料
         */
        private boolean isTreeType;
        /**
         * 是否记录share数据
         */
        private boolean asyncRecord;
        /**
         * 所有CU共享部分
         */
        private Set<Integer> allCuShareIndexes;
        /**
         * 创建组织自身的数据
         */
        private Map<Long, Set<Integer>> ownerData = new HashMap<>(16);
        /**
         * 创建组织自身的CU共享数据
         */
        private Map<Long, Set<Integer>> ownerCuShareData = new HashMap<>(16);
        /**
         * share数据(按创建组织)
         */
        private Map<Long, Set<Integer>> shareData;
        /**
         * 未审核的share数据(按创建组织)
         */
        private Map<Long, RoaringBitmap> tempShareData;
        /**
         * 已审核的share数据
         */
        private RoaringBitmap auditShareData;
        /**
         * 资料视图Id
         */
        private Long viewId = 0L;
        /**
         * 数据库路由信息
         */
        private DBRoute route;
        /**
         * 数据表名
         */
        private String tableName;
        /**
         * 当前组织位图中存在的CU组织共享数据
         */
        private Set<Integer> presentCuShareBit;

        /**
         * Tree type is resolved from entity metadata through isTreeTypeBaseData, unlike the other
         * constructor where the caller supplies it.
         */
        private MaintenanceContext(String entity, boolean asyncRecord) {
            this.asyncRecord = asyncRecord;
            this.isTreeType = isTreeTypeBaseData(entity);
            this.allCuShareIndexes = new HashSet<>(16);
            this.presentCuShareBit = new HashSet<>(16);
            this.tempShareData = new HashMap<>(16);
            this.auditShareData = new RoaringBitmap();
        }

        private MaintenanceContext(boolean isTreeType, DBRoute route, String tableName) {
            this.isTreeType = isTreeType;
            this.route = route;
            this.tableName = tableName;
            this.shareData = new HashMap<>(16);
        }

        /**
         * 获取所有可能涉及的组织id
         *
         * @return 使用组织集合
         */
        private Collection<Long> getUseOrgIds() {
            // Union of owner, CU-share and, when present, share creating organizations; shareData
            // is null-checked because the public-path constructor leaves it null.
            Set<Long> orgIds = new HashSet<>(10);
            orgIds.addAll(ownerData.keySet());
            orgIds.addAll(ownerCuShareData.keySet());
            if (!CollectionUtils.isEmpty(shareData)) {
                orgIds.addAll(shareData.keySet());
            }
            return orgIds;
        }
    }

    /**
     * Pairs a master id with a bit index for one CU-share row.
     */
    private static final class DataInfo {
        private Long masterId;
        private Integer index;

        private DataInfo(Long masterId, int index) {
            this.masterId = masterId;
            this.index = index;
        }

        /**
         * Equality and hashing use only the index, so a HashSet<DataInfo> keeps at most one entry
         * per index, and a later row with the same index but another master id is dropped.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof DataInfo) {
                return Objects.equals(this.index, ((DataInfo) obj).index);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.index);
        }
    }
}
