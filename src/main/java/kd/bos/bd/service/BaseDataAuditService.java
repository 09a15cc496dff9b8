/*
 * This service keeps the per-organization base data usage bitmaps in step with audit and unaudit.
 * Both handlers reject batches that mix entities and collect bit indexes per creating org in
 * buildNeedUpdateBitIndexes. Under the entity's lock and a new transaction, audit saves those
 * indexes into the relation bitmaps and unaudit clears them. When asynchronous recording is on,
 * each handler also publishes an add or delete message built from the OpDataContext filled during
 * collection. The auditOp field, set by each handler before collection, steers what collection
 * records and stays on the instance between calls.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

@SdkInternal
public class BaseDataAuditService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataAuditService.class);

    /**
     * 审核or反审核操作
     */
    private boolean auditOp;

    /**
     * 审核时：创建组织对应的当前组织ID更新位行索引列表、共享类型基础资料ID位行索引、共享&客户端基础资料ID位行索引列表
     * @param baseDataArr 审核的基础资料
     * @throws Exception 异常
     */
    public void baseDataAuditHandler(DynamicObject[] baseDataArr) throws Exception {
        if (baseDataArr == null || baseDataArr.length == 0) {
            return;
        }
        // Also initializes the base class with the entity, and throws if the array mixes entities.
        String entity = this.getBaseDataEntity(baseDataArr);
        if (StringUtils.isEmpty(entity)) {
            return;
        }
        this.setAuditOp(true);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        OpDataContext context = new OpDataContext();
        // 是否异步记录到缓存表
        boolean asyncRecord = this.asyncRecord();
        // Indexes are gathered before the lock is taken, so only the write and the publish run
        // inside the locked section.
        Map<Long, List<Integer>> rel = this.buildNeedUpdateBitIndexes(baseDataArr, context, asyncRecord, viewId);
        // The key is per entity, so an audit and an unaudit of the same entity cannot interleave
        // their bitmap writes.
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        try {
            // requiresNew gives a transaction separate from any outer one. markRollback in the
            // catch rolls back this transaction's writes when saving or publishing fails.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 保存位图关系表
                    this.saveOrUpdateRelBit(rel, entity);
                    if (asyncRecord) {
                        // 保存到缓存表
                        BaseDataSolidifyMessageDTO messageDto = this.createAddMessageDto(context, true, viewId);
                        this.publish(messageDto);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.error("审核失败.", e);
                    String msg = ResManager.loadKDString("数据审核失败，请联系管理员。", "BaseDataAuditService_0", "bos-bd-business");
                    // The original exception is kept as the cause, while the user sees only a
                    // generic message.
                    throw new KDBizException(e, new ErrorCode("", msg));
                }
            }
        } finally {
            // Released in finally, so a failed save or publish never leaves the entity locked.
            lock.unlock();
        }
    }

    /**
     * 反审核时：创建组织对应的其他组织关联的位图索引列表、更新位行索引列表
     * @param baseDataArr 反审核的基础资料
     * @throws Exception 异常
     */
    public void baseDataUnAuditHandler(DynamicObject[] baseDataArr) throws Exception {
        if (baseDataArr == null || baseDataArr.length == 0) {
            return;
        }
        String entity = this.getBaseDataEntity(baseDataArr);
        if (StringUtils.isEmpty(entity)) {
            return;
        }
        // 是否异步记录到缓存表
        boolean asyncRecord = this.asyncRecord();
        this.setAuditOp(false);
        OpDataContext context = new OpDataContext();
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        Map<Long, List<Integer>> rel = this.buildNeedUpdateBitIndexes(baseDataArr, context, asyncRecord, viewId);
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        try {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // Unlike audit, an empty index map skips the update, since there is nothing to
                    // clear.
                    if (!CollectionUtils.isEmpty(rel)) {
                        // 更新位图关系表
                        this.updateRelBit(entity, rel);
                    }
                    if (asyncRecord) {
                        // 移除缓存表
                        BaseDataSolidifyMessageDTO messageDto = this.createDelMessageDto(context, viewId);
                        this.publish(messageDto);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.error("反审核失败.", e);
                    String msg = ResManager.loadKDString("数据反审核失败，请联系管理员。", "BaseDataAuditService_1", "bos-bd-business");
                    throw new KDBizException(e, new ErrorCode("", msg));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 组装需要更新到位图表中的位图索引集合
     * @param baseDataArr 基础资料对象
     * @param context 操作上下文
     * @param asyncRecord 是否异步记录到缓存层
     * @param viewId 视图ID
     * @return 需要更新的位图索引行Map
     */
    private Map<Long, List<Integer>> buildNeedUpdateBitIndexes(DynamicObject[] baseDataArr, OpDataContext context, boolean asyncRecord, Long viewId) {
        Map<Long, List<Integer>> rel = new HashMap<>(baseDataArr.length);
        Map<Long, List<Integer>> shareTypeBdMap = new HashMap<>(16);
        for (DynamicObject data : baseDataArr) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long createOrgId = getLongPropertyFromDynamicObject(data, "createorg");
            boolean needWriteBitRel = this.needWriteBitRel(ctrlStrategy);
            int bitIndex = data.getInt("bitindex");
            // 控制策略为6的资料单独按共享类型处理
            if ("6".equals(ctrlStrategy) && needWriteBitRel) {
                shareTypeBdMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
            boolean isFree = "2".equals(ctrlStrategy) || "4".equals(ctrlStrategy);
            boolean isAssign = "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
            boolean isPrivate = "7".equals(ctrlStrategy);
            // True for strategies "1" to "4" and "7"; it only feeds the asynchronous current-org
            // list.
            boolean recordCurrentOrg = isFree || isAssign || isPrivate;
            if (this.isAuditOp()) {
                // 非共享类型并且需要记录
                if (!"5".equals(ctrlStrategy)  && needWriteBitRel) {
                    rel.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }
                if (asyncRecord && recordCurrentOrg) {
                    context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }
            }
            // The share lists are filled on both operations, so the delete message can name them
            // as well as the add message.
            if (asyncRecord) {
                if ("5".equals(ctrlStrategy)) {
                    context.shareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }  else if ("6".equals(ctrlStrategy)) {
                    context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }
            }
        }
        // On unaudit the loop never adds to rel, so whatever the unaudit update clears comes only
        // from this step.
        this.handleShareTypeBaseData(rel, shareTypeBdMap, viewId);
        return rel;
    }

    /**
     * 更新位图关系表，清除位图数据
     * @param entity 基础资料实体编码
     * @param rel 组织ID对应的需要移除的位图索引列表
     * @throws Exception 异常
     */
    private void updateRelBit(String entity, Map<Long, List<Integer>> rel) throws Exception {
        Map<Long, int[]> orgToBitIndexMap = this.convertListToArr(rel);
        // Current bitmaps are loaded only for the orgs in rel; an org with no stored row is
        // skipped, not created.
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(), entity);
        List<BaseDataUseRelBit> needUpdateList = new ArrayList<>(10);
        for (Map.Entry<Long, int[]> entry : orgToBitIndexMap.entrySet()) {
            BaseDataUseRelBit useRelBit = dataUseRelBitMap.get(entry.getKey());
            if (null != useRelBit) {
                RoaringBitmap bit = useRelBit.getBit();
                if (null == bit) {
                    continue;
                }
                // andNot clears the given indexes from the stored bitmap in place, and runOptimize
                // compresses runs before the bitmap is written. For example, stored {1, 3, 8}
                // minus [3, 8] leaves {1}.
                RoaringBitmap removeBit = RoaringBitmap.bitmapOf(entry.getValue());
                removeBit.runOptimize();
                bit.andNot(removeBit);
                bit.runOptimize();
                needUpdateList.add(useRelBit);
            }
        }
        if (!CollectionUtils.isEmpty(needUpdateList)) {
            // 更新位图表
            BaseDataUseRelUpdateEngine.update(needUpdateList, entity);
        }
    }

    /**
     * Map<Long, List<Integer>> 转换
     * @param rel HashMap(rel)
     * @return Map<Long, int[]>
     */
    private Map<Long, int[]> convertListToArr(Map<Long, List<Integer>> rel) {
        Map<Long, int[]> result = new HashMap<>(rel.size());
        for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
            List<Integer> bitIndexes = entry.getValue();
            // Unboxes each Integer into the primitive array that RoaringBitmap.bitmapOf takes.
            int[] arr = new int[bitIndexes.size()];
            for (int i = 0; i < bitIndexes.size(); i++) {
                arr[i] = bitIndexes.get(i);
            }
            result.put(entry.getKey(), arr);
        }
        return result;
    }

    /**
     * 获取基础资料实体
     * @param baseDataArr 基础资料
     * @return 实体编码
     */
    private String getBaseDataEntity(DynamicObject[] baseDataArr) {
        String entityId = null;
        for (DynamicObject data : baseDataArr) {
            String dataEntity = data.getDataEntityType().getName();
            if (entityId == null) {
                entityId = dataEntity;
            } else if (!entityId.equalsIgnoreCase(dataEntity)) {
                throw new KDBizException("DATA ENTITY ARE NOT THE SAME.");
            }
        }
        // The public handlers pass only non-empty arrays, so entityId here is the first record's
        // entity.
        super.init(entityId);
        return entityId;
    }

    private boolean isAuditOp() {
        return auditOp;
    }

    private void setAuditOp(boolean auditOp) {
        this.auditOp = auditOp;
    }
}
