/*
 * Retries cross-tenant base-data sync records, running only when the current tenant is the master
 * among the enabled tenants. The retry method first marks every loaded record as synchronized. It
 * then gives each record its own pool task, which checks the stored parameters, turns data and org
 * ids into numbers, and finds the target tenant by number. The task then calls the assign or
 * individualize sender, which posts JSON to that tenant's kapi endpoint. Any failure along this
 * path writes the record back as FAIL with a remark, so a record ends as SYNCHRONIZED only when
 * the HTTP call does not throw.
 */
package kd.bos.bd.ctsy.service;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 主节点管控策略基础资料同步重试
 */
public class CtsyRetryService extends CtsyCommonService {
    private static final Log LOGGER = LogFactory.getLog(CtsyRetryService.class);

    /**
     * 启动同步重试
     *
     * @param syncRecordIds 同步记录id
     */
    public void retry(List<Long> syncRecordIds) {
        // A null or empty id list returns before any tenant or record query, so no status changes.
        if (CollectionUtils.isEmpty(syncRecordIds)) {
            return;
        }

        // 当前租户是否为主节点
        QFilter[] qFilters = {new QFilter("enable", "=", Boolean.TRUE)};
        // The enabled-tenant rows are loaded once here and reused by every pool task below to find
        // each record's target tenant.
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", qFilters);
        boolean isMasterTenant = ifCurrentTenantIsMaster(tenantMap);

        // If no tenant is enabled or this tenant is not the master, the method returns without
        // retrying and leaves the record statuses untouched.
        if (CollectionUtils.isEmpty(tenantMap) || !isMasterTenant) {
            return;
        }

        // 查询同步记录
        Object[] syncRecordIdArr = syncRecordIds.toArray();
        DynamicObject[] syncRecords = BusinessDataServiceHelper.load(syncRecordIdArr, EntityMetadataCache.getDataEntityType("ctsy_ctrlstrategy_sync"));
        // Statuses are saved as SYNCHRONIZED before any task runs. Later failures overwrite the
        // status with FAIL, so this save has to come first or it would wipe those failure marks.
        markRecordAsSynchronized(syncRecords);

        for (DynamicObject syncRecord : syncRecords) {
            // Each record runs asynchronously on the shared pool, so retry returns before any
            // remote call finishes. Each task works on its own loaded record, while tenantMap is
            // only read.
            CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL.execute(() -> {
                String operateType = syncRecord.getString("optype");
                long syncRecordId = syncRecord.getLong("id");
                String uid = syncRecord.getString("uid");
                String entityId = syncRecord.getString("entityid");
                // Entities of the other-master-id type keep their code under masterid, so their
                // numbers are read through masterid.number.
                String numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
                Long assignOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecord, "oporgid");
                String appId = syncRecord.getString("appid");
                DynamicObjectCollection dataCol = syncRecord.getDynamicObjectCollection("dataentryentity");
                DynamicObjectCollection orgCol = syncRecord.getDynamicObjectCollection("orgentryentity");
                Set<Long> dataIds = dataCol.stream().map(data -> data.getLong("dataid")).collect(Collectors.toSet());
                Set<Long> orgIds = orgCol.stream().map(org -> org.getLong("orgid")).collect(Collectors.toSet());
                String targetTenantNumber = syncRecord.getString("tartenantnumber");

                // 检查重试所需的参数是否为空
                if ((SyncOpTypeEnum.OP_ASSIGN.getOpType().equals(operateType)
                        && validateParamIsEmpty(entityId, assignOrgId, dataIds, orgIds))
                        || (SyncOpTypeEnum.OP_INDIVIDUALIZATION.getOpType().equals(operateType)
                        && validateParamIsEmpty(entityId, assignOrgId, dataIds))) {
                    String message = ResManager.loadKDString("同步记录中的参数已不存在。",
                            "CtsyRetryService_0", "bos-bd-business");
                    markSyncFail(syncRecordId, message);
                    return;
                }

                // 获取基础资料编码
                Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityId, numberPro,
                        new QFilter[]{new QFilter("id", "in", dataIds)});
                // Ids missing from the cache, and rows whose number is null, are dropped silently,
                // so dataNumbers can be smaller than dataIds.
                Set<String> dataNumbers = dataMap.values().stream()
                        .map(dataObj -> dataObj.get(numberPro))
                        .filter(Objects::nonNull)
                        .map(Object::toString).collect(Collectors.toSet());

                // 查询分配/个性化的组织信息
                orgIds.add(assignOrgId);

                Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "number",
                        new QFilter[]{new QFilter("id", "in", orgIds)});
                orgIds.remove(assignOrgId);
                Set<String> orgNumbers = orgMap.values().stream()
                        .map(orgObj -> orgObj.get("number"))
                        .filter(Objects::nonNull)
                        .map(Object::toString).collect(Collectors.toSet());
                // If the operating org row is missing, useOrgNumber becomes the empty string
                // rather than null.
                String useOrgNumber = Optional.ofNullable(orgMap.get(assignOrgId)).map(org -> org.getString("number")).orElse("");
                // Taking the operating org's number out keeps it from also being sent as an assign
                // target. In the example above, only the numbers of 11 and 12 remain.
                orgNumbers.remove(useOrgNumber);

                // 同步
                for (DynamicObject tarTenant : tenantMap.values()) {
                    // The first enabled tenant whose number matches gets the call, and the task
                    // returns, so each record makes at most one remote call.
                    if (Objects.equals(targetTenantNumber, tarTenant.getString("number"))) {
                        if (SyncOpTypeEnum.OP_ASSIGN.getOpType().equals(operateType)) {
                            assignToChildTenant(entityId, appId, dataNumbers, orgNumbers, useOrgNumber, syncRecordId, tarTenant, uid);
                        } else {
                            individualizeToChildTenant(entityId, appId, dataNumbers, useOrgNumber, syncRecordId, tarTenant, uid);
                        }
                        return;
                    }
                }
                // This point is reached only when no enabled tenant has the record's target
                // number. The record is reloaded because the in-memory copy was already saved as
                // SYNCHRONIZED.
                DynamicObject record = BusinessDataServiceHelper.loadSingle(syncRecordId, "ctsy_ctrlstrategy_sync");
                record.set("syncstatus", CtsyRecordSyncStatus.FAIL.getStatus());
                record.set("remark", ResManager.loadKDString("目标租户不存在。", "CtsyRetryService_1", "bos-bd-business"));
                SaveServiceHelper.save(new DynamicObject[]{record});
            });
        }
    }

    /**
     * 通过同步记录信息，将数据个性化到目标租户。
     *
     * @param entityId     实体ID
     * @param appId        应用ID
     * @param dataNumbers  基础资料编码集合
     * @param useOrgNumber 组织编码
     * @param syncRecordId 同步记录ID
     * @param tarTenant    目标租户
     */
    private void individualizeToChildTenant(String entityId, String appId, Set<String> dataNumbers, String useOrgNumber, long syncRecordId, DynamicObject tarTenant, String uid) {
        // Any exception is caught here and turned into a FAIL status on the record, so nothing
        // escapes to the pool task.
        try {
            String tenantNumber = tarTenant.getString("number");
            StringBuilder urlBuilder = new StringBuilder();
            // The base URL is built from serverip, then ":port" when a port is set, then web_app
            // when it is set.
            urlBuilder.append(tarTenant.getString("serverip"));
            if (!StringUtils.isEmpty(tarTenant.getString("serverport"))) {
                urlBuilder.append(":");
                urlBuilder.append(tarTenant.getString("serverport"));
            }
            if (!StringUtils.isEmpty(tarTenant.getString("web_app"))) {
                urlBuilder.append(tarTenant.getString("web_app"));
            }
            // The token is requested with the base URL before the API path is appended. A null
            // token throws KDBizException, which the first catch below turns into a FAIL remark.
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            if (null == accessToken) {
                String errorMsg = String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。",
                        "CtsyRetryService_2", "bos-bd-business"), tenantNumber);
                throw new KDBizException(new ErrorCode("ERROR_CODE_1", errorMsg), errorMsg);
            }

            // The body is nested under paramMap: entity, operating org number, uid, app id and
            // data numbers, with no org list for individualization.
            urlBuilder.append("/kapi/v2/ctsy/base/individualize");
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            Map<String, Object> bodyMsg = new HashMap<>(10);
            Map<String, Object> map = new HashMap<>(1);
            map.put("paramMap", bodyMsg);
            bodyMsg.put("entityid", entityId);
            bodyMsg.put("useOrgNumber", useOrgNumber);
            bodyMsg.put("uid", uid);
            bodyMsg.put("appid", appId);
            bodyMsg.put("dataNumbers", dataNumbers);
            LOGGER.info("ctsy tenant retry individualize url " + urlBuilder + ", param " + JSON.toJSONString(map));

            // The response is only logged and never parsed, so any reply that does not throw
            // leaves the record as SYNCHRONIZED.
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, JSON.toJSONString(map), defaultConnectionTimeout, defaultReadTimeout);
            LOGGER.info("ctsy tenant retry individualize result " + result);
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant individualize KDBizException:", e);
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("ctsy tenant retry individualize error:", e);
            // Other errors store a remark built from the tenant number and the exception message.
            markSyncFail(syncRecordId, String.format(ResManager.loadKDString("调用租户“%1$s”失败：%2$s",
                    "CtsyRetryService_3", "bos-bd-business"), tarTenant.getString("number"), e.getMessage()));

        }
    }

    /**
     * 通过同步记录信息，将数据分配到目标租户。
     *
     * @param entityId     实体ID
     * @param appId        应用ID
     * @param dataNumbers  基础资料编码集合
     * @param orgNumbers   组织编码集合
     * @param useOrgNumber 分配组织编码
     * @param syncRecordId 同步记录ID
     * @param tarTenant    目标租户
     */
    private void assignToChildTenant(String entityId, String appId, Set<String> dataNumbers, Set<String> orgNumbers, String useOrgNumber, long syncRecordId, DynamicObject tarTenant, String uid) {
        // Builds the request the same way as the individualize sender, adding orgNumbers and
        // posting to the assign endpoint.
        try {
            String tenantNumber = tarTenant.getString("number");
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(tarTenant.getString("serverip"));
            if (!StringUtils.isEmpty(tarTenant.getString("serverport"))) {
                urlBuilder.append(":");
                urlBuilder.append(tarTenant.getString("serverport"));
            }
            if (!StringUtils.isEmpty(tarTenant.getString("web_app"))) {
                urlBuilder.append(tarTenant.getString("web_app"));
            }
            // A null token again becomes a KDBizException, handled by the first catch.
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            if (null == accessToken) {
                String errorMsg = String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。",
                        "CtsyRetryService_2", "bos-bd-business"), tenantNumber);
                throw new KDBizException(new ErrorCode("ERROR_CODE_1", errorMsg), errorMsg);
            }

            urlBuilder.append("/kapi/v2/ctsy/base/assign");
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            Map<String, Object> bodyMsg = new HashMap<>(10);
            Map<String, Object> map = new HashMap<>(1);
            // The body is nested under paramMap. orgNumbers holds only the target orgs, because
            // the operating org's number was removed before this call.
            map.put("paramMap", bodyMsg);
            bodyMsg.put("entityid", entityId);
            bodyMsg.put("useOrgNumber", useOrgNumber);
            bodyMsg.put("uid", uid);
            bodyMsg.put("appid", appId);
            bodyMsg.put("orgNumbers", orgNumbers);
            bodyMsg.put("dataNumbers", dataNumbers);
            LOGGER.info("ctsy tenant retry assign url " + urlBuilder + ", param " + JSON.toJSONString(map));

            // As with individualization, the result is only logged, so the record's status depends
            // on whether an exception is thrown.
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, JSON.toJSONString(map), defaultConnectionTimeout, defaultReadTimeout);
            LOGGER.info("ctsy tenant retry assign result " + result);
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant assign KDBizException:", e);
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {

            LOGGER.error("ctsy tenant retry assign error:", e);
            // This branch does not call markSyncFail. It reloads the record itself, sets FAIL with
            // a tenant-and-message remark, and saves it.
            DynamicObject syncRecord = BusinessDataServiceHelper.loadSingle(syncRecordId, "ctsy_ctrlstrategy_sync");
            syncRecord.set("syncstatus", CtsyRecordSyncStatus.FAIL.getStatus());
            syncRecord.set("remark", String.format(ResManager.loadKDString("调用租户“%1$s”失败：%2$s",
                    "CtsyRetryService_3", "bos-bd-business"), tarTenant.getString("number"), e.getMessage()));
            SaveServiceHelper.save(new DynamicObject[]{syncRecord});
        }
    }

    /**
     * 标记同步记录为已同步。
     *
     * @param syncRecords 同步记录集合
     */
    private void markRecordAsSynchronized(DynamicObject[] syncRecords) {
        // Only the in-memory status changes in the loop. One batch save follows, so all records
        // are marked before any pool task is submitted.
        for (DynamicObject syncRecord : syncRecords) {
            syncRecord.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
        }
        SaveServiceHelper.save(syncRecords);
    }
}
