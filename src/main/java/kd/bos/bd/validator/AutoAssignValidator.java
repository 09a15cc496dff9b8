/*
 * Checks auto-assign plans and manual assignments of base data before they run.
 * isAssignDataBeyondMaxNum loads the plans, their details, filter conditions and per-detail use
 * orgs. For each detail it multiplies the number of matching base-data ids by the number of use
 * orgs, and stops at the first product that reaches the old-model cap. validateAssignData loads
 * the chosen records and runs row checks that collect per-data, per-org errors. Only tree-type
 * entities then go on to a tree-specific pre-validation.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AutoAssignValidator extends AutoAssignService {

    private static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * Cap on data-times-org pairs, enforced only for entities not on the new control-strategy
     * model.
     */
    private static final int ASSIGN_MAX_NUM_OLD_MODEL = 20000000;

    public boolean isAssignDataBeyondMaxNum(String entityId, Long autoAssignPlanId) {
        List<Long> autoAssignPlanIds = new ArrayList<>(1);
        autoAssignPlanIds.add(autoAssignPlanId);
        return isAssignDataBeyondMaxNum(entityId, autoAssignPlanIds);
    }

    public boolean isAssignDataBeyondMaxNum(String entityId, List<Long> autoAssignPlanIds) {

        // Without a control view there are no use-org mappings to count, so the check fails with a
        // business exception instead of returning false.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (null == ctrlView) {
            throw new KDBizException(ResManager.loadKDString("基础数据管控策略控制视图为空。",
                    "AutoAssignValidator_1", SYSTEM_TYPE));
        }

        DynamicObjectCollection autoAssignPlans = getAutoAssignPlan(entityId, autoAssignPlanIds);

        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = getPlanDetailMap(autoAssignPlanIds);

        //获取过滤条件id
        List<Long> filterConditionIds = getFilterConditionIds(autoAssignPlans, planDetailMap);

        //获取过滤条件
        Map<Long, String> filterConditionMap = getFilterConditionMap(filterConditionIds);

        Long viewId = ctrlView.getLong("id");

        //获取使用组织id
        Map<Long, List<Long>> planDetailIdUseOrgIdMap = getPlanDetailIdUseOrgIdMap(viewId, autoAssignPlans);

        //判断是否超上限
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            // Plans are matched to detail lists through their planDetail value, and plans with no
            // details are skipped.
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong("planDetail"));
            if (CollectionUtils.isEmpty(planDetails)) {
                continue;
            }
            String ctrlStrategy = autoAssignPlan.getString("ctrlstrategy");
            for (AutoAssignPlanDetail planDetail : planDetails) {
                long planDetailId = planDetail.getEntryId();
                long filterConditionId = planDetail.getFilterConditionId();
                long assignOrgId = planDetail.getAssignOrgId();
                // A detail whose filter condition id is absent from the map passes a null
                // condition to the match query.
                String filterCondition = filterConditionMap.get(filterConditionId);
                List<Long> baseDataIdsMatch = getBaseDataMatch(entityId, assignOrgId, filterCondition, ctrlStrategy);
                List<Long> useOrgIds = planDetailIdUseOrgIdMap.get(planDetailId);
                if (isBeyondMaxNum(entityId, baseDataIdsMatch, useOrgIds)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isBeyondMaxNum(String entityId, List<Long> baseDataIdsMatch, List<Long> useOrgIds) {
        if (!CollectionUtils.isEmpty(baseDataIdsMatch) && !CollectionUtils.isEmpty(useOrgIds)) {
            // The cast to long keeps the product from overflowing int. For example, 5,000 matching
            // ids × 4,000 use orgs = 20,000,000, which reaches the cap and returns true.
            long currentNum = (long) baseDataIdsMatch.size() * useOrgIds.size();
            // New-model entities are never over the cap, whatever the count.
            if (BaseDataCommonService.isNewModel(entityId)) {
                return false;
            }
            return currentNum >= ASSIGN_MAX_NUM_OLD_MODEL;
        }
        return false;
    }

    /**
     * 获取超过上限数量错误相关错误信息
     *
     * @return 返回错误信息
     */
    public static String getErrorMsgOfBeyondMaxAssignNum() {
        // The cap value is put into the localized message through %s.
        return String.format(ResManager.loadKDString("执行失败。分配的数据量大于%s，请升级管控策略新模型，以便继续使用系统。",
                "AutoAssignValidator_0", SYSTEM_TYPE), ASSIGN_MAX_NUM_OLD_MODEL);
    }


    /**
     * 验证要分配的数据
     *
     * @param entityId 实体编码
     * @param orgIds   组织id
     * @param dataIds  数据id
     * @return 验证结果
     */
    public BaseDataResponse validateAssignData(String entityId, Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        String masterIdFiledName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        String selectProperties;
        // Tree entities also load isLeaf and longNumber, which other entities may not have.
        if (BaseDataCommonService.isTreeType(entityId)) {
            selectProperties = "id,number,createOrg.id,status,ctrlStrategy,isLeaf,longNumber," + masterIdFiledName;
        } else {
            selectProperties = "id,number,createOrg.id,status,ctrlStrategy," + masterIdFiledName;
        }
        QFilter idFilter = new QFilter("id", "in", dataIds);
        QFilter[] filters = {idFilter};
        DynamicObject[] doc = BusinessDataServiceHelper.load(entityId, selectProperties, filters);

        // Row checks run first. Any error returns at once, so tree validation only sees data that
        // passed them.
        BaseDataResponse response = batchForeachValidate(assignOrgId, masterIdFiledName, orgIds, doc);
        if (!response.isSuccess()) {
            return response;
        }
        if (!BaseDataCommonService.isTreeType(entityId)) {
            return new BaseDataResponse(true, "");
        }
        TreeBaseDataAssignPreValidator treeValidator = new TreeBaseDataAssignPreValidator(entityId, assignOrgId);
        return treeValidator.treeValidate(new ArrayList<>(dataIds));
    }

    /**
     * 验证当前用户在指定组织下的分配权限
     *
     * @param entityId 实体标识
     * @param appId    应用id
     * @param orgId    组织Id
     * @return 是否有分配权限
     */
    private boolean assignPermValidate(String entityId, String appId, Long orgId) {
        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        // Returns true only when the service answers exactly 1 for the org dimension and this
        // permission item.
        return 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityId, "80513208000000ac");
    }

    /**
     * 批量分配验证，此处的验证是遍历逐条验证的。
     *
     * @param assignOrgId       分配组织id
     * @param masterIdFiledName 主数据的字段名称
     * @param orgIds            要分配的组织id，可以是多个
     * @param doc               待分配的数据
     * @return 验证结果
     */
    private BaseDataResponse batchForeachValidate(Long assignOrgId, String masterIdFiledName, Set<Long> orgIds, DynamicObject[] doc) {
        Map<Long, Map<Long, String>> result = new HashMap<>(doc.length);
        for (DynamicObject obj : doc) {
            Long dataId = obj.getLong("id");
            long masterId = obj.getLong(masterIdFiledName);
            String number = obj.getString("number");
            // A master id of 0 marks the record as broken for every target org.
            if (masterId == 0) {
                Map<Long, String> errorMsg = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> {
                    errorMsg.put(orgId, ResManager.loadKDString("存在masterId为0的异常数据，请联系管理员修复数据。", "BaseDataAssignValidator_7", SYSTEM_TYPE));
                });
                result.putIfAbsent(dataId, errorMsg);
            }
            // Self-assignment is judged only when exactly one target org is given and it equals
            // the assigning org. Because this depends only on the arguments, every record gets
            // this error when it applies.
            if ((orgIds.size() == 1) && assignOrgId.equals(orgIds.toArray()[0])) {
                Map<Long, String> errorMsg = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> {
                    errorMsg.put(orgId, String.format(ResManager.loadKDString("%s：不能将自己创建的数据分配给自己。",
                            "BaseDataAssignValidator_13", SYSTEM_TYPE), number));
                });
                // putIfAbsent keeps the master-id error when a record fails both checks.
                result.putIfAbsent(dataId, errorMsg);
            }
        }
        // Errors go in the result map, keyed by data id and then org id, and the message stays
        // empty. An empty doc or no errors gives success.
        if (!CollectionUtils.isEmpty(result)) {
            BaseDataResponse response = new BaseDataResponse(false, "");
            response.setResult(result);
            return response;
        } else {
            return new BaseDataResponse(true, "");
        }
    }
}
