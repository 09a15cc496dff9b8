/*
 * Records a data-individualization request and queues its follow-up. The parameters are validated
 * first. Then a new transaction saves a ctsy_ctrlstrategy_sync record with the individualization
 * op type, the operating org found by useOrgNumber, the uid and one data-entry row per data
 * number. entityId and uid are then passed to CtsyUseRecordMQPublisher. Unlike assignment, no org
 * numbers are taken. Any failure marks the transaction for rollback and returns a 500 result.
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
 * 数据个性化webapi
 */
@ApiController(value = "IndividualizeWebAPI", desc = "MLang_bos-bd-business_IndividualizeWebAPI_0")
public class IndividualizeWebAPI implements IBillWebApiPlugin {
    private static final Log LOGGER = LogFactory.getLog(IndividualizeWebAPI.class);
    /**
     * 400 signals a parameter problem and 500 a lookup or save failure.
     */
    private static final String PARAM_ERROR_CODE = "400";
    private static final String SERVER_ERROR_CODE = "500";
    private static final String UID = "uid";
    private static final String DATA_NUMBERS = "dataNumbers";
    private static final String USE_ORG_NUMBER = "useOrgNumber";
    /**
     * entityid and appid are optional request keys and also fields on the saved record.
     */
    private static final String ENTITY_ID_LR = "entityid";
    private static final String BOS_ORG_ENTITY = "bos_org";
    private static final String SYNC_STATUS_LR = "syncstatus";
    private static final String OP_ORG_ID = "oporgid";
    private static final String DATA_ENTRY_ENTITY = "dataentryentity";
    private static final String APP_ID_LR = "appid";

    /**
     * 数据个性化
     *
     * @return 结果
     */
    @ApiPostMapping(value = "/base/individualize", desc = "MLang_bos-bd-business_IndividualizeWebAPI_0")
    public CustomApiResult<String> individualize(@ApiParam(value = "key is entityId,useOrgNumber,appId,dataNumbers,uid", required = true) Map<String, Object> paramMap) {
        // Checked before the transaction opens, so invalid input never reaches the database.
        CustomApiResult<String> validatedParamResult = validateParamIsNotNull(paramMap);
        if (!validatedParamResult.isStatus()){
            return validatedParamResult;
        }
        // The save and the publish both run in this new transaction. Either catch marks it for
        // rollback, so the record is discarded when the publish call fails.
        try (TXHandle tx = TX.requiresNew("save_assign_context_tx")) {
            try {
                String uid = paramMap.get(UID).toString();
                // A missing entityid becomes the empty string, which is both stored and published.
                String entityId = Optional.ofNullable(paramMap.get(ENTITY_ID_LR)).map(Object::toString).orElse("");
                //保存个性化上下文信息
                saveIndividualizeContextInfo(paramMap, uid, entityId);
                // 发送异步任务
                CtsyUseRecordMQPublisher.publish(entityId, uid);
                return CustomApiResult.success(null);
            } catch (KDBizException e) {
                tx.markRollback();
                LOGGER.error(ResManager.loadKDString("保存分配上下文信息失败...", "IndividualizeWebAPI_1", "bos-bd-business"), e);
                return CustomApiResult.fail(SERVER_ERROR_CODE, e.getMessage());
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(ResManager.loadKDString("保存分配上下文信息失败...", "IndividualizeWebAPI_1", "bos-bd-business"), e);
                return CustomApiResult.fail(SERVER_ERROR_CODE, String.format(ResManager.loadKDString("保存分配上下文信息失败：%s", "IndividualizeWebAPI_2", "bos-bd-business"), e.getMessage()));
            }
        }
    }

    /**
     * The org is resolved before anything is saved, so an unknown useOrgNumber throws
     * KDBizException and leaves no record behind.
     */
    private void saveIndividualizeContextInfo(Map<String, Object> paramMap, String uid, String entityId) {
        DynamicObject assignContext = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
        String useOrgNumber = paramMap.get(USE_ORG_NUMBER).toString();
        QFilter[] filters = new QFilter[]{
                new QFilter("number", "=", useOrgNumber)
        };
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_ENTITY, "id", filters);
        if (null == org) {
            throw new KDBizException(ResManager.loadKDString("操作组织在子租户中不存在。", "IndividualizeWebAPI_3", "bos-bd-business"));
        }
        assignContext.set(OP_ORG_ID, org);
        // The op type separates these records from assignment records kept in the same entity.
        assignContext.set("optype", SyncOpTypeEnum.OP_INDIVIDUALIZATION.getOpType());
        assignContext.set(ENTITY_ID_LR, entityId);
        assignContext.set(APP_ID_LR, Optional.ofNullable(paramMap.get(APP_ID_LR)).map(Object::toString).orElse(""));
        assignContext.set(UID, uid);
        // Starts as SYNCHRONIZED; the follow-up status call can change it later.
        assignContext.set(SYNC_STATUS_LR, CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
        DynamicObjectCollection dataEntry = assignContext.getDynamicObjectCollection(DATA_ENTRY_ENTITY);
        @SuppressWarnings("unchecked")
        List<Object> dataNumberObjList = (List<Object>) SerializationUtils.fromJsonString(paramMap.get(DATA_NUMBERS).toString(), List.class);
        List<String> dataNumberList = dataNumberObjList.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
        dataNumberList.forEach(number -> dataEntry.addNew().set("number", number));
        assignContext.set(DATA_ENTRY_ENTITY, dataEntry);
        // A single save writes the header and its data entries together.
        SaveServiceHelper.save(new DynamicObject[]{assignContext});
    }

    /**
     * Unlike assignment, orgNumbers is not required. Checks stop at the first failure and return
     * it.
     */
    private static CustomApiResult<String> validateParamIsNotNull(Map<String, Object> paramMap){
        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }
        if (null == paramMap.get(UID)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "uid is null.");
        }
        if (null == paramMap.get(DATA_NUMBERS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers is null.");
        }
        if (!(paramMap.get(DATA_NUMBERS) instanceof List)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers isn't List.");
        }
        // A missing or blank useOrgNumber is rejected here, before the org lookup calls toString
        // on it.
        if (StringUtils.isBlank(paramMap.get(USE_ORG_NUMBER))) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "useOrgNumber is null or empty.");
        }
        return CustomApiResult.success(null);
    }
}
