/*
 * Maintains, for one base-data entity, the per-organization bitmaps that record which data rows
 * (by their bitindex) an organization uses, and answers which organizations use given rows. The
 * write and delete paths first pass preValidate, then read each row's control strategy and bit
 * index and build an organization-to-index map. Under the entity's unified distributed lock and a
 * transaction, they merge those indexes into the stored bitmaps or subtract them; when asyncRecord
 * is set, they also publish a solidify message. drmWithResetViewRoot moves data under a new root
 * organization, and getDataOrgRelation intersects every stored bitmap with the requested indexes.
 */
package kd.bos.bd.ext.version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 组织数据关系扩展服务类
 */
public class BaseDataOrgRelExtService extends AbstractBaseDataService {
    
    private static final Log LOGGER = LogFactory.getLog(BaseDataOrgRelExtService.class);
    
    /**
     * Cap on the ids accepted by getDataOrgRelation; a larger collection throws before any query
     * runs.
     */
    private static final int QUERY_MAX_SIZE = 500;
    
    /**
     * Fixed in the constructor. It decides whether strategy-6 rows enter the runtime bitmaps and
     * whether getDataOrgRelation adds sub-organizations for them.
     */
    private boolean isTreeType;
    
    /**
     * 是否异步记录数据关系冻结表
     */
    private boolean asyncRecord;
    
    /**
     * Accepts a form or entity number and resolves it through the form config to the entity type
     * id, throwing KDBizException at each failed step. isTreeType and asyncRecord are computed
     * once here, so an instance keeps the values read at construction.
     */
    public BaseDataOrgRelExtService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        FormConfig config = FormMetadataCache.getFormConfig(entity);
        if (null == config) {
            throw new KDBizException("the parameters [entity] is not a entity type.");
        }
        // The parameter is reassigned, so super.init and both flags use the resolved entity type
        // id, not the caller's string.
        entity = config.getEntityTypeId();
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the entity type id is empty.");
        }
        super.init(entity);
        //初始化是否树形
        isTreeType = BaseDataCommonService.isTreeType(entity);
        // 是否异步记录
        asyncRecord = this.asyncRecord();
    }
    
    /**
     * 写入基础资料数据关系
     * 
     * @param orgId 组织id
     * @param dataIds 基础资料的数据ID
     */
    public void writeOrgRel(Long orgId, List<Long> dataIds) {
        // Delegates with autoCompletion off, so only orgId's own bitmap is written.
        writeOrgRel(orgId, dataIds, false);
    }
    
    /**
     * 写入基础资料数据关系
     * 
     * @param orgId 组织id
     * @param dataIds 基础资料的数据ID
     * @param autoCompletion 自动补全数据running模型 false 不补全 true 补全
     */
    public void writeOrgRel(Long orgId, List<Long> dataIds, boolean autoCompletion) {
        // 数据业务预校验
        if (!this.preValidate(dataIds)) {
            // Returns silently with nothing written when the ids are empty, versioning is disabled
            // or the entity is not on the new model; the caller gets no error.
            return;
        }
        
        // The auto-completion route takes its own lock and transaction, so none of the steps below
        // run for it.
        if (autoCompletion) {
            this.writeOrgRelAutoCompletion(orgId, dataIds);
            return;
        }
        
        // getOrgBitIndexMap fills this only when asyncRecord is set. It collects every queried
        // index, including strategy-5 and non-tree strategy-6 rows, so the solidify message can
        // cover rows absent from the runtime bitmap.
        List<Integer> indexes = new ArrayList<>(dataIds.size());
        
        // 组织视角下数据bitmap映射。key为组织id, value为组织在此基础资料下的有效数据bit
        Map<Long, List<Integer>> rel = getOrgBitIndexMap(orgId, dataIds, indexes);
        // 获取当前实体的统一锁
        String lockKey = getBaseDataUnifiedLockKey(entity);
        // The lock key depends only on the entity, so every write and delete path in this class
        // serializes on it. It is taken before the transaction opens and released in finally,
        // after try-with-resources has closed the transaction.
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        // requiresNew gives this save its own transaction. Any exception marks it for rollback and
        // is rethrown as a KDBizException carrying a localized message.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // rel is empty when no row was recordable, for example every row had strategy 5.
                // The message may still be published in that case.
                if (!rel.isEmpty()) {
                    // 运行态数据关系快照操作
                    saveOrUpdateRelBit(rel, entity);
                }
                // 数据关系冻结表逻辑处理
                if (asyncRecord) {
                    BaseDataSolidifyMessageDTO dto = new BaseDataSolidifyMessageDTO(1);
                    BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                    // For example, indexes [3, 7, 8] become the bitmap {3, 7, 8}; runOptimize lets
                    // consecutive values such as 7 and 8 be stored as a run.
                    RoaringBitmap bit = RoaringBitmap.bitmapOf(indexes.stream().mapToInt(v -> v).toArray());
                    bit.runOptimize();
                    message.add(createAddSolidifyMessage(bit));
                    dto.add(message);
                    // Publishing happens inside the transaction, so a failure here also rolls back
                    // the bitmap save above.
                    publish(dto);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("数据新曾失败.", e);
                String msg = ResManager.loadKDString("组织数据关系新增失败，请联系管理员。", "BaseDataOrgRelExtService_0",
                    "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * 自动补全数据关系新增-running模型
     * 
     * @param orgId
     * @param dataIds
     */
    private void writeOrgRelAutoCompletion(Long orgId, List<Long> dataIds) {
        // Both maps start empty and are filled by getOpDataContext as out-parameters.
        Map<Long, List<Integer>> rel = new HashMap<>(16);
        Map<Long, List<Integer>> shareTypeBdMap = new HashMap<>(16);
        OpDataContext context = getOpDataContext(orgId, dataIds, rel, shareTypeBdMap);
        
        // 获取后台管控树形视图id
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // This view id is used both for share handling and for building the message, so both work
        // against the same control view.
        Long viewId = (Long)ctrlView.getPkValue();
        // 处理树形共享and 自动补全数据
        handleShareTypeBaseData(rel, shareTypeBdMap, viewId);
        // 构建数据关系冻结表新增消息体
        BaseDataSolidifyMessageDTO messageDto = createAddMessageDto(context, asyncRecord, viewId);
        // 获取当前实体的统一锁
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Unlike writeOrgRel, there is no emptiness check on rel here.
                saveOrUpdateRelBit(rel, entity);
                if (asyncRecord) {
                    publish(messageDto);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("数据新曾失败.", e);
                String msg = ResManager.loadKDString("组织数据关系新增失败，请联系管理员。", "BaseDataOrgRelExtService_0",
                    "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * 运行态策略数据上下文
     * 
     * @param orgId
     * @param dataIds
     * @param rel
     * @param shareTypeBdMap 组织下树形视图共享属性基础资料
     * @return
     */
    private OpDataContext getOpDataContext(Long orgId, List<Long> dataIds, Map<Long, List<Integer>> rel,
        Map<Long, List<Integer>> shareTypeBdMap) {
        // Filled only when asyncRecord is set; it groups indexes for the solidify message, while
        // rel and shareTypeBdMap are always filled.
        OpDataContext context = new OpDataContext();
        
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        // The status is ignored when the entity has no bill-status field or that field is not
        // stored; every row then counts as audited.
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        List<String> selects = new ArrayList<>(Arrays.asList("bitindex", "ctrlstrategy"));
        if (!isIgnoreStatus) {
            // The status column is selected only when it is stored, and only then is it read per
            // row.
            selects.add(billStatusKey);
        }
        // 根据id作为条件，在基础资料表进行条件搜索得到数据索引,数据控制策略，单据状态
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        DynamicObjectCollection coll =
            QueryServiceHelper.query(entity, String.join(",", selects), filters);
        // Each row is classified independently. For example, in a tree entity an audited
        // strategy-6 row at index 12 goes to rel, to shareTypeBdMap and, with asyncRecord, to
        // cuShareTypeMap. In a non-tree entity the same row skips rel and shareTypeBdMap but still
        // reaches cuShareTypeMap.
        for (DynamicObject data : coll) {
            String strategy = data.getString("ctrlstrategy");
            int index = data.getInt("bitindex");
            // 策略5及非树形的策略6不存储运行态
            boolean unRecord = (!isTreeType && "6".equals(strategy)) || "5".equals(strategy);
            // 记录原始索引
            if (!unRecord) {
                rel.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(index);
            }
            
            // 无状态字段或已审核的数据
            boolean isAudit = isIgnoreStatus || BillStatus.C.name().equals(data.getString(billStatusKey));
            // 部分共享数据
            boolean isCuShareData = "6".equals(strategy);

            if (isAudit && isCuShareData && isTreeType) {
                shareTypeBdMap.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(index);
            }
            
            // Without async recording the context stays empty, so only the two out-maps carry
            // results.
            if (!asyncRecord) {
                continue;
            }
            boolean isAssign = "1".equals(strategy) || "3".equals(strategy);
            boolean isFree = "2".equals(strategy) || "4".equals(strategy);
            // 策略1、2、3、4、7的数据记录为当前组织索引
            if (isAssign || isFree || "7".equals(strategy)) {
                // Strategies 1, 2, 3, 4 and 7 go to the current organization regardless of audit
                // status. A strategy outside 1 to 7 reaches none of the context groups, although
                // it is still recorded in rel.
                context.getCurrentOrgIndexes().computeIfAbsent(orgId, k -> new ArrayList<>(10))
                    .add(index);
                continue;
            }
            boolean isGlobalData = "5".equals(strategy);

            if (isAudit && isCuShareData) {// 部分共享
                context.getCuShareTypeMap().computeIfAbsent(orgId, k -> new ArrayList<>(10))
                    .add(index);
            } else if (isAudit && isGlobalData) {// 全部共享
                context.getShareTypeMap().computeIfAbsent(orgId, k -> new ArrayList<>(10))
                    .add(index);
            } else if (!isAudit && (isGlobalData || isCuShareData)) {// 未审核的共享和部分共享数据，记录当前组织索引
                context.getCurrentOrgIndexes().computeIfAbsent(orgId, k -> new ArrayList<>(10))
                    .add(index);
            }
        }
        return context;
    }
    
    /**
     * 预校验：数据非空、启用版本且为新模型
     * 
     * @param dataIds
     * @return
     */
    private boolean preValidate(Collection<Long> dataIds) {
        // The emptiness check comes first, so empty input avoids the metadata lookups below.
        if (CollectionUtils.isEmpty(dataIds)) {
            return false;
        }

        if (!BaseDataBusinessServiceUtils.isEnableVersion(entity)) {
            return false;
        }
        // 必须是新模型
        return BaseDataCommonService.isNewModel(entity);
    }
    
    /**
     * 删除基础资料数据关系
     * 
     * @param orgId 组织ID
     * @param dataIds 基础资料的数据ID
     */
    public void deleteOrgRel(Long orgId, List<Long> dataIds) {
        // Delegates with synchronous deletion off, so only orgId's bitmap is changed.
        deleteOrgRel(orgId, dataIds, false);
    }
    
    /**
     * 删除基础资料数据关系
     *
     * @param orgId 组织ID
     * @param dataIds 基础资料的数据ID
     * @param isSynDel 是否同步删除自动补全的数据关系
     */
    public void deleteOrgRel(Long orgId, List<Long> dataIds, boolean isSynDel) {
        // 数据业务预校验
        if (!this.preValidate(dataIds)) {
            // Same silent return as in writeOrgRel when the pre-validation fails.
            return;
        }
        
        if (isSynDel) {
            // Removes auto-completed relations in other organizations as well; that route has its
            // own lock and transaction.
            synDeleteOrgRel(orgId, dataIds);
            return;
        }
        
        List<Integer> indexes = new ArrayList<>(dataIds.size());
        // 组织视角下数据的索引数组
        Map<Long, List<Integer>> rel = getOrgBitIndexMap(orgId, dataIds, indexes);
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        // Unlike the write paths, this uses TX.required under the name delete_base_data. The
        // handle is closed explicitly in finally, before the lock is released.
        TXHandle tx = TX.required("delete_base_data");
        try {
            if (!rel.isEmpty()) {
                // 获取他使用组织的所有的bitmap
                Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(), entity);
                
                // 处理指定组织下的删除数据的关系
                BaseDataUseRelBit relBit = useRelBitMap.get(orgId);
                // If orgId has no stored bitmap, nothing is subtracted, but the message below is
                // still published.
                if (null != relBit && null != relBit.getBit()) {
                    // 获取需要删除的bitmap
                    RoaringBitmap delBit =
                            RoaringBitmap.bitmapOf(rel.get(orgId).stream().mapToInt(v -> v).toArray());
                    delBit.runOptimize();
                    // 原数据
                    RoaringBitmap bit = relBit.getBit();
                    // 删除数据
                    bit.andNot(delBit);
                    bit.runOptimize();
                    
                    // 更新数据关系
                    BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
                }
            }
            // 数据关系冻结表逻辑处理
            if (asyncRecord) {
                // 组装消息体
                RoaringBitmap bit = RoaringBitmap.bitmapOf(indexes.stream().mapToInt(v -> v).toArray());
                bit.runOptimize();
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                message.add(createDelSolidifyMessage(bit));
                BaseDataSolidifyMessageDTO dto = new BaseDataSolidifyMessageDTO(1);
                dto.add(message);
                publish(dto);
            }
        } catch (Exception e) {
            tx.markRollback();
            // 异常处理
            LOGGER.error("删除数据异常", e);
            String msg = ResManager.loadKDString("删除数据异常，请联系管理员。", "BaseDataOrgRelExtService_1", "bos-bd-business");
            throw new KDBizException(e, new ErrorCode("", msg));
        } finally {
            tx.close();
            lock.unlock();
        }
    }
    
    /**
     * 同步删除数据关系，包括自动补全的数据关系
     * 
     * @param orgId
     * @param dataIds
     */
    private void synDeleteOrgRel(Long orgId, List<Long> dataIds) {
        // 获取后台管控树形视图id
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // The same control view drives share handling and the per-organization delete bitmaps.
        Long viewId = (Long)ctrlView.getPkValue();
        
        Map<Long, List<Integer>> shareTypeBdMap = new HashMap<>(16);
        // 需要删除的数据关系<组织，数据索引>
        Map<Long, List<Integer>> rel = new HashMap<>(16);
        // 自动补全权限内容
        OpDataContext context = getOpDataContext(orgId, dataIds, rel, shareTypeBdMap);
        // After this call rel can hold organizations other than orgId; the loop inside the
        // transaction subtracts each organization's own index list.
        handleShareTypeBaseData(rel, shareTypeBdMap, viewId);
        
        // 组装消息体
        BaseDataSolidifyMessageDTO messageDto = null;
        if (asyncRecord) {
            // With false, buildUseOrgBitmap yields an organization-to-bitmap map of indexes to
            // delete. One message is built per organization, and the DTO is pre-sized to that
            // count.
            Map<Long, RoaringBitmap> delUseOrgBitmap = context.buildUseOrgBitmap(viewId, false);
            // 设置消息行size大小，避免数据量过大时，扩容消耗资源
            messageDto = new BaseDataSolidifyMessageDTO(delUseOrgBitmap.size());
            for (Map.Entry<Long, RoaringBitmap> entry : delUseOrgBitmap.entrySet()) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, entry.getKey());
                message.add(createDelSolidifyMessage(entry.getValue()));
                messageDto.add(message);
            }
        }
        // 获取当前实体的锁
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        TXHandle tx = TX.required("delete_base_data");
        try {
            // 获取组织下全部bitmap
            Map<Long, BaseDataUseRelBit> useRelBitMap =
                BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(), entity);
            for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
                RoaringBitmap bit = entry.getValue().getBit();
                Long currOrgId = entry.getKey();
                // 收集的待删除索引
                List<Integer> indexes = rel.get(currOrgId);
                // An organization without a stored bitmap or without collected indexes is left
                // unchanged.
                if (null != bit && !CollectionUtils.isEmpty(indexes)) {
                    // 获取删除的索引bitmap
                    RoaringBitmap delBit = RoaringBitmap.bitmapOf(indexes.stream().mapToInt(v -> v).toArray());
                    delBit.runOptimize();
                    // 删除bitMap
                    bit.andNot(delBit);
                    bit.runOptimize();
                }
            }
            // 更新数据关系
            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
            if (asyncRecord) {
                // messageDto is non-null here because it was built under the same asyncRecord
                // flag.
                publish(messageDto);
            }
        } catch (Exception e) {
            tx.markRollback();
            // 异常处理
            LOGGER.error("删除数据异常", e);
            String msg = ResManager.loadKDString("删除数据异常，请联系管理员。", "BaseDataOrgRelExtService_1", "bos-bd-business");
            throw new KDBizException(e, new ErrorCode("", msg));
        } finally {
            tx.close();
            lock.unlock();
        }
    }
    
    /**
     * 获取组织视角下数据bitmap映射。<br>
     * key为组织id, value为组织在此基础资料下的有效数据bit<br>
     * 
     * @param orgId 组织ID
     * @param dataIds 基础资料的数据ID集合
     * @param indexes 收集的数据索引(用于冻结表消息)
     * @return key为组织id, value为在此基础资料下的有效数据bit
     */
    private Map<Long, List<Integer>> getOrgBitIndexMap(Long orgId, List<Long> dataIds, List<Integer> indexes) {
        // bitIndexes holds only recordable indexes for the runtime bitmap, while indexes collects
        // all of them for the message.
        List<Integer> bitIndexes = new ArrayList<>(dataIds.size());
        // 根据id作为条件，在基础资料表进行条件搜索得到数据索引,数据控制策略
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = ORM.create().queryDataSet(BaseDataOrgRelExtService.class.getName(), entity,
            "ctrlstrategy, bitindex", filters)) {
            for (Row row : ds) {
                String strategy = row.getString("ctrlstrategy");
                Integer index = row.getInteger("bitindex");
                // The same recording rule as in getOpDataContext: strategy 5 is never recorded,
                // and strategy 6 is recorded only in tree entities.
                boolean unRecord = (!isTreeType && "6".equals(strategy)) || "5".equals(strategy);
                if (!unRecord) {
                    bitIndexes.add(index);
                }
                //数据关系冻结表，收集数据索引
                if (asyncRecord) {
                    indexes.add(index);
                }
            }
        }
        // Returns a single-entry map keyed by orgId, or an immutable empty map that callers test
        // with isEmpty.
        if (!bitIndexes.isEmpty()) {
            Map<Long, List<Integer>> rel = new HashMap<>(1);
            rel.put(orgId, bitIndexes);
            return rel;
        }
        return Collections.emptyMap();
    }
    
    /**
     * 更新新根组织下基础资料使用组织关系及控制策略相关数据
     * 
     * @param currOrgId 当前根组织id
     * @param rootOrgId 根组织id
     * @param dataIds 组织下相关数据id
     */
    public void drmWithResetViewRoot(Long currOrgId, Long rootOrgId, List<Long> dataIds) {
        // Only version enablement gates this method; the new-model check below chooses between the
        // two update routes.
        if (!BaseDataBusinessServiceUtils.isEnableVersion(entity)) {
            return;
        }
        // Strategy-7 rows are excluded from both addDataIds and strategyDataMap, so neither route
        // touches them.
        QFilter[] filters = {new QFilter("id", "in", dataIds),
            new QFilter("ctrlstrategy", "!=", "7")};
        List<Long> addDataIds = new ArrayList<>(dataIds.size());
        Map<String, List<Long>> strategyDataMap = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(BaseDataOrgRelExtService.class.getName(), entity,
            "ctrlstrategy, id", filters)) {
            for (Row row : ds) {
                Long dataId = row.getLong("id");
                addDataIds.add(dataId);
                strategyDataMap.computeIfAbsent(row.getString("ctrlstrategy"),
                    k -> new ArrayList<>(10)).add(dataId);
            }
        }

        // writeOrgRel, called inside, takes the entity lock and opens its own requiresNew
        // transaction; the old-model inserts and updates run in this one.
        TXHandle tx = TX.requiresNew();
        try {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);

            // 必须是新模型
            if (BaseDataCommonService.isNewModel(entity)) {
                // writeOrgRel reruns preValidate, so an empty addDataIds writes nothing.
                this.writeOrgRel(rootOrgId, addDataIds);
            } else {
                String tableName = dt.getAlias();
                DBRoute route = DBRoute.of(dt.getDBRouteKey());
                // 更新范围表数据
                updateOrgUseRangData(tableName, route, addDataIds, rootOrgId);
                // 更新注册表数据
                updateOrgUseRegData(tableName, route, strategyDataMap, currOrgId, rootOrgId);
            }
            // 更新单据创建组织
            updateOrgProp(dt, currOrgId, rootOrgId, addDataIds);
        } catch (Exception e) {
            tx.markRollback();
            LOGGER.error(String.format("重置根组织时，处理管理权转让异常， 实体为[%s].", entity), e);
            String msg = ResManager.loadKDString("重置根组织时修复数据异常，请联系管理员。", "BaseDataOrgRelExtService_2",
                "bos-bd-business");
            throw new KDBizException(e, new ErrorCode("", msg));
        } finally {
            tx.close();
        }
    }
    
    /**
     * 更新指定组织使用范围
     * 
     * @param tableName 表名称
     * @param dataIds 数据多个数据ID
     * @param rootOrgId 根组织ID
     */
    private void updateOrgUseRangData(String tableName, DBRoute route, List<Long> dataIds, Long rootOrgId) {
        // The range table is the entity alias plus _U. Rows are flushed every 10,000; for example,
        // 25,000 ids are inserted as 10,000, 10,000 and then the remaining 5,000 after the loop.
        String insertSql = " insert into " + tableName + "_U (FUseOrgID, FDataID) values(?, ?)";
        List<Object[]> params = new ArrayList<>(10000);
        for (Long dataId : dataIds) {
            params.add(new Object[] {rootOrgId, dataId});
            if (params.size() == 10000) {
                DB.executeBatch(route, insertSql, params);
                params = new ArrayList<>(10000);
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, insertSql, params);
        }
        // Marks the root organization as having range data in the control cache, so cached lookups
        // match the inserted rows.
        Map<Long, Boolean> cacheMap = new HashMap<>(1);
        cacheMap.putIfAbsent(rootOrgId, Boolean.TRUE);
        BaseDataCtrlCache.updateIsHasBaseDataUseRangeBatch(entity, cacheMap);
    }
    
    /**
     * 更新指定组织注册表。
     * 
     * @param tableName 表名称
     * @param strategyDataMap 待处理的数据
     * @param currOrgId 当前根组织ID
     * @param rootOrgId 处理根组织ID
     */
    private void updateOrgUseRegData(String tableName, DBRoute route, Map<String, List<Long>> strategyDataMap,
        Long currOrgId, Long rootOrgId) {
        // The registration table is the entity alias plus usereg.
        String regTable = tableName + "usereg";
        String insertSql = " insert into " + regTable + "(FUseOrgID, FDataID, FCreateOrgID,"
            + " FAdminOrgID, FCtrlStrategy," + "FIsAssign, FAssignOrgID) values(?, ?, ?, ?, ?, ?, ?) ";
        // 批量插入参数
        List<Object[]> params = new ArrayList<>(10000);
        // 更新委派、归属组织列表
        List<Long> distributiveDataIds = new ArrayList<>(10);
        // 更新共享数据列表
        List<Long> shareDataIds = new ArrayList<>(10);
        // Strategies 1 to 4 go to the list whose existing registration rows become assigned; every
        // other strategy goes to the share list.
        for (Map.Entry<String, List<Long>> entry : strategyDataMap.entrySet()) {
            String strategy = entry.getKey();
            List<Long> dataIds = entry.getValue();
            boolean isFree = "2".equals(strategy) || "4".equals(strategy);
            boolean isGradually = "1".equals(strategy) || "3".equals(strategy);
            if (isFree || isGradually) {
                distributiveDataIds.addAll(dataIds);
            } else {
                shareDataIds.addAll(dataIds);
            }
            for (Long dataId : dataIds) {
                // Each new row registers the root organization as user, creator and administrator,
                // with not-assigned set to 0 and an assign organization of 0.
                params.add(new Object[] {rootOrgId, dataId, rootOrgId, rootOrgId, strategy, "0", 0L});
                if (params.size() >= 10000) {
                    DB.executeBatch(route, insertSql, params);
                    params = new ArrayList<>(10000);
                }
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, insertSql, params);
        }
        // 更新注册表数据
        if (!distributiveDataIds.isEmpty()) {
            // 更新分配使用组织的数据
            SqlBuilder builder = new SqlBuilder();
            // Rewrites the existing registration rows of currOrgId for strategies 1 to 4: it marks
            // them assigned and points the assign, create and admin organizations to the root.
            builder.append("update ", new Object[0]).append(regTable, new Object[0])
                .append(" set fisassign = '1'", new Object[0]).append(", fassignorgid = ?", new Object[] {rootOrgId})
                .append(", fcreateorgid = ?", new Object[] {rootOrgId}).append(", fadminorgid = ?", new Object[] {rootOrgId})
                .append("where", new Object[0]).appendIn("fdataid", distributiveDataIds.toArray())
                .append("and fuseorgid = ?", new Object[] {currOrgId});
            DB.execute(route, builder);
        }
        if (!shareDataIds.isEmpty()) {
            // 更新共享使用组织的数据
            SqlBuilder builder = new SqlBuilder();
            // The same rewrite for share strategies, except that the assigned flag keeps its
            // value.
            builder.append("update ", new Object[0]).append(regTable, new Object[0])
                .append("set fassignorgid = ?", new Object[] {rootOrgId})
                .append(", fcreateorgid = ?", new Object[] {rootOrgId}).append(", fadminorgid = ?", new Object[] {rootOrgId})
                .append("where", new Object[0]).appendIn("fdataid", shareDataIds.toArray())
                .append("and fuseorgid = ?", new Object[] {currOrgId});
            DB.execute(route, builder);
        }
    }
    
    /**
     * 更新单据创建组织及缓存
     * 
     * @param dt 实体数据
     * @param currOrgId 当前根组织ID
     * @param rootOrgId 处理根组织ID
     * @param dataIds 全部待处理数据
     */
    private void updateOrgProp(MainEntityType dt, Long currOrgId, Long rootOrgId, List<Long> dataIds) {
        // 更新数据的创建组织和原始创建组织
        SqlBuilder builder = new SqlBuilder();
        // Sets both the creating and the source creating organization of the moved rows to the
        // root.
        builder.append("update ", new Object[0]).append(dt.getAlias(), new Object[0])
            .append("set fcreateorgid = ?", new Object[] {rootOrgId}).append(",fsrccreateorgid = ?", new Object[] {rootOrgId})
            .append("where ", new Object[0]).appendIn("fid", dataIds.toArray());
        DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
        // 更新引用这些主数据的其它数据的原始创建组织
        builder = new SqlBuilder();
        // Also updates rows whose masterIdFieldName value is one of the moved ids. The row itself
        // is excluded, and only rows whose source creator is still currOrgId are changed.
        builder.append("update ", new Object[0]).append(dt.getAlias(), new Object[0])
            .append("set fsrccreateorgid = ?", new Object[] {rootOrgId}).append("where ", new Object[0])
            .appendIn(masterIdFieldName, dataIds.toArray())
            .append("and fid !=" + masterIdFieldName, new Object[0])
            .append("and fsrccreateorgid = ?", new Object[] {currOrgId});
        DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
        // 清除指定缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        // Clears the entity's data cache after the direct SQL updates, so later reads reflect the
        // new organizations.
        cacheManager.removeByDt();
    }
    
    /**
     * 获取特定的数据都被哪些组织使用
     * 
     * @param dataIds 数据多个数据ID
     * @return key: dataId values: use org ids
     */
    public Map<Long, Set<Long>> getDataOrgRelation(Collection<Long> dataIds) {
        // 数据预校验
        if (!this.preValidate(dataIds)) {
            // Returns an empty map, not null, when pre-validation fails.
            return Collections.emptyMap();
        }
        
        // --数据量判断-不超过500
        if (dataIds.size() > QUERY_MAX_SIZE) {
            throw new KDBizException(ResManager.loadKDString("单次查询的数据量不能超过500条。", "BaseDataOrgRelExtService_3",
                "bos-bd-business"));
        }
        // 根据id作为条件，在基础资料表进行条件搜索得到数据控制策略、id、数据索引、创建组织
        QFilter[] filters = {new QFilter("id", "in", dataIds), new QFilter("ctrlstrategy", "!=", "5")};
        Map<Integer, Long> index2IdMap = new HashMap<>(16);
        // Groups non-tree strategy-6 indexes by creating organization; these rows are never
        // recorded in the bitmaps, so they are resolved through the organization tree later.
        Map<Long, List<Integer>> cuShareOrg2DataMap = new HashMap<>(0);
        try (DataSet ds = ORM.create().queryDataSet(BaseDataOrgRelExtService.class.getName(), entity,
            "ctrlstrategy, id, bitindex, createorg", filters)) {
            for (Row row : ds) {
                Integer index = row.getInteger("bitindex");
                index2IdMap.put(index, row.getLong("id"));
                if (!isTreeType && "6".equals(row.getString("ctrlstrategy"))) {
                    cuShareOrg2DataMap.computeIfAbsent(row.getLong("createorg"), k -> new ArrayList<>(1)).add(index);
                }
            }
        }
        if (index2IdMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> dataOrgRelMap = new HashMap<>(16);
        try {
            // 01 先组装现有的关系：
            // 当前查询数据的bitmap
            RoaringBitmap currBit =
                RoaringBitmap.bitmapOf(index2IdMap.keySet().stream().mapToInt(v -> v).toArray());
            currBit.runOptimize();
            // --获取所有关系bitmap
            Map<Long, BaseDataUseRelBit> relBitMap = BaseDataUseRelQueryEngine.getCURelBitMapByEntity(entity);
            for (Map.Entry<Long, BaseDataUseRelBit> entry : relBitMap.entrySet()) {
                BaseDataUseRelBit value = entry.getValue();
                if (null != value && null != value.getBit()) {
                    Long useOrgId = entry.getKey();
                    RoaringBitmap bit = value.getBit();
                    // and mutates the returned bitmap in place to the intersection. For example,
                    // an organization bitmap {1, 4, 6} and a currBit of {4, 6, 9} give {4, 6}, so
                    // the ids at indexes 4 and 6 gain this organization.
                    bit.and(currBit);
                    // --加入dataOrgRelMap
                    for (Integer index : bit) {
                        Long dataId = index2IdMap.get(index);
                        if (null != dataId) {
                            dataOrgRelMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(useOrgId);
                        }
                    }
                }
            }
            // Returns straight from the bitmap results when no non-tree partial-share data was
            // found.
            if (cuShareOrg2DataMap.isEmpty()) {
                return dataOrgRelMap;
            }
        } catch (Exception e) {
            LOGGER.error("获取特定的数据都被哪些组织使用，单次调用时dataIds数据量不能大于500个方法发生异常", e);
            throw new KDBizException(ResManager.loadKDString("查询数据被哪些组织使用时放生异常，请联系管理员。",
                "BaseDataOrgRelExtService_4", "bos-bd-business"));
        }
        
        // Without a control view the sub-organizations cannot be resolved, so only the bitmap
        // results are returned.
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        if (null == view) {
            return dataOrgRelMap;
        }
        // Maps each creating organization to its sub-organizations under the control view.
        Map<Long, List<Long>> subOrgMap =
            getAllSubCuOrgMapping((Long)view.getPkValue(), new ArrayList<>(cuShareOrg2DataMap.keySet()));
        for (Map.Entry<Long, List<Integer>> entry : cuShareOrg2DataMap.entrySet()) {
            Long createOrgId = entry.getKey();
            List<Integer> indexes = entry.getValue();
            // 所有的子组织
            List<Long> orgIds = subOrgMap.get(createOrgId);
            for (Integer index : indexes) {
                Long dataId = index2IdMap.get(index);
                if (null == dataId) {
                    continue;
                }
                // -- 部分共享-记录创建组织和子组织数据关系
                dataOrgRelMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(createOrgId);
                if (!CollectionUtils.isEmpty(orgIds)) {
                    orgIds.forEach(o1 -> dataOrgRelMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(o1));
                }
            }
        }
        return dataOrgRelMap;
    }
}
