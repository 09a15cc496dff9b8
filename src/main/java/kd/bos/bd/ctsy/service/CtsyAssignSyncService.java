/*
 * Pushes base-data assignments from the current tenant to its enabled linked tenants. ctsyAssign
 * resolves data and org ids to numbers and builds one AssignSyncRecord for each non-group tenant.
 * saveAssignSyncRecord persists these records with status 0 and returns them keyed by tenant
 * number with their ids set. For each tenant that has related org numbers, ctsyAssign then submits
 * assignToChildTenant to the shared 8-thread pool. Each task posts the tenant's request and, if
 * any step throws, marks its record failed through markSyncFail; ctsyAssign does not wait for
 * these tasks.
 */
package kd.bos.bd.ctsy.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.pojo.AssignSyncRecord;
import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.HttpClientUtils;

public class CtsyAssignSyncService extends CtsyCommonService {
    private static final Log LOGGER = LogFactory.getLog(CtsyAssignSyncService.class);

    private final String entityId;
    private final Long assignOrgId;
    private final String appId;
    private final String numberPro;
    private static final String ORG_ID = "orgid";

    public CtsyAssignSyncService(String entityId, Long assignOrgId, String appId) {
        this.entityId = entityId;
        this.assignOrgId = assignOrgId;
        this.appId = appId;
        // Every load and read of data numbers uses this one property: masterid.number when
        // isOtherMasterIdType is true, otherwise number.
        this.numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
    }

    /**
     * Every record built here shares the caller's dataIds and orgIds sets, and orgIds briefly
     * holds assignOrgId during the call.
     */
    public void ctsyAssign(Set<Long> dataIds, Set<Long> orgIds){
        // Only enabled tenant links are loaded. If the map is empty or ifCurrentTenantIsMaster
        // returns false, the call does nothing.
        QFilter[] qFilters = {new QFilter("enable","=",Boolean.TRUE)};
        // 获取当前租户所有跨租户关联关系
        Map<Object, DynamicObject> tenantMap=  BusinessDataServiceHelper.loadFromCache(CtsyParam.CTSY_TENANT,qFilters);
        boolean isMasterTenant = ifCurrentTenantIsMaster(tenantMap);
        //当前租户是主数据中心和是否有已绑定的跨租户
        if (!CollectionUtils.isEmpty(tenantMap) && isMasterTenant) {
            if (validateParamIsEmpty(entityId,assignOrgId,dataIds,orgIds)) {
                return;
            }
            List<AssignSyncRecord> assignSyncRecordList = new ArrayList<>(tenantMap.size());
            Map<Long, String> allDataId2Number = new HashMap<>(dataIds.size());
            Map<Long, String> allOrgId2Number = new HashMap<>(orgIds.size());
            // 本租户所有数据编码
            Map<Object,DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityId,numberPro,new QFilter[]{new QFilter("id","in",dataIds)});
            // Numbers are collected into a set, so a number shared by two data rows is sent once;
            // rows with no number are dropped.
            Set<String> dataNumbers = dataMap.values().stream().map(dataObj ->dataObj.get(numberPro))
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.toSet());

            Map<Long, String> dataId2Number = dataMap.entrySet().stream()
                    .collect(Collectors.toMap(entry -> Long.valueOf(entry.getKey().toString()),
                            entry -> entry.getValue().getString(numberPro)));
            allDataId2Number.putAll(dataId2Number);
            // 本租户所有组织编码
            orgIds.add(assignOrgId);
            // assignOrgId is added just before this query so its number loads together with the
            // target orgs. It is removed again right after, so it is never handled as a target
            // org.
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                    FieldPropUtils.getSelectField("id", "number"),
                    new QFilter[]{new QFilter("id", "in", orgIds)});
            Map<Long, String> orgId2Number = orgMap.values().stream()
                    .collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("number")));
            allOrgId2Number.putAll(orgId2Number);

            orgIds.remove(assignOrgId);
            Set<String> orgNumbers = orgMap.values().stream()
                    .map(orgObj -> orgObj.get("number"))
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.toSet());
            // The assigning org's number is sent to each tenant as useOrgNumber; if that org was
            // not loaded, an empty string is sent.
            String useOrgNumber = Optional.ofNullable(orgMap.get(assignOrgId)).map(org -> org.getString("number")).orElse("");
            orgNumbers.remove(useOrgNumber);
            // gerTenantOrgRelationship uses these ids and numbers to return, keyed by tenant
            // number, the org numbers that later filter both the record entries and the requests.
            Map<Long, String> tenantId2NumberMap = tenantMap.values().stream()
                    .collect(Collectors.toMap(tenant -> tenant.getLong("id"), tenant -> tenant.getString("number")));
            // 获取要分配的租户与租户下承载的组织的关系
            Map<String, Set<String>> tenantNumber2BizOrgNumberMap = gerTenantOrgRelationship(allOrgId2Number, orgIds, tenantId2NumberMap);
            Iterator<DynamicObject> iterator = tenantMap.values().iterator();
            while (iterator.hasNext()) {
                DynamicObject tarTenant = iterator.next();
                String tenantNumber = tarTenant.getString("number");
                //过滤跨租户类型为集团的租户
                if (TenantType.GROUP.getType().equals(tarTenant.getString(CtsyParam.TENANT_TYPE))) {
                    // Group tenants are removed from tenantMap, not just skipped, so the dispatch
                    // loop below never sends them a request either.
                    iterator.remove();
                    continue;
                }

                // Each tenant gets its own uid. The uid is saved on the record and also sent in
                // the request, which links the two.
                long uid = DB.genLongId("t_ctsy_ctrlstrategy_sync");
                assignSyncRecordList.add(new AssignSyncRecord(null, uid + "", entityId, assignOrgId, appId, dataIds, orgIds, tenantNumber));
            }

            // 全部保存到基础资料分配同步记录表
            Map<String, AssignSyncRecord> tenantNumber2SyncRecord = saveAssignSyncRecord(orgIds, assignSyncRecordList,allDataId2Number,allOrgId2Number, tenantNumber2BizOrgNumberMap);

            // 分配到租户
            for(DynamicObject tarTenant: tenantMap.values()){
                // A tenant with no related org numbers gets no request.
                Set<String> orgNumberSet = tenantNumber2BizOrgNumberMap.get(tarTenant.getString("number"));
                if (CollectionUtils.isEmpty(orgNumberSet)) {
                    continue;
                }
                // The task runs on the shared pool, so its errors surface only in the log and
                // through markSyncFail.
                CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL.execute(() -> assignToChildTenant(dataNumbers, orgNumberSet, useOrgNumber, tenantNumber2SyncRecord, tarTenant));
            }
        }

    }

    /**
     * Runs on a pool thread for one tenant. It builds the tenant's base URL, gets an access token,
     * then posts the assignment.
     */
    private void assignToChildTenant(Set<String> dataNumbers, Set<String> orgNumbers, String useOrgNumber, Map<String, AssignSyncRecord> tenantNumber2SyncRecord, DynamicObject tarTenant) {
        String tenantNumber = tarTenant.getString("number");
        AssignSyncRecord assignSyncRecord = tenantNumber2SyncRecord.get(tenantNumber);
        // A missing record, for example after a failed save returned an empty map, leaves nothing
        // to mark, so the task only logs.
        if (null == assignSyncRecord){
            LOGGER.error("CtsyAssignSyncService assignToChildTenant assignSyncRecord is null.");
            return;
        }
        long syncRecordId = assignSyncRecord.getId();
        String errorMsg;
        try {
            // The URL is serverip, then :port if set, then web_app if set; with port 8080 and
            // web_app /app it reads <serverip>:8080/app. The token is fetched with this base URL,
            // and the API path is added only afterwards.
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(tarTenant.getString("serverip"));
            if (!StringUtils.isEmpty(tarTenant.getString("serverport"))) {
                urlBuilder.append(":").append(tarTenant.getString("serverport"));
            }
            if(!StringUtils.isEmpty(tarTenant.getString("web_app"))) {
                // 存在前置应用时拼接到地址后
                urlBuilder.append(tarTenant.getString("web_app"));
            }
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            if(null == accessToken) {
                errorMsg = String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。", "CtsyAssignSyncService_0", "bos-bd-business"), tenantNumber);
                throw new KDBizException(new ErrorCode("ERROR_CODE_1", errorMsg), errorMsg);
            }
            urlBuilder.append("/kapi/v2/ctsy/base/assign");
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            Map<String, Object> bodyMsg = new HashMap<>(10);
            // The fields are nested under paramMap: {"paramMap":{entityid, useOrgNumber, uid,
            // appid, orgNumbers, dataNumbers}}.
            Map<String, Object> map = new HashMap<>(1);
            map.put("paramMap", bodyMsg);
            // 基础资料
            bodyMsg.put("entityid", entityId);
            // 当前组织
            bodyMsg.put("useOrgNumber", useOrgNumber);
            bodyMsg.put("uid", assignSyncRecord.getUid());
            bodyMsg.put("appid", appId);
            bodyMsg.put("orgNumbers", orgNumbers);
            bodyMsg.put("dataNumbers", dataNumbers);
            LOGGER.info("ctsy tenant assign url " + urlBuilder + ", param " + JSON.toJSONString(map));
            // The response is only logged; nothing here marks the record successful, so it keeps
            // status 0 unless a failure is marked.
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header,
                    JSON.toJSONString(map), defaultConnectionTimeout, defaultReadTimeout);
            LOGGER.info("ctsy tenant assign result " + result);
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant assign KDBizException:", e);
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("ctsy tenant assign error:", e);
            errorMsg = ResManager.loadKDString("调用跨租户分配接口异常。", "CtsyAssignSyncService_1", "bos-bd-business");
            markSyncFail(syncRecordId, errorMsg);
        }
    }

    /**
     * Builds one sync record for each tenant and saves, in one save operation, those that have at
     * least one org entry. It returns the input records keyed by tenant number, each with its
     * saved id set.
     */
    private Map<String,AssignSyncRecord> saveAssignSyncRecord(Set<Long> orgIds, List<AssignSyncRecord> assignSyncRecordList,Map<Long, String> allDataId2Number,Map<Long, String> allOrgId2Number, Map<String, Set<String>> tenantNumber2BizOrgNumberMap) {
        List<DynamicObject> saveObjList = new ArrayList<>(assignSyncRecordList.size());
        for (AssignSyncRecord assignSyncRecord : assignSyncRecordList) {
            Set<Long> dataIds = assignSyncRecord.getDataIds();
            String tempAppId = assignSyncRecord.getAppId();
            String tenantNumber = assignSyncRecord.getTenantNumber();
            // This is null when the tenant has no related orgs; the record then gets no org
            // entries and is not saved.
            Set<String> orgNumbers = tenantNumber2BizOrgNumberMap.get(tenantNumber);

            DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject(CtsyParam.CTSY_CTRL_STRATEGY_SYNC_ENTITY);
            DynamicObjectCollection dataCol = recordObj.getDynamicObjectCollection(CtsyParam.DATA_ENTRY_ENTITY);
            for (Long dataId : dataIds) {
                DynamicObject dataObj = dataCol.addNew();
                dataObj.set("dataid", dataId);
                dataObj.set("number", allDataId2Number.get(dataId));
            }
            DynamicObjectCollection orgCol = recordObj.getDynamicObjectCollection("orgentryentity");
            for (Long orgId : orgIds) {
                String orgNumber = allOrgId2Number.get(orgId);
                // Only orgs whose number is in this tenant's related set become entries. For
                // example, orgIds {11, 12} with only 12's number related gives one entry.
                if (null != orgNumbers && orgNumbers.contains(orgNumber)) {
                    DynamicObject orgObj = orgCol.addNew();
                    orgObj.set(ORG_ID, orgId);
                    orgObj.set("orgnumber", allOrgId2Number.get(orgId));
                }
            }
            recordObj.set(CtsyParam.OPERATE_TYPE, SyncOpTypeEnum.OP_ASSIGN.getOpType());
            recordObj.set(CtsyParam.ENTITY_ID, entityId);
            recordObj.set(CtsyParam.APP_ID, tempAppId);
            recordObj.set(CtsyParam.OP_ORG_ID, assignOrgId);
            recordObj.set(CtsyParam.UID, assignSyncRecord.getUid());
            recordObj.set(CtsyParam.DATA_ENTRY_ENTITY, dataCol);
            recordObj.set("orgentryentity", orgCol);
            recordObj.set(CtsyParam.TARGET_TENANT_NUMBER, tenantNumber);
            recordObj.set(CtsyParam.SYNC_STATUS, CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
            if (!orgCol.isEmpty()) {
                saveObjList.add(recordObj);
            }
        }
        // When no record has an org entry, nothing is saved and any task that still runs finds no
        // record and only logs.
        if (saveObjList.isEmpty()){
            return Collections.emptyMap();
        }
        // 保存到基础资料分配同步记录表
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", CtsyParam.CTSY_CTRL_STRATEGY_SYNC_ENTITY, saveObjList.toArray(new DynamicObject[0]), OperateOption.create());
        if (operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            QFilter[] idFilters = {new QFilter("id", "in", successPkIds)};
            DynamicObjectCollection assignSyncRecordCol = QueryServiceHelper.query(CtsyParam.CTSY_CTRL_STRATEGY_SYNC_ENTITY, "id,tartenantnumber", idFilters);
            // Saved rows are read back to map each target tenant number to its new id;
            // Collectors.toMap throws if two saved rows share a tenant number.
            Map<String, Long> tenantNumber2RecordId = assignSyncRecordCol.stream().collect(Collectors.toMap(obj -> obj.getString(CtsyParam.TARGET_TENANT_NUMBER), obj -> obj.getLong("id")));
            // The map covers every input record, including unsaved ones, whose id becomes null.
            return assignSyncRecordList.stream().collect(Collectors.toMap(AssignSyncRecord::getTenantNumber, syncRecord ->{
                String tenantNumber = syncRecord.getTenantNumber();
                syncRecord.setId(tenantNumber2RecordId.get(tenantNumber));
                return syncRecord;
            }));
        }
        LOGGER.error("ctsy save assign sync record failed: " + operationResult.getMessage());
        // On failure, rows that were still saved are marked failed with the operation's message.
        // The empty map returned here means the tasks find no record and only log.
        for (Object pkId : operationResult.getSuccessPkIds()) {
            markSyncFail(Long.parseLong(pkId.toString()), operationResult.getMessage());
        }
        return Collections.emptyMap();
    }

}
