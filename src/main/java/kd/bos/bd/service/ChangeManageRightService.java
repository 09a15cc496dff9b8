/*
 * Transfers the management right of base-data records from the current organization to a target
 * organization. changeManageRight first lets an extension service veto the whole transfer or
 * exclude single records, then runs validation, loads the target org and dispatches to the
 * new-model or old-model path. On success it writes a transfer log. The old-model path splits
 * records by control strategy. It rewrites the use-range (_U) and UseReg tables in batches, each
 * helper in its own requiresNew transaction, then saves the records with the target org and
 * refreshes caches and the control plugin.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.validator.ChangeManageRightValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds no instance state; every call works only on its arguments and locals, so a new instance
 * per call is enough.
 */
@SdkInternal
public class ChangeManageRightService {

    /**
     * Used mainly by the batch helpers, which log failures and rethrow them.
     */
    private static final Log logger = LogFactory.getLog(ChangeManageRightService.class);

    /**
     * Entity queried to resolve the target organization with id, number and name.
     */
    private static final String ORG_ENTITY = "bos_org";

    /**
     * Appended to the main table alias to form the UseReg table name, e.g. alias t_x gives
     * t_xUseReg.
     */
    private static final String BASEDATAUSEREGSUFFIX = "UseReg";

    /**
     * Appended to the main table alias to form the use-range table name, e.g. alias t_x gives
     * t_x_U.
     */
    private static final String BASEDATAUSERANGESUFFIX = "_U";

    /**
     * 修改管理权
     *
     * @param useOrgId 当前登录组织
     * @param appId 应用ID
     * @param dataIds 涉及转主业组织的基础资料数据
     * @param targetOrgId 目标主业组织
     * @param isValidate 是否执行校验
     */
    public BaseDataResponse changeManageRight(String entityId, Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId, boolean isValidate) {
        // 业务能否转让管理权
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityId);
        // The extension hook runs before any validation, and its result can cancel the whole
        // transfer or exclude individual records.
        ExtActionInfo extActionInfo = ext.beforePermChange(entityId, useOrgId, targetOrgId, dataIds);

        // Map keyed by data id, with an inner map per record; its keys are the records the
        // extension refuses to transfer.
        Map<Long, Map<Long, String>> data = extActionInfo.getData();
        if (!extActionInfo.isExecute()) {
            String msg = ResManager.loadKDString("业务取消了管理权转让操作。", "ChangeManageRightService_1", "bos-bd-business");
            // When the map is not empty, the per-record details are attached so the caller can see
            // why records were refused.
            if (data.isEmpty()) {
                return new BaseDataResponse(false, msg);
            } else {
                BaseDataResponse response = new BaseDataResponse(false, msg);
                response.setResult(data);
                return response;
            }
        } else {
            // This mutates the caller's set, so the excluded ids are also missing from the log
            // written at the end.
            dataIds.removeAll(data.keySet());
        }
        // 永控校验和业务校验
        ChangeManageRightValidator validator = new ChangeManageRightValidator(entityId);
        // Validation always runs, but its failure only stops the transfer when isValidate is true;
        // otherwise the transfer proceeds regardless.
        BaseDataResponse response = validator.validate(useOrgId, appId, dataIds, targetOrgId);
        if (isValidate && !response.isSuccess()) {
            return response;
        }
        try {
            List<QFilter> qFilters = new ArrayList<>(1);
            qFilters.add(new QFilter("id", "=", targetOrgId));
            // The target org is resolved before any table is touched, so a missing org leaves all
            // data unchanged.
            final DynamicObject targetOrg = BusinessDataServiceHelper.loadSingle(ORG_ENTITY, "id,number,name", qFilters.toArray(new QFilter[0]));
            if (null == targetOrg) {
                // 转让目标组织不存在！
                return new BaseDataResponse(false, "ChangeManageRightService changeManageRight error:targetOrgId is null.");
            }
            // 是否新模式
            if (BaseDataCommonService.isNewModel(entityId)) {
                // 新模式的逻辑
                changeOrgPermOnNewModel(useOrgId, targetOrg, new ArrayList<>(dataIds), entityId);
            } else {
                // 旧模式的逻辑
                changeOrgPermOnOldModel(useOrgId, targetOrg, new ArrayList<>(dataIds), entityId);
            }
        } catch (Exception e) {
            // Any exception from either model path is turned into a generic localized failure, and
            // no log entry is written.
            logger.error("ChangeManageRightService ERROR:" + e);
            return new BaseDataResponse(false, ResManager.loadKDString("管理权转让异常，请联系管理员。", "ChangeManageRightService_0", "bos-bd-business"));
        }
        // 日志留痕
        BDCtrlLogHelper.saveChangeManageRightLog(entityId, new ArrayList<>(dataIds), useOrgId, targetOrgId);
        // This point is reached only after the chosen path returns without throwing and the
        // transfer log has been saved.
        return new BaseDataResponse(true, "");
    }

    /**
     * 转移管理权新模式的主要逻辑，针对新模式
     */
    private void changeOrgPermOnNewModel(Long useOrgId, final DynamicObject org, List<Long> ids, String entityId) {
        // If the extension excluded every id, nothing changes, yet changeManageRight still logs
        // and reports success.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        BaseDataCommonService service = new BaseDataCommonService();
        // The new model delegates all table updates to BaseDataCommonService; only the plugin
        // check is done here.
        service.changeOrgPermOnNewModel(entityId, org, ids, useOrgId);
        // 是否需要升级为全局共享数据
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
        if (baseDataCtrlPlugin != null) {
            // The plugin receives the same id list after the ownership change has been applied.
            baseDataCtrlPlugin.afterPermChangeCheck(ids);
        }
    }

    /**
     * 转移管理权旧模式的主要逻辑
     */
    private void changeOrgPermOnOldModel(Long useOrgId, DynamicObject targetOrg, List<Long> ids, String entityId) {

        long targetOrgId = targetOrg.getLong("id");
        // Full records are loaded because every one of them is re-saved later with new org
        // references.
        DynamicObject[] dataObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityId));
        // Cached copies are cleared before any table is rewritten.
        BaseDataServiceHelper.clearCache(dataObjects);
        List<Long> deleteIds = new ArrayList<>(dataObjects.length);
        List<Object[]> deleteParams = new ArrayList<>(dataObjects.length);
        List<Object[]> updateParams = new ArrayList<>(dataObjects.length);
        String dataCtrlStrategy = null;
        // Records whose strategy is neither "1" nor "2" lose all their _U rows. For "1" or "2",
        // only the current org's _U/UseReg rows are removed and the remaining UseReg rows are
        // repointed. E.g. record 100, useOrgId 1, target 5 gives delete params {100,1} and update
        // params {5,5,5,100}.
        for (DynamicObject data : dataObjects) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long dataId = data.getLong("id");
            // 控制策略不为1或2的数据要记下来，用于删除使用范围表和UseReg表
            if (!"1".equals(ctrlStrategy) && !"2".equals(ctrlStrategy)) {
                //删除不属于当前组织
                deleteIds.add(dataId);
            } else {
                //参数不用目标组织ID，因为需要根据目标组织ID判断数据是否不属于当前组织
                deleteParams.add(new Object[] {dataId, useOrgId});
                //三个记录转移管理权的新组织
                updateParams.add(new Object[] {targetOrgId, targetOrgId, targetOrgId, dataId});
            }
            // Once a global-share record is seen the value is kept, so the global-share check
            // further down sees it whatever the record order.
            if (!CtrlStrategyEnum.GLOBAL_SHARE.getCtrlStrategy().equals(dataCtrlStrategy)) {
                dataCtrlStrategy = ctrlStrategy;
            }
        }
        // 删除使用范围表(_U)数据
        if (!CollectionUtils.isEmpty(deleteIds)) {
            // Deletes must run before updateAssignOrg, so that the current org's rows are already
            // gone when the remaining UseReg rows are repointed.
            deleteBaseDataUseRange(entityId, deleteIds);
        }
        if (!CollectionUtils.isEmpty(deleteParams)) {
            // 删除分配数据
            deleteBaseDataUseRangeBatch(entityId, deleteParams);
        }
        // Sets fassignorgid, fcreateorgid and fadminorgid to the target for every remaining UseReg
        // row of each data id.
        if (!CollectionUtils.isEmpty(updateParams)) {
            // 修复分配数据
            updateAssignOrg(entityId, updateParams);
        }
        // Every loaded record gets the target org in createorg, srccreateorg and org, whatever its
        // strategy.
        List<DynamicObject> saveData = new ArrayList<>(dataObjects.length);
        for (DynamicObject data : dataObjects) {
            data.set("createorg", targetOrg);
            data.set("srccreateorg", targetOrg);
            data.set("org", targetOrg);
            saveData.add(data);
        }
        if (!saveData.isEmpty()) {
            // The save comes first because handleUseData passes these saved objects to the
            // org-change handler.
            SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
            // 处理kd_xxx_userege
            handleUseData(saveData);
            // 批量更新fsrccreateorgid字段
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
            // The update sets fsrccreateorgid on rows whose master id is one of the transferred
            // ids but whose own fid differs from that master id.
            String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityId);
            SqlBuilder builder = new SqlBuilder();
            builder.append("update ").append(dt.getAlias())
                .append("set fsrccreateorgid = ?", new Object[] {targetOrgId})
                .append("where ")
                .appendIn(masterIdFieldName, ids.toArray())
                .append("and fid !=" + masterIdFieldName);
            DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
        }
        // Marks in the cache that the target org now has use-range data for this entity.
        BaseDataCtrlCache.updateIsHasBaseDataUseRange(entityId, targetOrgId, Boolean.TRUE);
        // 是否需要升级为全局共享数据
        if (CtrlStrategyEnum.GLOBAL_SHARE.getCtrlStrategy().equals(dataCtrlStrategy)) {
            // The target is added to the cached global-share creator orgs only when missing, and
            // the cached flag is then cleared so it gets recomputed.
            List<Long> allCreateOrgIds = BaseDataCtrlCache.getGlobalShareDataCreateOrg(entityId);
            if (!allCreateOrgIds.contains(targetOrgId)) {
                List<Long> createOrgIds = new ArrayList<>(10);
                createOrgIds.add(targetOrgId);
                BaseDataCtrlCache.updateGlobalShareDataCreateOrg(entityId, createOrgIds);
                BaseDataCtrlCache.cleanHasGlobalShareData(entityId);
            }
        }
        // 是否需要升级为全局共享数据
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
        if (baseDataCtrlPlugin != null) {
            baseDataCtrlPlugin.afterPermChangeCheck(ids);
        }
    }

    /**
     * 处理userereg数据
     * 
     * @param dataList
     */
    private void handleUseData(List<DynamicObject> dataList) {
        // Requires a non-empty list, which the caller guarantees by checking saveData. All records
        // share one entity type, so the first one supplies the table and route.
        DynamicObject dataInfo = dataList.get(0);
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String baseDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
        String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        List<Long> deleteDataIds = new ArrayList<>(dataList.size());
        for (DynamicObject data : dataList) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            // Uses the same strategy rule as the old-model loop; the UseReg rows of these records
            // are deleted completely.
            if (!"1".equals(ctrlStrategy) && !"2".equals(ctrlStrategy)) {
                deleteDataIds.add((Long)data.getPkValue());
            }
        }

        // 开启事务
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (!deleteDataIds.isEmpty()) {
                    // 若控制策略不为1或2,删除其所有记录
                    SqlBuilder deleteSql = new SqlBuilder();
                    deleteSql.append("delete from ", new Object[0]).append(baseDataUseRegTableName, new Object[0]).append(" where ", new Object[0]);
                    deleteSql.appendIn("fdataid", deleteDataIds.toArray());
                    DB.execute(dbRoute, deleteSql);
                }
            } catch (Exception e) {
                // Marks the new transaction for rollback and rethrows, so the error reaches the
                // catch in changeManageRight.
                txHandle.markRollback();
                throw e;
            }
        }
        // The org-change handler runs for each record after the UseReg transaction has closed.
        for (DynamicObject obj : dataList) {
            BaseDataServiceHelper.baseDataOrgChangeHandler(obj);
        }
    }

    /**
     * 更改assignorgid,org为修复后的分配组织
     * 
     * @param entityId
     * @param updateParams
     */
    private void updateAssignOrg(String entityId, List<Object[]> updateParams) {
        // 获取业务对象元数据
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        String dbRouteKey = entityType.getDBRouteKey();
        // dbroute
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // 获取业务对象的table名称
        String baseDataTableName = entityType.getAlias();
        // 获取业务对象的UseReg表
        String dataBaseUseReg = baseDataTableName + BASEDATAUSEREGSUFFIX;
        StringBuilder updateUseRegSql = new StringBuilder();
        // The four placeholders match the order of each updateParams row: target, target, target,
        // data id.
        updateUseRegSql.append("update ").append(dataBaseUseReg).append(" set fassignorgid = ? ,fcreateorgid = ?,fadminorgid = ? where fdataid = ? ");
        // 开启事务
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 分批更新数据
                List<Object[]> params = new ArrayList<>(1000);
                for (Object[] paramRow : updateParams) {
                    params.add(paramRow);
                    // Rows are sent in batches of 1000, and any remainder is flushed after the loop,
                    // e.g. 2500 rows give batches of 1000, 1000 and 500.
                    if (params.size() == 1000) {
                        // 成功执行更新后清除params数据
                        DB.executeBatch(dbRoute, updateUseRegSql.toString(), params);
                        params.clear();
                    }
                }
                if (!CollectionUtils.isEmpty(params)) {
                    // 更新剩余数据
                    DB.executeBatch(dbRoute, updateUseRegSql.toString(), params);
                    // 成功执行更新后清除params数据
                    params.clear();
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // Failures are logged and rethrown, so the transfer stops and the caller reports
            // failure.
            logger.error("修复分配组织报错", e);
            throw e;
        }
    }

    /**
     * 根据传入的dataId,useOrgId删除使用范围表(_U)和UseReg表中对应的数据
     * 
     * @param entityId
     * @param deleteParams
     */
    private void deleteBaseDataUseRangeBatch(String entityId, List<Object[]> deleteParams) {

        // 存放批量删除的sql
        StringBuilder deleteUseRangeSql = new StringBuilder();
        // 获取业务对象元数据
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        String dbRouteKey = entityType.getDBRouteKey();
        // dbroute
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // 获取业务对象的table名称
        String baseDataTableName = entityType.getAlias();
        // 获取业务对象的UseReg表和_U表
        String dataBaseUseReg = baseDataTableName + BASEDATAUSEREGSUFFIX;
        String baseDataUseRange = baseDataTableName + BASEDATAUSERANGESUFFIX;

        // sql语句模板为:"delete xxx_u where fdataid =? and fuseorgid =?"
        deleteUseRangeSql.append("delete ").append(baseDataUseRange).append(" where fdataid = ? and fuseorgid =? ");

        // sql语句模板为:"delete xxxUseReg where fdataid =? and fuseorgid =?"
        StringBuilder deleteUseRegSql = new StringBuilder();
        deleteUseRegSql.append("delete ").append(dataBaseUseReg).append(" where fdataid = ? and fuseorgid = ? ");

        // 开启事务
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 参数列表，每1000条批量删除一次
                List<Object[]> params = new ArrayList<>(1000);
                for (Object[] paramRow : deleteParams) {
                    params.add(paramRow);
                    if (params.size() == 1000) {
                        // 成功执行删除后清除params数据
                        DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), params);
                        // Each full batch is applied to both tables before the list is cleared,
                        // keeping the two tables in step.
                        DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                        params.clear();
                    }
                }
                if (!CollectionUtils.isEmpty(params)) {
                    // 删除剩余数据
                    DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), params);
                    DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                    // 成功执行删除后清除params数据
                    params.clear();
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // As with the assign-org update, errors here are logged and rethrown to the caller.
            logger.error("删除分配数据报错", e);
            throw e;
        }
    }

    /**
     * 根据dataId，批量删除使用范围表(_U)数据
     * 
     * @param entityId
     * @param dataIds
     */
    private void deleteBaseDataUseRange(String entityId, List<Long> dataIds) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
            String baseDataTableName = entityType.getAlias();
            String dbRouteKey = entityType.getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            String baseDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
            // Deletes every _U row of each data id, whatever its org, with one parameter array per
            // id.
            String deleteUseRangeSql = "delete from " + baseDataUseRangeTableName + " where fdataid = ?";
            List<Object[]> paramsList = new ArrayList<>(dataIds.size());
            for (Long dataId : dataIds) {
                Object[] params = {dataId};
                paramsList.add(params);
            }
            DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
        } catch (Exception e) {
            // Errors are logged and rethrown, so the later delete and update steps do not run.
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
}
