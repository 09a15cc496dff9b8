/*
 * Processes an individualize sync record received by a sub-tenant and reports the outcome to the
 * group tenant. handleIndividualize converts the record into an IndividualizedSyncRecord,
 * resolving its data numbers to ids visible to the use org, runs individualization without rights
 * checks, and deletes the sync record. The result is then posted as JSON to the group tenant's
 * afterSyncRecordSave API: a success with an empty remark, or a failure with a remark and, when
 * individual items failed, a map from data number to reason. Errors raised while building the URL
 * or posting are logged, not thrown.
 */
package kd.bos.bd.ctsy.service;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.IndividualizedSyncRecord;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.IndividualizeService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 跨租户个性化监听消费服务
 */
public class CtsyIndividualizeConsumerService {

    private static final Log LOGGER = LogFactory.getLog(CtsyIndividualizeConsumerService.class);
    private static final String MASTER_ID_NUMBER = "masterid.number";
    private static final String PRO_SERVER_IP = "serverip";
    private static final String PRO_WEB_APP = "web_app";
    private static final String PRO_SERVER_PORT = "serverport";

    /**
     * Path appended to the group tenant's server URL to report the sync outcome.
     */
    private static final String API_MAIN_TENANT_MARK = "/kapi/v2/ctsy/base/afterSyncRecordSave";

    public void handleIndividualize(DynamicObject record) {
        if (null == record) {
            return;
        }
        IndividualizedSyncRecord syncRecord = convertToIndividualizedSyncRecord(record);

        String entityId = syncRecord.getEntityId();
        Long useOrgId = syncRecord.getUseOrgId();
        Set<Long> dataIds = syncRecord.getDataIds();
        // An anonymous subclass exposes individualizeNotVerifyingRights through a private method;
        // the call compiles because it is made directly on the anonymous class expression, whose
        // type declares that method.
        BaseDataResponse response = new IndividualizeService(entityId) {
            private BaseDataResponse individualize() {
                return super.individualizeNotVerifyingRights(useOrgId, dataIds, entityId);
            }
        }.individualize();

        Object syncRecordId = syncRecord.getId();
        // The sync record is deleted by id whatever the result and before reporting; the report
        // below uses only values already copied into syncRecord.
        DeleteServiceHelper.delete("ctsy_ctrlstrategy_sync",
                new QFilter[]{new QFilter("id", "=", syncRecordId)});
        String uid = syncRecord.getUid();
        // Success means the call succeeded and returned no per-item results; a non-empty result is
        // handled as a partial failure.
        if (response.isSuccess() && CollectionUtils.isEmpty(response.getResult())) {
            markMasterTenantStatusAfterSync(uid, "", CtsyRecordSyncStatus.SUCCESS, () -> null);
        } else {
            // Entities of the other master-id type keep their number under masterid.number, while
            // others use number. Ids are mapped back to numbers under the use org's base data
            // filter so that failure details can be keyed by number.
            String numPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? MASTER_ID_NUMBER : "number";
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds),
                    BaseDataServiceHelper.getBaseDataFilter(entityId, useOrgId)};
            Map<Long, String> id2NumMap = new HashMap<>(dataIds.size());
            try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entityId, FieldPropUtils.getSelectField("id",
                    numPro), filters)) {
                ds.forEach(row -> {
                    String s = id2NumMap.put(row.getLong("id"), row.getString(numPro));
                });
            }
            markFailAfterIndividualize(uid, response, id2NumMap);
        }
    }

    private void markMasterTenantStatusAfterSync(String uid, String remark, CtsyRecordSyncStatus status,
                                                 Supplier<Map<String, Object>> supplier){
        // Only a GROUP tenant is looked up; if none exists, nothing is sent. The supplier is
        // called only after this check, so failure details are built only when there is a tenant
        // to report to.
        QFilter[] masterTenantFilters = {new QFilter("tenanttype", "=",
                TenantType.GROUP.getType())};
        DynamicObject masterTenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", masterTenantFilters);
        if (null == masterTenant) {
            return;
        }
        Map<String, Object> params = buildMapParams(uid, status.getStatus(),remark,supplier.get());
        markMainTenant(masterTenant, params);
    }

    private void markMainTenant(DynamicObject masterTenant, Object body) {
        try {
            String server = masterTenant.getString(PRO_SERVER_IP);
            String web = masterTenant.getString(PRO_WEB_APP);
            String port = masterTenant.getString(PRO_SERVER_PORT);
            // The base URL is the server, an optional port and the web app, joined with only the
            // colon as separator. For example, server h, port 8080 and web /w give h:8080/w, and a
            // blank port gives h/w, so the stored values must already carry any scheme and leading
            // slash.
            String serverUrl = StringUtils.isBlank(port) ? String.format("%s%s", server, web) :
                    String.format("%s:%s%s", server, port, web);
            String accessToken = CtsyUtils.getAccessToken(serverUrl, masterTenant);
            // A missing token throws KDBizException, but the catch below logs it like any other
            // failure, so the report is simply not sent.
            if (null == accessToken) {
                String tenantNumber = masterTenant.getString("number");
                throw new KDBizException(String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员",
                        "CtsyIndividualizeConsumerService_0", "bos-bd-business"), tenantNumber));
            }
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            String markUrl = String.join("", serverUrl, API_MAIN_TENANT_MARK);
            LOGGER.debug("ctsy tenant assign url " + markUrl + ", param " + JSON.toJSONString(body));
            String result = HttpClientUtils.postjson(markUrl, header, JSON.toJSONString(body));
            LOGGER.debug("ctsy tenant assign result " + result);
        } catch (Exception e) {
            LOGGER.error("markMainTenant error! ", e);
        }
    }

    private Map<String, Object> buildMapParams(String uid, String syncStatus,String remark,Map<String, Object> detailedMap) {
        // Builds {"paramMap": {uid, syncStatus, remark, detail}}; detail is null when the supplier
        // returns null, as it does on success or when the whole call failed.
        Map<String, Object> bodyMsg = new HashMap<>(10);
        bodyMsg.put("uid", uid);
        bodyMsg.put("syncStatus", syncStatus);
        bodyMsg.put("remark", remark);
        bodyMsg.put("detail", detailedMap);
        Map<String, Object> body = new HashMap<>(1);
        body.put("paramMap", bodyMsg);
        return body;
    }

    private void markFailAfterIndividualize(String uid, BaseDataResponse response, Map<Long, String> dataIdNumMap) {
        // A failed call carries a single error message, which the two-argument overload handles;
        // otherwise the call succeeded but its result lists the failing items.
        if (!response.isSuccess()) {
            markFailAfterIndividualize(uid, response.getErrorMsg());
            return;
        }
        Map<Long, Map<Long, String>> result = response.getResult();

        // The remark gives the number of failing items, taken as the size of the result map, or 0
        // if the map is null.
        String remark = String.format(ResManager.loadKDString("同步分配关系失败数据涉及%s条，更详细信息可以到子租户的管控日志中查看。",
                "CtsyIndividualizeConsumerService_1", "bos-bd-business"),
                null == result ? 0 : result.size());
        markMasterTenantStatusAfterSync(uid, remark, CtsyRecordSyncStatus.FAIL, () -> {
            Map<String, Object> detailedMap = new HashMap<>(16);
            if (CollectionUtils.isEmpty(result)) {
                return detailedMap;
            }
            for (Map.Entry<Long, Map<Long, String>> entry : result.entrySet()) {
                // Each failing data id is shown by its number from dataIdNumMap. An item with no
                // inner messages gets the generic business-validation text; otherwise only the
                // first inner entry's message, in the map's iteration order, is used as the
                // reason.
                String dataNumber = dataIdNumMap.get(entry.getKey());
                Map<Long, String> value = entry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    detailedMap.put(dataNumber, ResManager.loadKDString("执行个性化时，业务校验失败。",
                            "CtsyIndividualizeConsumerService_2", "bos-bd-business"));
                    continue;
                }
                Map.Entry<Long, String> next = value.entrySet().iterator().next();
                detailedMap.put(dataNumber, String.format(ResManager.loadKDString("执行个性化失败，原因：%s。",
                        "CtsyIndividualizeConsumerService_3", "bos-bd-business"),
                        next.getValue()));
            }
            return detailedMap;
        });
    }

    private void markFailAfterIndividualize(String uid, String remark){
        // A blank message is replaced by a generic failure text; a message longer than 255
        // characters is cut to its first 254.
        if (StringUtils.isBlank(remark)) {
            remark = ResManager.loadKDString("同步信息失败，请联系管理员。",
                    "CtsyIndividualizeConsumerService_4", "bos-bd-business");
        } else {
            int descLength = 255;
            if (remark.length() > descLength) {
                remark = remark.substring(0, descLength - 1);
            }
        }
        markMasterTenantStatusAfterSync(uid, remark, CtsyRecordSyncStatus.FAIL,() -> null);
    }

    private IndividualizedSyncRecord convertToIndividualizedSyncRecord(DynamicObject syncRecordObj) {
        IndividualizedSyncRecord syncRecord = new IndividualizedSyncRecord();
        // Copies the plain fields, with oporgid becoming the use org. The data ids are derived
        // from the number entries, so only numbers that exist and pass the base data filter for
        // that org yield ids.
        syncRecord.setId(syncRecordObj.getLong("id"));
        syncRecord.setUid(syncRecordObj.getString("uid"));
        syncRecord.setUseOrgId(AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecordObj, "oporgid"));
        syncRecord.setAppId(syncRecordObj.getString("appid"));
        syncRecord.setEntityId(syncRecordObj.getString("entityid"));
        syncRecord.setTenantNumber(syncRecordObj.getString("tartenantnumber"));

        Map<Long, String> id2NumberMap = getDataNumberMapFromSyncRecordObj(syncRecordObj, syncRecord.getEntityId(),
                syncRecord.getUseOrgId());
        syncRecord.setDataIds(id2NumberMap.keySet());
        return syncRecord;
    }

    private Map<Long, String> getDataNumberMapFromSyncRecordObj(DynamicObject syncRecord, String entityId, Long assignOrgId) {
        DynamicObjectCollection dataEntry = syncRecord.getDynamicObjectCollection("dataentryentity");
        // With no data entries the map is empty, and so is the sync record's set of data ids.
        if (dataEntry.isEmpty()) {
            return Collections.emptyMap();
        }
        // Numbers are de-duplicated before the query; each id comes back paired with the number
        // read from the same property used in the filter.
        Set<String> numbers = new HashSet<>(dataEntry.size());
        dataEntry.forEach(o -> numbers.add(o.getString("number")));
        String numPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? MASTER_ID_NUMBER : "number";
        QFilter[] filters = new QFilter[]{new QFilter(numPro, "in", numbers),
                BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId)};
        Map<Long, String> id2NumMap = new HashMap<>(dataEntry.size());
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entityId, FieldPropUtils.getSelectField("id",
                numPro), filters)) {
            ds.forEach(row -> {
                String s = id2NumMap.put(row.getLong("id"), row.getString(numPro));
            });
        }
        return id2NumMap;
    }
}
