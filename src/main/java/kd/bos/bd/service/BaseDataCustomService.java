package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料个性化服务(新模型)
 */
@SdkInternal
public class BaseDataCustomService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataCustomService.class);

    private static final String PARENT = "parent";

    private static final String CREATE_ORG = "createorg";

    private static final String BIT_INDEX = "bitindex";

    public BaseDataCustomService() {
    }

    public BaseDataCustomService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
    }

    /**
     * 新模型下自由分配策略的个性化：复制原数据为使用组织的个性化数据，并更新使用组织的位图
     * (原数据的位从使用组织中去掉，个性化数据的位加入使用组织)
     *
     * @param useOrgId 使用组织
     * @param dataIds  原数据id，调用方已完成互斥与校验
     * @param service  基础资料控制插件，可为空
     */
    public void executeIndividualizeOnFreeStrategy(Long useOrgId, List<Long> dataIds, IBaseDataCtrlPlugin service) {
        if (null == useOrgId || CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<DynamicObject[]> individualizeData = saveIndividualizeData(useOrgId, dataIds, service);
                updateUseRelOnIndividualize(useOrgId, individualizeData);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("个性化失败.", e);
                String msg = ResManager.loadKDString("个性化数据失败，请联系管理员。", "BaseDataCustomService_0", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 复制原数据生成使用组织的个性化数据并保存(新、旧模型通用)。
     * 树形资料按层级先上级后下级保存，个性化数据的上级取使用组织中该上级的个性化数据(没有则保持原上级)。
     * 新模型下补充 sourcedata、bitindex、srcindex。
     *
     * @param useOrgId    使用组织
     * @param originalIds 原数据id
     * @param plugin      基础资料控制插件，可为空
     * @return [原数据, 保存后的个性化数据]
     */
    List<DynamicObject[]> saveIndividualizeData(Long useOrgId, List<Long> originalIds, IBaseDataCtrlPlugin plugin) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] loaded = BusinessDataServiceHelper.load(originalIds.toArray(), entityType);
        Map<Long, DynamicObject> originalMap = new LinkedHashMap<>(loaded.length);
        for (DynamicObject original : loaded) {
            originalMap.put(getLongDataFromDynamicObject(original), original);
        }
        List<DynamicObject[]> result = new ArrayList<>(originalMap.size());
        if (originalMap.isEmpty()) {
            return result;
        }
        DynamicObject useOrg = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", useOrgId)});
        boolean isNewModel = BaseDataCommonService.isNewModel(entity);
        boolean isTree = isTreeTypeBaseData(entity);
        // 树形资料：原数据 -> 上级，上级 -> 主数据，使用组织中主数据 -> 个性化数据
        Map<Long, Long> child2ParentMap = new HashMap<>(originalMap.size());
        Map<Long, Long> parent2MasterMap = new HashMap<>(16);
        Map<Long, Long> orgDataByMaster = new HashMap<>(16);
        if (isTree) {
            originalMap.forEach((id, original) -> {
                Long parentId = getLongPropertyFromDynamicObject(original, PARENT);
                if (0L != parentId) {
                    child2ParentMap.put(id, parentId);
                }
            });
            parent2MasterMap.putAll(getMasterIdMap(new HashSet<>(child2ParentMap.values())));
            orgDataByMaster.putAll(getOrgCustomDataByMaster(useOrgId, parent2MasterMap.values()));
        }
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (List<Long> level : splitByLevel(originalMap.keySet(), child2ParentMap)) {
            Map<Long, DynamicObject> individualizeMap = new LinkedHashMap<>(level.size());
            Map<Long, Long> data2CreateOrgMap = new HashMap<>(level.size());
            Map<Long, Long> master2OriginalMap = new HashMap<>(level.size());
            for (Long originalId : level) {
                DynamicObject original = originalMap.get(originalId);
                DynamicObject copy = copyData(original, cloneUtils, useOrgId, useOrg);
                Long parentId = child2ParentMap.get(originalId);
                Long orgParentId = null == parentId ? null : orgDataByMaster.get(parent2MasterMap.get(parentId));
                if (null != orgParentId) {
                    copy.set(PARENT, orgParentId);
                }
                if (isNewModel) {
                    copy.set("sourcedata", originalId);
                    copy.set(BIT_INDEX, 0);
                }
                individualizeMap.put(originalId, copy);
                data2CreateOrgMap.put(originalId, getLongPropertyFromDynamicObject(original, CREATE_ORG));
                master2OriginalMap.put(getLongPropertyFromDynamicObject(original, masterIdPropName), originalId);
            }
            DynamicObject[] copies = individualizeMap.values().toArray(new DynamicObject[0]);
            if (isNewModel) {
                // 分配新的位图索引，来源索引为原数据的索引
                generateBaseDataBitIndexAndSourceId(copies, entity);
                individualizeMap.forEach((id, copy) -> copy.set("srcindex", originalMap.get(id).getInt(BIT_INDEX)));
            }
            if (null != plugin) {
                plugin.beforeSaveIndividualizeData(entity, data2CreateOrgMap, useOrgId, individualizeMap);
            }
            Object[] saved = SaveServiceHelper.save(copies);
            if (null != plugin) {
                plugin.afterSaveIndividualizeData(entity, data2CreateOrgMap, useOrgId, individualizeMap);
            }
            for (Object obj : saved) {
                DynamicObject newData = (DynamicObject) obj;
                Long masterId = getLongPropertyFromDynamicObject(newData, masterIdPropName);
                Long originalId = master2OriginalMap.get(masterId);
                if (null != originalId) {
                    result.add(new DynamicObject[]{originalMap.get(originalId), newData});
                    orgDataByMaster.put(masterId, getLongDataFromDynamicObject(newData));
                }
            }
        }
        handleModify(plugin, result);
        return result;
    }

    private DynamicObject copyData(DynamicObject original, CloneUtils cloneUtils, Long useOrgId, DynamicObject useOrg) {
        DynamicObject clone = (DynamicObject) cloneUtils.clone(original);
        // id清空
        clone.set("id", null);
        // 创建者为当前使用组织
        clone.set(CREATE_ORG, useOrgId);
        if (BaseDataCommonService.isPropertyExists(clone, "org")) {
            clone.set("org", useOrgId);
        }
        // 主资料Id
        clone.set(masterIdPropName, getLongPropertyFromDynamicObject(original, masterIdPropName));
        // 清空快照信息
        for (String property : new String[]{BIT_INDEX, "sourcedata", "srcindex"}) {
            if (BaseDataCommonService.isPropertyExists(clone, property)) {
                clone.set(property, null);
            }
        }
        if (BaseDataCommonService.isPropertyExists(clone, "srccreateorg")) {
            clone.set("srccreateorg", original.get(CREATE_ORG));
        }
        if (BaseDataCommonService.isPropertyExists(clone, "useorg")) {
            clone.set("useorg", useOrg);
        }
        return clone;
    }

    private void handleModify(IBaseDataCtrlPlugin plugin, List<DynamicObject[]> individualizeData) {
        if (null == plugin) {
            return;
        }
        try {
            for (DynamicObject[] data : individualizeData) {
                plugin.handleModify(data[1]);
            }
        } catch (Exception e) {
            LOGGER.error("批量个性化业务处理异常...", e);
        }
    }

    /**
     * 新模型：个性化后更新使用组织的位图，去掉原数据的位，加入个性化数据的位，需要时发送固化消息
     *
     * @param useOrgId          使用组织
     * @param individualizeData [原数据, 个性化数据]
     */
    void updateUseRelOnIndividualize(Long useOrgId, List<DynamicObject[]> individualizeData) throws Exception {
        if (CollectionUtils.isEmpty(individualizeData)) {
            return;
        }
        Set<Integer> removeIndexes = new HashSet<>(individualizeData.size());
        Set<Integer> addIndexes = new HashSet<>(individualizeData.size());
        for (DynamicObject[] data : individualizeData) {
            removeIndexes.add(data[0].getInt(BIT_INDEX));
            addIndexes.add(data[1].getInt(BIT_INDEX));
        }
        removeIndexes.remove(0);
        addIndexes.remove(0);
        RoaringBitmap removeBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(removeIndexes));
        removeBit.runOptimize();
        RoaringBitmap addBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(addIndexes));
        addBit.runOptimize();
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(
                Collections.singletonList(useOrgId), entity);
        BaseDataUseRelBit useRelBit = useRelBitMap.get(useOrgId);
        if (null == useRelBit) {
            useRelBit = new BaseDataUseRelBit();
            useRelBit.setOrgId(useOrgId);
            useRelBit.setBit(addBit.clone());
            BaseDataUseRelUpdateEngine.insert(Collections.singletonList(useRelBit), entity);
        } else {
            RoaringBitmap bit = useRelBit.getBit();
            bit.andNot(removeBit);
            bit.or(addBit);
            bit.runOptimize();
            BaseDataUseRelUpdateEngine.update(Collections.singletonList(useRelBit), entity);
        }
        if (asyncRecord()) {
            BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(1);
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, useOrgId);
            if (!removeBit.isEmpty()) {
                message.add(createDelSolidifyMessage(removeBit));
            }
            if (!addBit.isEmpty()) {
                message.add(createAddSolidifyMessage(addBit));
            }
            messageDto.add(message);
            publish(messageDto);
        }
    }

    /**
     * 数据id -> 主数据id
     */
    Map<Long, Long> getMasterIdMap(Collection<Long> dataIds) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return new HashMap<>(0);
        }
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id, " + masterIdPropName, filters);
        Map<Long, Long> result = new HashMap<>(collection.size());
        for (DynamicObject data : collection) {
            result.put(data.getLong("id"), data.getLong(masterIdPropName));
        }
        return result;
    }

    /**
     * 组织中已有的个性化数据：主数据id -> 个性化数据id
     */
    Map<Long, Long> getOrgCustomDataByMaster(Long orgId, Collection<Long> masterIds) {
        if (CollectionUtils.isEmpty(masterIds)) {
            return new HashMap<>(0);
        }
        QFilter[] filters = {
                new QFilter(CREATE_ORG, "=", orgId),
                new QFilter(masterIdPropName, "in", new HashSet<>(masterIds)),
                QFilter.sqlExpress("id", "!=", masterIdFieldName)
        };
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id, " + masterIdPropName, filters);
        Map<Long, Long> result = new HashMap<>(collection.size());
        for (DynamicObject data : collection) {
            result.put(data.getLong(masterIdPropName), data.getLong("id"));
        }
        return result;
    }

    /**
     * 按树的层级拆分数据，上级在前；上级不在数据中的为第一层
     *
     * @param ids           数据id
     * @param child2Parent  数据 -> 上级
     * @return 每层的数据id
     */
    static List<List<Long>> splitByLevel(Collection<Long> ids, Map<Long, Long> child2Parent) {
        Set<Long> idSet = new LinkedHashSet<>(ids);
        List<List<Long>> levels = new ArrayList<>(4);
        for (Long id : idSet) {
            int level = 0;
            Set<Long> path = new HashSet<>(8);
            path.add(id);
            Long parentId = child2Parent.get(id);
            while (null != parentId && idSet.contains(parentId) && path.add(parentId)) {
                level++;
                parentId = child2Parent.get(parentId);
            }
            while (levels.size() <= level) {
                levels.add(new ArrayList<>(16));
            }
            levels.get(level).add(id);
        }
        return levels;
    }
}
