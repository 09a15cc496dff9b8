/*
 * Assigns base data named in an entity event to use organizations, following the auto-assign plans
 * set up for that entity. handleEvent reads the entity number and business keys from the event,
 * loads the plans and passes them to executeAutoAssign. executeAutoAssign gets the control view,
 * the plan details, the filter conditions and the use-org map, then runs each plan's details in
 * turn. Each detail keeps only the data that matches its condition, can widen its orgs to
 * subordinates, and hands off to assignBatchHandle, which assigns in one call or in pages. Results
 * are saved per detail, and plans that had details get their execute time updated.
 */
package kd.bos.bd.subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @ClassName BaseDataAutoAssignPlugin
 * @Description 基础资料自动分配插件
 **/
public class BaseDataAutoAssignPlugin implements IEventServicePlugin {
    private static final Log LOGGER = LogFactory.getLog(BaseDataAutoAssignPlugin.class);
    private static final String APP_ID = "appId";

    /**
     * 分配方案明细
     */
    private static final String PLAN_DETAIL = "plandetail";
  /**
   * 数据批量处理大小(新模型)
   */
  private static final int ASSIGN_BATCH_NUM_NEW_MODEL = 5000 * 10000;
  /**
   * 数据批量处理大小
   */
  private static final int ASSIGN_BATCH_NUM_OLD_MODEL = 10 * 10000;
    /**
     * Shared by all helper methods below, while handleEvent builds a separate AutoAssignService
     * just to load plans.
     */
    private final AutoAssignService autoAssignService = new AutoAssignService();

    /**
     * This override and the next two only pass the call to the interface defaults and add no
     * behaviour of their own.
     */
    @Override
    public Object compensateEvent(KDBizEvent evt) {
        return IEventServicePlugin.super.compensateEvent(evt);
    }

    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        return IEventServicePlugin.super.calculateUserIds(evt);
    }

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        return IEventServicePlugin.super.buildBillUrl(evt);
    }

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // 获取转储实体标识
        String entityId = ((EntityEvent) evt).getEntityNumber();
        // 转储数据分录
        List<String> businessKeys = ((EntityEvent) evt).getBusinesskeys();
        // 自动分配方案
        DynamicObjectCollection autoAssignPlans = new AutoAssignService().getAutoAssignPlan(entityId);
        // 执行自动分配
        executeAutoAssign(entityId, autoAssignPlans, businessKeys);
        // Assignment has finished by this point, and the returned value comes from the interface
        // default, not from the assignment results.
        return IEventServicePlugin.super.handleEvent(evt);
    }

    private void executeAutoAssign(String entityId, DynamicObjectCollection autoAssignPlans, List<String> businessKeys) {
        // 获取基础资料控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        // 无分配方案或无基础资料控制视图时不进行自动分配
        if (autoAssignPlans.isEmpty() || null == ctrlView) {
            LOGGER.info("BaseDataAutoAssignPlugin end cause by: autoAssignPlans is empty or ctrlView is null.");
            return;
        }
        // 视图id
        Long viewId = ctrlView.getLong("id");
        // 分配方案Ids
        List<Long> planIds = new ArrayList<>(autoAssignPlans.size());
        // Plan ids keep the order of autoAssignPlans; they are used only to load the plan detail
        // map.
        autoAssignPlans.forEach(autoAssignPlan -> planIds.add(autoAssignPlan.getLong("id")));
        // 分配方案id与分配方案明细的映射
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = autoAssignService.getPlanDetailMap(planIds);
        // 提取符合条件的方案过滤条件
        List<Long> filterConditionIds = autoAssignService.getFilterConditionIds(autoAssignPlans, planDetailMap);
        // An empty businessKeys list is caught only here, after plan details and condition ids
        // have already been queried.
        if (CollectionUtils.isEmpty(filterConditionIds) || CollectionUtils.isEmpty(businessKeys)) {
            LOGGER.info("BaseDataAutoAssignPlugin end cause by: filterConditionIds or dataId is empty.");
            return;
        }
        // 过滤条件id与条件的映射
        Map<Long, String> filterConditionMap = autoAssignService.getFilterConditionMap(filterConditionIds);
      // 分配规则id与使用组织ids的映射
        Map<Long, List<Long>> planDetailIdUseOrgIdMap = autoAssignService.getPlanDetailIdUseOrgIdMap(viewId,
            autoAssignPlans);
        // Collects only plans whose details ran, so plans skipped for having no details keep their
        // old execute time.
        List<Long> autoAssignPlanIds = new ArrayList<>(autoAssignPlans.size());
        // 依次根据自动分配方案进行自动分配
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
          // 方案分录
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong(PLAN_DETAIL));
            if (CollectionUtils.isEmpty(planDetails)) {
                LOGGER.info("BaseDataAutoAssignPlugin end cause by: planDetails is empty.");
                continue;
            }
            // 执行自动分配方案中的方案明细
            executeAutoAssignDetail(entityId, businessKeys, viewId, filterConditionMap, planDetailIdUseOrgIdMap, autoAssignPlan, planDetails);
            autoAssignPlanIds.add(autoAssignPlan.getLong("id"));
        }
        // Runs once after all plans, with the ids of the plans that had details.
        autoAssignService.updateExecuteTime(autoAssignPlanIds);
    }

  private void executeAutoAssignDetail(String entityId, List<String> businessKeys, Long viewId, Map<Long, String> filterConditionMap, Map<Long, List<Long>> planDetailIdUseOrgIdMap, DynamicObject autoAssignPlan, List<AutoAssignPlanDetail> planDetails) {
    // The app id and control strategy come from the plan and are the same for every detail of that
    // plan.
    String appId = autoAssignPlan.getString(APP_ID);
    String ctrlStrategy = autoAssignPlan.getString("ctrlstrategy");
    for (AutoAssignPlanDetail planDetail : planDetails) {
      long planDetailId = planDetail.getEntryId();
      long filterConditionId = planDetail.getFilterConditionId();
      long assignOrgId = planDetail.getAssignOrgId();
      String filterCondition = filterConditionMap.get(filterConditionId);
      // 符合条件的数据
      Set<Long> dataIds = new HashSet<>(businessKeys.size());
      // The keys are parsed again for each detail, and the set drops duplicate keys; a key that is
      // not numeric makes Long.parseLong throw NumberFormatException.
      businessKeys.forEach(businessKey -> dataIds.add(Long.parseLong(businessKey)));
      List<Long> baseDataIdsMatch = autoAssignService.getBaseDataMatch(entityId, assignOrgId, filterCondition, ctrlStrategy,
          dataIds);
      // 获取组织使用范围
      List<Long> useOrgIds = planDetailIdUseOrgIdMap.get(planDetailId);
      // A detail with no use orgs or no matching data assigns nothing and goes on to the next
      // detail.
      if (CollectionUtils.isEmpty(useOrgIds) || baseDataIdsMatch.isEmpty()) {
        continue;
      }
      // 包含子节点时获取所有下级组织及自身
      if (Boolean.TRUE.equals(planDetail.isContainSubordinate())) {
        // 获取所有下级组织
        useOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useOrgIds,
            true, false);
        // 过滤组织是基础资料老控制单元
        useOrgIds = autoAssignService.getCuOrgIds(viewId, useOrgIds);
      }
      // 分配单数据
      if (!CollectionUtils.isEmpty(baseDataIdsMatch)) {
        // 分配单数据
        this.assignBatchHandle(entityId, assignOrgId, appId, baseDataIdsMatch, useOrgIds, planDetailId, autoAssignPlan);
      }
    }
  }

    /**
     * 根据Ids执行自动分配
     *
     * @param entityId    实体Id
     * @param assignOrgId 分配组织Id
     * @param appId       应用Id
     * @param dataIds     数据Ids
     * @param useOrgIds   使用组织Ids
     * @param planDetailId   分配方案分录id
     * @param autoAssignPlan 分配方案
     */
    public void assignBatchHandle(String entityId, long assignOrgId, String appId, List<Long> dataIds, List<Long> useOrgIds, Long planDetailId,DynamicObject autoAssignPlan) {
        // Empty data or org lists return at once, before any service call.
        if(CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)){
            return;
        }
        // The product is taken as a long because, for example, 100,000 ids times 30,000 orgs gives
        // 3,000,000,000, which would overflow an int.
        long currentNum = (long)dataIds.size() * useOrgIds.size();
        // The limit on data-by-org pairs per call is 50,000,000 for the new model and 100,000 for
        // the old one.
        int assignBatchNum = BaseDataCommonService.isNewModel(entityId) ? ASSIGN_BATCH_NUM_NEW_MODEL : ASSIGN_BATCH_NUM_OLD_MODEL;
        // For example, in the old model 500 ids times 150 orgs gives 75,000, which is within the
        // limit and goes in one call; 1,000 ids times 150 orgs gives 150,000 and is paged instead.
        if (currentNum <= assignBatchNum) {
            // Both lists are copied into sets, so duplicate ids are sent only once.
            BaseDataResponse assignResult = autoAssignService.assign(entityId, assignOrgId, appId, new HashSet<>(dataIds), new HashSet<>(useOrgIds), planDetailId);
            // 保存自动分配执行结果
            autoAssignService.saveAssignResult(entityId, planDetailId, Collections.singletonList(assignResult), autoAssignPlan);
        } else {
            // Paging splits only the data ids; every page still goes to the full org set.
            this.assignBatchHandleByData(entityId, assignOrgId, appId, dataIds, useOrgIds, planDetailId, autoAssignPlan);
        }
    }

  private void assignBatchHandleByData(String entityId, long assignOrgId, String appId, List<Long> dataIds, List<Long> orgIdList, Long planDetailId, DynamicObject autoAssignPlan) {

    int assignBatchNum = BaseDataCommonService.isNewModel(entityId) ? ASSIGN_BATCH_NUM_NEW_MODEL : ASSIGN_BATCH_NUM_OLD_MODEL;
    // Orgs are deduplicated before the page size is worked out, so repeated org ids do not shrink
    // the pages.
    Set<Long> orgIds = new HashSet<>(orgIdList);
    // Page size is the pair limit divided by the org count; for example, 100,000 divided by 150
    // orgs gives 666 ids per page.
    int pageSize = assignBatchNum / orgIds.size();
    if (BaseDataCommonService.isTreeType(entityId)) {
      batchExecuteCancelAssignTreeData(orgIds, entityId, dataIds, pageSize, assignOrgId, appId, planDetailId, autoAssignPlan);
    } else {
      int size = dataIds.size();
      // This is ceiling division: 1,000 ids with a page size of 666 give 2 pages, covering indexes
      // 0 to 666 and 666 to 1,000.
      int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
      List<BaseDataResponse> assignResults = new ArrayList<>(totalPage);
      for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
        int fromIndex = (pageNo - 1) * pageSize;
        int toIndex = Math.min((pageNo * pageSize), size);
        Set<Long> values = new HashSet<>(dataIds.subList(fromIndex, toIndex));
        BaseDataResponse assignResult = autoAssignService.assign(entityId, assignOrgId, appId, values, orgIds, planDetailId);
        assignResults.add(assignResult);
      }
      // 保存自动分配执行结果
      autoAssignService.saveAssignResult(entityId, planDetailId, assignResults, autoAssignPlan);
    }
  }

  /**
   * 树形基础资料按树的层级批量分配
   * @param orgIds              组织ids
   * @param entityId            实体标识
   * @param cleanUpDataIds      符合条件的数据ids
   * @param pageSize            批量条数
   */
  private void batchExecuteCancelAssignTreeData(Set<Long> orgIds, String entityId, List<Long> cleanUpDataIds, int pageSize,
      Long assignOrgId, String appId, Long planDetailId, DynamicObject autoAssignPlan) {
    // The matched ids are arranged into tree nodes, and each node in the returned list starts its
    // own subtree walk below.
    List<TreeNode> nodes = new TreeBaseDataCommonService(entityId).buildTreeNodesById(cleanUpDataIds);
    List<Set<Long>> batchDataIds = new ArrayList<>(10);
    Set<Long> pageDataIds = new HashSet<>(16);
    for (TreeNode node : nodes) {
      // A node's whole subtree goes into the current page, so a parent and its children stay in
      // the same batch.
      collectCancelDataIds(node, pageDataIds);
      // A page closes only after a whole subtree has been added, so a batch can grow past pageSize
      // by up to one subtree.
      if (pageDataIds.size() >= pageSize) {
        batchDataIds.add(pageDataIds);
        pageDataIds = new HashSet<>(16);
      }
    }
    // Any ids left after the last full page form a final smaller batch.
    if (!pageDataIds.isEmpty()) {
      batchDataIds.add(pageDataIds);
    }
    int totalPage = batchDataIds.size();
    List<BaseDataResponse> assignResults = new ArrayList<>(totalPage);
    for (int pageNo = 1; pageNo <= batchDataIds.size(); pageNo++) {
      Set<Long> values = batchDataIds.get(pageNo - 1);
      BaseDataResponse assignResult = autoAssignService.assign(entityId, assignOrgId, appId, values, orgIds, planDetailId);
      assignResults.add(assignResult);
    }
    // 保存自动分配执行结果
    autoAssignService.saveAssignResult(entityId, planDetailId, assignResults, autoAssignPlan);
  }

  private void collectCancelDataIds(TreeNode node, Collection<Long> values) {
    // Works depth-first, adding the node's own id before its children's; null children are skipped
    // and leaves end the recursion.
    values.add(Long.valueOf(node.getId()));
    List<TreeNode> children = node.getChildren();
    if (CollectionUtils.isEmpty(children)) {
      return;
    }
    for (TreeNode childNode : children) {
      if (null != childNode) {
        collectCancelDataIds(childNode, values);
      }
    }
  }
}
