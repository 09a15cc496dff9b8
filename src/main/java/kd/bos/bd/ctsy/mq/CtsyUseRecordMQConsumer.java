package kd.bos.bd.ctsy.mq;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.ctsy.service.CtsyIndividualizeConsumerService;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 个性化同步及分配同步MQ消息消费订阅，子租户处理
 */
public class CtsyUseRecordMQConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(CtsyUseRecordMQConsumer.class);
    private static final String PRO_SERVER_IP = "serverip";
    private static final String PRO_WEB_APP = "web_app";
    private static final String PRO_SERVER_PORT = "serverport";
    private static final String PRO_TARGET_TENANT_NUMBER = "tartenantnumber";

    private static final String API_MAIN_TENANT_MARK =
        "/kapi/v2/ctsy/base/afterSyncRecordSave";

    @Override
    public void onMessage(Object body, String mqMsgId, boolean resend, MessageAcker messageAcker) {
        LOGGER.debug("mqMsgId:" + mqMsgId);
        if (null == body) {
            LOGGER.error("message body is null.");
            messageAcker.discard(mqMsgId);
            return;
        }

        // 分区方式投递，body 为 uid
        QFilter[] filters = {
            new QFilter("uid", "=", body.toString()),
            QFilter.emptyOrNotExists(PRO_TARGET_TENANT_NUMBER)
        };
        DynamicObject syncRecord = BusinessDataServiceHelper.loadSingle("ctsy_ctrlstrategy_sync", filters);

        if (null == syncRecord) {
            LOGGER.error(String.format(ResManager.loadKDString("主数据同步记录[uid = %s]不存在...",
                    "CtsyUseRecordMQConsumer_0", "bos-bd-business", new Object[0]), body));
            // 数据并非本租户数据，拒绝消息的消费
            messageAcker.deny(mqMsgId);
            return;
        }

        // 个性化同步
        if (SyncOpTypeEnum.OP_INDIVIDUALIZATION.getOpType().equals(syncRecord.getString("optype"))) {
            try {
                CtsyIndividualizeConsumerService consumerService = new CtsyIndividualizeConsumerService();
                consumerService.handleIndividualize(syncRecord);
                messageAcker.ack(mqMsgId);
                return;
            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("个性化同步异常...",
                        "CtsyUseRecordMQConsumer_1", "bos-bd-business", new Object[0]), e);
                messageAcker.discard(mqMsgId);
                markFailAfterAssign(syncRecord, ResManager.loadKDString("同步个性化信息失败，请联系管理员。",
                        "CtsyUseRecordMQConsumer_2", "bos-bd-business", new Object[0]));
                return;
            }
        }

        try {
            handleAssign(syncRecord);
            messageAcker.ack(mqMsgId);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("分配关系同步异常...",
                    "CtsyUseRecordMQConsumer_3", "bos-bd-business", new Object[0]), e);
            messageAcker.discard(mqMsgId);
            markFailAfterAssign(syncRecord, ResManager.loadKDString("同步分配信息失败，请联系管理员。",
                    "CtsyUseRecordMQConsumer_4", "bos-bd-business", new Object[0]));
        }
    }

    private void handleAssign(DynamicObject syncRecord) {
        String entityId = syncRecord.getString("entityid");
        Long assignOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecord, "oporgid");

        // 目标数据 Map[dataId, number]
        Map<Long, String> dataIdNumMap = getAssignDataInfo(syncRecord, entityId, assignOrgId);
        if (dataIdNumMap.isEmpty()) {
            markMasterTenantStatusAfterSync(syncRecord,
                    ResManager.loadKDString("租户中无待分配的数据。",
                            "CtsyUseRecordMQConsumer_5", "bos-bd-business", new Object[0]),
                    CtsyRecordSyncStatus.FAIL,
                    () -> null);
            return;
        }
        // 目标组织 Map[orgId, number]
        Map<Long, String> orgIdNumMap = getUseOrgInfo(syncRecord);
        if (orgIdNumMap.isEmpty()) {
            markMasterTenantStatusAfterSync(syncRecord,
                    ResManager.loadKDString("租户中无待分配的目标组织。",
                            "CtsyUseRecordMQConsumer_6", "bos-bd-business", new Object[0]),
                    CtsyRecordSyncStatus.FAIL,
                    () -> null);
            return;
        }

        // 执行分配
        BaseDataResponse response = new AssignService(entityId) {
            private BaseDataResponse executeAssign(Long assignOrgId) {
                String appId = syncRecord.getString("appid");
                Set<Long> dataIds = new HashSet<>(dataIdNumMap.keySet());
                Set<Long> orgIds = new HashSet<>(orgIdNumMap.keySet());
                return super.assign(assignOrgId, appId, dataIds, orgIds);
            }
        }.executeAssign(assignOrgId);
        if (response.isSuccess() && CollectionUtils.isEmpty(response.getResult())) {
            // 标识主数据同步成功
            markMasterTenantStatusAfterSync(syncRecord, "",
                    CtsyRecordSyncStatus.SUCCESS,
                    () -> null);
        } else {
            // 标识主数据同步失败
            markFailAfterAssign(syncRecord, response, dataIdNumMap, orgIdNumMap);
        }
    }

    private Map<Long, String> getUseOrgInfo(DynamicObject syncRecord) {
        DynamicObjectCollection orgEntry = syncRecord.getDynamicObjectCollection("orgentryentity");
        Set<String> numbers = new HashSet<>(orgEntry.size());
        orgEntry.forEach(o -> numbers.add(o.getString("orgnumber")));

        QFilter[] filters = {new QFilter("number", "in", numbers)};
        Map<Long, String> id2NumMap = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), "bos_org", "id, number", filters)) {
            ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString("number")));
        }
        return id2NumMap;
    }

    private Map<Long, String> getAssignDataInfo(DynamicObject syncRecord, String entityId, Long assignOrgId) {
        DynamicObjectCollection dataEntry = syncRecord.getDynamicObjectCollection("dataentryentity");
        Set<String> numbers = new HashSet<>(dataEntry.size());
        dataEntry.forEach(o -> numbers.add(o.getString("number")));

        String numPro = BaseDataCommonService.isOtherMasterIdType(entityId) ?
                "masterid.number" : "number";

        QFilter[] filters = {
                new QFilter(numPro, "in", numbers),
                BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId)
        };
        Map<Long, String> id2NumMap = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), entityId, "id, " + numPro, filters)) {
            ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString(numPro)));
        }
        return id2NumMap;
    }

    private void markFailAfterAssign(DynamicObject syncRecord, BaseDataResponse response, Map<Long, String> dataIdNumMap,
                                     Map<Long, String> orgIdNumMap) {
        if (!response.isSuccess()) {
            markFailAfterAssign(syncRecord, response.getErrorMsg());
            return;
        }
        Map<Long, Map<Long, String>> result = response.getResult();
        String remark = String.format(ResManager.loadKDString("同步分配关系失败数据涉及%s条，更详细信息可以到子租户的管控日志中查看。",
                "CtsyUseRecordMQConsumer_7", "bos-bd-business", new Object[0]),
                (null == result ? 0 : result.size()));

        // 标识主数据同步失败
        markMasterTenantStatusAfterSync(syncRecord, remark, CtsyRecordSyncStatus.FAIL, () -> {
            Map<String, Object> detailedMap = new HashMap<>(16);
            if (CollectionUtils.isEmpty(result)) {
                return detailedMap;
            }
            for (Map.Entry<Long, Map<Long, String>> entry : result.entrySet()) {
                String dataNumber = dataIdNumMap.get(entry.getKey());
                Map<Long, String> value = entry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    // 前置处理未通过
                    detailedMap.put(dataNumber, ResManager.loadKDString("执行分配时，业务校验失败。",
                            "CtsyUseRecordMQConsumer_8", "bos-bd-business", new Object[0]));
                    continue;
                }
                Map.Entry<Long, String> next = value.entrySet().iterator().next();
                detailedMap.put(dataNumber,
                        String.format(ResManager.loadKDString("分配给组织[%1$s]失败，原因：%2$s。",
                                "CtsyUseRecordMQConsumer_9", "bos-bd-business", new Object[0]),
                                orgIdNumMap.get(next.getKey()), next.getValue()));
            }
            return detailedMap;
        });
    }

    private void markFailAfterAssign(DynamicObject syncRecord, String remark) {
        if (StringUtils.isBlank(remark)) {
            remark = ResManager.loadKDString("同步信息失败，请联系管理员。",
                    "CtsyUseRecordMQConsumer_10", "bos-bd-business", new Object[0]);
        } else {
            int descLength = 255;
            if (remark.length() > descLength) {
                remark = remark.substring(0, descLength - 1);
            }
        }
        // 标识主数据同步失败
        markMasterTenantStatusAfterSync(syncRecord, remark, CtsyRecordSyncStatus.FAIL, () -> null);
    }

    private void markMasterTenantStatusAfterSync(DynamicObject syncRecord, String remark,
                                                 CtsyRecordSyncStatus status, Supplier<Map<String, Object>> supplier) {
        // 租户管理中主租户信息
        QFilter[] masterTenantFilters = {
                new QFilter("tenanttype", "=", TenantType.GROUP.getType())
        };
        DynamicObject masterTenant =
                BusinessDataServiceHelper.loadSingle("ctsy_tenant", masterTenantFilters);
        if (null == masterTenant) {
            // 主租户信息丢失
            syncRecord.set("remark", ResManager.loadKDString("主租户不存在。",
                    "CtsyUseRecordMQConsumer_11", "bos-bd-business", new Object[0]));
            SaveServiceHelper.save(new DynamicObject[]{syncRecord});
            return;
        }
        String uid = syncRecord.getString("uid");
        // 删除主数据同步记录
        DeleteServiceHelper.delete("ctsy_ctrlstrategy_sync",
                new QFilter[]{new QFilter("uid", "=", uid)}
        );
        // 调用主租户 api，进行反标操作
        Map<String, Object> params = buildMapParams(uid, status.getStatus(), remark, supplier.get());
        markMainTenant(masterTenant, params);
    }

    private Map<String, Object> buildMapParams(String uid, String syncStatus, String remark,
                                               Map<String, Object> detailedMap) {
        Map<String, Object> bodyMsg = new HashMap<>(10);
        bodyMsg.put("uid", uid);
        bodyMsg.put("syncStatus", syncStatus);
        bodyMsg.put("remark", remark);
        bodyMsg.put("detail", detailedMap);
        Map<String, Object> body = new HashMap<>(1);
        body.put("paramMap", bodyMsg);
        return body;
    }

    private void markMainTenant(DynamicObject masterTenant, Object body) {
        try {
            String server = masterTenant.getString(PRO_SERVER_IP);
            String web = masterTenant.getString(PRO_WEB_APP);
            String port = masterTenant.getString(PRO_SERVER_PORT);
            String serverUrl = StringUtils.isBlank(port) ?
                    String.format("%s%s", server, web) :
                    String.format("%s:%s%s", server, port, web);
            String accessToken = CtsyUtils.getAccessToken(serverUrl, masterTenant);
            if (null == accessToken) {
                String tenantNumber = masterTenant.getString("number");
                throw new KDBizException(String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员",
                        "CtsyUseRecordMQConsumer_12", "bos-bd-business", new Object[0]), tenantNumber));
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
}
