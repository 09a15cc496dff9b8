/*
 * Maintains which organizations may use each base-data record of one entity by keeping, per
 * organization, a RoaringBitmap of record bit indexes, and by adding or clearing bits in it.
 * Manual assignment (batchAssign) builds one shared bitmap of the chosen records, removes per-org
 * exclusions, then ORs it into each org's stored bitmap under a per-entity distributed lock and a
 * new transaction. Gradual assignment (batchCuAssign) walks assignOrgMap from a parent org down
 * through its children recursively, gathering in an AssignContext the indexes to add and to
 * delete, and writes them in one transaction. batchAssignAdapter splits records by ctrlstrategy,
 * sends them to the two paths and merges the per-record, per-org failure messages. When
 * asyncRecord() is true, each bitmap change is also described in solidify messages that are
 * published after the update; cancellation and the query methods reuse the same bitmaps.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.pojo.AutoIndividualData;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料分配
 */
@SdkInternal
public class BaseDataAssignService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataAssignService.class);

    /**
     * 分配时所属应用ID
     */
    private String appId;
    /**
     * 操作组织ID
     */
    private Long opOrgId;
    /**
     * Property path read as the record number in queries and logs; the constructor sets it to
     * masterid.number for entities whose master ID is of the other type, otherwise to number.
     */
    private String numberPro;
    /**
     * 分配组织ID，手动分配与逐级分配使用
     */
    private Long assignOrgId;
    /**
     * Parent org ID to the child org IDs it assigns into. batchCuAssign returns an empty map
     * unless the starting org is a key, and assignEachOrgData keeps recursing while a child is
     * itself a key. It starts empty, so gradual assignment does nothing until setAssignOrgMap is
     * called.
     */
    private Map<Long, Set<Long>> assignOrgMap = new HashMap<>(0);
    /**
     * Personalized records whose fsourcedataid and fsourcebitindex columns must be repointed to
     * the record they received. The list is filled while gradual assignment is analysed and
     * written in updateCustomDataSourceInfo. It lives on the instance, so entries build up across
     * calls on the same service object.
     */
    private List<CustomDataBaseInfo> customDataBaseInfos = new ArrayList<>(0);

    /**
     * Rejects a null or empty entity name before init, so every later query has an entity to run
     * against.
     */
    public BaseDataAssignService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
        numberPro = (BaseDataCommonService.isOtherMasterIdType(entity)) ? "masterid.number" : "number";
    }

    /**
     * 逐级分配
     */
    public Map<Long, Map<Long, String>> batchCuAssign(Set<Long> dataIds, Set<Long> orgIds, Long assignOrgId)
            throws Exception {
        // Returns at once when the starting org has no children recorded. This check runs before
        // the control view lookup, so a missing control view is reported only when there is work
        // to do.
        if (!assignOrgMap.containsKey(assignOrgId)) {
            return Collections.emptyMap();
        }
        // 逐级分配先判断是否设置了控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Gradual assignment needs a control view for the entity; without one an
        // IllegalArgumentException with a localized message is thrown.
        if (null == ctrlView) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("无法找到%1$s对应的控制视图。", "BaseDataAssignService_0",
                            "bos-bd-business"), entity));
        }
        // 初始化
        AssignContext context = new AssignContext(entity);
        // 锁
        String lockKey = getBaseDataUnifiedLockKey(entity);
        // The lock key is per entity and is shared with the manual assignment and cancellation
        // paths, so all bitmap writes for one entity run one at a time. Because the lock is
        // reentrant, the same thread can take it again.
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        // Loading, analysis and the transactional write all happen under the lock, so the bitmaps
        // read here cannot be changed by another assignment before they are written back.
        try {
            // 获取分配需要的数据
            prepareAssignData(dataIds, orgIds, context);
            // 查询所有创建组织下的启用控制范围
            context.useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
            // 扩展校验
            Set<Long> childOrgIds = assignOrgMap.get(assignOrgId);
            // This extension check covers only the first level of children. Deeper levels are
            // checked again inside assignEachOrgData against their own child lists.
            ExtActionInfo extActionInfo = getBusinessCheckResult(new ArrayList<>(dataIds), new ArrayList<>(childOrgIds));
            // When the extension service says not to execute, its data map is returned unchanged
            // and no bitmap is touched; the finally block still releases the lock.
            if (!extActionInfo.isExecute()) {
                return extActionInfo.getData();
            }
            // First-level failures are kept in the context, so eachAnalysisAbleData skips those
            // record–org pairs and they also appear in the returned map.
            context.assignCheckResMap.putAll(extActionInfo.getData());
            // 计算可以分配的数据
            Map<Long, List<Long>> orgDataMap = getAbleAssignData(childOrgIds, new ArrayList<>(dataIds), context);
            // 分配
            for (Long childOrgId : childOrgIds) {
                // A child receives only the records that passed analysis. These may be the child's
                // own personalized copies rather than the originals, and they are what its own
                // children are offered next.
                List<Long> assignDataIds = orgDataMap.get(childOrgId);
                if (!CollectionUtils.isEmpty(assignDataIds)) {
                    assignEachOrgData(assignDataIds, childOrgId, context);
                }
            }
            // 事物提交
            cuAssignOnTransaction(context);
        } finally {
            lock.unlock();
        }
        // 记录操作日志
        writOpLog(context.assignMap, context.indexNumberMap, assignOrgId);
        // Record ID to org ID to message for every pair that failed a check at any level; an empty
        // map means every pair passed.
        return context.assignCheckResMap;
    }

    /**
     * Writes the collected bitmap changes in a new transaction. When assignMap is empty because no
     * record could be assigned, it returns without opening a transaction.
     */
    private void cuAssignOnTransaction(AssignContext context) {
        if (context.assignMap.isEmpty()) {
            return;
        }
        // requiresNew keeps this write apart from any caller transaction. Any exception marks it
        // for rollback and is rethrown as a KDBizException with a localized message, so callers
        // see one generic failure.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 更新使用范围
                if (asyncRecord()) {
                    // In async-record mode the bitmap update also builds messages for the added
                    // and removed bits. Publishing comes last, after the source-info update,
                    // inside the same transaction block.
                    BaseDataSolidifyMessageDTO messageDto = saveOrUpdateRelBitOnAsyncRecord(context);
                    updateCustomDataSourceInfo(context);
                    publish(messageDto);
                } else {
                    saveOrUpdateRelBit(context);
                    updateCustomDataSourceInfo(context);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("分配失败.", e);
                String msg = ResManager.loadKDString("分配数据失败，请联系管理员。", "BaseDataAssignService_7", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    /**
     * Re-reads the stored bitmap of every org that gets bits. For each org it either creates a new
     * row, or ORs in the new bits and clears the bits listed in deleteBitMap, and it records one
     * solidify message per org.
     */
    private BaseDataSolidifyMessageDTO saveOrUpdateRelBitOnAsyncRecord(AssignContext context) throws Exception {
        // The bitmaps are read again here rather than taken from context.useRelBitMap, so the
        // merge starts from the stored state at write time, while the lock is held.
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(
                context.assignMap.keySet(), entity);
        List<BaseDataUseRelBit> newBitRelList = new ArrayList<>(context.assignMap.size());
        BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(context.assignMap.size());
        for (Entry<Long, List<Integer>> entry : context.assignMap.entrySet()) {
            Long orgId = entry.getKey();
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
            int[] indexArr = covertIntegerList2IntArr(entry.getValue());
            BaseDataUseRelBit useRelBit = dataUseRelBitMap.get(orgId);
            // An org with no stored row gets a new bitmap holding exactly its assigned indexes.
            // deleteBitMap is not consulted for it, since there is nothing stored to delete.
            if (null == useRelBit) {
                BaseDataUseRelBit bitRel = new BaseDataUseRelBit();
                RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
                newBit.runOptimize();
                bitRel.setBit(newBit);
                bitRel.setOrgId(orgId);
                newBitRelList.add(bitRel);
                // 构造添加消息.
                message.add(createAddSolidifyMessage(newBit));
                messageDto.add(message);
                continue;
            }
            // bit is the stored bitmap object itself. The OR and AND-NOT below change it in place,
            // and it is then saved through the update call.
            RoaringBitmap bit = useRelBit.getBit();
            // 构造添加消息.
            RoaringBitmap incrBit = RoaringBitmap.bitmapOf(indexArr);
            incrBit.runOptimize();
            // 获取增加的位
            incrBit.andNot(bit);
            if (!incrBit.isEmpty()) {
                incrBit.runOptimize();
                message.add(createAddSolidifyMessage(incrBit));
            }
            // Since incrBit is the difference, OR-ing it gives the same stored set as OR-ing all
            // assigned indexes: {1,5} becomes {1,3,5,8}.
            bit.or(incrBit);
            // Delete indexes are other versions of the same master record that the org already
            // used (see collectAssignIndex). They are removed after the add, so for any index
            // present in both sets the delete wins.
            Set<Integer> deleteIndexes = context.deleteBitMap.get(orgId);
            if (!CollectionUtils.isEmpty(deleteIndexes)) {
                // 构造删除位
                RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(deleteIndexes));
                deleteBit.runOptimize();
                bit.andNot(deleteBit);
                bit.runOptimize();
                // 构造删除消息.
                message.add(createDelSolidifyMessage(deleteBit));
            }
            messageDto.add(message);
        }
        // update receives every existing row that was read, including those changed in place;
        // insert receives only the rows created for orgs that had none.
        BaseDataUseRelUpdateEngine.update(dataUseRelBitMap.values(), entity);
        BaseDataUseRelUpdateEngine.insert(newBitRelList, entity);
        return messageDto;
    }

    /**
     * Same bitmap merge as the async variant, without building messages: OR in the assigned
     * indexes, AND-NOT the delete indexes, then update the existing rows and insert the new ones.
     */
    private void saveOrUpdateRelBit(AssignContext context) throws Exception {
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(
                context.assignMap.keySet(), entity);
        List<BaseDataUseRelBit> newBitRelList = new ArrayList<>(context.assignMap.size());
        for (Entry<Long, List<Integer>> entry : context.assignMap.entrySet()) {
            Long orgId = entry.getKey();
            int[] indexArr = covertIntegerList2IntArr(entry.getValue());
            BaseDataUseRelBit useRelBit = dataUseRelBitMap.get(orgId);
            if (null == useRelBit) {
                BaseDataUseRelBit bitRel = new BaseDataUseRelBit();
                RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
                newBit.runOptimize();
                bitRel.setBit(newBit);
                bitRel.setOrgId(orgId);
                newBitRelList.add(bitRel);
                continue;
            }
            RoaringBitmap bit = useRelBit.getBit();
            // 构造添加位
            RoaringBitmap incrBit = RoaringBitmap.bitmapOf(indexArr);
            incrBit.runOptimize();
            bit.or(incrBit);
            Set<Integer> deleteIndexes = context.deleteBitMap.get(orgId);
            if (!CollectionUtils.isEmpty(deleteIndexes)) {
                // 构造删除位
                RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(deleteIndexes));
                deleteBit.runOptimize();
                bit.andNot(deleteBit);
            }
            // runOptimize turns runs of consecutive indexes into run containers, which keeps the
            // stored bitmap compact after the OR and AND-NOT.
            bit.runOptimize();
        }
        BaseDataUseRelUpdateEngine.update(dataUseRelBitMap.values(), entity);
        BaseDataUseRelUpdateEngine.insert(newBitRelList, entity);
    }

    /**
     * Repoints personalized records to the record they were assigned from, using a batch update of
     * fsourcedataid and fsourcebitindex on the entity's main table. It is skipped when nothing was
     * collected or the entity uses versioning; the versioned analysis path never adds to the list.
     */
    private void updateCustomDataSourceInfo(AssignContext context) {
        if (CollectionUtils.isEmpty(customDataBaseInfos) || context.enableVersion) {
            return;
        }
        IDataEntityType entityType = ORM.create().getDataEntityType(entity);
        // The table name is the entity type's alias, and the batch runs on that entity's own DB
        // route.
        String tableName = entityType.getAlias();
        String updateSql = String.format("update %s set fsourcedataid = ?, fsourcebitindex = ? where fid = ?;", tableName);
        List<Object[]> params = new ArrayList<>(customDataBaseInfos.size());
        for (CustomDataBaseInfo info : customDataBaseInfos) {
            // The parameter order matches the placeholders: source ID, source bit index, then the
            // ID of the personalized record.
            Object[] param = new Object[] { info.getSourceId(), info.getSourceIndex(), info.getId() };
            params.add(param);
        }
        DB.executeBatch(DBRoute.of(entityType.getDBRouteKey()), updateSql, params);
    }

    /**
     * Loads the selected records, then every other version of their master records, filling the
     * context maps of ID, master ID, bit index and number that later analysis reads.
     */
    private void prepareAssignData(Set<Long> dataIds, Set<Long> orgIds, AssignContext context) {
        // 基础资料公共字段
        Set<String> selectFields = new HashSet<>(Arrays.asList("id", masterIdPropName, "bitindex", numberPro));
        // parent is selected only for entities that assign non-detail tree nodes, where
        // child-to-parent links are needed to walk up to the ancestors.
        if (context.isAssignUnDetail) {
            selectFields.add("parent");
        }
        // 获取基础资料
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, String.join(",", selectFields),
                new QFilter[] { new QFilter("id", "in", dataIds) });
        // 公共数据
        for (DynamicObject baseData : collection) {
            Long id = baseData.getLong("id");
            // 选择的数据ID 和MasterId的关系
            context.idToMasterIdMap.put(id, baseData.getLong(masterIdPropName));
            // bitindex is the record's position in every org's use-range bitmap.
            int index = baseData.getInt("bitindex");
            context.id2BitIndexMap.put(id, index);
            // Groups all bit indexes that belong to one master record, so collectAssignIndex can
            // find other versions the org already uses.
            context.mstId2IndexMap.computeIfAbsent(baseData.getLong(masterIdPropName), k -> new HashSet<>(1)).add(
                    index);
            // Bit index to number, used when the operation log is written.
            context.indexNumberMap.put(index, baseData.getString(numberPro));
            // 构造父子关系
            if (context.isAssignUnDetail) {
                long pid = baseData.getLong("parent");
                // A parent of 0 marks a root node and is not stored. The missing entry is what
                // ends the ancestor walk in collectParentIds.
                if (0 != pid) {
                    context.child2ParentRel.put(id, pid);
                }
            }
        }
        // 字段补充
        selectFields.addAll(Arrays.asList("createorg", "sourcedata", "ctrlstrategy"));
        // The second query, by master ID, picks up the other versions of the selected records
        // created in any org, now also reading createorg, sourcedata and ctrlstrategy.
        prepareAssignData(orgIds, context, selectFields, context.idToMasterIdMap.values(), null);
    }

    /**
     * Queries records whose master ID is in masterIds and whose ID differs from the master ID
     * column, optionally narrowed by customFilter, and merges each row into the context maps.
     */
    private void prepareAssignData(Set<Long> orgIds, AssignContext context, Set<String> selectFields,
            Collection<Long> masterIds, QFilter customFilter) {
        // The sqlExpress filter compares id with the master ID column in SQL, which leaves out the
        // master row itself.
        QFilter[] filters = { customFilter, new QFilter(masterIdPropName, QCP.in, masterIds),
                QFilter.sqlExpress("id", "!=", masterIdFieldName) };
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity, String.join(",", selectFields),
                filters);
        for (DynamicObject baseData : dynamicObjects) {
            Long id = baseData.getLong("id");
            int bitIndex = baseData.getInt("bitindex");
            context.id2BitIndexMap.put(id, bitIndex);
            // id 和 masterid 的映射关系.
            context.idToMasterIdMap.put(id, baseData.getLong(masterIdPropName));
            context.idToSourceIdMap.put(id, baseData.getLong("sourcedata"));

            Long masterId = baseData.getLong(masterIdPropName);
            Long orgId = baseData.getLong("createorg");
            // Only versions created by one of the target orgs go into orgMstIdMap, as org →
            // (master ID → that org's record ID). This map is how an org's own personalized copy
            // is found.
            if (orgIds.contains(orgId)) {
                context.orgMstIdMap.computeIfAbsent(orgId, k -> new HashMap<>(16)).put(masterId, id);
            }
            // 获取私有数据的使用序号
            context.mstId2IndexMap.computeIfAbsent(masterId, k -> new HashSet<>(1)).add(bitIndex);
            // 私有数据的策略
            if (!"1".equals(baseData.getString("ctrlstrategy"))) {
                // Any version whose ctrlstrategy is not "1" is recorded here. eachAnalysisAbleData
                // refuses to pass such an org copy on to lower orgs.
                context.notGraduallyDataIds.add(id);
            }
            if (context.isAssignUnDetail) {
                long pid = baseData.getLong("parent");
                if (0 != pid) {
                    context.child2ParentRel.put(id, pid);
                }
            }
            context.indexNumberMap.put(bitIndex, baseData.getString(numberPro));
        }
    }

    /**
     * Decides, for every record and child org, which record ID that org should receive, and as it
     * goes fills assignMap and deleteBitMap. It returns child org ID → record IDs, and an empty
     * map when either input is empty.
     */
    private Map<Long, List<Long>> getAbleAssignData(Set<Long> childOrgIds, List<Long> dataIds, AssignContext context)
            throws Exception {
        if (CollectionUtils.isEmpty(childOrgIds) || CollectionUtils.isEmpty(dataIds))
            return Collections.emptyMap();
        // 辅助资料前置动作.逐级分配，树形自动个性化
        beforeAbleAssignData(childOrgIds, context, dataIds);
        Map<Long, List<Long>> orgDataMap = new HashMap<>(childOrgIds.size());
        for (Long dataId : dataIds) {
            List<Long> parentDataIds = Collections.emptyList();
            // Ancestor chains are built only for unversioned tree entities. The list starts with
            // the record itself, followed by its parents, nearest first.
            if (context.isAssignUnDetail && !context.enableVersion) {
                parentDataIds = context.getParentDataIds(dataId);
            }
            for (Long childOrgId : childOrgIds) {
                // Versioned entities take the simple path: no lookup of personalized copies, only
                // the record's own bit index.
                if (context.enableVersion) {
                    eachAnalysisAbleData(context, orgDataMap, dataId, childOrgId);
                } else {
                    eachAnalysisAbleData(context, orgDataMap, dataId, parentDataIds, childOrgId);
                }
            }
        }
        return orgDataMap;
    }

    /**
     * For unversioned tree entities, loads the target orgs' own versions of the selected records
     * and their bitmaps before analysis, so orgMstIdMap and useRelBitMap cover this level of
     * children.
     */
    private void beforeAbleAssignData(Set<Long> childOrgIds, AssignContext context, List<Long> dataIds)
            throws Exception {
        // 树形基础资料分配的前置动作.如：私有化
        if (!context.isAssignUnDetail || context.enableVersion) {
            return;
        }
        // 收集所有可能需要分配的数据
        List<Long> masterIds = new ArrayList<>(dataIds.size());
        // Records without a known master ID are left out of the query.
        for (Long dataId : dataIds) {
            Long masterId = context.idToMasterIdMap.get(dataId);
            if (null != masterId) {
                masterIds.add(masterId);
            }
        }
        List<String> fields = Arrays.asList("id", masterIdPropName, "bitindex", numberPro, "createorg", "sourcedata",
                "ctrlstrategy");
        Set<String> selectFields = new HashSet<>(fields);
        if (context.isAssignUnDetail) {
            selectFields.add("parent");
        }
        // 查出目标分配组织下所有相关资料
        QFilter filter = new QFilter("createorg", QCP.in, childOrgIds);
        prepareAssignData(childOrgIds, context, selectFields, masterIds, filter);
        // useRelBitMap is created here if no earlier step set it; otherwise the children's bitmaps
        // are merged in, replacing any entry already present for the same org.
        if (null == context.useRelBitMap) {
            context.useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(childOrgIds, entity);
        } else {
            // key 已经存在会被覆盖
            context.useRelBitMap.putAll(BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(childOrgIds, entity));
        }
    }

    /**
     * Working state for one batchCuAssign call, shared by all gradual-assignment steps. It holds
     * lookup maps filled by the prepare queries and by auto-personalization, the extension check
     * results, and the outputs assignMap (org → indexes to add) and deleteBitMap (org → indexes to
     * remove).
     */
    private static class AssignContext {

        private Map<Long, Long> idToMasterIdMap;
        private Map<Long, Integer> id2BitIndexMap;
        /**
         * Org ID to its stored use-range bitmap as loaded before analysis; collectAssignIndex
         * reads it to find indexes to delete.
         */
        private Map<Long, BaseDataUseRelBit> useRelBitMap;
        private Map<Long, Set<Integer>> mstId2IndexMap;
        /**
         * Org ID to (master ID to the ID of that org's own version of the record).
         */
        private Map<Long, Map<Long, Long>> orgMstIdMap;
        /**
         * Record ID to (org ID to failure message). Pairs listed here are skipped during analysis
         * and returned to the caller.
         */
        private Map<Long, Map<Long, String>> assignCheckResMap;
        private Map<Long, Long> idToSourceIdMap;
        private Map<Long, Set<Integer>> deleteBitMap;
        /**
         * IDs of versions whose ctrlstrategy is not "1"; they are never handed down to lower orgs.
         */
        private Set<Long> notGraduallyDataIds;
        private Map<Integer, String> indexNumberMap;
        /**
         * Org ID to the bit indexes to add to its bitmap. An index may appear more than once;
         * building the bitmap collapses the duplicates.
         */
        private Map<Long, List<Integer>> assignMap;
        /**
         * Child record ID to parent record ID, for tree entities only; root nodes have no entry.
         */
        private Map<Long, Long> child2ParentRel;
        private boolean isAssignUnDetail;
        private boolean enableVersion;
        /**
         * Tree helper, created only when isAssignUnDetail is true; autoIndividual checks it for
         * null before use.
         */
        private TreeBaseDataCommonService service;

        private AssignContext(String entity) {
            // 源数据-个性化数据关系
            idToSourceIdMap = new HashMap<>(0);
            // mstId -> BitIndex
            mstId2IndexMap = new HashMap<>(0);
            // 选择的数据ID 和MasterId的关系
            idToMasterIdMap = new HashMap<>(0);
            // 个性化数据的使用序号
            id2BitIndexMap = new HashMap<>(0);
            assignCheckResMap = new HashMap<>(16);
            deleteBitMap = new HashMap<>(0);
            assignMap = new HashMap<>(16);
            notGraduallyDataIds = new HashSet<>(0);
            indexNumberMap = new HashMap<>(16);
            orgMstIdMap = new HashMap<>(0);
            child2ParentRel = new HashMap<>(0);
            this.isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entity);
            if (this.isAssignUnDetail) {
                this.service = new TreeBaseDataCommonService(entity);
            }
            this.enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entity);
        }

        /**
         * Hands the auto-personalization of ancestor nodes for one org to the tree helper. For
         * non-tree entities it returns false, meaning nothing was created.
         */
        private boolean autoIndividual(ListOrderedMap<Long, AutoIndividualData> autoIndividualizeData, Long orgId) {
            if (this.isAssignUnDetail && null != service) {
                return service.autoIndividualOnGraduallyStrategy(autoIndividualizeData, orgId);
            }
            return false;
        }

        /**
         * Returns [dataId, parent, grandparent, ...] by following child2ParentRel until a node has
         * no parent. For example, with 30→20 and 20→10 stored, dataId 30 gives [30, 20, 10]. When
         * no links were loaded at all, it returns an empty list, without even the record itself.
         */
        private List<Long> getParentDataIds(Long dataId) {
            if (child2ParentRel.isEmpty()) {
                return Collections.emptyList();
            }
            List<Long> parentIds = new ArrayList<>(10);
            parentIds.add(dataId);
            collectParentIds(child2ParentRel.get(dataId), parentIds);
            return parentIds;
        }

        private void collectParentIds(Long parentId, List<Long> parentIds) {
            if (null == parentId) {
                return;
            }
            parentIds.add(parentId);
            collectParentIds(child2ParentRel.get(parentId), parentIds);
        }
    }

    /**
     * Decides what one org receives for one record. It first auto-personalizes missing ancestors
     * where needed; then, if the org already owns a version of the master record, that version is
     * assigned instead of the record itself; otherwise the record is assigned.
     */
    private void eachAnalysisAbleData(AssignContext context, Map<Long, List<Long>> orgDataMap, Long dataId,
            List<Long> parentDataIds, Long orgId) throws Exception {
        // 剔除已经扩展校验不通过的数据
        Map<Long, String> org2MsgMap = context.assignCheckResMap.get(dataId);
        // Pairs that failed an extension check at this or an earlier level are skipped, so they
        // are neither assigned nor passed to lower orgs.
        if (!CollectionUtils.isEmpty(org2MsgMap) && org2MsgMap.containsKey(orgId)) {
            return;
        }
        // 当前组织下的私有数据
        Map<Long, Long> masterId2IdMap = context.orgMstIdMap.get(orgId);
        // 树形自动个性化
        if (context.isAssignUnDetail) {
            // 收集父级基础资料ID
            ListOrderedMap<Long, AutoIndividualData> autoIndividualizeData = getAutoIndividualizeData(context,
                    parentDataIds, masterId2IdMap);
            // When auto-personalization created or changed records, the context is refreshed so
            // that the org's new copies are found by the lookup just below.
            boolean hasAutoIndividual = context.autoIndividual(autoIndividualizeData, orgId);
            if (hasAutoIndividual) {
                afterAutoIndividual(autoIndividualizeData, orgId, context);
            }
        }
        Long masterId = context.idToMasterIdMap.get(dataId);
        // When the org has its own version of this master record, that version is the one assigned
        // and passed down.
        if (!CollectionUtils.isEmpty(masterId2IdMap) && masterId2IdMap.containsKey(masterId)) {
            // 树形逐级策略能分配的是master对应的个性化数据
            Long customDataId = masterId2IdMap.get(masterId);
            // An org copy whose ctrlstrategy is not "1" stops here: nothing is assigned for this
            // pair and nothing is offered to the org's children.
            if (context.notGraduallyDataIds.contains(customDataId)) {
                return;
            }
            orgDataMap.computeIfAbsent(orgId, k -> new ArrayList<>(context.id2BitIndexMap.size())).add(customDataId);
            // 收集分配信息
            collectAssignIndex(context, customDataId, orgId, masterId);
            Long sourceId = context.idToSourceIdMap.get(customDataId);
            Integer bitIndex = context.id2BitIndexMap.get(dataId);
            // When the org's copy does not already name dataId as its source, the copy is queued
            // to be relinked to dataId and dataId's bit index. For example, copy 501 with source
            // 100, receiving record 200 at index 7, is queued as (501, 200, 7).
            if (!dataId.equals(sourceId) && null != bitIndex) {
                customDataBaseInfos.add(new CustomDataBaseInfo(customDataId, dataId, bitIndex));
            }
            return;
        }
        // With no org copy, the selected record itself is assigned.
        orgDataMap.computeIfAbsent(orgId, k -> new ArrayList<>(context.id2BitIndexMap.size())).add(dataId);
        // 收集分配信息
        collectAssignIndex(context, dataId, orgId, masterId);
    }

    /**
     * Versioned variant without personalization. It checks only the stored check results and adds
     * the record's own bit index, so this path never fills deleteBitMap.
     */
    private void eachAnalysisAbleData(AssignContext context, Map<Long, List<Long>> orgDataMap, Long dataId, Long orgId) {
        // 剔除已经扩展校验不通过的数据
        Map<Long, String> org2MsgMap = context.assignCheckResMap.get(dataId);
        if (!CollectionUtils.isEmpty(org2MsgMap) && org2MsgMap.containsKey(orgId)) {
            return;
        }
        orgDataMap.computeIfAbsent(orgId, k -> new ArrayList<>(context.id2BitIndexMap.size())).add(dataId);
        // 收集分配信息
        Integer bitIndex = context.id2BitIndexMap.get(dataId);
        // A record missing from id2BitIndexMap still goes into orgDataMap for lower levels, but
        // adds no bit.
        if (bitIndex != null) {
            context.assignMap.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(bitIndex);
        }
    }

    /**
     * Copies each auto-personalized ancestor that reports updateHierarchy into the context maps,
     * as the prepare queries would have. It then reloads this org's bitmap, so collectAssignIndex
     * sees any change made by personalization.
     */
    private void afterAutoIndividual(ListOrderedMap<Long, AutoIndividualData> autoIndividualizeData, Long orgId,
            AssignContext context) throws Exception {
        for (Entry<Long, AutoIndividualData> entry : autoIndividualizeData.entrySet()) {
            AutoIndividualData value = entry.getValue();
            // Entries not marked updateHierarchy leave the context unchanged.
            if (!value.isUpdateHierarchy()) {
                continue;
            }
            Long individualId = value.getIndividualId();
            Integer bitIndex = value.getBitIndex();
            Long masterId = entry.getKey();
            context.id2BitIndexMap.put(individualId, bitIndex);
            // id 和 masterid 的映射关系.
            context.idToMasterIdMap.put(individualId, masterId);
            context.idToSourceIdMap.put(individualId, value.getSrcId());
            context.orgMstIdMap.computeIfAbsent(orgId, k -> new HashMap<>(16)).put(masterId, individualId);
            // 获取私有数据的使用序号
            context.mstId2IndexMap.computeIfAbsent(masterId, k -> new HashSet<>(1)).add(bitIndex);
            // 私有数据的策略
            if (!value.isGraduallyStrategy()) {
                context.notGraduallyDataIds.add(individualId);
            }
            // 父子关系
            context.child2ParentRel.put(individualId, value.getParentId());
            // 编号
            context.indexNumberMap.put(bitIndex, value.getNumber());
        }
        // As in beforeAbleAssignData, the org's reloaded bitmap replaces any entry already held
        // for it.
        if (null == context.useRelBitMap) {
            context.useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Collections.singleton(orgId), entity);
        } else {
            // key 已经存在会被覆盖
            context.useRelBitMap.putAll(BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Collections.singleton(orgId),
                    entity));
        }
    }

    /**
     * Walks the ancestor chain from the root down; the list is leaf-first, so the loop runs
     * backwards. Starting at the first ancestor the org already has a copy of, it records every
     * lower node: nodes with a copy as existing (true), nodes without one as records to
     * personalize (false). For chain [30,20,10] where the org owns a copy of 20 only, the result
     * is 20 → existing, then 30 → to personalize, and 10 is left out.
     */
    private ListOrderedMap<Long, AutoIndividualData> getAutoIndividualizeData(AssignContext context, List<Long> dataIds, Map<Long, Long> masterId2IdMap) {
        // The result is empty when the entity is not a tree, the org owns no versions, or the
        // chain is empty.
        if (!context.isAssignUnDetail || CollectionUtils.isEmpty(masterId2IdMap) || dataIds.isEmpty()) {
            return new ListOrderedMap<>();
        }
        ListOrderedMap<Long, AutoIndividualData> autoIndividualizeMap = new ListOrderedMap<>();
        boolean isIndividualize = false;
        for (int i = dataIds.size() - 1; i >= 0; i--) {
            Long parentDataId = dataIds.get(i);
            Long masterId = context.idToMasterIdMap.get(parentDataId);
            Long individualId = masterId2IdMap.get(masterId);
            final boolean hasIndividualizeData = null != individualId;
            if (isIndividualize) {
                if (!hasIndividualizeData) {
                    autoIndividualizeMap.put(masterId, new AutoIndividualData(parentDataId, null, false));
                } else {
                    autoIndividualizeMap.put(masterId, new AutoIndividualData(null, individualId, true));
                }
            } else {
                isIndividualize = hasIndividualizeData;
                if (isIndividualize) {
                    autoIndividualizeMap.put(masterId, new AutoIndividualData(null, individualId, true));
                }
            }
        }
        return autoIndividualizeMap;
    }

    /**
     * Adds the assigned record's bit index for the org. If the org's stored bitmap already holds a
     * different bit index of the same master record, that index is scheduled for deletion, so the
     * org is left using the assigned version.
     */
    private void collectAssignIndex(AssignContext context, Long dataId, Long orgId, Long masterId) {
        Integer bitIndex = context.id2BitIndexMap.get(dataId);
        if (bitIndex != null) {
            context.assignMap.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(bitIndex);
        }
        BaseDataUseRelBit useRelBit = context.useRelBitMap.get(orgId);
        // An org with no stored bitmap yet has nothing to delete.
        if (null == useRelBit)
            return;
        Set<Integer> indexes = context.mstId2IndexMap.get(masterId);
        // 已存在该机构的个性化数据
        RoaringBitmap bit = useRelBit.getBit();
        // Only the first other index found in the stored bitmap is scheduled; the loop stops
        // there.
        for (Integer index : indexes) {
            if (bit.contains(index) && !index.equals(bitIndex)) {
                context.deleteBitMap.computeIfAbsent(orgId, k -> new HashSet<>(1)).add(index);
                break;
            }
        }
    }

    /**
     * Recursive step of gradual assignment. The records an org has just received are offered to
     * that org's children from assignOrgMap, checked by extensions, analysed, and passed further
     * down to each child that received any. Recursion ends at orgs that have no children in the
     * map.
     */
    private void assignEachOrgData(List<Long> dataIds, Long orgId, AssignContext context) throws Exception {
        Set<Long> childOrgIds = assignOrgMap.get(orgId);
        if (CollectionUtils.isEmpty(childOrgIds))
            return;
        ExtActionInfo extActionInfo = getBusinessCheckResult(new ArrayList<>(dataIds), new ArrayList<>(childOrgIds));
        // A not-execute result at a lower level skips this subtree without error; unlike at the
        // top level, its data is not returned.
        if (!extActionInfo.isExecute()) {
            return;
        }
        Map<Long, Map<Long, String>> businessCheckResult = extActionInfo.getData();
        // Failures are merged per record into the shared results, adding org entries rather than
        // replacing messages from earlier levels.
        if (!CollectionUtils.isEmpty(businessCheckResult)) {
            for (Entry<Long, Map<Long, String>> entry : businessCheckResult.entrySet()) {
                context.assignCheckResMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16)).putAll(
                        entry.getValue());
            }
        }
        Map<Long, List<Long>> ableAssignData = getAbleAssignData(childOrgIds, dataIds, context);
        for (Long childOrgId : childOrgIds) {
            List<Long> assignDataIds = ableAssignData.get(childOrgId);
            if (!CollectionUtils.isEmpty(assignDataIds)) {
                assignEachOrgData(assignDataIds, childOrgId, context);
            }
        }
    }

    /**
     * 手动分配
     */
    public Map<Long, Map<Long, String>> batchAssign(List<Long> dataIds, List<Long> orgIds)
            throws Exception {
        // 手动分配之前先判断是否设置了控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Manual assignment also needs a control view and throws the same IllegalArgumentException
        // without one.
        if (null == ctrlView) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("无法找到%1$s对应的控制视图。", "BaseDataAssignService_0",
                            "bos-bd-business"), entity));
        }
        // Org → bit indexes that must not be set for that org, even though they belong to the
        // shared set.
        Map<Long, List<Integer>> excludeIndexes = new HashMap<>(orgIds.size());
        Map<Long, Set<Long>> personalizedMap = new HashMap<>(orgIds.size());
        boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entity);
        // For unversioned entities, the srcindex of each personalized version an org created is
        // excluded for that org, and its sourcedata is noted in personalizedMap for the tree
        // helper.
        if (!enableVersion) {
            // 获取已个性化数据
            QFilter[] filters = new QFilter[] { new QFilter("createorg", QCP.in, orgIds),
                    new QFilter(masterIdPropName, QCP.in, dataIds), QFilter.sqlExpress("id", "!=", masterIdFieldName) };
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity,
                    "sourcedata, createorg, srcindex", filters);
            for (DynamicObject baseData : dynamicObjects) {
                Long orgId = baseData.getLong("createorg");
                excludeIndexes.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(baseData.getInt("srcindex"));
                personalizedMap.computeIfAbsent(orgId, k -> new HashSet<>(10)).add(baseData.getLong("sourcedata"));
            }
        }
        // Bit index of each selected record; together these form the common set offered to every
        // org.
        Map<Long, Integer> idToBitIndexMap = getBaseDataId2BitIndexMap(dataIds, entity);
        Map<Long, Set<Long>> notPassedMap = new HashMap<>(16);
        ExtActionInfo extActionInfo = getBusinessCheckResult(dataIds, orgIds);
        if (!extActionInfo.isExecute()) {
            return extActionInfo.getData();
        }
        Map<Long, Map<Long, String>> assignCheckResMap = extActionInfo.getData();
        // For each record–org pair that failed a check, the record's index is excluded for that
        // org and the pair is listed in notPassedMap for the tree helper.
        for (Entry<Long, Map<Long, String>> entry : assignCheckResMap.entrySet()) {
            Long dataId = entry.getKey();
            Integer index = idToBitIndexMap.get(dataId);
            Map<Long, String> assignCheckOrgMap = entry.getValue();
            if (null != index && !CollectionUtils.isEmpty(assignCheckOrgMap)) {
                for (Long orgId : assignCheckOrgMap.keySet()) {
                    excludeIndexes.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(index);
                    // 校验未通过的数据
                    notPassedMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataId);
                }
            }
        }
        // 基础资料树形自动个性化
        boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entity);
        // For unversioned tree entities, the tree helper may auto-personalize nodes under the free
        // strategy and returns further per-org exclusions, which are appended to the existing
        // ones.
        if (isAssignUnDetail && !enableVersion) {
            Map<Long, List<Integer>> excludeData = new TreeBaseDataCommonService(entity)
                    .autoIndividualOnFreeStrategy(dataIds, personalizedMap, notPassedMap);
            if (!CollectionUtils.isEmpty(excludeData)) {
                excludeData.forEach((key, value) -> excludeIndexes.computeIfAbsent(key, k -> new ArrayList<>(10))
                        .addAll(value));
            }
        }
        // For example, records at indexes {4,9,12} assigned to orgs A and B, with 9 excluded for
        // B, end as A += {4,9,12} and B += {4,12}.
        int[] commonIndexes = covertIntegerList2IntArr(idToBitIndexMap.values());
        saveOrUpdateRelBit(commonIndexes, excludeIndexes, orgIds);
        // 记录操作日志
        writOpLog(Collections.emptyMap(), Collections.emptyMap(), assignOrgId);
        return assignCheckResMap;
    }

    /**
     * Builds each org's target bitmap from the common set, cloning it only for orgs that have
     * exclusions. It then merges the bitmaps into storage under the entity lock, inside a new
     * transaction.
     */
    private void saveOrUpdateRelBit(int[] commonIndexes, Map<Long, List<Integer>> excludeIndexes, List<Long> orgIds) {
        RoaringBitmap commonBit = RoaringBitmap.bitmapOf(commonIndexes);
        commonBit.runOptimize();
        Map<Long, BaseDataUseRelBit> newBitRelMap = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            BaseDataUseRelBit bitRel = new BaseDataUseRelBit();
            bitRel.setOrgId(orgId);
            // Orgs without exclusions share the single commonBit instance. The clone below stops
            // one org's exclusions from reaching that shared bitmap.
            bitRel.setBit(commonBit);
            List<Integer> indexes = excludeIndexes.get(orgId);
            if (!CollectionUtils.isEmpty(indexes)) {
                RoaringBitmap cloneBit = commonBit.clone();
                cloneBit.runOptimize();
                RoaringBitmap excludeBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
                excludeBit.runOptimize();
                cloneBit.andNot(excludeBit);
                cloneBit.runOptimize();
                bitRel.setBit(cloneBit);
            }
            newBitRelMap.put(orgId, bitRel);
        }
        // 获取锁.
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        // The lock is taken before the transaction opens and released in finally, after the
        // transaction block has closed.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                assignOnTransaction(newBitRelMap, orgIds);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("分配失败.", e);
                String msg = ResManager.loadKDString("分配数据失败，请联系管理员。", "BaseDataAssignService_7", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * ORs each new bitmap into the org's stored one, or inserts it when the org has none. When
     * asyncRecord() is true it also publishes add messages covering only the bits that are really
     * new.
     */
    private void assignOnTransaction(Map<Long, BaseDataUseRelBit> newBitRelMap, List<Long> orgIds) throws Exception {
        boolean asyncRecord = asyncRecord();
        BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
        List<BaseDataUseRelBit> needUpdateList = new ArrayList<>(10);
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        for (Entry<Long, BaseDataUseRelBit> entry : dataUseRelBitMap.entrySet()) {
            // Removing matched orgs from newBitRelMap leaves only orgs without a stored row, and
            // these are inserted below.
            BaseDataUseRelBit remove = newBitRelMap.remove(entry.getKey());
            if (null == remove) {
                continue;
            }
            BaseDataUseRelBit value = entry.getValue();
            RoaringBitmap bit = value.getBit();
            if (asyncRecord) {
                // The clone keeps the AND-NOT from changing the bitmap that is about to be OR-ed
                // into storage.
                RoaringBitmap incrBit = remove.getBit().clone();
                incrBit.andNot(bit);
                if (!incrBit.isEmpty()) {
                    BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, remove.getOrgId());
                    message.add(createAddSolidifyMessage(incrBit));
                    messageDto.add(message);
                }
            }
            bit.or(remove.getBit());
            needUpdateList.add(value);
        }
        // A live view of the entries still in the map, which are now only orgs with no stored
        // bitmap.
        Collection<BaseDataUseRelBit> values = newBitRelMap.values();
        if (asyncRecord && !CollectionUtils.isEmpty(values)) {
            for (BaseDataUseRelBit value : values) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, value.getOrgId());
                message.add(createAddSolidifyMessage(value.getBit()));
                messageDto.add(message);
            }
        }
        BaseDataUseRelUpdateEngine.update(needUpdateList, entity);
        BaseDataUseRelUpdateEngine.insert(values, entity);
        if (asyncRecord) {
            publish(messageDto);
        }
    }

    /**
     * Merges two checks into the extension service's result: the control plugin (its detailed
     * messages when it returns any, otherwise its simple check with empty messages) and
     * handleBeforeAssign. Plugin failures are added per record to the extension's data map.
     */
    private ExtActionInfo getBusinessCheckResult(List<Long> dataIds, List<Long> orgIds) {
        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        IBaseDataCtrlPlugin baseDataCtrlPlugin = getBaseDataCtrlPlugin(entity);
        if (baseDataCtrlPlugin != null) {
            Map<Long, Map<Long, String>> map = baseDataCtrlPlugin.assignCheckWithDetail(dataIds, orgIds);
            // An empty detailed result falls back to assignCheck, whose failing orgs get an empty
            // message string.
            if (!CollectionUtils.isEmpty(map)) {
                assignCheckResMap = map;
            } else {
                convertMapWithErrorMsg(dataIds, orgIds, assignCheckResMap, baseDataCtrlPlugin);
            }
        }
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity);
        // Uses the assignOrgId field, not the org being processed at the current level of gradual
        // assignment.
        ExtActionInfo extActionInfo = ext.handleBeforeAssign(entity, assignOrgId, dataIds, orgIds);
        Map<Long, Map<Long, String>> data = extActionInfo.getData();
        for (Entry<Long, Map<Long, String>> entry : assignCheckResMap.entrySet()) {
            // Null message maps from the plugin are skipped; other entries are added to the
            // extension's map for that record, which is created if absent.
            Optional.ofNullable(entry.getValue())
                    .ifPresent(data.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16))::putAll);
        }
        return extActionInfo;
    }

    /**
     * 取消分配
     **/
    public void cancelAssign(Map<Long, Set<Long>> useOrg2DataMap) throws Exception {
        // Empty input, and entities without a control view, both return quietly without touching
        // any bitmap.
        if (CollectionUtils.isEmpty(useOrg2DataMap)) {
            return;
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return;
        }
        Set<Long> dataIds = new HashSet<>(16);
        // Bit indexes are looked up once for the union of records across all orgs.
        useOrg2DataMap.values().forEach(dataIds::addAll);
        // 获取基础资料id和bitindex的映射关系
        Map<Long, Integer> id2IndexMap = getBaseDataId2BitIndexMap(dataIds, entity);
        executeCancelAssign(useOrg2DataMap, id2IndexMap, useOrg2DataMap.keySet());
    }

    /**
     * For each org, clears the bit indexes of its records from its stored bitmap under the entity
     * lock. It then writes all loaded rows in one transaction and logs the indexes cleared per
     * org.
     */
    private void executeCancelAssign(Map<Long, Set<Long>> useOrg2DataMap, Map<Long, Integer> id2IndexMap,
            Set<Long> orgIds) throws Exception {
        Map<Long, List<Integer>> rel = new HashMap<>(useOrg2DataMap.size());
        // 获取锁.
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            boolean asyncRecord = asyncRecord();
            BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
            Map<Long, BaseDataUseRelBit> dataUseRelBit = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
            for (Long orgId : orgIds) {
                Set<Long> selectIds = useOrg2DataMap.get(orgId);
                // One bit index per selected record; for example, records {100, 101} at indexes
                // {4, 9} give [4, 9].
                int[] indexArr = new int[selectIds.size()];
                int i = 0;
                for (Long dataId : selectIds) {
                    indexArr[i] = id2IndexMap.get(dataId);
                    i++;
                }
                Set<Integer> indexes = Arrays.stream(indexArr).boxed().collect(Collectors.toSet());
                // 构造删除位.
                RoaringBitmap deleteData = RoaringBitmap.bitmapOf(indexArr);
                deleteData.runOptimize();
                // A delete message is built for every requested org, whether or not that org has a
                // stored bitmap.
                if (asyncRecord) {
                    // 构造删除消息.
                    BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                    message.add(createDelSolidifyMessage(deleteData));
                    messageDto.add(message);
                }
                BaseDataUseRelBit useRelBit = dataUseRelBit.get(orgId);
                // Only orgs with a stored bitmap are changed and logged; rel gathers org → cleared
                // indexes for the operation log.
                if (null != useRelBit) {
                    RoaringBitmap bit = useRelBit.getBit();
                    bit.andNot(deleteData);
                    bit.runOptimize();
                    rel.computeIfAbsent(orgId, k -> new ArrayList<>()).addAll(indexes);
                }
            }
            // 更新数据范围
            executeCancelAssignOnTransaction(dataUseRelBit.values(), messageDto);
        } finally {
            lock.unlock();
        }
        // The operation log is written after the lock is released, with the opOrgId field as the
        // operating org.
        String opName = ResManager.loadKDString("取消分配", "BaseDataAssignService_4", "bos-bd-business");
        String appId = EntityMetadataCache.getBizAppNumber(entity);
        writUnAssignOpLogWithDataNumber(rel, entity, opName, opOrgId, appId);
    }

    /**
     * Updates every loaded row and publishes the messages within the same new transaction. Any
     * failure rolls back and is raised as a localized KDBizException.
     */
    private void executeCancelAssignOnTransaction(Collection<BaseDataUseRelBit> relBits,
            BaseDataSolidifyMessageDTO messageDto) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BaseDataUseRelUpdateEngine.update(relBits, entity);
                publish(messageDto);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("取消分配失败.", e);
                String msg = ResManager.loadKDString("取消分配失败，请联系管理员。", "BaseDataAssignService_11", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    /**
     * 获取基础资料在指定组织下的分配信息，map中key为基础资料id，value为组织id
     */
    public Map<Long, Set<Long>> getDataAssignInfo(Set<Long> dataIds, Collection<Long> orgIds)
            throws Exception {
        // 获取组织的数据范围
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        // 获取基础资料bit位和id的映射
        Map<Integer, Long> index2IdMap = getBaseDataBitIndex2IdMap(dataIds, entity);
        // One bitmap holding all requested records' indexes. Each org's bitmap is intersected with
        // it, and each remaining index maps back to a record ID.
        RoaringBitmap dataBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(index2IdMap.keySet()));
        dataBit.runOptimize();
        // 获取当前组织的分配数据bit信息
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
            Long orgId = entry.getKey();
            RoaringBitmap bit = entry.getValue().getBit();
            // The intersection is done in place on the bitmap object taken from the loaded map.
            bit.and(dataBit);
            for (int index : bit.toArray()) {
                // For example, org 7 holding {2,4,6}, with records at {4,5}, yields record-at-4 →
                // {7}. Records assigned to no org get no key.
                result.computeIfAbsent(index2IdMap.get(index), k -> new HashSet<>(16)).add(orgId);
            }
        }
        return result;
    }

    /**
     * 获取已分配给其他组织的数据，个性化数据直接返回.
     */
    public Set<Long> getAllAssignTypeData(Set<Long> dataIds, Long createOrg) throws Exception {
        // 区分私有.
        Set<Long> customDataIds = selectCustomDataIds(entity, dataIds);
        // Personalized records are returned as assigned without any bitmap check.
        Set<Long> result = new HashSet<>(customDataIds);
        // Changes the caller's set: personalized IDs are removed from dataIds.
        dataIds.removeAll(customDataIds);
        if (CollectionUtils.isEmpty(dataIds)) {
            return result;
        }
        result.addAll(getAllAssignDataIds(dataIds, createOrg));
        return result;
    }

    /**
     * 获取已分配给除创建组织外其他核算组织的数据.
     */
    public Set<Long> getAllAssignDataIds(Set<Long> dataIds, Long createOrg) throws Exception {
        Set<Long> result = new HashSet<>(16);
        // 获取所有核算组织的使用范围.
        Map<Long, BaseDataUseRelBit> cuRelBitMap = BaseDataUseRelQueryEngine.getCURelBitMapByEntity(entity);
        // 除去自己.
        cuRelBitMap.remove(createOrg);
        if (!cuRelBitMap.isEmpty()) {
            result.addAll(getAssignedData(dataIds, cuRelBitMap));
        }
        return result;
    }

    /**
     * 获取在多个核算组织的使用范围中出现的数据.
     */
    public Set<Long> getAllAssignDataIds(Set<Long> dataIds) throws Exception {
        // Returns records whose index appears in at least two CU orgs' bitmaps: existDataIndexs
        // remembers the first sighting, and the second one adds the record. For example, index 4
        // present in orgs A and B is returned, while index 9 present only in A is not.
        Set<Long> result = new HashSet<>(16);
        // 获取所有核算组织的使用范围.
        Map<Long, BaseDataUseRelBit> cuRelBitMap = BaseDataUseRelQueryEngine.getCURelBitMapByEntity(entity);
        if (cuRelBitMap.isEmpty()) {
            return result;
        }
        Map<Integer, Long> indexMap = getBaseDataBitIndex2IdMap(dataIds, entity);
        Set<Integer> dataIndexs = indexMap.keySet();
        Set<Integer> existDataIndexs = new HashSet<>(indexMap.size());
        for (BaseDataUseRelBit useRelBit : cuRelBitMap.values()) {
            // Each bitmap is expanded to an array, so the cost grows with the total number of set
            // bits across all CU orgs.
            int[] bitArray = useRelBit.getBit().toArray();
            for (int bitIndex : bitArray) {
                if (dataIndexs.contains(bitIndex)) {
                    if (existDataIndexs.contains(bitIndex)) {
                        result.add(indexMap.get(bitIndex));
                    } else {
                        existDataIndexs.add(bitIndex);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取已分配给直接下级的数据，个性化数据直接返回.
     */
    public Set<Long> getAssignToDirectSubChildData(Set<Long> dataIds, Long createOrg) throws Exception {
        // 区分私有.
        Set<Long> customDataIds = selectCustomDataIds(entity, dataIds);
        Set<Long> result = new HashSet<>(customDataIds);
        dataIds.removeAll(customDataIds);
        if (CollectionUtils.isEmpty(dataIds)) {
            return result;
        }
        result.addAll(getDirectSubAssignData(dataIds, createOrg));
        return result;
    }

    /**
     * 获取分配给直接下级核算组织的数据
     */
    public Set<Long> getDirectSubAssignData(Set<Long> dataIds, Long createOrg) throws Exception {
        // Finds the creator's direct subordinate CU orgs under the entity's control view and
        // returns the records present in any of their bitmaps; the result is empty when there are
        // no such orgs.
        Set<Long> result = new HashSet<>(16);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        // 获取直接下级核算组织.
        List<Long> directSubCuOrgList = getDirectSubCuOrgList(viewId, createOrg);
        if (CollectionUtils.isEmpty(directSubCuOrgList)) {
            return Collections.emptySet();
        }
        Map<Long, BaseDataUseRelBit> cuRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(directSubCuOrgList,
                entity);
        result.addAll(getAssignedData(dataIds, cuRelBitMap));
        return result;
    }

    /**
     * 返回在使用范围中的数据ID
     */
    private Set<Long> getAssignedData(Set<Long> dataIds, Map<Long, BaseDataUseRelBit> cuRelBitMap) {
        // Unions all given bitmaps, intersects them with the records' indexes and maps the
        // remaining indexes back to record IDs. For example, bitmaps {1,4} and {9}, with records
        // at {4,5}, return the record at 4.
        if (CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptySet();
        }
        Set<Long> result = new HashSet<>(dataIds.size());
        Map<Integer, Long> indexMap = getBaseDataBitIndex2IdMap(dataIds, entity);
        RoaringBitmap allBit = new RoaringBitmap();
        for (BaseDataUseRelBit useRelBit : cuRelBitMap.values()) {
            allBit.or(useRelBit.getBit());
        }
        Set<Integer> indexes = indexMap.keySet();
        RoaringBitmap bitIndexes = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
        bitIndexes.and(allBit);
        int[] assignIndexes = bitIndexes.toArray();
        for (int index : assignIndexes) {
            Long dataId = indexMap.remove(index);
            result.add(dataId);
        }
        return result;
    }

    /**
     * Turns the plugin's simple check (record → failing orgs) into the detailed shape record →
     * (org → message), with empty messages; each record's entry is replaced rather than merged.
     */
    private void convertMapWithErrorMsg(List<Long> dataIds, List<Long> orgIds,
            Map<Long, Map<Long, String>> assignCheckResMap, IBaseDataCtrlPlugin baseDataCtrlPlugin) {
        Map<Long, List<Long>> assignCheckRes = baseDataCtrlPlugin.assignCheck(dataIds, orgIds);
        if (!CollectionUtils.isEmpty(assignCheckRes)) {
            for (Entry<Long, List<Long>> entry : assignCheckRes.entrySet()) {
                Long key = entry.getKey();
                List<Long> tempOrgList = entry.getValue();
                Map<Long, String> tempErrMsgMap = new HashMap<>(tempOrgList.size());
                for (Long tempOrg : tempOrgList) {
                    tempErrMsgMap.put(tempOrg, "");
                }
                assignCheckResMap.put(key, tempErrMsgMap);
            }
        }
    }

    /**
     * 判断数据在指定组织下是否已个性化或已分配.
     */
    public boolean isAssignData(Long dataId, Long useOrgId) {
        // 判断是否已经个性化数据.
        QFilter[] filters = new QFilter[] { new QFilter("createorg", QCP.equals, useOrgId),
                new QFilter("sourcedata", QCP.equals, dataId), QFilter.sqlExpress("id", "!=", masterIdFieldName) };
        // A personalized version of the record created by the org counts as assigned, without
        // reading any bitmap.
        if (ORM.create().exists(this.entity, filters)) {
            return true;
        }
        // 判断组织的使用范围中是否包含该数据.
        Map<Long, Integer> id2BitIndexMap = getBaseDataId2BitIndexMap(Collections.singletonList(dataId), entity);
        Integer bitIndex = id2BitIndexMap.get(dataId);
        // A record without a bit index cannot be in any use range.
        if (null == bitIndex) {
            return false;
        }
        try {
            List<Integer> useBitIndexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(useOrgId, entity);
            return useBitIndexes.contains(bitIndex);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("判断是否已经分配异常，默认当成未分配处理", "BaseDataAssignService_9",
                    "bos-bd-business"), e);
        }
        return false;
    }

    /**
     * 判断某条基础资料数据是否还存在分配范围
     */
    public boolean isHasAssignData(Long dataId) {
        //个性化的数据
        Set<Long> customDataIds = selectCustomDataIds(this.entity, Collections.singletonList(dataId));
        // Any personalized version makes the record count as still assigned.
        if (!CollectionUtils.isEmpty(customDataIds)) {
            return true;
        }
        //非个性化的数据
        String strategy = "";
        Long orgId = 0L;//创建组织
        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, dataId)};
        try (DataSet dataSet = ORM.create().queryDataSet(BaseDataAssignService.class.getName(), this.entity, "ctrlstrategy, createorg", filters)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                strategy = row.getString("ctrlstrategy");
                orgId = row.getLong("createorg");
            }
        }
        // orgId stays 0 when no row exists for dataId, and the record is then reported as having
        // no range.
        if (0L == orgId) {
            return false;
        }
        try {
            Set<Long> dataIds = Collections.emptySet();
            // Strategy "1" checks only the creator's direct subordinate CU orgs, and "2" all other
            // CU orgs; any other strategy returns false.
            if ("1".equals(strategy)) {//直接下级
                dataIds = this.getDirectSubAssignData(Collections.singleton(dataId), orgId);
            } else if ("2".equals(strategy)) {//全部下级
                dataIds = this.getAllAssignDataIds(Collections.singleton(dataId), orgId);
            }
            if (CollectionUtils.isEmpty(dataIds)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("判断某条数据是否被分配异常...", e);
            return false;
        }
    }

    /**
     * 按控制策略拆分数据，分别走自由分配和逐级分配，再合并结果
     */
    public Map<Long, Map<Long, String>> batchAssignAdapter(Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {

        List<Long> freeDataIds = new ArrayList<>(10);
        List<Long> cuAssignDataIds = new ArrayList<>(10);
        ORM orm = ORM.create();
        QFilter[] baseDataFilters = new QFilter[] { new QFilter("id", QCP.in, dataIds) };
        // Records are split by ctrlstrategy: "1" goes to gradual assignment and "2" to free
        // assignment. Records with any other value are not assigned and get no entry in the
        // result.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entity, "id, ctrlstrategy", baseDataFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String strategy = row.getString("ctrlstrategy");
                if ("1".equals(strategy)) {
                    cuAssignDataIds.add(row.getLong("id"));
                } else if ("2".equals(strategy)) {
                    freeDataIds.add(row.getLong("id"));
                }
            }
        }
        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        try {
            // 自由分配
            if (!CollectionUtils.isEmpty(freeDataIds)) {
                // 设置分配组织
                this.setAssignOrgId(assignOrgId);
                assignCheckResMap.putAll(this.batchAssign(freeDataIds, orgIds));
            }
        } catch (Exception e) {
            // If free assignment throws, every free record gets the same localized failure message
            // for every target org, and the gradual path still runs.
            LOGGER.error("自由分配，生成位图信息失败。", e);
            String msg = ResManager.loadKDString("自由分配，生成位图信息失败。", "BaseDataAssignService_2", "bos-bd-business");
            for (Long dataId : freeDataIds) {
                Map<Long, String> errorMap = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> errorMap.put(orgId, msg));
                assignCheckResMap.put(dataId, errorMap);
            }
        }
        if (!CollectionUtils.isEmpty(cuAssignDataIds)) {
            assignCheckResMap.putAll(batchCuAssignAdapter(assignOrgId, orgIds, cuAssignDataIds));
        }
        return assignCheckResMap;
    }

    /**
     * Builds the parent → children org map from assignOrgId to the targets, then assigns to every
     * org in it except assignOrgId. For example, the map {A→{B}, B→{C}} with A as the assigning
     * org gives targets {B, C}.
     */
    private Map<Long, Map<Long, String>> batchCuAssignAdapter(Long assignOrgId, List<Long> orgIds, List<Long> dataIds) {
        // 获取参数组织下级组织.
        setAssignOrgMap(new BaseDataCommonService().getParen2ChildOrgMap(assignOrgId, orgIds, entity));
        // When there is no org hierarchy between the assigning org and the targets, there is
        // nothing to assign.
        if (CollectionUtils.isEmpty(assignOrgMap)) {
            return Collections.emptyMap();
        }
        Set<Long> targetOrgIds = new HashSet<>(orgIds.size());
        for(Entry<Long, Set<Long>> entry: assignOrgMap.entrySet()) {
            targetOrgIds.addAll(entry.getValue());
            // 过滤assignOrgId
            Long pid = entry.getKey();
            // The assigning org is a key but not a target, so it is left out; other keys are
            // intermediate orgs, and these also receive the records.
            if (!assignOrgId.equals(pid)) {
                targetOrgIds.add(pid);
            }
        }
        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        try {
            Map<Long, Map<Long, String>> assignResult = batchCuAssign(new HashSet<>(dataIds), targetOrgIds, assignOrgId);
            assignCheckResMap.putAll(assignResult);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("逐级分配，生成位图信息失败。", "BaseDataAssignService_3", "bos-bd-business");
            LOGGER.error(msg, "bos-bd-business", e);
            // Any exception marks every record of this path as failed for every originally
            // requested org, not for the expanded target set.
            for (Long dataId : dataIds) {
                Map<Long, String> errorMap = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> errorMap.put(orgId, msg));
                assignCheckResMap.put(dataId, errorMap);
            }
        }
        return assignCheckResMap;
    }

    /**
     * 记录分配日志
     */
    private void writOpLog(Map<Long, List<Integer>> assignMap, Map<Integer, String> indexNumberMap, Long opOrg) {
        // 异步记录日志
        BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> {
            // The log is built and written on the shared pool, with the caller's RequestContext
            // passed along, so the caller does not wait for it.
            Date opTime = new Date();
            String appId = EntityMetadataCache.getBizAppNumber(entity);
            // Each entry is logged as operation assign_new for this entity and its app, with a
            // fixed description that points to the control log.
            AppLogInfo appLogInfo = buildAppLogInfo(opTime, opOrg, "assign_new", entity, appId);
            appLogInfo.setOpDescription(ResManager.loadKDString(
                    "操作完成，详情可见管控日志，具体路径：【基础服务云】-【企业建模】-【管控策略】-【管控日志】。",
                    "BaseDataAssignService_6", "bos-bd-business"));
            List<AppLogInfo> logs = new ArrayList<>(1);
            logs.add(appLogInfo);
            LogServiceHelper.addBatchLog(logs);
            return Boolean.TRUE;
        }, RequestContext.get());
    }

    @Override
    public void setEntity(String entity) {
        super.setEntity(entity);
    }

    /**
     * Must be called before batchCuAssign; the map is kept by reference.
     */
    public void setAssignOrgMap(Map<Long, Set<Long>> assignOrgMap) {
        this.assignOrgMap = assignOrgMap;
    }

    public void setOpOrgId(Long opOrgId) {
        this.opOrgId = opOrgId;
    }

    /**
     * Converts an app number to its app ID; a null or empty number leaves the current value
     * unchanged.
     */
    public void setAppId(String appNumber) {
        if (StringUtils.isNotEmpty(appNumber)) {
            this.appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        }
    }

    /**
     * Read by the extension check in getBusinessCheckResult.
     */
    public void setAssignOrgId(Long assignOrgId) {
        this.assignOrgId = assignOrgId;
    }

    /**
     * A personalized record's ID together with the source record ID and bit index it should be
     * linked to; updateCustomDataSourceInfo writes these to the entity table.
     */
    static class CustomDataBaseInfo {

        private Long id;

        private Long sourceId;

        private Integer sourceIndex;

        CustomDataBaseInfo(Long id, Long sourceId, Integer sourceIndex) {
            this.id = id;
            this.sourceId = sourceId;
            this.sourceIndex = sourceIndex;
        }

        Long getId() {
            return id;
        }

        Long getSourceId() {
            return sourceId;
        }

        Integer getSourceIndex() {
            return sourceIndex;
        }
    }

    /**
     * 基础资料能被哪些组织分配
     *
     * @param collection 基础资料集合
     * @return 组织ID列表.
     */
    @Deprecated
    public List<Long> dataAssignOrgs(DynamicObjectCollection collection) {
        // Reads org IDs from the entity table's UseReg companion table for the given records,
        // where FisAssign is '1'. An org appears once per matching row, so repeats are possible.
        List<Object> dataIds = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            dataIds.add(obj.get("id"));
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        String tableName = dt.getAlias() + "UseReg";
        builder.append("SELECT fuseorgid from ").append(tableName).append(" where ");
        builder.appendIn("fdataid", dataIds);
        builder.append(" and FisAssign = '1';"); // 只取分配组织
        List<Long> assignOrgs = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            List<Long> orgIds = new ArrayList<>(8);
            while (rs.next()) {
                orgIds.add(rs.getLong(1));
            }
            return orgIds;
        });
        return assignOrgs;
    }

    /**
     * @Deprecated 判断指定组织下是否存在该数据的其他个性化数据
     */
    @Deprecated
    public boolean havePersonaliedData(DynamicObject saveObj, Long useOrgId) {
        // Returns true when the org has any version of the same master record that is neither the
        // master row nor saveObj itself. The master ID may be stored as a Long or as a referenced
        // object, in which case its primary key is used; any other type leaves 0.
        String entity = saveObj.getDataEntityType().getName();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        Long masterId = 0L;
        if (saveObj.get(masteridPropName) instanceof Long) {
            masterId = (Long) saveObj.get(masteridPropName);
        } else if (saveObj.get(masteridPropName) instanceof DynamicObject) {
            masterId = (Long) ((DynamicObject) saveObj.get(masteridPropName)).getPkValue();
        }
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("createorg", QCP.equals, useOrgId);
        ORM orm = ORM.create();
        filters[1] = new QFilter(masteridPropName, QCP.equals, masterId);
        DynamicObjectCollection doc = orm.query(entity, "id, " + masteridPropName, filters);
        for (DynamicObject obj : doc) {
            Object masterid = obj.get(masteridPropName);
            Object dataId = obj.get("id");
            boolean notSaveData = !(saveObj.get("id").equals(dataId));
            // 是否是其他组织的个性化数据
            if (null != masterid && !masterid.equals(dataId) && notSaveData) {
                return true;
            }
        }
        return false;
    }

    /**
     * @Deprecated 根据组织ID获取组织名称
     */
    @Deprecated
    public Map<String, String> getOrgNameByOrgId(List<Long> orgIds) {
        // Looks orgs up through the cached bos_org loader and keys their names by the string form
        // of the ID; IDs not found are simply absent.
        if (CollectionUtils.isEmpty(orgIds))
            return Collections.emptyMap();
        Map<String, String> orgNameMap = new HashMap<>(orgIds.size());
        QFilter[] filters = new QFilter[] { new QFilter("id", QCP.in, orgIds) };
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
        if (!CollectionUtils.isEmpty(orgMap)) {
            for (Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
                Object id = entry.getKey();
                DynamicObject org = entry.getValue();
                String name = org.getString("name");
                orgNameMap.put(String.valueOf(id), name);
            }
        }
        return orgNameMap;
    }

    /**
     * 获取组织ID
     *
     * @Deprecated 通过组织编码获取组织ID
     */
    @Deprecated
    public Long getOrgIdByOrgNum(String number) {
        // A blank number returns null, while an unmatched number returns 0; if several orgs match,
        // the last one iterated wins.
        if (org.apache.commons.lang3.StringUtils.isBlank(number)) {
            return null;
        }
        long orgId = 0L;
        QFilter[] filters = new QFilter[] {new QFilter("number", QCP.equals, number) };
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
        if (!CollectionUtils.isEmpty(orgMap)) {
            for (Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
                Object id = entry.getKey();
                orgId = Long.parseLong(String.valueOf(id));
            }
        }
        return orgId;
    }

    /**
     * @Deprecated 判断树形对象是否能被某个组织分配.
     */
    @Deprecated
    public Map<Long, String> checkTreeDataAssign(List<Long> ids, Long useOrgId, boolean needAll) {
        // Creates a new tree helper for this entity on each call and delegates the check to it.
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        return service.checkTreeDataAssign(ids, useOrgId, needAll);
    }

    /**
     * @Deprecated 获取基础资料的层级结构.
     */
    @Deprecated
    public Map<Long, String> getAllTreeNode(Collection<DynamicObject> collection, Long useOrgId) {
        // Delegates to a new tree helper for this entity on each call.
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        return service.getAllTreeNode(collection, useOrgId);
    }

    /**
     * @Deprecated 给定一个节点的集合，返回一个完整的树形层级关系.
     */
    @Deprecated
    public List<TreeNode> getIntegrityNodes(List<String> numberList, Set<Long> leafNodeIds, Long currentOrgId) {
        // Delegates to a new tree helper for this entity on each call.
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        return service.getIntegrityNodes(numberList, leafNodeIds, currentOrgId);
    }

    /**
     * @Deprecated 始终返回空列表
     */
    @Deprecated
    public List<Long> getOrgPersonaliedList(DynamicObject obj, Long useOrgId) {
        // Ignores both arguments and returns an immutable empty list.
        return Collections.emptyList();
    }
}
