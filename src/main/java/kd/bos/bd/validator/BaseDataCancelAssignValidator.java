/*
 * Checks whether base data records can be unassigned from the use orgs a user selected, and works
 * out which data and org pairs remain cancellable. Each public validate overload checks the cancel
 * permission and collects the requested pairs into dataIdToUseOrgMap. It then runs the plugin
 * business check, a subordinate-record check for tree entities, and checks for personalized data
 * and subordinate assignment. Every blocked org is recorded in the result maps and removed from
 * that working set. Afterwards getCancelData turns the remaining pairs into an org-to-data map and
 * releases internal maps, so one instance serves one cancel request. showCancelTipNotification
 * then reports the blocking reasons.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * @Description 取消分配校验器
 */

public class BaseDataCancelAssignValidator extends AbstractBaseDataValidator {

    private final static Log LOGGER = LogFactory.getLog(BaseDataCancelAssignValidator.class);
    /**
     * 取消分配权限
     */
    private final static String UN_ASSIGN_PERM = "80513209000000ac";
    /**
     * 分录实体标识
     */
    private final static String ENTRY_ENTITY = "entryentity";
    /**
     * 数据id
     */
    private final static String KEY_DATA_ID = "dataid";
    /**
     * 使用组织id
     */
    private final static String KEY_USE_ORG_ID = "useorgid";
    /**
     * 使用组织名称
     */
    private final static String KEY_USE_ORG_NAME = "useorg";
    /**
     * 父节点id
     */
    private final static String KEY_PARENT_ID = "parent.id";
    /**
     * 数据创建组织名称
     */
    private final static String KEY_ORG_NAME = "createorg.name";
    /**
     * key 基础资料id，value 取消使用的使用组织ID
     */
    private Map<Long, Set<Long>> dataIdToUseOrgMap = new HashMap<>(16);
    /**
     * key 基础资料id，value 存在个性化数据的组织id
     */
    private Map<Long, Set<Long>> customData = new HashMap<>(16);
    /**
     * key 基础资料id，value 因下级组织存在分配而不可取消分配的组织id
     */
    private Map<Long, Set<Long>> assignData = new HashMap<>(16);
    /**
     * key 基础资料id，value 不可取消分配的组织id
     */
    private Map<Long, Set<Long>> unableCancelAssignMap = new HashMap<>(16);
    /**
     * key基础资料标识，value父级基础资料标识
     */
    private Map<Long, Long> dataId2PidMap = new HashMap<>(16);
    /**
     * key 父级基础资料id，value 存在下级资料而无法取消分配的创建组织名称集合
     */
    private Map<Long, Set<String>> unableCancelDataOrgNameMap = new HashMap<>(16);
    /**
     * key 子级组织ID，value父级组织ID
     */
    private Map<Long, Long> child2ParentOrgMap = new HashMap<>(16);
    /**
     * 校验结果
     */
    private List<Long[]> businessCheckResult = new ArrayList<>(10);
    /**
     * 校验返回不支持取消分配的数据
     */
    private List<Object[]> businessCheckResultWitchDetail = new ArrayList<>(16);
    /**
     * 任意控制方式的基础资料id集合
     */
    private Set<Long> freeDataIds = new HashSet<>(16);
    /**
     * key 数据id， value 基础资料编码
     */
    private Map<Long, String> dataNumberMap = new HashMap<>(16);
    /**
     * key 组织id， value 组织名称
     */
    private Map<Long, String> orgNameMap = new HashMap<>(16);
    /**
     * 基础资料数据-策略映射
     */
    private Map<Long, String> dataStrategyMap = new HashMap<>(16);
    /**
     * 是否是树形的基础资料。true 树形基础资料
     */
    private boolean isTreeTypeBaseData = false;

    /**
     * This constructor sets only the view, so isTreeTypeBaseData stays false and neither entity
     * nor init is set up here.
     */
    public BaseDataCancelAssignValidator(IFormView view) {
        this.view = view;
    }

    /**
     * The tree flag is fixed once here and decides which executeValidate branch and which pruning
     * rules every later validate call uses.
     */
    public BaseDataCancelAssignValidator(IFormView view, String entity) {
        this(view);
        isTreeTypeBaseData = BaseDataCommonService.isTreeType(entity);
        this.entity = entity;
        init();
    }

    /**
     * Entry point for cancelling from a data-and-org selection: dataMap keys are data ids as
     * decimal strings and its values are their numbers. Every data id gets the same ctrlStrategy.
     * Tree entities continue through executeValidate(entity); other entities use the list-based
     * overload.
     */
    public boolean validate(Map<String, String> dataMap, ListSelectedRowCollection orgCollection, String entity,
                            String ctrlStrategy) {
        boolean judge = hasCancelPermission(entity);
        if (!judge) {
            return false;
        }
        // 当前组织
        FormShowParameter showParameter = view.getFormShowParameter();
        // The form must carry a numeric useOrgId custom parameter; a missing value throws
        // NullPointerException on toString and a non-numeric one throws NumberFormatException,
        // both outside the try blocks.
        Long currentOrgId = Long.valueOf(showParameter.getCustomParam("useOrgId").toString());
        // This must run before executeValidate. For non-tree data it fills unableCancelAssignMap
        // with plugin rejections, which the later step uses to leave those pairs out. For tree
        // data it fills dataIdToUseOrgMap, which the later step works on.
        businessValidate(dataMap, orgCollection, entity, ctrlStrategy, currentOrgId);
        if (this.isTreeTypeBaseData) {
            return executeValidate(entity);
        }
        return executeValidate(dataMap, orgCollection, entity, currentOrgId);
    }

    /**
     * 需打开分配界面之前的校验
     *
     * @param dataMap
     * @param orgCollection
     * @param entity
     * @param ctrlStrategy
     * @param currentOrgId
     */
    private void businessValidate(Map<String, String> dataMap, ListSelectedRowCollection orgCollection, String entity,
                                  String ctrlStrategy, Long currentOrgId) {
        // A null plugin means no plugin check; non-tree data then collect no pairs at all here.
        IBaseDataCtrlPlugin plugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        List<Long[]> cancelAssignDataList = new ArrayList<>(10);
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            // 数据id
            Long dataId = Long.valueOf(entry.getKey());
            dataNumberMap.put(dataId, entry.getValue());
            dataStrategyMap.put(dataId, ctrlStrategy);
            // 需取消分配的数据-组织数据集合
            for (ListSelectedRow org : orgCollection) {
                // 使用组织id
                Long orgId = (Long)org.getPrimaryKeyValue();
                // The current use org is never offered for cancellation, so it is never recorded.
                if (orgId.equals(currentOrgId)) {
                    continue;
                }
                orgNameMap.put(orgId, org.getName());
                if (isTreeTypeBaseData) {
                    // Tree pairs go straight into the working set, because executeValidate(entity)
                    // calls businessValidate(entity), which runs the plugin check over that set
                    // later.
                    dataIdToUseOrgMap.computeIfAbsent(dataId, k -> new HashSet<>(orgCollection.size())).add(orgId);
                } else {
                    if (plugin != null) {
                        // Pairs are gathered only when a plugin exists, since they serve no
                        // purpose other than its check.
                        cancelAssignDataList.add(new Long[] {dataId, orgId});
                    }
                }
            }
        }
        if (plugin != null && !isTreeTypeBaseData) {
            // The two plugin calls are alternatives. If unAssignCheck returns pairs, they are
            // recorded with an empty detail text; only an empty result leads to
            // unAssignCheckWitchDetail, whose list replaces the field.
            List<Long[]> checkResult = plugin.unAssignCheck(cancelAssignDataList);
            if (!CollectionUtils.isEmpty(checkResult)) {
                checkResult.forEach(result -> businessCheckResultWitchDetail.add(new Object[] {result[0], result[1], ""}));
            } else {
                businessCheckResultWitchDetail = plugin.unAssignCheckWitchDetail(cancelAssignDataList);
            }
            // Each rejected [dataId, orgId] pair is parsed through toString, so any element type
            // with a numeric string works. It is recorded both as a blocked org and in
            // businessCheckResult.
            for (Object[] check : businessCheckResultWitchDetail) {
                unableCancelAssignMap.computeIfAbsent(Long.valueOf(check[0].toString()), k -> new HashSet<>(16))
                    .add(Long.valueOf(check[1].toString()));
                businessCheckResult.add(new Long[] {Long.valueOf(check[0].toString()), Long.valueOf(check[1].toString())});
            }
        }
    }

    /**
     * 需打开分配界面的校验方法
     *
     * @param dataMap
     * @param orgCollection
     * @param entity
     * @param currentOrgId
     * @return
     */
    private boolean executeValidate(Map<String, String> dataMap, ListSelectedRowCollection orgCollection, String entity,
                                    Long currentOrgId) {
        // Rebuilds the working set from the selection, skipping the current org and any org the
        // plugin rejected for that data. For example, data 10 with orgs A, B and the current org,
        // where the plugin rejected B, gives {10: {A}}.
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            Long dataId = Long.valueOf(entry.getKey());
            Set<Long> unableCancelAssignOrgIds = unableCancelAssignMap.get(dataId);
            // 需取消分配的数据-组织数据集合
            for (ListSelectedRow org : orgCollection) {
                Long orgId = (Long)org.getPrimaryKeyValue();
                boolean needCheck = !(orgId.equals(currentOrgId))
                    && (null == unableCancelAssignOrgIds || !unableCancelAssignOrgIds.contains(orgId));
                if (needCheck) {
                    // A data id whose every org is skipped gets no entry, so later checks and
                    // getCancelData never see it.
                    dataIdToUseOrgMap.computeIfAbsent(dataId, k -> new HashSet<>(orgCollection.size())).add(orgId);
                }
            }
        }
        try {
            // basicsValidate adds orgs blocked by personalized data or subordinate assignment into
            // unableCancelAssignMap; the loop after it removes them from each data's selected set.
            basicsValidate(entity);
            dataIdToUseOrgMap.forEach((dataId, selectOrgIds) -> {
                Set<Long> unableCancelOrgIds = unableCancelAssignMap.get(dataId);
                if (CollectionUtils.isEmpty(unableCancelOrgIds)) {
                    return;
                }
                selectOrgIds.removeAll(unableCancelOrgIds);
            });
            // Returns true even when every set has been emptied; the caller finds what is still
            // cancellable through getCancelData and the reasons through showCancelTipNotification.
            return true;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("取消分配校验失败", "BaseDataCancelAssignValidator_13",
                "bos-bd-business", new Object[0]), e);
            // 出现异常
            view.showTipNotification(
                ResManager.loadKDString("取消分配相关校验异常，请联系管理员。", "BaseDataCancelAssignValidator_2", "bos-bd-business", new Object[0]));
        }
        return false;
    }

    /**
     * 表单界面-直接取消分配
     *
     * @param entity
     * @param billList
     * @param baseData
     * @return
     */
    public boolean validate(String entity, BillList billList, DynamicObject baseData) {
        // Used when one base data record is shown and the selected list rows are the use orgs to
        // cancel. Unlike the map-based overload, the current org is not filtered out here.
        boolean judge = hasCancelPermission(entity);
        if (!judge) {
            return false;
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection stops with a prompt before any data is collected.
        if (selectedRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要取消分配的组织。", "BaseDataCancelAssignValidator_3", "bos-bd-business", new Object[0]));
            return false;
        }
        initCancelAssignData(billList, baseData);
        return executeValidate(entity);
    }

    /**
     * 分配界面-取消分配
     *
     * @param entity
     * @return
     */
    public boolean validate(String entity) {
        // Used from the assignment form, where each selected entry row is one data and use-org
        // pair.
        boolean judge = hasCancelPermission(entity);
        if (!judge) {
            return false;
        }
        EntryGrid billList = this.view.getControl(ENTRY_ENTITY);
        int[] selectRows = billList.getSelectRows();
        // 未选中分录
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要取消分配的数据。", "BaseDataCancelAssignValidator_1", "bos-bd-business", new Object[0]));
            return false;
        }
        initCancelAssignData(billList, entity);
        return executeValidate(entity);
    }

    /**
     * The order matters. The tree step runs first, filling dataId2PidMap and child2ParentOrgMap,
     * which later pruning relies on. The plugin check then removes rejected pairs before
     * basicsValidate. Pruning uses the collected unableCancelAssignMap last, so every blocking
     * source is applied.
     */
    private boolean executeValidate(String entity) {
        try {
            // 树形结构需特殊处理
            validateOnTreeType(entity);
            // 业务校验
            businessValidate(entity);
            // 基础校验
            basicsValidate(entity);
            // For tree data, removal also walks up the org and data hierarchies, because
            // cancelling above a blocked pair is blocked as well. For other data, only the blocked
            // orgs themselves are dropped.
            if (isTreeTypeBaseData) {
                // 树形基础资料沿层级排除不可取消分配的组织
                excludeUnableCancelData(unableCancelAssignMap);
            } else {
                for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
                    Long dataId = entry.getKey();
                    Set<Long> unableCancelOrgIds = unableCancelAssignMap.get(dataId);
                    if (CollectionUtils.isEmpty(unableCancelOrgIds)) {
                        continue;
                    }
                    Set<Long> selectOrgIds = entry.getValue();
                    selectOrgIds.removeAll(unableCancelOrgIds);
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("取消分配校验失败", "BaseDataCancelAssignValidator_13",
                "bos-bd-business", new Object[0]), e);
            // 出现异常
            view.showTipNotification(
                ResManager.loadKDString("取消分配相关校验异常，请联系管理员。", "BaseDataCancelAssignValidator_2",
                    "bos-bd-business", new Object[0]));
        }
        return false;
    }

    /**
     * 校验是否有‘取消分配’权限
     *
     * @param entity
     * @return
     */
    private boolean hasCancelPermission(String entity) {
        // 使用组织
        String useOrgId = view.getFormShowParameter().getCustomParam("useOrgId").toString();
        // The user id from the request context must parse as a long; otherwise
        // NumberFormatException is thrown before any permission check.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // 判断权限
        if (PermissionServiceHelper.checkFunctionPermission(userId, Long.parseLong(useOrgId), entity,
            UN_ASSIGN_PERM) == 0) {
            view.showErrorNotification(ResManager.loadKDString("该用户没有取消分配权限。",
                "BaseDataCancelAssignValidator_0", "bos-bd-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 对树形结构的数据进一步处理
     *
     * @param entity
     * @throws Exception
     */
    private void validateOnTreeType(String entity) throws Exception {
        // 不是树形结构，直接返回
        if (!this.isTreeTypeBaseData) {
            return;
        }
        // Collects the union of selected orgs across all data, because the bitmaps and the org
        // hierarchy are fetched once for all of them.
        Set<Long> orgIds = new HashSet<>(16);
        this.dataIdToUseOrgMap.forEach((key, value) -> orgIds.addAll(value));
        // child2ParentOrgMap is filled here so that excludeUnableCancelData can later walk org
        // ancestors.
        initChild2ParentOrgMap(entity, orgIds);
        // 不同组织的BIT位
        Map<Long, RoaringBitmap> orgBitMap = BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(orgIds, entity);
        // 被选中的基础资料id
        Set<Long> selectDataIds = this.dataIdToUseOrgMap.keySet();
        Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
        // 查询树形结构子节点数据
        String selectFields = "id,createorg.name,parent.id,bitindex";
        // Loads only the direct children of the selected data, since the filter is parent.id in
        // the selected ids.
        QFilter[] filters = {new QFilter(KEY_PARENT_ID, "in", selectDataIds)};
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject data = entry.getValue();
            Long dataId = data.getLong("id");
            Long pId = data.getLong(KEY_PARENT_ID);
            // Every loaded child is recorded, including selected ones, so that
            // eachExcludeUnableCancelData and the free-type walk can climb from a selected child
            // to its selected parent.
            dataId2PidMap.put(dataId, pId);
            // 被选中的不需要校验
            if (selectDataIds.contains(dataId)) {
                continue;
            }
            // 校验子节点在所选组织中是否被使用
            if (eachValidateOrgOnTreeType(orgBitMap, pId, data.getInt("bitindex"), unableCancelData2OrgMap)) {
                continue;
            }
            // Remembers the child's creating-org name under the parent id;
            // showCancelTipNotification shows these first, ahead of all other reasons.
            unableCancelDataOrgNameMap.computeIfAbsent(pId, k -> new HashSet<>(16)).add(data.getString(KEY_ORG_NAME));
        }
        // Blocked orgs are pruned straight away, so the later plugin check and basicsValidate see
        // only the surviving pairs.
        excludeUnableCancelData(unableCancelData2OrgMap);
    }

    /**
     * 校验当前选中的数据所在树形结构层级上所依赖的组织，有一个不可以取消时返回false
     *
     * @param orgBitMap
     * @param selectDataId
     * @param bitIndex
     * @param unableCancelData2OrgMap
     * @return
     */
    private boolean eachValidateOrgOnTreeType(Map<Long, RoaringBitmap> orgBitMap, Long selectDataId, int bitIndex,
                                              Map<Long, Set<Long>> unableCancelData2OrgMap) {
        // 当前需要取消分配的数据集合
        Set<Long> useOrgIds = this.dataIdToUseOrgMap.get(selectDataId);
        // A parent with no selected orgs left, or a child with bitindex 0, is treated as not
        // blocking.
        if (CollectionUtils.isEmpty(useOrgIds) || 0 == bitIndex) {
            return true;
        }
        // 默认可取消
        boolean ableCancel = true;
        // All selected orgs are checked rather than stopping at the first hit. For example, parent
        // 10 with orgs {A, B}, child bitindex 7, and only A's bitmap containing 7 gives {10: {A}}
        // and false.
        for (Long orgId : useOrgIds) {
            // 基础资料所依赖到的组织集合
            RoaringBitmap bit = orgBitMap.get(orgId);
            // An org with no bitmap is treated as not using the child.
            if (null != bit && bit.contains(bitIndex)) {
                unableCancelData2OrgMap.computeIfAbsent(selectDataId, k -> new HashSet<>(16)).add(orgId);
                ableCancel = false;
            }
        }
        return ableCancel;
    }

    /**
     * 排除掉不能取消分配的数据，以及取消使用组织直接上层的组织（整个树形结构链条上的）
     *
     * @param unableCancelData2OrgMap
     */
    private void excludeUnableCancelData(Map<Long, Set<Long>> unableCancelData2OrgMap) {
        // For each blocked pair, the blocked org is removed from the data's own set, and then
        // ancestors are removed according to the data's strategy.
        for (Map.Entry<Long, Set<Long>> entry : unableCancelData2OrgMap.entrySet()) {
            Long dataId = entry.getKey();
            String strategy = dataStrategyMap.get(dataId);
            // Only strategies "1" and "2" are pruned here; data with any other or missing strategy
            // keep their sets unchanged by this method.
            if (!"1".equals(strategy) && !"2".equals(strategy)) {
                continue;
            }
            // 不能取消的组织
            Set<Long> unableCancelOrgIds = entry.getValue();
            // 当前需要取消分配的数据集合
            Set<Long> selectOrgId = dataIdToUseOrgMap.get(dataId);
            if (!CollectionUtils.isEmpty(selectOrgId)) {
                selectOrgId.removeAll(unableCancelOrgIds);
            }
            // 沿组织和数据层级排除不可取消的组织
            for (Long unableCancelOrgId : unableCancelOrgIds) {
                // Under strategy "1", the blocked org's org ancestors are removed from this data.
                // The blocked org and its ancestors are also removed from every ancestor data.
                // Example: data 10 under 5, blocked org B under A, under R: 10 loses A and R, and
                // 5 loses B, A and R.
                if ("1".equals(strategy)) {
                    Long parentOrgId = child2ParentOrgMap.get(unableCancelOrgId);
                    eachExcludeUnableCancelOrg(parentOrgId, dataIdToUseOrgMap.get(dataId));
                    eachExcludeUnableCancelData(unableCancelOrgId, dataId);
                } else {
                    // Under strategy "2", only the blocked org itself is removed, from this data
                    // and every ancestor data, without walking the org hierarchy.
                    eachExcludeUnableCancelDataOnFreeType(dataId, unableCancelOrgId);
                }
            }
        }
    }

    /**
     * Removes one org from the given data and from each data above it; recursion ends when
     * dataId2PidMap has no parent, and it holds only children loaded in validateOnTreeType.
     */
    private void eachExcludeUnableCancelDataOnFreeType(Long dataId, Long currentOrgId) {
        if (null == dataId) {
            return;
        }
        Set<Long> selectOrgIds = dataIdToUseOrgMap.get(dataId);
        if (!CollectionUtils.isEmpty(selectOrgIds)) {
            selectOrgIds.remove(currentOrgId);
        }
        dataId = dataId2PidMap.get(dataId);
        eachExcludeUnableCancelDataOnFreeType(dataId, currentOrgId);
    }

    /**
     * 逐层校验数据相关的事项
     *
     * @param currentOrgId  组织ID
     * @param currentDataId 基础资料数据ID
     */
    private void eachExcludeUnableCancelData(Long currentOrgId, Long currentDataId) {
        // Climbs the data chain one level per call; the starting data's own set is left for the
        // caller.
        Long parentDataId = dataId2PidMap.get(currentDataId);
        if (null == parentDataId) {
            return;
        }
        Set<Long> selectOrgIds = dataIdToUseOrgMap.get(parentDataId);
        // Parent data without a selected set are skipped, but the climb continues past them.
        if (!CollectionUtils.isEmpty(selectOrgIds)) {
            eachExcludeUnableCancelOrg(currentOrgId, selectOrgIds);
        }
        eachExcludeUnableCancelData(currentOrgId, parentDataId);
    }

    /**
     * 逐层排除不可取消的组织
     *
     * @param parentOrgId   父组织
     * @param selectOrgIds 当前组织所依赖的组织
     */
    private void eachExcludeUnableCancelOrg(Long parentOrgId, Set<Long> selectOrgIds) {
        // Stops at the top of the org chain, when child2ParentOrgMap has no parent, or once there
        // is no set to prune.
        if (CollectionUtils.isEmpty(selectOrgIds) || null == parentOrgId) {
            return;
        }
        // 选中组织里剔除依赖的组织
        selectOrgIds.remove(parentOrgId);
        // Moves one org level up; each ancestor found is removed in the next call.
        parentOrgId = child2ParentOrgMap.get(parentOrgId);
        eachExcludeUnableCancelOrg(parentOrgId, selectOrgIds);
    }

    /**
     * 树形结构子节点的组织层级关系
     *
     * @param entity 实体编码
     * @param orgIds 选中的组织id
     */
    private void initChild2ParentOrgMap(String entity, Set<Long> orgIds) {
        // Builds an org tree over the selected orgs in the entity's control view, with hidden
        // parents filled in, only to obtain its root id as the top org for the child-to-parent
        // mapping.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        orgTreeParam.setOrgRangeList(new ArrayList<>(orgIds));
        // 补空节点
        orgTreeParam.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        // The control view's primary key is cast to Long, so the view must have a Long key.
        orgTreeParam.setOrgViewId((Long)ctrlView.getPkValue());
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
        Long topOrgId = Long.valueOf(rootNode.getId());
        child2ParentOrgMap.putAll(new BaseDataCommonService().getChild2ParentOrgMap(orgIds, topOrgId, entity));
    }

    /**
     * 业务校验
     *
     * @param entity
     */
    private void businessValidate(String entity) {
        // With no pairs left, the plugin is not called at all.
        if (this.dataIdToUseOrgMap.isEmpty()) {
            return;
        }
        List<Long[]> cancelAssignDataList = new ArrayList<>(10);
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            Long dataId = entry.getKey();
            Set<Long> useOrgIds = entry.getValue();
            // Flattens the working set into [dataId, orgId] pairs, which is the shape the plugin
            // checks expect.
            useOrgIds.forEach(orgId -> cancelAssignDataList.add(new Long[] {dataId, orgId}));
        }
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        if (baseDataCtrlPlugin == null) {
            return;
        }
        // Same fallback as the map-based step: the detailed check runs only when unAssignCheck
        // returns nothing, and its result replaces businessCheckResultWitchDetail.
        List<Long[]> checkResult = baseDataCtrlPlugin.unAssignCheck(cancelAssignDataList);
        if (!CollectionUtils.isEmpty(checkResult)) {
            checkResult.forEach(result -> businessCheckResultWitchDetail.add(new Object[] {result[0], result[1], ""}));
        } else {
            businessCheckResultWitchDetail = baseDataCtrlPlugin.unAssignCheckWitchDetail(cancelAssignDataList);
        }
        Long dataId, orgId;
        for (Object[] check : businessCheckResultWitchDetail) {
            dataId = Long.valueOf(check[0].toString());
            businessCheckResult.add(new Long[] {dataId, Long.valueOf(check[1].toString())});
            // A rejected pair whose data is not in the working set is still reported in
            // businessCheckResult but blocks nothing.
            Set<Long> useOrgIds = dataIdToUseOrgMap.get(dataId);
            if (null == useOrgIds) {
                continue;
            }
            orgId = Long.valueOf(check[1].toString());
            // The rejected org is taken out before basicsValidate, so later checks judge only
            // pairs the plugin accepted.
            useOrgIds.remove(orgId);
            unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
        }
    }

    /**
     * 取消分配界面的列表中初始化数据
     *
     * @param billList
     * @param entity
     */
    private void initCancelAssignData(EntryGrid billList, String entity) {
        // Selected indexes point into the grid's full entity array, so the two must come from the
        // same grid state.
        DynamicObject[] objs = billList.getEntryData().getDataEntitys();
        int[] selectRows = billList.getSelectRows();
        for (int i : selectRows) {
            String number = objs[i].getString("number");
            String useOrgName = objs[i].getString(KEY_USE_ORG_NAME);
            Long dataId = objs[i].getLong(KEY_DATA_ID);
            // Duplicate rows for the same pair collapse because the org sets are hash sets.
            Long useOrgId = objs[i].getLong(KEY_USE_ORG_ID);
            // 数据编码
            dataNumberMap.put(dataId, number);
            // 使用组织名称
            orgNameMap.put(useOrgId, useOrgName);
            // 需取消的使用组织
            dataIdToUseOrgMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(useOrgId);
        }
        // 映射数据-策略关系
        mappingDataStrategy(entity);
    }

    /**
     * 列表页面直接取消分配的数据
     *
     * @param billList
     * @param baseData 当前查看的数据
     */
    private void initCancelAssignData(BillList billList, DynamicObject baseData) {
        // id, number, ctrlstrategy
        Long dataId = baseData.getLong("id");
        // Only one data record is involved, so its strategy comes from the loaded object instead
        // of a query.
        dataNumberMap.put(dataId, baseData.getString(numberField));
        dataStrategyMap.put(dataId, baseData.getString("ctrlstrategy"));
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        for (ListSelectedRow row : selectedRows) {
            // 被取消分配的使用组织id/名称
            Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
            orgNameMap.put(orgId, row.getName());
            dataIdToUseOrgMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
        }
    }

    /**
     * 基础校验：按个性化数据和下级组织的分配情况找出不可取消分配的组织
     *
     * @param entity
     * @throws Exception
     */
    private void basicsValidate(String entity) throws Exception {
        // 选中的组织id
        Set<Long> orgIds = new HashSet<>(dataIdToUseOrgMap.size());
        // Union of selected orgs across all data, used to fetch direct subordinate orgs in one
        // call.
        dataIdToUseOrgMap.values().forEach(orgIds::addAll);
        // 基础资料所有组织视图id
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long)ctrlView.getPkValue();
        // 直接下级可用的组织id
        Map<Long, List<Long>> subCuOrgMap = new BaseDataCommonService().getDirectSubCuOrgMapping(viewId, orgIds);
        // 个性化数据维度校验
        setCustomData(entity, subCuOrgMap);
        // These results only add to unableCancelAssignMap; removal from the selected sets happens
        // in the caller.
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            unableCancelAssignByCustom(entry.getKey(), entry.getValue(), subCuOrgMap);
        }
        // 已分配维度校验（主数据）
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        subCuOrgMap.values().forEach(allOrgIds::addAll);
        Map<Long, Set<Long>> assignInfo =
            new BaseDataAssignService(entity).getDataAssignInfo(this.dataIdToUseOrgMap.keySet(), allOrgIds);
        for (Map.Entry<Long, Set<Long>> entry : this.dataIdToUseOrgMap.entrySet()) {
            Long dataId = entry.getKey();
            Set<Long> selectOrgIds = entry.getValue();
            // Data with strategy "2" skip the subordinate-assignment check.
            if (CollectionUtils.isEmpty(selectOrgIds) || "2".equals(dataStrategyMap.get(dataId))) {
                continue;
            }
            unableCancelAssignByAssigned(dataId, selectOrgIds, subCuOrgMap, assignInfo);
        }
    }

    /**
     * 被选中的组织若有下级组织已被分配且未全部被选中取消，则该组织不允许取消分配，自上而下逐层校验
     *
     * @param dataId        基础资料数据
     * @param selectOrgIds  被选中的可取消分配的组织
     * @param subCuOrgMap   组织id(key)->直接下级可用组织id(value)
     * @param assignInfoMap 被分配的数据
     */
    private void unableCancelAssignByAssigned(Long dataId, Set<Long> selectOrgIds, Map<Long, List<Long>> subCuOrgMap,
        Map<Long, Set<Long>> assignInfoMap) {
        Set<Long> assignOrgIds = assignInfoMap.get(dataId);
        // 未分配
        if (CollectionUtils.isEmpty(assignOrgIds)) {
            return;
        }
        // 选中组织被分配
        Set<Long> unableCancelOrgIds = this.unableCancelAssignMap.get(dataId);
        // Orgs already blocked, for example by personalized data, are not checked again.
        for (Long selectOrgId : selectOrgIds) {
            // 已经确认存在依赖不能取消分配
            if (!CollectionUtils.isEmpty(unableCancelOrgIds) && unableCancelOrgIds.contains(selectOrgId)) {
                continue;
            }
            List<Long> subOrgIds = subCuOrgMap.get(selectOrgId);
            subOrgIds = CollectionUtils.isEmpty(subOrgIds) ? Collections.emptyList() : subOrgIds;
            Set<Long> ids = new HashSet<>(subOrgIds);
            // Keeps only direct subordinates that still hold this data; if none do, nothing below
            // can block.
            ids.retainAll(assignOrgIds);
            // 当前组织的下级组织没有被依赖
            if (ids.isEmpty()) {
                continue;
            }
            int assignCount = ids.size();
            ids.retainAll(selectOrgIds);
            // 被分配的直接下级组织没有全部被选中取消
            if (ids.size() < assignCount) {
                // 该组织不可以取消分配
                this.unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                this.assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                continue;
            }
            // When every assigned subordinate is also selected, the check descends into them; a
            // block found deeper blocks this org too.
            boolean unableCancel =
                unableCancelAssignByAssigned(dataId, ids, subCuOrgMap, assignInfoMap, selectOrgIds);
            if (unableCancel) {
                // 该组织不可以取消分配
                this.unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                this.assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
            }
        }
    }

    /**
     * 逐层校验下级组织是否被依赖
     *
     * @param dataId          基础资料数据id
     * @param selectSubOrgIds 被选中的组织可控制到的下级组织集合
     * @param subCuOrgMap     key 子级组织，value 该子级组织下级可见的组织集合
     * @param assignInfoMap   key 基础资料id，value 已被分配的组织id
     * @param allOrgIds       所有选中的取消分配的组织
     * @return true 不可取消分配，false可以
     */
    private boolean unableCancelAssignByAssigned(Long dataId, Set<Long> selectSubOrgIds,
        Map<Long, List<Long>> subCuOrgMap, Map<Long, Set<Long>> assignInfoMap, Set<Long> allOrgIds) {
        // Returns true at the first blocking subordinate. The subordinate and, through the
        // callers, each selected org above it are all marked blocked.
        Set<Long> assignOrgIds = assignInfoMap.get(dataId);
        // 未分配
        if (CollectionUtils.isEmpty(assignOrgIds)) {
            return false;
        }
        for (Long selectSubOrgId : selectSubOrgIds) {
            List<Long> subOrgIds = subCuOrgMap.get(selectSubOrgId);
            subOrgIds = CollectionUtils.isEmpty(subOrgIds) ? Collections.emptyList() : subOrgIds;
            Set<Long> ids = new HashSet<>(subOrgIds);
            ids.retainAll(assignOrgIds);
            // 当前组织的下级组织没有被依赖
            if (ids.isEmpty()) {
                continue;
            }
            // 此层级下级组织存在被分配
            int assignCount = ids.size();
            // allOrgIds is the full selection for this data, so a deeper org counts as cancelled
            // only if it was itself selected.
            ids.retainAll(allOrgIds);
            // 被分配的下级组织没有全部被选中取消
            if (ids.size() < assignCount) {
                // 上层组织无法取消分配
                this.unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectSubOrgId);
                this.assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectSubOrgId);
                return true;
            }
            boolean unableCancel =
                unableCancelAssignByAssigned(dataId, ids, subCuOrgMap, assignInfoMap, allOrgIds);
            if (unableCancel) {
                // 上层组织无法取消分配
                this.unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectSubOrgId);
                this.assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectSubOrgId);
                return true;
            }
        }
        return false;
    }

    /**
     * 个性化数据，只有个性化数据的组织，以及个性化数据的下级组织都不能被取消分配
     *
     * @param dataId
     * @param selectOrgIds
     * @param subCuOrgMap
     */
    private void unableCancelAssignByCustom(Long dataId, Set<Long> selectOrgIds,
        Map<Long, List<Long>> subCuOrgMap) {
        // Works on a per-call copy of customData, so orgs found blocked during recursion are
        // marked in the copy without altering customData or the tip it drives.
        Map<Long, Set<Long>> customValidateMap = new HashMap<>(customData.size());
        for (Map.Entry<Long, Set<Long>> entry : customData.entrySet()) {
            customValidateMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        Set<Long> customOrgIds = customValidateMap.get(dataId);
        if (CollectionUtils.isEmpty(customOrgIds)) {
            return;
        }
        for (Long selectOrgId : selectOrgIds) {
            // 当前组织存在个性化数据，即不允许取消分配
            if (customOrgIds.contains(selectOrgId)) {
                this.unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                continue;
            }
            // 任意控制方式的数据不校验下级组织
            if (this.freeDataIds.contains(dataId)) {
                continue;
            }
            List<Long> subOrgIds = subCuOrgMap.get(selectOrgId);
            if (CollectionUtils.isEmpty(subOrgIds)) {
                continue;
            }
            // Otherwise the org is blocked when a blocking org is found among its subordinates,
            // searched downward through selected subordinates only.
            boolean unableCancel =
                unableCancelAssignByCustom(dataId, subOrgIds, subCuOrgMap, selectOrgIds, customValidateMap);
            if (unableCancel) {
                customOrgIds.add(selectOrgId);
                this.unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
            }
        }
    }

    /**
     * 逐层校验下级组织是否存在个性化数据
     *
     * @param dataId            基础资料数据id
     * @param subOrgIds         下级组织id
     * @param subCuOrgMap       所有的下级组织
     * @param allSelectOrgIds   需取消分配的组织集合
     * @param customValidateMap key 基础资料id，value 存在个性化数据的组织id
     * @return true 不可取消分配
     */
    private boolean unableCancelAssignByCustom(Long dataId, List<Long> subOrgIds, Map<Long, List<Long>> subCuOrgMap,
        Set<Long> allSelectOrgIds, Map<Long, Set<Long>> customValidateMap) {
        // The caller only recurses for data with a non-empty set in customValidateMap, so the
        // lookup is non-null here.
        Set<Long> customOrgIds = customValidateMap.get(dataId);
        for (Long orgId : subOrgIds) {
            // 下级存在个性化数据，即不能取消分配
            if (customOrgIds.contains(orgId)) {
                return true;
            }
        }
        List<Long> copySubOrgIds = new ArrayList<>(subOrgIds);
        // Only subordinates that are themselves being cancelled are followed deeper; an unselected
        // subordinate ends the search.
        copySubOrgIds.retainAll(allSelectOrgIds);
        // 下级组织均未被选中取消分配，无需继续向下校验
        if (CollectionUtils.isEmpty(copySubOrgIds)) {
            return false;
        }
        for (Long subOrgId : copySubOrgIds) {
            List<Long> orgIds = subCuOrgMap.get(subOrgId);
            if (CollectionUtils.isEmpty(orgIds)) {
                continue;
            }
            boolean unableCancel = unableCancelAssignByCustom(dataId, orgIds, subCuOrgMap, allSelectOrgIds,
                customValidateMap);
            if (unableCancel) {
                // A blocked subordinate is marked in both the copy and unableCancelAssignMap, and
                // true is returned so the caller blocks its ancestor.
                customOrgIds.add(subOrgId);
                this.unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(subOrgId);
                return true;
            }
        }
        return false;
    }

    /**
     * 收集存在个性化数据的被选中组织
     *
     * @param entity
     */
    private void setCustomData(String entity, Map<Long, List<Long>> subCuOrgMap) {
        // Personalized rows are the rows derived from a selected data, found through sourcedata,
        // whose id differs from the entity's master id field.
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        Map<Long, Set<Long>> customDataOrgMap = new HashMap<>(16);
        QFilter[] filters = {new QFilter("sourcedata", "in", this.dataIdToUseOrgMap.keySet()),
            QFilter.sqlExpress("id", "!=", masterIdFieldName)};
        DynamicObjectCollection collection =
            QueryServiceHelper.query(entity, "createorg, sourcedata, ctrlstrategy", filters);
        for (DynamicObject baseData : collection) {
            Long source = baseData.getLong("sourcedata");
            // 记录任意控制方式的数据
            if ("2".equals(baseData.getString("ctrlstrategy"))) {
                freeDataIds.add(source);
            }
            // 创建组织
            Long creator = baseData.getLong("createorg");
            customDataOrgMap.computeIfAbsent(source, k -> new HashSet<>(16)).add(creator);
        }
        for (Map.Entry<Long, Set<Long>> entry : this.dataIdToUseOrgMap.entrySet()) {
            Long dataId = entry.getKey();
            Set<Long> customOrgIds = customDataOrgMap.get(dataId);
            if (CollectionUtils.isEmpty(customOrgIds)) {
                continue;
            }
            Set<Long> orgIds = entry.getValue();
            // A selected org is recorded when it created a derived row itself. Otherwise a direct
            // subordinate that created one and is not being cancelled also records it. For
            // example, data 10 with selection {A}, A's subordinate A1 and a row created by A1
            // gives customData {10: {A}}.
            for (Long orgId : orgIds) {
                // 被选中的组织存在个性化数据
                if (customOrgIds.contains(orgId)) {
                    this.customData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
                    continue;
                }
                // 任意控制方式的数据不校验下级组织
                if (this.freeDataIds.contains(dataId)) {
                    continue;
                }
                List<Long> subCuOrgIds = subCuOrgMap.get(orgId);
                if (CollectionUtils.isEmpty(subCuOrgIds)) {
                    continue;
                }
                for (Long subCuOrgId : subCuOrgIds) {
                    // 下级组织存在个性化数据，但是该下级组织不存在于被取消的组织中，则当前组织不能被取消
                    if (customOrgIds.contains(subCuOrgId) && !orgIds.contains(subCuOrgId)) {
                        this.customData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
                        // One such subordinate is enough, so the scan stops there.
                        break;
                    }
                }
            }
        }
    }

    /**
     * 按数据id加载各数据的控制策略
     *
     * @param entity
     */
    private void mappingDataStrategy(String entity) {
        // Reads the keys of dataNumberMap, so it covers exactly the data collected from the grid.
        // Data ids with no matching row get no strategy.
        Set<Long> dataIds = dataNumberMap.keySet();
        if (CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id, ctrlstrategy", filters);
        for (DynamicObject baseData : collection) {
            dataStrategyMap.put(baseData.getLong("id"), baseData.getString("ctrlstrategy"));
        }
    }

    /**
     * Returns the live map of data id to orgs blocked by personalized data.
     */
    public Map<Long, Set<Long>> getCustomData() {
        return customData;
    }

    /**
     * Returns the live map of data id to orgs blocked by subordinate assignment.
     */
    public Map<Long, Set<Long>> getAssignData() {
        return assignData;
    }

    /**
     * Returns every plugin-rejected [dataId, orgId] pair, including pairs whose data was not in
     * the working set.
     */
    public List<Long[]> getBusinessCheckResult() {
        return businessCheckResult;
    }

    public Map<Long, String> getDataNumberMap() {
        return dataNumberMap;
    }

    public Map<Long, String> getOrgNameMap() {
        return orgNameMap;
    }

    /**
     * 获取需要取消分配的数据。key 使用组织ID，value 需在该组织取消分配的基础资料id
     */
    public Map<Long, Set<Long>> getCancelData() {
        // Nulls internal maps first, so no validate or pruning call may follow. The message maps
        // stay intact, so showCancelTipNotification still works after this call.
        release();
        // Should run at most once per instance, because dataIdToUseOrgMap is set to null at the
        // end.
        if (dataIdToUseOrgMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> result = new HashMap<>(16);
        Iterator<Map.Entry<Long, Set<Long>>> iterator = dataIdToUseOrgMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> entry = iterator.next();
            Long dataId = entry.getKey();
            Iterator<Long> it = entry.getValue().iterator();
            while (it.hasNext()) {
                // Inverts the pairs from data to org into org to data. For example, {10: {A, B},
                // 11: {A}} becomes {A: {10, 11}, B: {10}}; data with empty sets contribute
                // nothing.
                result.computeIfAbsent(it.next(), k -> new HashSet<>(16)).add(dataId);
                it.remove();
            }
            iterator.remove();
        }
        dataIdToUseOrgMap = null;
        return result;
    }

    /**
     * 释放不必要的内存
     */
    private void release() {
        // Drops only the maps needed for checking; the maps used by the notification methods are
        // kept.
        unableCancelAssignMap = null;
        dataId2PidMap = null;
        child2ParentOrgMap = null;
        freeDataIds = null;
        dataStrategyMap = null;
    }

    /**
     * 分配界面点击取消分配后的提示信息，优先级：
     * 1、树形结构层级上被依赖提示；2、个性化数据存在；3、取消的组织是否依赖其下级组织
     */
    public void showCancelTipNotification() {
        // Only one kind of reason is shown per call, in this order: subordinate tree records,
        // personalized data, plugin rejections, then subordinate assignments.
        if (!unableCancelDataOrgNameMap.isEmpty()) {
            showTreeDataValidateTipNotification();
            return;
        }
        // 个性化数据存在
        if (!CollectionUtils.isEmpty(customData)) {
            showCustomTipNotification();
            return;
        }
        if (CollectionUtils.isEmpty(assignData)) {
            // With no assignment blocks, the outcome is success when the plugin rejected nothing.
            // Otherwise the first rejection's data number, the rejection count and its detail text
            // are shown.
            if (CollectionUtils.isEmpty(businessCheckResultWitchDetail)) {
                // 取消组织不依赖自身下级组织
                view.showSuccessNotification(ResManager.loadKDString("操作成功。", "BaseDataCancelAssignValidator_4", "bos-bd-business", new Object[0]));
            } else {
                String msg = ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。%3$s", "BaseDataCancelAssignValidator_5", "bos-bd-business", new Object[0]);
                view.showTipNotification(String.format(msg, dataNumberMap.get(businessCheckResultWitchDetail.get(0)[0]),
                    businessCheckResultWitchDetail.size(), businessCheckResultWitchDetail.get(0)[2]));
            }
            return;
        }
        // When both kinds exist, plugin rejections take precedence over assignment blocks.
        if (!CollectionUtils.isEmpty(businessCheckResultWitchDetail)) {
            String msg = ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。%3$s", "BaseDataCancelAssignValidator_5", "bos-bd-business", new Object[0]);
            view.showTipNotification(String.format(msg, dataNumberMap.get(businessCheckResultWitchDetail.get(0)[0]),
                businessCheckResultWitchDetail.size(), businessCheckResultWitchDetail.get(0)[2]));
            return;
        }
        // Counts blocked data-and-org pairs, which decides between a single tip and a summary
        // dialog.
        int failSize = 0;
        for (Set<Long> orgIds : assignData.values()) {
            failSize += orgIds.size();
        }
        // 查询组织名称
        Set<Long> orgIds = new HashSet<>();
        assignData.values().forEach(orgIds::addAll);
        // Names are queried afresh because assignData can hold subordinate orgs absent from the
        // selection. The local map shadows the orgNameMap field.
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name",
            new QFilter[] {new QFilter("id", "in", orgIds)});
        Map<Long, String> orgNameMap = new HashMap<>(orgCol.size());
        orgCol.forEach(org -> orgNameMap.put(org.getLong("id"), org.getString("name")));
        List<String> alreadyAssignMsg = new ArrayList<>(failSize);
        for (Map.Entry<Long, Set<Long>> entry : assignData.entrySet()) {
            Long dataId = entry.getKey();
            String dataNumber = dataNumberMap.get(dataId);
            for (Long orgId : entry.getValue()) {
                // With exactly one failed pair, a detailed tip is shown and the method returns;
                // otherwise every pair becomes one line in a dialog.
                if (1 == failSize) {
                    String msg = ResManager.loadKDString("%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                        "BaseDataCancelAssignValidator_10", "bos-bd-business", new Object[0]);
                    view.showTipNotification(String.format(msg, dataNumber, orgNameMap.get(orgId)));
                    return;
                }
                String msg = ResManager.loadKDString("%1$s：请先在【%2$s】的下级组织取消分配。", "BaseDataCancelAssignValidator_6", "bos-bd-business", new Object[0]);
                alreadyAssignMsg.add(String.format(msg, dataNumber, orgNameMap.get(orgId)));
            }
        }
        String msg = ResManager.loadKDString("存在%1$s条取消分配失败数据。", "BaseDataCancelAssignValidator_7", "bos-bd-business", new Object[0]);
        view.showMessage(String.format(msg, failSize), String.join("\r\n", alreadyAssignMsg),
            MessageTypes.Default);
    }

    /**
     * Builds one line per parent data and creating-org name; names are held in sets, so duplicate
     * org names for one parent appear once.
     */
    private void showTreeDataValidateTipNotification() {
        String msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。",
            "BaseDataCancelAssignValidator_11", "bos-bd-business", new Object[0]);
        int size = 0;
        StringJoiner joiner = new StringJoiner("\r\n");
        for (Map.Entry<Long, Set<String>> entry : unableCancelDataOrgNameMap.entrySet()) {
            Set<String> orgNames = entry.getValue();
            String number = dataNumberMap.get(entry.getKey());
            for (String orgName : orgNames) {
                joiner.add(String.format(msg, number, orgName));
            }
            size += orgNames.size();
        }
        // A single line is shown as a tip; several lines go into a titled dialog.
        if (1 == size) {
            view.showTipNotification(joiner.toString());
            return;
        }
        String title = ResManager.loadKDString("部分数据无法取消分配", "BaseDataCancelAssignValidator_12",
            "bos-bd-business", new Object[0]);
        view.showMessage(title, joiner.toString(), MessageTypes.Default);
    }

    /**
     * Org names come from the orgNameMap field, which holds the selected orgs; customData only
     * holds selected orgs, so each has a name.
     */
    private void showCustomTipNotification() {
        List<String> messages = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> entry : customData.entrySet()) {
            String personalDataNum = dataNumberMap.get(entry.getKey());
            Set<Long> values = entry.getValue();
            for (Long value : values) {
                String personalDataOrg = orgNameMap.get(value);
                String msg =
                    String.format(ResManager.loadKDString("%1$s：在组织【%2$s】或者其下级组织中存在个性化数据，请先删除个性化数据再取消分配。",
                            "BaseDataCancelAssignValidator_15", "bos-bd-business", new Object[0]),
                        personalDataNum, personalDataOrg);
                messages.add(msg);
            }
        }
        // A single message is shown as a tip; several are joined into one dialog.
        if (messages.size() == 1) {
            view.showTipNotification(messages.get(0));
            return;
        }
        view.showMessage(ResManager.loadKDString("存在个性化数据", "BaseDataCancelAssignValidator_9",
            "bos-bd-business", new Object[0]), String.join("\r\n", messages), MessageTypes.Default);
    }
}
