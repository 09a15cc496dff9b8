/*
 * Checks a transfer of the management right of base data from useOrgId to targetOrgId, for the
 * API. It is the service form of BaseDataChangeOrgValidator: the same permission and row checks,
 * returning messages instead of view notifications, plus checks on the target org and the
 * extension hooks of ChangeManageRightBusinessService. For tree data the subtree of the selected
 * nodes that useOrgId created is added to the caller's dataIds before anything is checked, so the
 * caller transfers whole subtrees. Checks that concern the whole request stop at the first
 * failure; per-row failures are all collected into the result map (data id -> target org id ->
 * message) and joined into the error message.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.ext.ChangeManageRightBusinessService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理权转让校验器
 */
public class ChangeManageRightValidator extends AbstractBaseDataValidator {

    /**
     * 权限项-管理权转让
     */
    private static final String ORG_PERM_CHANGE = "4730fc9f000000ac";

    private static final String ORG_ENTITY = "bos_org";

    private static final String ORG_STRUCTURE = "bos_org_structure";

    private static final String GLOBAL_SHARE = "5";

    private static final String PRIVATE = "7";

    public ChangeManageRightValidator(String entity) {
        this.entity = entity;
        init();
    }

    /**
     * 获取所选节点在组织下的所有下级节点(不含所选节点)
     *
     * @param dataIds  所选节点
     * @param useOrgId 组织，只取该组织创建的下级
     * @return 下级节点，包含id
     */
    public List<DynamicObject> getAllNodes(Set<Long> dataIds, long useOrgId) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return new ArrayList<>(0);
        }
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        return service.getChildNodesByParentIds(new ArrayList<>(dataIds), new QFilter("createorg", "=", useOrgId),
                Collections.singletonList("id"), false);
    }

    /**
     * 管理权转让校验
     *
     * @param useOrgId    当前组织(数据的创建组织)
     * @param appId       应用id，为空时取实体所属应用
     * @param dataIds     转让的数据，树形数据会补入其下级
     * @param targetOrgId 目标组织
     * @return 校验结果
     */
    public BaseDataResponse validate(Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId) {
        if (null == useOrgId) {
            return new BaseDataResponse(false, "useOrgId is empty");
        }
        if (null == targetOrgId) {
            return new BaseDataResponse(false, "targetOrgId is empty");
        }
        if (CollectionUtils.isEmpty(dataIds)) {
            return new BaseDataResponse(false, "dataIds is empty");
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        String appId1 = StringUtils.isBlank(appId) ? entityType.getAppId() : appId;

        // 树形资料连同下级一起转让
        boolean isTreeType = BaseDataCommonService.isTreeType(entity);
        if (isTreeType && !isAllGlobalShare(dataIds)) {
            getAllNodes(dataIds, useOrgId).forEach(node -> dataIds.add(node.getLong("id")));
        }

        long userId = RequestContext.get().getCurrUserId();
        if (1 != PermissionServiceHelper.checkPermission(userId, "DIM_ORG", useOrgId, appId1, entity, ORG_PERM_CHANGE)) {
            return new BaseDataResponse(false, String.format(ResManager.loadKDString("您没有“%s”的“管理权转让”操作的功能权限。",
                    "ChangeManageRightValidator_0", SYSTEM_TYPE), entityType.getDisplayName().getLocaleValue()));
        }
        BaseDataResponse response = targetOrgValidate(useOrgId, targetOrgId);
        if (!response.isSuccess()) {
            return response;
        }

        String selectFields = selectFields(Arrays.asList("id", "ctrlstrategy", "createorg"));
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, selectFields,
                new QFilter[]{new QFilter("id", "in", dataIds)});
        if (collection.size() != dataIds.size()) {
            return new BaseDataResponse(false, ResManager.loadKDString("数据不存在。",
                    "ChangeManageRightValidator_1", SYSTEM_TYPE));
        }
        response = basicsValidate(collection, useOrgId);
        if (!response.isSuccess()) {
            return response;
        }

        Map<Long, String> errors = rowValidate(collection);
        errors.putAll(businessValidate(collection, targetOrgId, errors));
        if (!errors.isEmpty()) {
            return fail(errors, targetOrgId);
        }
        return checkDataRule(useOrgId, appId1, dataIds.toArray(), ORG_PERM_CHANGE,
                ResManager.loadKDString("管理权转让", "ChangeManageRightValidator_2", SYSTEM_TYPE));
    }

    private boolean isAllGlobalShare(Set<Long> dataIds) {
        QFilter[] filters = {new QFilter("ctrlstrategy", "=", GLOBAL_SHARE), new QFilter("id", "in", dataIds)};
        return QueryServiceHelper.query(entity, "id", filters).size() == dataIds.size();
    }

    /**
     * 目标组织：存在、不是当前组织、是控制视图的管控单元
     */
    private BaseDataResponse targetOrgValidate(Long useOrgId, Long targetOrgId) {
        if (useOrgId.equals(targetOrgId)) {
            return new BaseDataResponse(false, ResManager.loadKDString("目标组织不能是当前组织。",
                    "ChangeManageRightValidator_3", SYSTEM_TYPE));
        }
        DynamicObject targetOrg = QueryServiceHelper.queryOne(ORG_ENTITY, "id,name",
                new QFilter[]{new QFilter("id", "=", targetOrgId)});
        if (null == targetOrg) {
            return new BaseDataResponse(false, ResManager.loadKDString("目标组织不存在。",
                    "ChangeManageRightValidator_4", SYSTEM_TYPE));
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return new BaseDataResponse(false, ResManager.loadKDString("基础数据管控策略控制视图为空。",
                    "ChangeManageRightValidator_5", SYSTEM_TYPE));
        }
        QFilter[] filters = {new QFilter("org", "=", targetOrgId), new QFilter("view", "=", ctrlView.getPkValue()),
                new QFilter("isctrlunit", "=", Boolean.TRUE)};
        if (null == QueryServiceHelper.queryOne(ORG_STRUCTURE, "id", filters)) {
            return new BaseDataResponse(false, String.format(ResManager.loadKDString("目标组织“%s”不是控制视图的管控单元。",
                    "ChangeManageRightValidator_6", SYSTEM_TYPE), targetOrg.getString("name")));
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 所有数据：由当前组织创建、创建组织相同、控制策略相同
     */
    private BaseDataResponse basicsValidate(DynamicObjectCollection collection, long useOrgId) {
        long createOrgId = collection.get(0).getLong("createorg");
        String ctrlStrategy = collection.get(0).getString("ctrlstrategy");
        for (DynamicObject data : collection) {
            long orgId = data.getLong("createorg");
            if (orgId != useOrgId) {
                DynamicObject useOrg = QueryServiceHelper.queryOne(ORG_ENTITY, "id,name",
                        new QFilter[]{new QFilter("id", "=", useOrgId)});
                return new BaseDataResponse(false, String.format(ResManager.loadKDString(
                        "选中的组织：”%s“与基础数据的“创建组织”相同时，才能进行管理权转让。请通过“创建组织”字段进行过滤。",
                        "ChangeManageRightValidator_7", SYSTEM_TYPE), null == useOrg ? "" : useOrg.getString("name")));
            }
            if (createOrgId != orgId) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString(
                        "%1$s：创建组织相同的数据才能进行管理权转让。", "ChangeManageRightValidator_8", SYSTEM_TYPE),
                        data.getString(numberField)));
            }
            if (!ctrlStrategy.equals(data.getString("ctrlstrategy"))) {
                return new BaseDataResponse(false, ResManager.loadKDString("“控制策略”相同的数据才能转让管理权。",
                        "ChangeManageRightValidator_9", SYSTEM_TYPE));
            }
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 逐条：不是个性化数据、不是私有型数据
     */
    private Map<Long, String> rowValidate(DynamicObjectCollection collection) {
        Map<Long, String> errors = new LinkedHashMap<>(16);
        for (DynamicObject data : collection) {
            long dataId = data.getLong("id");
            String number = data.getString(numberField);
            if (dataId != data.getLong(masterIdPropName)) {
                errors.put(dataId, String.format(ResManager.loadKDString("%s：个性化数据不允许转让管理权。",
                        "ChangeManageRightValidator_10", SYSTEM_TYPE), number));
            } else if (PRIVATE.equals(data.getString("ctrlstrategy"))) {
                errors.put(dataId, String.format(ResManager.loadKDString("%s：私有型数据不允许转让管理权。",
                        "ChangeManageRightValidator_11", SYSTEM_TYPE), number));
            }
        }
        return errors;
    }

    /**
     * 业务扩展校验：目标组织编码重复、转让前校验，已有原因的数据不再覆盖
     */
    private Map<Long, String> businessValidate(DynamicObjectCollection collection, Long targetOrgId,
                                               Map<Long, String> errors) {
        Map<Long, String> idNumberMap = new LinkedHashMap<>(collection.size());
        collection.forEach(data -> idNumberMap.put(data.getLong("id"), data.getString(numberField)));
        List<Long> ids = new ArrayList<>(idNumberMap.keySet());
        ChangeManageRightBusinessService service = BaseDataBusinessServiceUtils.getChangeManageRightService(entity);
        Map<Long, String> businessErrors = new LinkedHashMap<>(16);
        List<Long> sameNumberIds = service.numberSameValidate(entity, targetOrgId, ids);
        if (!CollectionUtils.isEmpty(sameNumberIds)) {
            String msg = ResManager.loadKDString("%s：目标组织存在相同编码的数据，不允许转让管理权。",
                    "ChangeManageRightValidator_12", SYSTEM_TYPE);
            sameNumberIds.forEach(id -> businessErrors.put(id, String.format(msg, idNumberMap.get(id))));
        }
        Map<Long, String> beforeChange = service.validateBeforeChange(entity, targetOrgId, ids);
        if (!CollectionUtils.isEmpty(beforeChange)) {
            beforeChange.forEach(businessErrors::putIfAbsent);
        }
        errors.keySet().forEach(businessErrors::remove);
        return businessErrors;
    }

    private BaseDataResponse fail(Map<Long, String> errors, Long targetOrgId) {
        Map<Long, Map<Long, String>> result = new LinkedHashMap<>(errors.size());
        StringJoiner joiner = new StringJoiner("\r\n");
        errors.forEach((dataId, msg) -> {
            Map<Long, String> orgMsg = new LinkedHashMap<>(1);
            orgMsg.put(targetOrgId, msg);
            result.put(dataId, orgMsg);
            joiner.add(msg);
        });
        BaseDataResponse response = new BaseDataResponse(false, joiner.toString());
        response.setResult(result);
        return response;
    }
}
