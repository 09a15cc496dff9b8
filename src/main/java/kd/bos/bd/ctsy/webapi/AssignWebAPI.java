/*
 * Exposes two POST endpoints that record an assignment request and later close it out. The assign
 * endpoint validates the parameter map first. It then opens a new transaction and saves one
 * ctsy_ctrlstrategy_sync record carrying the uid, with one data-entry row per data number and one
 * org-entry row per org number. Finally it passes entityId and uid to CtsyUseRecordMQPublisher.
 * The afterSyncRecordSave endpoint finds that record by the same uid and writes the reported
 * status, remark and per-number error messages, so it can only succeed after assign has saved.
 */
package kd.bos.bd.ctsy.webapi;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.mq.CtsyUseRecordMQPublisher;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分配webapi
 */
@ApiController(value = "AssignWebAPI", desc = "MLang_bos-bd-business_AssignWebAPI_0")
public class AssignWebAPI implements IBillWebApiPlugin {
    private static final Log LOGGER = LogFactory.getLog(AssignWebAPI.class);
    /**
     * Result codes: 400 for missing or malformed parameters, and 500 for failed lookups or saves.
     */
    private static final String PARAM_ERROR_CODE = "400";
    private static final String SERVER_ERROR_CODE = "500";
    /**
     * UID, DATA_NUMBERS, ORG_NUMBERS, USE_ORG_NUMBER, SYNC_STATUS and REMARK are request keys. UID
     * and REMARK also name fields on the saved record.
     */
    private static final String UID = "uid";
    private static final String DATA_NUMBERS = "dataNumbers";
    private static final String ORG_NUMBERS = "orgNumbers";
    private static final String USE_ORG_NUMBER = "useOrgNumber";
    private static final String BOS_ORG_ENTITY = "bos_org";
    private static final String SYNC_STATUS = "syncStatus";
    private static final String REMARK = "remark";
    /**
     * Field and entry names on ctsy_ctrlstrategy_sync. ENTITY_ID_LR and APP_ID_LR also serve as
     * optional request keys.
     */
    private static final String OP_ORG_ID = "oporgid";
    private static final String DATA_ENTRY_ENTITY = "dataentryentity";
    private static final String ORG_ENTRY_ENTITY = "orgentryentity";
    private static final String ENTITY_ID_LR = "entityid";
    private static final String APP_ID_LR = "appid";

    /**
     * 检查必填参数
     * @param paramMap 参数集合
     * @return 校验结果
     */
    private static CustomApiResult<String> validateParamIsNotNull(Map<String, Object> paramMap){
        // Checks run in order and the first failure is returned. For example, a map lacking both
        // uid and orgNumbers reports only "uid is null.".
        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }
        if (null == paramMap.get(UID)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "uid is null.");
        }
        if (null == paramMap.get(ORG_NUMBERS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "orgNumbers is null.");
        }
        // Only the container type is checked; the elements are filtered later when the entry rows
        // are built.
        if (!(paramMap.get(ORG_NUMBERS) instanceof List)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "orgNumbers isn't List.");
        }
        if (null == paramMap.get(DATA_NUMBERS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers is null.");
        }
        if (!(paramMap.get(DATA_NUMBERS) instanceof List)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers isn't List.");
        }
        // A missing or blank useOrgNumber fails here, so the org lookup can call toString on it
        // safely.
        if (StringUtils.isBlank(paramMap.get(USE_ORG_NUMBER))) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "useOrgNumber is null or empty.");
        }
        // Callers look only at isStatus, so the null body carries nothing.
        return CustomApiResult.success(null);
    }

    /**
     * 分配数据至子租户
     *
     * @param paramMap 参数
     * @return 结果
     */
    @ApiPostMapping(value = "/base/assign", desc = "MLang_bos-bd-business_AssignWebAPI_0")
    public CustomApiResult<String> assign(@ApiParam(value = "key is entityId,useOrgNumber,dataNumbers,orgNumbers,uid", required = true) Map<String, Object> paramMap) {
        // Validation runs before any transaction is opened, so bad input touches no data.
        CustomApiResult<String> validatedParamResult = validateParamIsNotNull(paramMap);
        if (!validatedParamResult.isStatus()){
            return validatedParamResult;
        }
        // requiresNew gives this save its own transaction, closed by try-with-resources. Both
        // catches call markRollback, so a failure in the save or the publish call discards the
        // record written here.
        try (TXHandle tx = TX.requiresNew("save_assign_context_tx")) {
            try {
                String uid = paramMap.get(UID).toString();
                // entityid is optional. When absent, the empty string is both stored and
                // published.
                String entityId = Optional.ofNullable(paramMap.get(ENTITY_ID_LR)).map(Object::toString).orElse("");
                //保存分配上下文信息
                saveAssignContextInfo(paramMap, uid, entityId);
                // 发送异步任务
                CtsyUseRecordMQPublisher.publish(entityId, uid);
                return CustomApiResult.success(null);
            } catch (KDBizException e) {
                tx.markRollback();
                LOGGER.error(ResManager.loadKDString("保存分配上下文信息失败...", "AssignWebAPI_1", "bos-bd-business"), e);
                return CustomApiResult.fail(SERVER_ERROR_CODE, e.getMessage());
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(ResManager.loadKDString("保存分配上下文信息失败...", "AssignWebAPI_1", "bos-bd-business"), e);
                return CustomApiResult.fail(SERVER_ERROR_CODE, String.format(ResManager.loadKDString("保存分配上下文信息失败：%s", "AssignWebAPI_2", "bos-bd-business"), e.getMessage()));
            }
        }
    }

    /**
     * 保存分配上下文信息
     */
    private void saveAssignContextInfo(Map<String, Object> paramMap, String uid, String entityId) {
        // The record is built in memory and persisted only by the last line. A throw before that
        // point, such as the missing-org error, therefore writes nothing.
        DynamicObject assignContext = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
        String useOrgNumber = paramMap.get(USE_ORG_NUMBER).toString();
        QFilter[] filters = new QFilter[]{
                new QFilter("number", "=", useOrgNumber)
        };
        // The org is matched by number and only its id is loaded, which is enough to fill the
        // reference field.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_ENTITY, "id", filters);
        if (null == org) {
            throw new KDBizException(ResManager.loadKDString("操作组织在子租户中不存在。", "AssignWebAPI_3", "bos-bd-business"));
        }
        assignContext.set(OP_ORG_ID, org);
        assignContext.set("optype", SyncOpTypeEnum.OP_ASSIGN.getOpType());
        assignContext.set(ENTITY_ID_LR, entityId);
        assignContext.set(APP_ID_LR, Optional.ofNullable(paramMap.get(APP_ID_LR)).map(Object::toString).orElse(""));
        assignContext.set(UID, uid);
        // New records start as SYNCHRONIZED. markAfterSyncRecord later overwrites this with the
        // status reported by the caller.
        assignContext.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
        DynamicObjectCollection dataEntry = assignContext.getDynamicObjectCollection(DATA_ENTRY_ENTITY);
        @SuppressWarnings("unchecked")
        List<Object> dataNumberObjList = (List<Object>) SerializationUtils.fromJsonString(paramMap.get(DATA_NUMBERS).toString(), List.class);
        List<String> dataNumberList = dataNumberObjList.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
        dataNumberList.forEach(n -> dataEntry.addNew().set("number", n));
        assignContext.set(DATA_ENTRY_ENTITY, dataEntry);
        DynamicObjectCollection orgEntry = assignContext.getDynamicObjectCollection(ORG_ENTRY_ENTITY);
        @SuppressWarnings("unchecked")
        List<Object> orgNumberObjList = (List<Object>) SerializationUtils.fromJsonString(paramMap.get(ORG_NUMBERS).toString(), List.class);
        List<String> orgNumberList = orgNumberObjList.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
        // Org numbers go into the orgnumber field of the org entry, one row each, after the same
        // null filtering.
        orgNumberList.forEach(n -> orgEntry.addNew().set("orgnumber", n));
        assignContext.set(ORG_ENTRY_ENTITY, orgEntry);
        // The header and both entries are saved in one call inside the caller's transaction.
        SaveServiceHelper.save(new DynamicObject[]{assignContext});
    }

    /**
     * Requires the uid and syncStatus keys; remark and detail are optional. The record saved by
     * assign is found through the uid, so no record id is needed.
     */
    @ApiPostMapping(value = "/base/afterSyncRecordSave", desc = "MLang_bos-bd-business_AssignWebAPI_1")
    public CustomApiResult<String> markAfterSyncRecord(@ApiParam(value = "key is syncRecordId", required = true) Map<String, Object> paramMap) {
        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }
        if (null == paramMap.get(UID)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "uid is null.");
        }
        if (null == paramMap.get(SYNC_STATUS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "syncStatus is null.");
        }
        QFilter[] filters = new QFilter[]{
                new QFilter(UID, "=", paramMap.get(UID).toString())
        };
        // Loaded with all fields, because its data entries are edited and saved back below.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("ctsy_ctrlstrategy_sync", filters);
        // An unknown uid is reported as a 500, not as a parameter error.
        if (null == record) {
            return CustomApiResult.fail(SERVER_ERROR_CODE, "record not exist.");
        }
        //更新同步状态
        record.set("syncstatus", paramMap.get(SYNC_STATUS).toString());
        // A missing remark stores null and replaces any earlier remark.
        record.set(REMARK, paramMap.get(REMARK));
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> detail = (Map<String, Object>) paramMap.get("detail");
            if (!CollectionUtils.isEmpty(detail)) {
                DynamicObjectCollection dataEntry = record.getDynamicObjectCollection(DATA_ENTRY_ENTITY);
                for (DynamicObject entry : dataEntry) {
                    String number = entry.getString("number");
                    Object reason = detail.get(number);
                    if (null != reason) {
                        entry.set("dataerrormsg", reason);
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{record});
            return CustomApiResult.success(null);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("同步后，标记状态失败...", "AssignWebAPI_5", "bos-bd-business"), e);
            return CustomApiResult.fail(SERVER_ERROR_CODE, ResManager.loadKDString("同步后，标记状态失败。", "AssignWebAPI_6", "bos-bd-business"));
        }
    }
}
