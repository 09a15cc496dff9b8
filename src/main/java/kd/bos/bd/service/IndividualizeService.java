/*
 * Copies base-data records into separate per-organization versions for a using organization. Two
 * routes exist. The public individualize validates, clones each record with copyData, pairs old
 * and new records for BaseDataServiceHelper.batchHandleModify, then passes the ids that saved
 * without error to CtsyIndividualizeService. executeIndividualizeOnFreeStrategy takes a mutex per
 * record, validates, and works through the ids in batches. Each batch either goes to
 * BaseDataCustomService when the entity uses the new model, or has its clones saved here and rows
 * written to the _U, Usereg and exc tables inside one transaction handle. The constructor fixes
 * the entityId, masterIdPropName, isNewModel and validator that every route reads.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.ctsy.service.CtsyIndividualizeService;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.utils.BaseDataMutexUtils;
import kd.bos.bd.validator.BaseDataIndividualizeValidator;
import kd.bos.bd.validator.FreeStrategyIndividualizeValidator;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.validate.DataMutexResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang.StringUtils;

@SdkInternal
public class IndividualizeService {

    /**
     * Used only to log failures in batchExecuteIndividualize and generateIndividualizeData.
     */
    private static final Log LOGGER = LogFactory.getLog(IndividualizeService.class);
    private final String entityId;
    private final String masterIdPropName;
    /**
     * Computed once in the constructor; batchExecuteIndividualize reads it to choose delegation or
     * the direct table updates.
     */
    private boolean isNewModel;
    /**
     * Used only by the public individualize; the free-strategy path and the no-rights path each
     * build their own validator.
     */
    private BaseDataIndividualizeValidator validator;
    /**
     * Written on each clone together with "createorg", so both property forms point at the using
     * org.
     */
    private static final String CREATE_ORG_ID = "createOrg_id";
    private static final String ORG_ID = "org_id";

    public IndividualizeService(String entityId) {
        this.entityId = entityId;
        isNewModel = BaseDataCommonService.isNewModel(entityId);
        this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        validator = new BaseDataIndividualizeValidator(entityId, masterIdPropName);
    }

    /**
     * 个性化
     *
     * @param useOrgId
     * @param appId
     * @param dataIds
     * @return
     */
    public BaseDataResponse individualize(Long useOrgId, String appId, Set<Long> dataIds) {
        // A failed validation returns the validator's own response, and nothing is loaded or
        // saved.
        BaseDataResponse response = validator.validateIndividualize(useOrgId, appId, dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        // Errors are keyed by data id and their messages joined with newlines; for example, two
        // failing records give "msgA\nmsgB".
        Map<Long, String> errorMap = this.individualize(useOrgId, dataIds);
        if (CollectionUtils.isEmpty(errorMap)) {
            return new BaseDataResponse(true, "");
        } else {
            return new BaseDataResponse(false, String.join("\n", errorMap.values()));
        }
    }

    /**
     * 个性化：不验证个性化权限(基础资料移动校验)
     *
     * @param useOrgId
     * @param dataIds
     * @param entityId 个性化之后的实体Id
     */
    protected BaseDataResponse individualizeNotVerifyingRights(Long useOrgId, Set<Long> dataIds, String entityId) {
        // This parameter shadows the field. The validator below uses the entity id passed in, but
        // the individualize call further down still works on this instance's entityId field.
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        // 个性化，不验证权限
        BaseDataIndividualizeValidator validator = new BaseDataIndividualizeValidator(entityId,
                masterIdPropName) {
            // Returning true bypasses the operation-permission check, which is why an empty appId
            // is acceptable below.
            @Override
            protected boolean hasOpPerm(Long useOrgId, String appId) {
                return true;
            }
        };
        BaseDataResponse response = validator.validateIndividualize(useOrgId, "", dataIds);
        if (response.isSuccess()) {
            Map<Long, String> errorMap = this.individualize(useOrgId, dataIds);
            if (CollectionUtils.isEmpty(errorMap)) {
                return new BaseDataResponse(true, "");
            } else {
                return new BaseDataResponse(false, String.join("\n", errorMap.values()));
            }
        }
        return response;
    }

    /**
     * Returns the map from batchHandleModify, which may be null; the null check below allows for
     * that.
     */
    Map<Long, String> individualize(Long useOrgId, Set<Long> dataIds) {
        // 批量查询需要个性化的基础资料数据
        DynamicObject[] doc = BusinessDataServiceHelper.load(dataIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));
        List<DynamicObject[]> dataList = new ArrayList<>(doc.length);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (DynamicObject oldObj : doc) {
            DynamicObject newObj = copyData(oldObj, cloneUtils, useOrgId);
            // This runs after copyData, so the clone was taken before the original's useorg
            // changed and does not receive this value.
            oldObj.set("useorg", useOrgId);
            // 0为旧数据，1为新数据，批量个性化保存
            DynamicObject[] objects = {oldObj, newObj};
            dataList.add(objects);
        }
        Map<Long, String> errorMap = BaseDataServiceHelper.batchHandleModify(entityId, useOrgId, dataList);
        // Example: dataIds {1,2,3} with errorMap {2:"…"} leaves {1,3}. Only those ids reach
        // CtsyIndividualizeService.
        Set<Long> distributeDataIds = new HashSet<>(dataIds);
        if (null != errorMap && !CollectionUtils.isEmpty(errorMap.keySet())) {
            distributeDataIds.removeAll(errorMap.keySet());
        }
        // 分配资料需要注意
        if (!CollectionUtils.isEmpty(distributeDataIds)) {
            new CtsyIndividualizeService(entityId, useOrgId).ctsyIndividualize(distributeDataIds);
        }
        return errorMap;
    }

    /**
     * 复制基础资料数据去保存
     *
     * @param originalData
     * @param cloneUtils
     * @param useOrgId
     * @return
     */
    private DynamicObject copyData(DynamicObject originalData, CloneUtils cloneUtils, Long useOrgId) {
        DynamicObject clone = (DynamicObject) cloneUtils.clone(originalData);
        //id清空
        clone.set("id", null);
        // 创建者为当前使用组织
        clone.set("createorg", useOrgId);
        clone.set(CREATE_ORG_ID, useOrgId);
        clone.set(ORG_ID, useOrgId);
        // 主资料Id
        clone.set(masterIdPropName, originalData.getLong(masterIdPropName));
        // 清空一些特殊字段
        // 清空快照信息
        clone.set("bitindex", null);
        clone.set("sourcedata", null);
        clone.set("srcindex", null);
        return clone;
    }

    /**
     * 执行个性化
     * @param useOrgId
     * @param dataIds
     */
    public Map<Long, String> executeIndividualizeOnFreeStrategy(Long useOrgId, String appId, Set<Long> dataIds, IBaseDataCtrlPlugin service) {
        // Collects a message per failed data id from three sources: mutex failures, per-record
        // validation failures, and an overall validation failure.
        Map<Long, String> individualizeFailMap = new HashMap<>(16);
        Set<String> mutexes = new HashSet<>(dataIds.size());
        // Each mutex key is "dataId_useOrgId"; for example, record 1001 with org 7 gives "1001_7".
        dataIds.forEach(v -> mutexes.add(String.format("%s_%s", v, useOrgId)));
        // Snapshot taken before dataIds is changed below. The caller's set loses failed ids, but
        // the log in finally still receives the full requested list.
        List<Long> copy = new ArrayList<>(dataIds);
        try {
            // 校验互斥
            List<DataMutexResult> dataMutexResults = BaseDataMutexUtils.batchRequireAndReturnFailMutex(entityId, "individuation", mutexes);
            for (DataMutexResult mutexResult : dataMutexResults) {
                String mutex = mutexResult.getId();
                // Removing the key keeps the finally block from releasing a lock this call never
                // held. The data id is the text before "_", so "1001_7" gives 1001.
                mutexes.remove(mutex);
                Long dataId = Long.valueOf(StringUtils.substringBefore(mutex,"_"));
                dataIds.remove(dataId);
                individualizeFailMap.put(dataId, mutexResult.getMessage());
            }
            // 个性化校验
            FreeStrategyIndividualizeValidator validator = new FreeStrategyIndividualizeValidator(entityId, masterIdPropName);
            BaseDataResponse response = validator.validateIndividualize(useOrgId, appId, dataIds);
            // Per-record validator failures are merged first. An overall failure then overwrites
            // the entries for every id still remaining.
            individualizeFailMap.putAll(validator.getIndividualizeFailMap());
            if (!response.isSuccess()) {
                dataIds.forEach(v -> individualizeFailMap.put(v, response.getErrorMsg()));
                return individualizeFailMap;
            }
            // Every id may already have been removed by mutex failures or validation, which leaves
            // nothing to process.
            if (CollectionUtils.isEmpty(dataIds)) {
                return individualizeFailMap;
            }
            // Falls back to the entity's registered plugin when the caller supplies none; the
            // result may still be null, and later code checks for that.
            if (null == service) {
                service = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
            }
            CloneUtils cloneUtils = new CloneUtils(true, true);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
            // 批量处理
            Integer batchSize = Integer.getInteger("bd_individualize_batch_size", 10_000);
            List<Long> originalIds = new ArrayList<>(batchSize);
            for (Long dataId : dataIds) {
                originalIds.add(dataId);
                // 到达一批次数量，则执行
                if (originalIds.size() >= batchSize) {
                    batchExecuteIndividualize(useOrgId, originalIds, entityType, cloneUtils, service);
                    // The same list is reused for the next batch, so it is emptied right after
                    // each call.
                    originalIds.clear();
                }
            }
            // 处理剩余的
            if (!originalIds.isEmpty()) {
                batchExecuteIndividualize(useOrgId, originalIds, entityType, cloneUtils, service);
            }
            return individualizeFailMap;
        } finally {
            // Runs on every exit, including exceptions. It releases only the mutexes still held
            // and logs against the full original id list.
            BaseDataMutexUtils.batchRelease(entityId, mutexes, "individuation");
            BDCtrlLogHelper.saveIndividualizeLog(entityId, copy, useOrgId, individualizeFailMap);
        }
    }

    /**
     * 批量执行个性化
     * @param useOrgId
     * @param dataIds dataIds不会为空
     */
    private void batchExecuteIndividualize(Long useOrgId, List<Long> dataIds, MainEntityType entityType, CloneUtils cloneUtils, IBaseDataCtrlPlugin service) {
        // 新模型生成关系走原生方法
        if (isNewModel) {
            // The new model does its own save and relationship writes, so none of the tables below
            // are touched on this path.
            new BaseDataCustomService(entityId).executeIndividualizeOnFreeStrategy(useOrgId, dataIds, service);
            return;
        }
        // The clones are saved here, before the transaction handle below is opened.
        List<long[]> individualizeInfos = this.generateIndividualizeData(useOrgId, dataIds, entityType, cloneUtils, service);
        // The entity's table alias is the base name for the three relationship tables, each formed
        // by adding a suffix.
        String tableName = entityType.getAlias();
        DBRoute route = DBRoute.of(entityType.getDBRouteKey());
        // 开启事务
        try (TXHandle tx = TX.required()) {
            try{
                // 子表数据 行使用关系表X
                updateOrgUseRangData(tableName, route, useOrgId, dataIds, individualizeInfos);
                // 使用组织关系表N
                updateOrgUseRegData(tableName, route, useOrgId, individualizeInfos);
                // 个性化异常表Y
                updateUseExcData(tableName, route, useOrgId, individualizeInfos);
            } catch (Throwable e) {
                // Any failure in the three table updates marks the handle for rollback and is
                // rethrown, so the caller's finally still logs and releases the locks.
                tx.markRollback();
                LOGGER.error("个性化保存使用关系信息失败...", e);
                throw e;
            }
        }
    }

    /**
     * 参照原业务逻辑复制基础资料生成新数据，然后批量保存，保存之后并刷新找到相关信息供后面批量使用
     * @param useOrgId
     * @param dataIds dataIds不为空
     * @param service
     * @return
     */
    private List<long[]> generateIndividualizeData(Long useOrgId, List<Long> dataIds, MainEntityType entityType, CloneUtils cloneUtils, IBaseDataCtrlPlugin service) {
        // Filled by the overload with original pk → clone; these clones are what gets saved.
        Map<Long, DynamicObject> individualizeMap = new HashMap<>(dataIds.size());
        // 数据id映射：主数据id为key，[当前数据id(作为原始id)，createorgid，新数据id(作为新id)] 为value
        Map<Long, long[]> individualizeDataInfoMap = generateIndividualizeData(useOrgId, dataIds, entityType, cloneUtils, individualizeMap);
        // 映射 当前数据id映射当前数据的创建组织
        Map<Long, Long> data2CreateOrgMap = new HashMap<>(dataIds.size());
        // Slot 0 is the original pk and slot 1 its create org, giving plugins an
        // original→create-org lookup.
        individualizeDataInfoMap.values().forEach(v -> data2CreateOrgMap.put(v[0], v[1]));
        if (service != null) {
            // The plugin sees the unsaved clones and can change them before the save.
            service.beforeSaveIndividualizeData(entityId, data2CreateOrgMap, useOrgId, individualizeMap);
        }
        // The saved objects are read below to obtain the new primary keys.
        Object[] individualizeArr = SaveServiceHelper.save(individualizeMap.values().toArray(new DynamicObject[0]));
        if (null != service) {
            service.afterSaveIndividualizeData(entityId, data2CreateOrgMap, useOrgId, individualizeMap);
        }
        List<long[]> dataList = new ArrayList<>(dataIds.size());
        for (Object individualize : individualizeArr) {
            // A saved object is matched back by its master id, because the info map is keyed that
            // way. Objects with no entry are skipped.
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject((DynamicObject) individualize, masterIdPropName);
            // 虽然 individualize对象里面主数据id，但是真正的基础资料数据id 使用原始的数据的ID处理逻辑即可
            long[] data = individualizeDataInfoMap.remove(masterId);
            if (null != data) {
                // (当前数据id(作为原始id)，createorgid, 新数据id(作为新id))
                data[2] = (Long) ((DynamicObject) individualize).getPkValue();
                dataList.add(data);
            }
        }
        // handleModify exceptions are logged and not rethrown, so the batch still goes on to the
        // relationship-table writes.
        try {
            IBaseDataCtrlPlugin plugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
            if (null != plugin) {
                for (DynamicObject newDataInfo : individualizeMap.values()) {
                    plugin.handleModify(newDataInfo);
                }
            }
        } catch (Exception e) {
            LOGGER.error("批量个性化业务处理异常...", e);
        }
        return dataList;
    }


    /**
     * 生成个性化的之后的基础资料数据
     * @param useOrgId
     * @param dataIds 资料的id
     * @param entityType 实体类型
     * @param cloneUtils 数据克隆器
     * @param individualizeMap 原始数据id和新数据映射
     * @return 主数据id为key，[当前数据id，createorgid,新数据id] 为value，后续将会根据
     * 主数据找到原始数据，再找到创建组织，再设置新数据id
     */
    private Map<Long, long[]> generateIndividualizeData(Long useOrgId, List<Long> dataIds, MainEntityType entityType, CloneUtils cloneUtils, Map<Long, DynamicObject> individualizeMap) {
        // 查询使用组织，最后复制
        DynamicObject useOrg = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", useOrgId)});
        DynamicObject[] originals = BusinessDataServiceHelper.load(dataIds.toArray(), entityType);
        // 映射
        Map<Long, long[]> individualizeDataInfoMap = new HashMap<>(dataIds.size());
        for (int i = 0; i < originals.length; i++) {
            DynamicObject original = originals[i];
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(original, "createorg");
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(original, masterIdPropName);
            long originalPk = (Long) original.getPkValue();
            //(当前数据id(作为原始id)，createorgid, 新数据id(作为新id))
            individualizeDataInfoMap.put(masterId, new long[]{originalPk, createOrgId, 0L});
            DynamicObject clone = copyData(original, cloneUtils, useOrgId);
            // copyData overwrote createorg with the using org, so the original create org is kept
            // here.
            clone.set("srccreateorg", original.get("createorg"));
            clone.set("useorg", useOrg);
            individualizeMap.put(originalPk, clone);
            // Drops the array's reference to each loaded original once its clone exists.
            originals[i] = null;
        }
        return individualizeDataInfoMap;
    }

    /**
     * 更新基础资料其他组织使用范围表
     * @param tableName 基础资料表名
     * @param route 数据源
     * @param useOrgId 使用组织id
     * @param originals 原来的数据的id们
     * @param individualizeInfos 生成新基础资料的信息
     */
    private void updateOrgUseRangData(String tableName, DBRoute route, Long useOrgId, Collection<Long> originals, List<long[]> individualizeInfos) {
        // With no saved records there is nothing to insert, and the delete is skipped too.
        if (individualizeInfos.isEmpty()) {
            return;
        }
        String rangTable = tableName + "_U";
        // 删除数据
        SqlBuilder builder = new SqlBuilder();
        // Deletes this org's range rows for the original ids, then inserts one row per new id. The
        // org is left referencing only the new records.
        builder.append("delete from", new Object[0])
                .append(rangTable, new Object[0])
                .append("where fuseorgid = ?", new Object[]{useOrgId})
                .append("and", new Object[0])
                .appendIn("fdataid", originals.toArray());
        DB.execute(route, builder);
        // 插入数据，并且只留下这个使用组织数据了
        String insertSql = " insert into " + rangTable + "(FUseOrgID, FDataID) values(?, ?)";
        List<Object[]> params = new ArrayList<>(individualizeInfos.size());
        for (long[] individualize : individualizeInfos) {
            params.add(new Object[]{useOrgId, individualize[2]});
        }
        DB.executeBatch(route, insertSql, params);
    }

    /**
     * 更新使用组织关系表
     * @param tableName 基础资料对应表名
     * @param route 数据源
     * @param useOrgId 使用组织id
     * @param individualizeInfos 新数据
     */
    private void updateOrgUseRegData(String tableName, DBRoute route, Long useOrgId, List<long[]> individualizeInfos) {
        // 更新使用组织数据
        String regTable = tableName + "Usereg";
        // Each new record is registered with the using org as its use, create and admin org, with
        // literal values "2", "0" and 0 for strategy, assign flag and assign org.
        String insertSql = " insert into " + regTable + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign, FAssignOrgID) values(?, ?, ?, ?, ?, ?, ?) ";
        List<Object[]> params = new ArrayList<>(individualizeInfos.size());
        for (long[] individualize : individualizeInfos) {
            // useOrgId, newDataId, useOrgId, useOrgId, ctrlStrategy, 0, 0L
            params.add(new Object[]{useOrgId, individualize[2], useOrgId, useOrgId, "2", "0", 0L});
        }
        DB.executeBatch(route, insertSql, params);
    }

    /**
     * 保存个性化异常表数据
     * @param tableName
     * @param route
     * @param useOrgId
     * @param individualizeInfos
     */
    private void updateUseExcData(String tableName, DBRoute route, Long useOrgId, List<long[]> individualizeInfos) {
        // Each exception row links the using org to the original id, the original's create org and
        // the new record id, taken from slots 0, 1 and 2.
        String excTable = tableName + "exc";
        String insertSql = "insert into " + excTable + "(fuseorgid, FDataID, FCreateOrgID, FNEWDATAID) values(?, ?, ?, ?)";
        List<Object[]> params = new ArrayList<>(individualizeInfos.size());
        for (long[] individualize : individualizeInfos) {
            params.add(new Object[]{useOrgId, individualize[0], individualize[1], individualize[2]});
        }
        DB.executeBatch(route, insertSql, params);
    }

}
