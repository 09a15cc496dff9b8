/*
 * Runs the scheduled job that assigns base data records to using organizations, in one of two
 * modes picked by the task_source parameter. The organization-save mode decodes two JSON maps
 * (view id to organization ids, entity number to view id) and passes each entity to the assignment
 * service. The plan mode loads the listed auto-assign plans with their details, filter conditions
 * and using organizations, and finds the matching records for each detail. It then assigns them in
 * one call, or in pages sized so that records times organizations stays under a per-model limit.
 * Results are saved per detail, and the ids of executed plans get their execution time updated.
 */
package kd.bos.bd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.validator.AutoAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 自动分配任务-定时任务类.
 */
public class AutoAssignJobTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AutoAssignJobTask.class);

    /**
     * Keys read from the job parameter map and from plan objects; PLAN_DETAIL is the plan field
     * whose value keys the detail map.
     */
    private static final String ENTITY_ID = "entityId";
    private static final String APP_ID = "appId";
    private static final String AUTO_ASSIGN_PLAN_ID = "autoAssignPlanId";
    private static final String PLAN_DETAIL = "planDetail";

    /**
     * Resource project passed with every localized string lookup in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * 新模型一次最大分配数.
     */
    private static final int ASSIGN_BATCH_NUM_NEW_MODEL = 50000000;

    /**
     * 旧模型一次最大分配数.
     */
    private static final int ASSIGN_BATCH_NUM_OLD_MODEL = 100000;

    /**
     * When entityId or autoAssignPlanId is absent, the plan branch does nothing and still reports
     * success; an empty plan id list returns before any success flag is sent.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        boolean isFromOrgSaveEvt = "event_org_save".equals(map.get("task_source"));
        if (isFromOrgSaveEvt) {
            // 从组织界面保存事件中回传.
            Object viewOrgStr = map.get("task_view_org");
            // The decoded JSON map has generic keys and value collections, so each key and each
            // element is re-parsed through its text form into Long; a non-numeric value throws
            // NumberFormatException.
            Map<Object, Collection<Object>> viewOrgTmp = SerializationUtils.fromJsonString(viewOrgStr.toString(), HashMap.class);
            Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgTmp.size());
            for (Map.Entry<Object, Collection<Object>> entry : viewOrgTmp.entrySet()) {
                Set<Long> useOrgIds = entry.getValue().stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toSet());
                viewOrgMap.put(Long.valueOf(entry.getKey().toString()), useOrgIds);
            }

            Object bosEntityViewStr = map.get("task_entity_view");
            // Each entity number maps to the view id that is used to look up its organization set
            // in viewOrgMap.
            Map<String, Object> entityViewTmp = SerializationUtils.fromJsonString(bosEntityViewStr.toString(), HashMap.class);
            Map<String, Long> entityViewMap = new HashMap<>(entityViewTmp.size());
            for (Map.Entry<String, Object> entry : entityViewTmp.entrySet()) {
                entityViewMap.put(entry.getKey(), Long.valueOf(entry.getValue().toString()));
            }

            autoAssignAfterOrgChange(viewOrgMap, entityViewMap);
        } else {
            // Progress is reset to 0 before the parameters are checked, so the plan mode always
            // shows a starting status.
            feedbackProgress(0, ResManager.loadKDString("正在分配", "AutoAssignJobTask_0", SYSTEM_TYPE), new HashMap<>(1));
            // 从自动分配计划中回传.
            if (null != map.get(ENTITY_ID) && null != map.get(AUTO_ASSIGN_PLAN_ID)) {
                String entityId = (String) map.get(ENTITY_ID);
                List<Object> autoAssignPlanIds = (List<Object>) map.get(AUTO_ASSIGN_PLAN_ID);
                if (CollectionUtils.isEmpty(autoAssignPlanIds)) {
                    LOGGER.info("AutoAssignJobTask end cause by: autoAssignPlanIds is isEmpty.");
                    return;
                }
                List<Long> autoAssignPlanIdList = new ArrayList<>(autoAssignPlanIds.size());
                // Ids may arrive as any number or string type after serialization, so each is
                // converted through its text form.
                autoAssignPlanIds.forEach(planDetailId -> autoAssignPlanIdList.add(Long.valueOf(planDetailId.toString())));
                // 自动分配.
                assignRightNow(entityId, autoAssignPlanIdList);
            }
        }

        // Success flag returned as custom task data once either mode finishes without an
        // exception.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        feedbackCustomdata(result);
    }

    /**
     * 基础资料组织界面修改后自动分配.
     */
    private void autoAssignAfterOrgChange(Map<Long, Set<Long>> viewOrgMap, Map<String, Long> entityViewMap) {
        // Nothing runs unless both maps have entries.
        if (CollectionUtils.isEmpty(viewOrgMap) || CollectionUtils.isEmpty(entityViewMap)) {
            return;
        }
        int index = 0;
        int size = entityViewMap.size();
        for (Map.Entry<String, Long> entry : entityViewMap.entrySet()) {
            Long viewId = entry.getValue();
            // currOrgIds is null when the JSON held no entry for this view; it is passed to the
            // service unchanged.
            Set<Long> currOrgIds = viewOrgMap.get(viewId);
            String entity = entry.getKey();
            String desc = String.format(ResManager.loadKDString("正在执行[%1$s]资料的分配。", "AutoAssignJobTask_2", SYSTEM_TYPE), FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue());
            // Progress is the share of entities started before this one: with 4 entities the
            // reports are 0, 25, 50 and 75, with integer division dropping fractions.
            feedbackProgress(((100 * index) / size), desc, new HashMap<>(1));
            index++;
            // 若用户取消了任务，则销毁运行中的任务.
            if (isStop()) {
                stop();
            }

            new AutoAssignService().autoAssignAfterOrgChange(viewId, currOrgIds, entity);
        }
    }

    /**
     * 基础资料自动分配计划时的立即或者批量自动分配.
     */
    private void assignRightNow(String entityId, List<Long> autoAssignPlanIdList) {
        if (CollectionUtils.isEmpty(autoAssignPlanIdList)) {
            LOGGER.info("AutoAssignJobTask end cause by: autoAssignPlanIdList is isEmpty.");
            return;
        }

        // 数量校验，若超过最大数量，则不进行分配.
        boolean isAssignDataBeyondMaxNum = new AutoAssignValidator().isAssignDataBeyondMaxNum(entityId, autoAssignPlanIdList);
        // The control view is read before the limit check returns; its id drives the organization
        // hierarchy lookups below.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        // When the validator reports too much data, no plan is assigned and no execution time is
        // updated.
        if (isAssignDataBeyondMaxNum) {
            LOGGER.info("AutoAssignJobTask end cause by: assignData beyond max-num.");
            return;
        }
        Long viewId = ctrlView.getLong("id");
        AutoAssignService autoAssignService = new AutoAssignService();

        // 1. 获取自动分配计划对象集合.
        DynamicObjectCollection autoAssignPlans = autoAssignService.getAutoAssignPlan(entityId, autoAssignPlanIdList);

        // 2. 查询分配明细.
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = autoAssignService.getPlanDetailMap(autoAssignPlanIdList);

        // 3. 查询所有筛选条件，避免多次重复查询.
        List<Long> filterConditionIds = autoAssignService.getFilterConditionIds(autoAssignPlans, planDetailMap);
        // Condition texts are fetched once for all details and then looked up by id inside the
        // loop.
        Map<Long, String> filterConditionMap = autoAssignService.getFilterConditionMap(filterConditionIds);

        // 4. 查询分配明细对应的使用组织集合.
        Map<Long, List<Long>> planDetailIdUseOrgIdMap = autoAssignService.getPlanDetailIdUseOrgIdMap(viewId, autoAssignPlans);

        // 5. 遍历每个自动分配计划对象.
        List<Long> executeAutoPlanIds = new ArrayList<>(autoAssignPlans.size());
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            // Details are grouped by the plan's PLAN_DETAIL value; a plan with no details is
            // skipped and not added to executeAutoPlanIds, so its execution time is not updated.
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong(PLAN_DETAIL));
            if (CollectionUtils.isEmpty(planDetails)) {
                continue;
            }

            // 5.1. 对于每个自动分配计划，遍历每条明细，匹配主控组织及其筛选条件.
            String appId = autoAssignPlan.getString(APP_ID);
            String ctrlStrategy = autoAssignPlan.getString("ctrlstrategy");
            for (AutoAssignPlanDetail planDetail : planDetails) {
                long planDetailId = planDetail.getEntryId();
                long filterConditionId = planDetail.getFilterConditionId();
                long assignOrgId = planDetail.getAssignOrgId();

                // 5.2. 针对某个分配明细，查询符合条件的基础资料.
                String filterCondition = filterConditionMap.get(filterConditionId);
                // filterCondition is null when the detail's condition id has no entry in the map;
                // it is passed on unchanged.
                List<Long> baseDataIdsMatch = autoAssignService.getBaseDataMatch(entityId, assignOrgId, filterCondition, ctrlStrategy);

                // 5.3. 查询分配明细的使用组织集合，考虑是否包含下级组织.
                List<Long> useOrgIds = planDetailIdUseOrgIdMap.get(planDetailId);
                // A detail with no matching records or no using organizations is skipped, but its
                // plan still counts as executed.
                if (CollectionUtils.isEmpty(baseDataIdsMatch) || CollectionUtils.isEmpty(useOrgIds)) {
                    continue;
                }

                if (Boolean.TRUE.equals(planDetail.isContainSubordinate())) {
                    // Expands the detail's organizations to include their subordinates in the
                    // control view, and getCuOrgIds then narrows that list.
                    useOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useOrgIds, true, false);
                    useOrgIds = autoAssignService.getCuOrgIds(viewId, useOrgIds);
                }

                // 5.4. 根据【基础资料数量】X【使用组织】的维度，判断是否需要分批分配.
                assignBatchHandle(entityId, assignOrgId, appId, baseDataIdsMatch, useOrgIds, planDetailId, autoAssignPlan);
            }

            // Recorded even when every detail of the plan was skipped.
            executeAutoPlanIds.add(autoAssignPlan.getLong("id"));
        }

        // 6. 更新自动分配计划对象执行时间字段.
        autoAssignService.updateExecuteTime(executeAutoPlanIds);
    }

    /**
     * 分配结果大结果集处理，根据【基础资料数量】X【使用组织】的维度，判断是否需要分批分配.
     */
    public void assignBatchHandle(String entityId, long mainOrgId, String appId, List<Long> dataIds, List<Long> useOrgIds, Long planDetailId, DynamicObject autoAssignPlan) {
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)) {
            return;
        }
        // The limit depends on whether the entity uses the new model: 50,000,000
        // record-organization pairs against 100,000.
        int assignBatchNum = BaseDataCommonService.isNewModel(entityId) ? ASSIGN_BATCH_NUM_NEW_MODEL : ASSIGN_BATCH_NUM_OLD_MODEL;
        // The product is computed in long so that, for example, 50,000 records by 50,000
        // organizations (2.5 billion) does not overflow int.
        long currentNum = (long) dataIds.size() * useOrgIds.size();
        // Example: 300 records by 300 organizations is 90,000, within the old-model limit, so a
        // single assign call covers them.
        if (currentNum <= assignBatchNum) {
            // 组织数量*基础资料数量未超过单批上限，直接整体分配.
            AutoAssignService autoAssignService = new AutoAssignService();
            // Copying the lists into sets drops duplicate ids.
            BaseDataResponse assignResult = autoAssignService.assign(entityId, mainOrgId, appId, new HashSet<>(dataIds), new HashSet<>(useOrgIds), planDetailId);
            autoAssignService.saveAssignResult(entityId, planDetailId, Collections.singletonList(assignResult), autoAssignPlan);
        } else {
            assignBatchHandleByData(entityId, mainOrgId, appId, dataIds, useOrgIds, planDetailId, autoAssignPlan);
        }
    }

    /**
     * 分配结果大结果集处理.根据基础资料ID进行分页.
     */
    private void assignBatchHandleByData(String entityId, long mainOrgId, String appId, List<Long> dataIds, List<Long> orgIdList, Long planDetailId, DynamicObject autoAssignPlan) {
        int assignBatchNum = BaseDataCommonService.isNewModel(entityId) ? ASSIGN_BATCH_NUM_NEW_MODEL : ASSIGN_BATCH_NUM_OLD_MODEL;
        Set<Long> orgIds = new HashSet<>(orgIdList);
        AutoAssignService autoAssignService = new AutoAssignService();
        // Page size is how many records fit in one batch together with every organization: the old
        // model with 400 organizations gives 100000 / 400 = 250 records per page.
        int pageSize = assignBatchNum / orgIds.size();

        // Tree entities are paged by whole subtrees instead of by list position.
        if (BaseDataCommonService.isTreeType(entityId)) {
            batchExecuteCancelAssignTreeData(orgIds, entityId, dataIds, pageSize, mainOrgId, appId, planDetailId, autoAssignPlan);
            return;
        }

        int size = dataIds.size();
        // Ceiling division: 300 records at 250 per page gives 2 pages, covering indexes 0 to 249
        // and 250 to 299.
        int totalPage = size % pageSize > 0 ? (size / pageSize + 1) : size / pageSize;
        // segment is each page's share of the total, 250 / 300 ≈ 0.83, so progress reports 0 and
        // then 83 for those two pages.
        double segment = (double) pageSize / size;
        List<BaseDataResponse> assignResults = new ArrayList<>(totalPage);
        // Each page's response is collected, and all of them are saved in one call only after the
        // last page has been assigned.
        for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
            feedbackProgress((int) (segment * (pageNo - 1) * 100), this.getAssigningMsg(), null);
            int fromIndex = (pageNo - 1) * pageSize;
            int toIndex = Math.min(pageNo * pageSize, size);
            Set<Long> values = new HashSet<>(dataIds.subList(fromIndex, toIndex));
            BaseDataResponse assignResult = autoAssignService.assign(entityId, mainOrgId, appId, values, orgIds, planDetailId);
            assignResults.add(assignResult);
        }

        // 保存分配结果.
        autoAssignService.saveAssignResult(entityId, planDetailId, assignResults, autoAssignPlan);
    }

    /**
     * 批量分配树结构基础资料，按照节点id进行分页，每页包含节点id及其所有子孙级节点id.
     */
    private void batchExecuteCancelAssignTreeData(Set<Long> orgIds, String entityId, List<Long> dataIds, int pageSize, Long mainOrgId, String appId, Long planDetailId, DynamicObject autoAssignPlan) {
        AutoAssignService autoAssignService = new AutoAssignService();
        // Builds tree nodes from the record ids; each node in the list is then expanded with all
        // its descendants.
        List<TreeNode> nodes = new TreeBaseDataCommonService(entityId).buildTreeNodesById(dataIds);
        List<Set<Long>> batchDataIds = new ArrayList<>(10);
        // 每批次分配的基础资料ID集合.
        Set<Long> pageDataIds = new HashSet<>(16);
        // A subtree is never split across batches, so a batch can exceed pageSize: with pageSize
        // 250, a batch holding 200 ids that receives a 120-node subtree closes at 320.
        for (TreeNode node : nodes) {
            // 收集节点id以及其所有子节点id集合.
            collectCancelDataIds(node, pageDataIds);

            // 若pageDataIds数量达到一批次分配最大数量，则加入到返回集合，并将其置空，准备下一批次.
            if (pageDataIds.size() >= pageSize) {
                batchDataIds.add(pageDataIds);
                pageDataIds = new HashSet<>(16);
            }
        }

        // The final partial batch is kept so that no collected ids are dropped.
        if (!pageDataIds.isEmpty()) {
            batchDataIds.add(pageDataIds);
        }

        int totalPage = batchDataIds.size();
        // Progress steps in equal shares per batch regardless of batch size: 4 batches report 0,
        // 25, 50 and 75.
        double segment = 1.0 / totalPage;
        List<BaseDataResponse> assignResults = new ArrayList<>(totalPage);
        for (int pageNo = 1; pageNo <= batchDataIds.size(); pageNo++) {
            feedbackProgress((int) (segment * (pageNo - 1) * 100), this.getAssigningMsg(), null);
            Set<Long> values = batchDataIds.get(pageNo - 1);
            BaseDataResponse assignResult = autoAssignService.assign(entityId, mainOrgId, appId, values, orgIds, planDetailId);
            assignResults.add(assignResult);
        }

        // 保存分配结果.
        autoAssignService.saveAssignResult(entityId, planDetailId, assignResults, autoAssignPlan);
    }

    /**
     * 递归收集当前节点id以及它的所有子节点id集合.
     */
    private void collectCancelDataIds(TreeNode node, Collection<Long> values) {
        // Node ids are parsed into Long; when values is a set, an id reached twice is stored once.
        values.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode childNode : children) {
            // Null children are skipped instead of being recursed into.
            if (null == childNode) {
                continue;
            }
            collectCancelDataIds(childNode, values);
        }
    }

    /**
     * Localized progress message shared by both paged assignment paths.
     */
    private String getAssigningMsg() {
        return ResManager.loadKDString("正在执行，请稍候。", "AutoAssignJobTask_1", SYSTEM_TYPE);
    }

}
