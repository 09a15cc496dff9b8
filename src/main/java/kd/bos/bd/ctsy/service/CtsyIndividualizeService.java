/*
 * Pushes a base-data individualization done on the group tenant out to child tenants, and prepares
 * an incoming record for individualization. ctsyIndividualize runs only on the group tenant. It
 * reads the data numbers and the use-org number, then finds the child tenants whose business orgs
 * include that org. It saves one ctsy_ctrlstrategy_sync record per tenant and hands each tenant to
 * a shared thread pool, which posts to the tenant's individualize API and marks the record failed
 * on error. handleIndividualizeBeforeSave assigns the same-numbered record from the source create
 * org to the create org, then individualizes it there.
 */
package kd.bos.bd.ctsy.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.pojo.AssignSyncRecord;
import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.IndividualizeService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 跨租户基础资料个性化：在集团租户个性化后，同步调用相关子租户的个性化接口。
 */
public class CtsyIndividualizeService extends CtsyCommonService {

    private static final Log LOGGER = LogFactory.getLog(CtsyIndividualizeService.class);

    private final String entityId;

    private final Long useOrgId;

    private final String numberPro;

    public CtsyIndividualizeService(String entityId, Long useOrgId) {
        this.entityId = entityId;
        this.useOrgId = useOrgId;
        // Entities of the other-master-id type keep their number on the master record, so it is
        // read through masterid.number; every query and map in ctsyIndividualize uses this path.
        this.numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
    }

    /**
     * dataIds are ids in the current tenant; child tenants receive the data numbers and the org
     * number instead of these ids.
     */
    public void ctsyIndividualize(Set<Long> dataIds) {
        QFilter[] qFilters = new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)};
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", qFilters);
        boolean isMasterTenant = ifCurrentTenantIsMaster(tenantMap);
        // An empty tenant map or a non-group current tenant ends the call before any query runs or
        // any record is written.
        if (CollectionUtils.isEmpty(tenantMap) || !isMasterTenant) {
            // 可用租户不存在或当前租户不是集团租户，则不往下执行。
            return;
        }
        // When the inherited check returns true for these three inputs, nothing is queried or
        // saved.
        if (validateParamIsEmpty(entityId, useOrgId, dataIds)) {
            return;
        }

        List<AssignSyncRecord> assignSyncRecordList = new ArrayList<>(tenantMap.size());
        Map<Long, String> allDataId2Number = new HashMap<>(dataIds.size());

        // 查询个性化的基础资料集合
        Map<Object, DynamicObject> dataMap =
            BusinessDataServiceHelper.loadFromCache(entityId, numberPro, new QFilter[] {new QFilter("id", "in", dataIds)});

        // Numbers that load as null are dropped, and ids that were not found are absent from
        // dataMap, so neither reaches the child tenants.
        Set<String> dataNumbers =
            dataMap.values().stream().map(dataObj -> dataObj.get(numberPro)).filter(Objects::nonNull).map(Object::toString)
                .collect(Collectors.toSet());
        // Keys are converted through toString to Long, so each key becomes a Long id; this map
        // feeds the entry rows of each sync record.
        Map<Long, String> dataId2Number = dataMap.entrySet().stream()
            .collect(Collectors.toMap(entry -> Long.valueOf(entry.getKey().toString()), entry -> entry.getValue().getString(numberPro)));
        // allDataId2Number is filled only from this one load, so it holds the same pairs as
        // dataId2Number.
        allDataId2Number.putAll(dataId2Number);

        // 查询当前组织
        String selectProps = FieldPropUtils.getSelectField("id", "number");
        DynamicObject org =
            BusinessDataServiceHelper.loadSingleFromCache("bos_org", selectProps, new QFilter[] {new QFilter("id", "=", useOrgId)});
        // Without the org's number no child tenant can be matched, so a missing org logs and ends
        // the call before any sync record is saved.
        if (null == org) {
            LOGGER.error("CtsyIndividualizeService individualize error, org which loadSingleFromCache is null.");
            return;
        }
        // This single-entry org map and orgIds are passed to the inherited
        // gerTenantOrgRelationship, whose result is read below as tenant number to the set of
        // business-org numbers.
        Map<Long, String> allOrgId2Number = new HashMap<>(1);
        String useOrgNumber = org.getString("number");
        allOrgId2Number.put(org.getLong("id"), useOrgNumber);

        // 获取租户和业务组织关系
        Map<Long, String> tenantId2NumberMap =
            tenantMap.values().stream().collect(Collectors.toMap(tenant -> tenant.getLong("id"), tenant -> tenant.getString("number")));
        // orgIds is also stored in each AssignSyncRecord as its target orgs.
        Set<Long> orgIds = new HashSet<>(10);
        orgIds.add(useOrgId);
        Map<String, Set<String>> tenantNumber2BizOrgNumberMap = gerTenantOrgRelationship(allOrgId2Number, orgIds, tenantId2NumberMap);

        // 剔除集团租户
        Iterator<DynamicObject> iterator = tenantMap.values().iterator();
        while (iterator.hasNext()) {
            DynamicObject tarTenant = iterator.next();
            String tenantNumber = tarTenant.getString("number");
            // Group-type tenants are removed from tenantMap itself, so the dispatch loop below no
            // longer sees them; this removal must run before that loop.
            if (TenantType.GROUP.getType().equals(tarTenant.getString("tenanttype"))) {
                iterator.remove();
                continue;
            }
            Set<String> orgNumberSet = tenantNumber2BizOrgNumberMap.get(tenantNumber);
            // A tenant gets a record only if its org set contains the use org's number: with use
            // org A01, a tenant holding {A01, B02} gets one and a tenant holding {B02} gets none.
            if (!CollectionUtils.isEmpty(orgNumberSet) && orgNumberSet.contains(useOrgNumber)) {
                // The generated uid is saved in the record and also sent in the request body,
                // which ties the child tenant's call to this record.
                long uid = DB.genLongId("t_ctsy_ctrlstrategy_sync");
                assignSyncRecordList.add(new AssignSyncRecord(null, uid + "", entityId, useOrgId, "", dataIds, orgIds, tenantNumber));
            }
        }

        // 保存同步记录
        if (CollectionUtils.isEmpty(assignSyncRecordList)) {
            // With no qualifying child tenant, nothing is saved and no task is started.
            return;
        }
        // Records are saved before dispatch so each task can look up its record id and mark it
        // failed; an empty map from a failed save makes every task log and return.
        Map<String, AssignSyncRecord> tenantNumber2SyncRecord = saveIndividualizeSyncRecord(assignSyncRecordList, allDataId2Number);

        // 根据租户和业务组织关系 遍历租户
        for (DynamicObject tarTenant : tenantMap.values()) {
            // This repeats the membership test used when building the records, over the same
            // tenants with group tenants already removed, so only tenants that have a record are
            // dispatched.
            Set<String> orgNumberSet = tenantNumber2BizOrgNumberMap.get(tarTenant.getString("number"));
            // Tasks run on CtsyParam's shared pool, so ctsyIndividualize returns before any child
            // tenant answers; the captured numbers and record map are not changed after this
            // point.
            if (!CollectionUtils.isEmpty(orgNumberSet) && orgNumberSet.contains(useOrgNumber)) {
                // 异步调用子租户个性化
                CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL
                    .execute(() -> callIndividualizeToChildTenant(dataNumbers, useOrgNumber, tenantNumber2SyncRecord, tarTenant));
            }
        }
    }

    /**
     * 调用目标租户的个性化接口
     */
    private void callIndividualizeToChildTenant(Set<String> dataNumbers, String useOrgNumber, Map<String, AssignSyncRecord> tenantNumber2SyncRecord,
        DynamicObject tarTenant) {
        String tenantNumber = tarTenant.getString("number");
        AssignSyncRecord assignSyncRecord = tenantNumber2SyncRecord.get(tenantNumber);
        // The lookup uses the tenant number; when the save failed the map is empty, so there is no
        // record to mark and the task ends.
        if (null == assignSyncRecord) {
            LOGGER.error("CtsyAssignSyncService assignToChildTenant assignSyncRecord is null.");
            return;
        }
        long syncRecordId = assignSyncRecord.getId();
        try {
            // The base URL is serverip, then ":" and serverport when set, then web_app when set;
            // for host h, port 8000 and web_app /app it is h:8000/app.
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(tarTenant.getString("serverip"));
            if (!StringUtils.isEmpty(tarTenant.getString("serverport"))) {
                urlBuilder.append(":").append(tarTenant.getString("serverport"));
            }
            if (!StringUtils.isEmpty(tarTenant.getString("web_app"))) {
                urlBuilder.append(tarTenant.getString("web_app"));
            }
            // The token is requested with the base URL, before the API path is appended.
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            // A null token is raised as a KDBizException so that the first catch stores its
            // localized message, which names the tenant, on the record.
            if (null == accessToken) {
                String errorMsg =
                    String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。", "CtsyIndividualizeService_0", "bos-bd-business",
                        new Object[0]), tenantNumber);
                throw new KDBizException(new ErrorCode("ERROR_CODE_1", errorMsg), errorMsg);
            }
            urlBuilder.append("/kapi/v2/ctsy/base/individualize");
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            Map<String, Object> bodyMsg = new HashMap<>(10);
            // The body is sent as {"paramMap": {...}}, with the inner map holding the entity,
            // use-org number, uid and data numbers.
            Map<String, Object> map = new HashMap<>(1);
            map.put("paramMap", bodyMsg);
            bodyMsg.put("entityid", entityId);
            bodyMsg.put("appid", "");
            bodyMsg.put("useOrgNumber", useOrgNumber);
            bodyMsg.put("uid", assignSyncRecord.getUid());
            bodyMsg.put("dataNumbers", dataNumbers);

            LOGGER.info("ctsy tenant individualize url " + urlBuilder + ", param " + JSON.toJSONString(map));
            // The response is only logged; a reply that reports failure leaves the record as
            // saved, and only an exception marks it failed.
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, JSON.toJSONString(map), defaultConnectionTimeout, defaultReadTimeout);
            LOGGER.info("ctsy tenant individualize result " + result);
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant individualize KDBizException:", e);
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            // Any other exception stores a fixed localized message instead of the exception text.
            LOGGER.error("ctsy tenant individualize error:", e);
            markSyncFail(syncRecordId,
                ResManager.loadKDString("调用跨租户个性化接口异常。", "CtsyIndividualizeService_1", "bos-bd-business", new Object[0]));
        }
    }

    /**
     * 保存个性化同步记录到ctsy_ctrlstrategy_sync
     */
    private Map<String, AssignSyncRecord> saveIndividualizeSyncRecord(List<AssignSyncRecord> assignSyncRecordList, Map<Long, String> allDataId2Number) {
        // Each AssignSyncRecord becomes one saved row, with every data id as an entry row and
        // status SYNCHRONIZED set before the child call; later failures change it through
        // markSyncFail.
        List<DynamicObject> saveObjList = new ArrayList<>(assignSyncRecordList.size());

        for (AssignSyncRecord assignSyncRecord : assignSyncRecordList) {
            Set<Long> dataIds = assignSyncRecord.getDataIds();
            String tenantNumber = assignSyncRecord.getTenantNumber();
            DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
            DynamicObjectCollection dataCol = recordObj.getDynamicObjectCollection("dataentryentity");
            // 数据体
            for (Long dataId : dataIds) {
                DynamicObject dataObj = dataCol.addNew();
                dataObj.set("dataid", dataId);
                // Ids that were not loaded get a null number here.
                dataObj.set("number", allDataId2Number.get(dataId));
            }

            // 同步记录
            recordObj.set("optype", SyncOpTypeEnum.OP_INDIVIDUALIZATION.getOpType());
            recordObj.set("entityid", entityId);
            recordObj.set("appid", "");
            recordObj.set("oporgid", useOrgId);
            recordObj.set("uid", assignSyncRecord.getUid());
            recordObj.set("dataentryentity", dataCol);
            recordObj.set("tartenantnumber", tenantNumber);
            recordObj.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
            saveObjList.add(recordObj);
        }
        // The list is empty only when assignSyncRecordList is empty, and the caller returns before
        // calling this method in that case.
        if (saveObjList.isEmpty()) {
            return Collections.emptyMap();
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ctsy_ctrlstrategy_sync",
            saveObjList.toArray(new DynamicObject[0]), OperateOption.create());
        // On success the saved rows are re-read to get their generated ids; the tenant number is
        // the join key, so there must be one row per tenant, since Collectors.toMap throws
        // IllegalStateException on a repeated key.
        if (operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            QFilter[] idFilters = new QFilter[] {new QFilter("id", "in", successPkIds)};
            DynamicObjectCollection assignSyncRecordCol =
                QueryServiceHelper.query("ctsy_ctrlstrategy_sync", "id,tartenantnumber", idFilters);
            Map<String, Long> tenantNumber2RecordId = assignSyncRecordCol.stream()
                .collect(Collectors.toMap(obj -> obj.getString("tartenantnumber"),
                    obj -> obj.getLong("id")));
            // Each AssignSyncRecord is given the id of its saved row and returned keyed by tenant
            // number.
            return assignSyncRecordList.stream().collect(Collectors.toMap(AssignSyncRecord::getTenantNumber, syncRecord -> {
                String tenantNumber = syncRecord.getTenantNumber();
                syncRecord.setId(tenantNumber2RecordId.get(tenantNumber));
                return syncRecord;
            }));
        }
        // On a failed save, any rows that did save are marked failed with the operation message,
        // and the empty map stops every child call.
        LOGGER.error("ctsy save individualize sync record failed: " + operationResult.getMessage());
        for (Object pkId : operationResult.getSuccessPkIds()) {
            markSyncFail(Long.parseLong(pkId.toString()), operationResult.getMessage());
        }
        return Collections.emptyMap();
    }

    /**
     * 个性化保存前处理。新数据的创建组织与原创建组织不同时，先将原创建组织下同编码的数据分配到创建组织，再进行个性化
     * 
     * @param data 个性化数据对象
     * @return 返回业务结果信息
     */
    public BaseDataResponse handleIndividualizeBeforeSave(DynamicObject data) {
        // Null input returns a non-success response instead of throwing.
        if (null == data) {
            return new BaseDataResponse(false, ResManager.loadKDString("数据为空，不处理。", "CtsyIndividualizeService_2", "bos-bd-business", new Object[0]));
        }
        String entity = data.getDataEntityType().getName();
        long srcCreateOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "srccreateorg");
        long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "createorg");
        // Only a new record with a different, non-zero source org goes on: for example createorg
        // 100 with srccreateorg 200 proceeds, while srccreateorg 0, equal orgs or a record loaded
        // from the database returns a non-success response.
        if (0 == srcCreateOrgId || createOrgId == srcCreateOrgId || data.getDataEntityState().getFromDatabase()) {
            // 原创建组织为0、与创建组织相同或数据来自数据库时，不处理
            return new BaseDataResponse(false,
                ResManager.loadKDString("数据是原始数据、修改、原创建组织为0，不处理。", "CtsyIndividualizeService_3", "bos-bd-business", new Object[0]));
        }

        // 找到同一编码在原创建组织的数据 进行个性化处理
        String numberField = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
        String selectFields = FieldPropUtils.getSelectField("id", numberField, BaseDataServiceHelper.getMasterIdPropName(entity));
        String number = data.getString(numberField);
        // The search matches the same number within the source create org.
        QFilter[] qFilters = new QFilter[] {new QFilter(numberField, "=", number), new QFilter("createorg", "=", srcCreateOrgId)};
        DynamicObject[] srcData = BusinessDataServiceHelper.load(entity, selectFields, qFilters);
        // Only exactly one match goes on; several matches or none return a non-success response
        // that names the number.
        if (srcData.length > 1) {
            return new BaseDataResponse(false,
                String.format(ResManager.loadKDString("%s:“编码”，“创建组织”组合不唯一，不处理。", "CtsyIndividualizeService_4", "bos-bd-business", new Object[0]),
                    number));
        } else if (srcData.length == 0) {
            // 同一编码，原创建组织的数据不存在，不处理。
            return new BaseDataResponse(false,
                String.format(ResManager.loadKDString("%s:“编码”在“原创建组织”不存在，不处理。", "CtsyIndividualizeService_5", "bos-bd-business", new Object[0]),
                    number));
        }

        // 先分配到创建组织
        Long srcDataId = srcData[0].getLong("id");
        Set<Long> srcDataIds = new HashSet<>(1);
        srcDataIds.add(srcDataId);
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(createOrgId);
        // The anonymous AssignService subclass wraps super.assign in a private method that is
        // called at once, with srcCreateOrgId as the assigning org, the single source id, and the
        // create org as the only target.
        BaseDataResponse assignResponse = new AssignService(entity) {
            private BaseDataResponse executeAssign(Long assignOrgId) {
                return super.assign(assignOrgId, null, srcDataIds, orgIds);
            }
        }.executeAssign(srcCreateOrgId);

        // A failed assign is returned unchanged and individualization is skipped, because the
        // record has to be assigned to the create org first.
        if (!assignResponse.isSuccess()) {
            return assignResponse;
        }
        // 再个性化
        return new IndividualizeService(entity) {
            private BaseDataResponse individualize() {
                return super.individualizeNotVerifyingRights(createOrgId, srcDataIds, entity);
            }
        }.individualize();
    }
}
