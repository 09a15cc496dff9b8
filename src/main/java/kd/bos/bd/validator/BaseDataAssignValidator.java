/*
 * Checks whether base data can be assigned from assignOrgId to orgIds, for the assign API. The
 * steps run in order and the first failed one ends the check: parameters, the assign permission,
 * the select properties (businessTreeTypeValidate), the rows visible to the assigning org
 * (dataExistValidate) and the per-row checks (batchForeachValidate). The per-row checks of the
 * auto-assign validator (master id 0, assigning to itself, tree integrity) are reused as they are.
 * A failed row is reported in the result map (data id -> target org id -> message) and every
 * message is also joined into the error message. The caller's dataIds and orgIds sets are kept, not
 * copied, because subclasses shrink dataIds in place.
 */
package kd.bos.bd.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础资料分配校验器
 */
public class BaseDataAssignValidator {

    private static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * 权限项-分配
     */
    private static final String PERM_ITEM_ASSIGN = "80513208000000ac";

    /**
     * 可分配的控制策略：逐级分配、自由分配(含组织级)
     */
    private static final Set<String> ASSIGN_STRATEGIES = new HashSet<>(Arrays.asList("1", "2", "3", "4"));

    /**
     * 自由分配
     */
    private static final String FREE_ASSIGN = "2";

    /**
     * 基础资料标识
     */
    final String entityId;

    /**
     * 分配组织
     */
    final Long assignOrgId;

    /**
     * 应用id，未传时取实体所属应用
     */
    String appId;

    /**
     * 待分配数据，调用方的集合(子类会从中移除不能分配的数据)
     */
    final Set<Long> dataIds;

    /**
     * 被分配组织
     */
    final Set<Long> orgIds;

    /**
     * 主数据id字段名
     */
    String masterIdProName;

    /**
     * 编码字段名
     */
    String numberField = "number";

    /**
     * 数据状态字段名
     */
    String billStatusKey;

    /**
     * 数据状态是否可忽略(没有状态字段或状态字段不入库)
     */
    boolean isIgnoreStatus = true;

    public BaseDataAssignValidator(String entityId, Long assignOrgId, String appId, Set<Long> dataIds,
                                   Set<Long> orgIds) {
        this.entityId = entityId;
        this.assignOrgId = assignOrgId;
        this.appId = appId;
        this.dataIds = dataIds;
        this.orgIds = orgIds;
        if (StringUtils.isNotBlank(entityId)) {
            init();
        }
    }

    private void init() {
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityId);
        if (StringUtils.isBlank(appId)) {
            appId = dt.getAppId();
        }
        masterIdProName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        numberField = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
        billStatusKey = dt.getBillStatus();
        isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
    }

    /**
     * 分配校验
     *
     * @return 校验结果，不能分配的数据在result中(数据id -> 被分配组织id -> 原因)
     */
    public BaseDataResponse assignValidate() {
        BaseDataResponse response = paramValidate();
        if (!response.isSuccess()) {
            return response;
        }
        assignPermValidate(response);
        if (!response.isSuccess()) {
            return response;
        }
        String selectProperties = businessTreeTypeValidate(response);
        if (!response.isSuccess()) {
            return response;
        }
        DynamicObjectCollection doc = dataExistValidate(selectProperties, response);
        if (!response.isSuccess()) {
            return response;
        }
        batchForeachValidate(doc, response);
        return response;
    }

    private BaseDataResponse paramValidate() {
        BaseDataResponse response = new BaseDataResponse(false, "");
        if (StringUtils.isBlank(entityId)) {
            response.setErrorMsg("entityId is empty");
        } else if (null == assignOrgId) {
            response.setErrorMsg("assignOrgId is empty");
        } else if (CollectionUtils.isEmpty(dataIds)) {
            response.setErrorMsg("dataIds is empty");
        } else if (CollectionUtils.isEmpty(orgIds)) {
            response.setErrorMsg("orgIds is empty");
        } else if (Boolean.FALSE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityId))) {
            response.setErrorMsg(ResManager.loadKDString("只有受控基础资料才支持分配。",
                    "BaseDataAssignValidator_1", SYSTEM_TYPE));
        } else {
            response.setSuccess(true);
        }
        return response;
    }

    /**
     * 分配权限校验：当前用户在分配组织下有分配权限
     *
     * @param response 校验结果
     */
    protected void assignPermValidate(BaseDataResponse response) {
        long userId = RequestContext.get().getCurrUserId();
        if (1 != PermissionServiceHelper.checkPermission(userId, "DIM_ORG", assignOrgId, appId, entityId,
                PERM_ITEM_ASSIGN)) {
            String caption = EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
            response.setSuccess(false);
            response.setErrorMsg(String.format(ResManager.loadKDString("您没有“%s”的“分配”操作的功能权限。",
                    "BaseDataAssignValidator_0", SYSTEM_TYPE), caption));
        }
    }

    /**
     * 业务类型校验，返回数据的查询字段
     *
     * @param response 校验结果
     * @return 查询字段
     */
    String businessTreeTypeValidate(BaseDataResponse response) {
        Set<String> props = new LinkedHashSet<>(Arrays.asList("id", numberField, "createOrg.id", "ctrlstrategy",
                "enable", masterIdProName));
        if (!isIgnoreStatus) {
            props.add(billStatusKey);
        }
        return String.join(",", props);
    }

    /**
     * 数据存在性校验：数据存在且分配组织可以使用
     *
     * @param selectProperties 查询字段
     * @param response         校验结果
     * @return 数据
     */
    DynamicObjectCollection dataExistValidate(String selectProperties, BaseDataResponse response) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds),
                BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId)};
        DynamicObjectCollection doc = QueryServiceHelper.query(entityId, selectProperties, filters);
        if (doc.size() == dataIds.size()) {
            return doc;
        }
        Set<Long> missing = new LinkedHashSet<>(dataIds);
        doc.forEach(v -> missing.remove(v.getLong("id")));
        String msg = ResManager.loadKDString("%s：数据不存在或分配组织没有数据的使用权限。",
                "BaseDataAssignValidator_2", SYSTEM_TYPE);
        Map<Long, Map<Long, String>> result = new LinkedHashMap<>(missing.size());
        missing.forEach(dataId -> result.put(dataId, toOrgMsg(String.format(msg, dataId))));
        fail(response, result, null);
        return doc;
    }

    /**
     * 逐条校验数据能否分配
     *
     * @param doc      数据
     * @param response 校验结果
     */
    void batchForeachValidate(DynamicObjectCollection doc, BaseDataResponse response) {
        if (CollectionUtils.isEmpty(doc)) {
            return;
        }
        String ctrlStrategy = doc.get(0).getString("ctrlstrategy");
        Set<Long> ids = new LinkedHashSet<>(doc.size());
        for (DynamicObject obj : doc) {
            if (!Objects.equals(ctrlStrategy, obj.getString("ctrlstrategy"))) {
                response.setSuccess(false);
                response.setErrorMsg(ResManager.loadKDString("“控制策略”相同的数据才能批量分配。",
                        "BaseDataAssignValidator_3", SYSTEM_TYPE));
                return;
            }
            ids.add(obj.getLong("id"));
        }

        // masterId为0、分配给自己、树形完整性：与自动分配的校验相同
        BaseDataResponse autoResponse = new AutoAssignValidator().validateAssignData(entityId, assignOrgId, appId,
                ids, orgIds);
        Map<Long, Map<Long, String>> result = new LinkedHashMap<>(16);
        String treeMsg = null;
        if (!autoResponse.isSuccess()) {
            if (!CollectionUtils.isEmpty(autoResponse.getResult())) {
                result.putAll(autoResponse.getResult());
            }
            treeMsg = autoResponse.getErrorMsg();
        }

        for (DynamicObject obj : doc) {
            String msg = rowValidate(obj);
            if (null != msg) {
                result.putIfAbsent(obj.getLong("id"), toOrgMsg(msg));
            }
        }
        if (!result.isEmpty() || StringUtils.isNotBlank(treeMsg)) {
            fail(response, result, treeMsg);
        }
    }

    /**
     * 单条数据的校验
     *
     * @param obj 数据
     * @return 不能分配的原因，能分配时为null
     */
    private String rowValidate(DynamicObject obj) {
        String number = obj.getString(numberField);
        String ctrlStrategy = obj.getString("ctrlstrategy");
        if (!ASSIGN_STRATEGIES.contains(ctrlStrategy)) {
            return String.format(ResManager.loadKDString("%s：控制策略为“自由分配”或“逐级分配”的基础数据才能分配。",
                    "BaseDataAssignValidator_4", SYSTEM_TYPE), number);
        }
        if (!isIgnoreStatus && !BillStatus.C.name().equalsIgnoreCase(obj.getString(billStatusKey))) {
            return String.format(ResManager.loadKDString("%s：未审核的数据不允许分配。",
                    "BaseDataAssignValidator_5", SYSTEM_TYPE), number);
        }
        if (!obj.getBoolean("enable")) {
            return String.format(ResManager.loadKDString("%s：数据未启用，请先启用再分配。",
                    "BaseDataAssignValidator_6", SYSTEM_TYPE), number);
        }
        if (FREE_ASSIGN.equals(ctrlStrategy)) {
            if (obj.getLong("id") != obj.getLong(masterIdProName)) {
                return String.format(ResManager.loadKDString("%s：“自由分配”的个性化数据不允许再分配。",
                        "BaseDataAssignValidator_8", SYSTEM_TYPE), number);
            }
            if (!assignOrgId.equals(obj.getLong("createOrg.id"))) {
                return String.format(ResManager.loadKDString("%s：“自由分配”的基础数据只能由创建组织分配。",
                        "BaseDataAssignValidator_9", SYSTEM_TYPE), number);
            }
        }
        return null;
    }

    /**
     * 同一原因对应到每个被分配组织
     */
    private Map<Long, String> toOrgMsg(String msg) {
        Map<Long, String> orgMsg = new LinkedHashMap<>(orgIds.size());
        orgIds.forEach(orgId -> orgMsg.put(orgId, msg));
        return orgMsg;
    }

    /**
     * 校验失败：记录各数据的原因，并把原因汇总为错误信息
     */
    private void fail(BaseDataResponse response, Map<Long, Map<Long, String>> result, String otherMsg) {
        Set<String> messages = new LinkedHashSet<>(16);
        for (Map<Long, String> orgMsg : result.values()) {
            messages.addAll(orgMsg.values());
        }
        if (StringUtils.isNotBlank(otherMsg)) {
            messages.add(otherMsg);
        }
        StringJoiner joiner = new StringJoiner("\r\n");
        messages.forEach(joiner::add);
        response.setSuccess(false);
        response.setErrorMsg(joiner.toString());
        if (!result.isEmpty()) {
            response.setResult(result);
        }
    }
}
