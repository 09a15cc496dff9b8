/*
 * Decides which pairs of base-data record and use organization may have their assignment
 * cancelled, and builds one CancelAssignResult per outcome. validate() first runs init to load
 * record numbers, control-strategy codes and organization names. It then runs the plugin business
 * check and the personalized-copy and sub-organization assignment checks in basicsValidate. Tree
 * entities also get the child-record check. Each check records blocked pairs in
 * unableCancelAssignMap, customData or assignData, and those orgs are taken out of
 * dataIdToUseOrgMap. What remains is reported as success, and each blocked pair gets one error
 * message. validate must run before getCancelData, which drains and releases the shared maps.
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

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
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

import org.roaringbitmap.RoaringBitmap;

/**
 * Holds all state for one validation run: init and the check methods fill the maps, and the
 * message builders and getters read them afterwards.
 */
public class BaseDataCancelAssignAPIValidator {

    /**
     * Used only to log exceptions caught by the two executeValidate overloads.
     */
    private static final Log LOGGER = LogFactory.getLog(BaseDataCancelAssignAPIValidator.class);

    /**
     * Resource project passed to every ResManager.loadKDString call in this class, so each message
     * key is resolved within it.
     */
    static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * 基础资料属性： 编码字段（号码）
     */
    private String numberField;

    /**
     * 基础资料属性：主数据对象id字段名
     */
    private String masterIdPropName;

    /**
     * 基础资料实体标识
     */
    private String entityId;

    /**
     * Used both as the filter field that finds direct children of the selected records and as the
     * key that reads each child's parent id.
     */
    private final static String KEY_PARENT_ID = "parent.id";

    /**
     * Reads the create organization name of a blocking child record, which is stored per parent in
     * unableCancelDataOrgNameMap.
     */
    private final static String KEY_ORG_NAME = "createorg.name";

    /**
     * 基础资料-使用组织
     */
    private Map<Long, Set<Long>> dataIdToUseOrgMap = new HashMap<>(16);

    /**
     * 业务校验不允许取消的基础资料-使用组织
     */
    private Map<Long, Set<Long>> unableCancelAssignMap = new HashMap<>(16);

    /**
     * 基础资料-父id数据
     */
    private Map<Long, Long> dataId2PidMap = new HashMap<>(16);

    /**
     * 基础资料-在分配记录不存在下且存在下级组织时，下级组织名称数据
     */
    private Map<Long, Set<String>> unableCancelDataOrgNameMap = new HashMap<>(16);

    /**
     * 当前组织+子组织-父组织
     */
    private Map<Long, Long> child2ParentOrgMap = new HashMap<>(16);

    /**
     * 业务校验结果（结果转换）
     */
    private List<Long[]> businessCheckResult = new ArrayList<>(10);

    /**
     * 业务校验结果（返回详情）
     */
    private List<Object[]> businessCheckResultWitchDetail = new ArrayList<>(16);

    /**
     * 控制策略 = 自由
     */
    private  Set<Long> freeDataIds = new HashSet<>(16);

    /**
     * 基础资料与编码映射关系
     */
    private Map<Long, String> dataNumberMap = new HashMap<>(16);

    /**
     * 组织与名称映射关系
     */
    private Map<Long, String> orgNameMap = new HashMap<>(16);

    /**
     * 基础资料-控制策略
     */
    private Map<Long, String> dataStrategyMap = new HashMap<>(16);

    /**
     * 是否树形结构
     */
    private boolean isTreeTypeBaseData = false;

    /**
     * Returns the live list that addResult appends to; success and failure entries are mixed and
     * are told apart only by their success flag.
     */
    public List<CancelAssignResult> getResult() {
        return result;
    }

    /**
     * Replaces the list instance that later addResult calls append to.
     */
    public void setResult(List<CancelAssignResult> result) {
        this.result = result;
    }

    /**
     * Success results are added before error results in each executeValidate run, so successes
     * come first in this list.
     */
    private List<CancelAssignResult> result = new ArrayList<>(16);

    /**
     * Holds keys of the form dataId + "-" + orgId, for example "101-7", for pairs that already
     * have an error result. The later message builders check it so a pair gets at most one failure
     * message; showCustomTipNotification runs first and adds keys without checking.
     */
    private Set<String> unableCancelDataIdOrgSet = new HashSet<>(16);

    /**
     * 参数初始化
     *
     * @param dataIds
     * @param orgIds
     */
    private void init(final Set<Long> dataIds, final Set<Long> orgIds) {
        // Rebuilt on every call: each requested dataId gets its own copy of all requested orgIds.
        // For example dataIds {1,2} and orgIds {10,11} give 1->{10,11} and 2->{10,11}. Because the
        // sets are separate, the checks can remove orgs from one record without affecting another.
        dataIdToUseOrgMap = new HashMap<>(dataIds.size());
        dataIds.forEach(
            dataId -> dataIdToUseOrgMap.computeIfAbsent(dataId, k -> new HashSet<>()).addAll(orgIds));

        boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityId);
        // Entities whose master id is of another type read the number through masterid; the same
        // string is used as the select field and as the getString key below.
        numberField = isOtherMasterIdType ? "masterid.number" : "number";
        masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);

        // 数据准备
        QFilter[] dataFilters = new QFilter[] {new QFilter("id", "in", dataIds)};
        // id，number，controlStrategy
        Map<Object, DynamicObject> dataObjs = BusinessDataServiceHelper.loadFromCache(entityId, "id," + numberField + ",ctrlstrategy", dataFilters);
        for(Long dataId : dataIds){
            // Ids with no loaded record get no entry in dataNumberMap or dataStrategyMap, so later
            // strategy checks see null for them.
            if ( null == dataObjs.get(dataId)) {
              continue;
            }
            dataNumberMap.put(dataId, dataObjs.get(dataId).getString(numberField));
            dataStrategyMap.put(dataId, dataObjs.get(dataId).getString("ctrlstrategy"));
        }
        QFilter[] orgFilter = new QFilter[] {new QFilter("id", "in", orgIds)};
        // Organization names are kept only for building message text.
        Map<Object, DynamicObject> orgObjs = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", orgFilter);
        orgIds.forEach(orgId ->
        {
            if (null == orgObjs.get(orgId)) {
                return;
            }
            String s = orgNameMap.put(orgId, orgObjs.get(orgId).getString("name"));
        });
    }

    /**
     * 获取创建组织id
     *
     * @param data
     * @return
     */
    Long getCreateOrgId(DynamicObject data) {
        // Accepts createorg either as a loaded reference object or as a raw Long, and returns 0
        // for anything else, including null.
        Object createOrg = data.get("createorg");
        if (createOrg instanceof DynamicObject) {
            return (Long)((DynamicObject)createOrg).getPkValue();
        }
        if (createOrg instanceof Long) {
            return (Long)createOrg;
        }
        return 0L;
    }

    /**
     * 获取创建组织名称
     *
     * @return
     */
    String getCreateOrgName() {
        // Prefers the display name of the entity's own createorg property in the current locale,
        // and falls back to a localized default label when the entity has no such property.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        IDataEntityProperty createOrgPro = entityType.getProperties().get("createorg");
        if (null != createOrgPro) {
            return createOrgPro.getDisplayName().getLocaleValue();
        }
        return ResManager.loadKDString("创建组织", "BaseDataCancelAssignAPIValidator_0", SYSTEM_TYPE);
    }

    /**
     * 获取实体标识
     *
     * @return
     */
    String getEntityNumber() {
        // Looks up the form configuration of entityId and returns the entity type id it is bound
        // to.
        return FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
    }

    /**
     * 获取app标识
     *
     * @return
     */
    String getAppId() {
        // Reads the application id from the metadata of the entity type resolved by
        // getEntityNumber.
        MainEntityType met = EntityMetadataCache.getDataEntityType(getEntityNumber());
        return met.getAppId();
    }

    /**
     * 获取已被分配的基础资料id
     *
     * @param entity
     * @param orgId
     * @param ctrlStrategy
     * @param dataIds
     * @return
     */
    Set<Long> getAssignDataIds(String entity, Long orgId, String ctrlStrategy, Set<Long> dataIds)
        throws Exception {
        // Any strategy code other than "1" or "2", including null, returns the immutable empty
        // set. Code "1" delegates to getAssignToDirectSubChildData and code "2" to
        // getAllAssignTypeData.
        Set<Long> alreadyAssignDataIds = Collections.emptySet();
        if ("1".equals(ctrlStrategy)) {
            alreadyAssignDataIds =
                (new BaseDataAssignService(entity)).getAssignToDirectSubChildData(dataIds, orgId);
        } else if ("2".equals(ctrlStrategy)) {
            alreadyAssignDataIds =
                (new BaseDataAssignService(entity)).getAllAssignTypeData(dataIds, orgId);
        }
        return alreadyAssignDataIds;
    }

    /**
     * 获取原型下是否存在已被分配的基础资料id
     *
     * @param dataIds
     * @return
     */
    Set<Long> getAssignDataIdsOnOriginalModel(Set<Long> dataIds) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityId);

        SqlBuilder builder = new SqlBuilder();
        // The table name is the entity's table alias followed by UseReg. "top 1" limits the answer
        // to at most one id, so the result only tells whether any requested id has a row flagged
        // FisAssign = '1'.
        builder.append(String.format(
            "SELECT top 1 fdataid from %sUseReg where FisAssign = '1' and ", dt.getAlias()));
        // Appends the in clause after the trailing "and " of the statement above.
        builder.appendIn("fdataid", dataIds.toArray());

        // Runs on the entity's own database route and maps an empty result set to an empty set.
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            if (rs.next()) {
                return Collections.singleton(rs.getLong("fdataid"));
            }
            return Collections.<Long> emptySet();
        });
    }

    public BaseDataCancelAssignAPIValidator(String entityId) {
        // The tree flag is fixed at construction and decides which executeValidate overload
        // validate runs.
        this.isTreeTypeBaseData = BaseDataCommonService.isTreeType(entityId);//初使化标志
        this.entityId = entityId;
    }

    /**
     * 组件校验入口
     *
     * @param dataIds
     * @param orgIds
     * @return
     */
    public boolean validate(Set<Long> dataIds, Set<Long> orgIds) {
        // init must come first, because every later check reads dataIdToUseOrgMap and the number,
        // strategy and name maps it fills.
        init(dataIds, orgIds);
        if (isTreeTypeBaseData) {
            // The tree path runs its own plugin check inside executeValidate(String), which also
            // removes rejected orgs at once.
            return executeValidate(entityId);
        } else {
            // 业务校验
            businessValidate(dataIds);
            Long currentOrgId = RequestContext.get().getOrgId();
            // Returns true only when at least one record key is left in dataIdToUseOrgMap.
            return executeValidate(dataIds, orgIds, currentOrgId);
        }
    }

    /**
     * 业务校验
     *
     * @param dataIds
     */
    private void businessValidate(Set<Long> dataIds) {
        // Sends one [dataId, orgId] pair per pending cancellation to the entity's control plugin.
        // With no plugin, nothing is recorded.
        IBaseDataCtrlPlugin plugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
        // 取消分配的数据组织[dataid,useorgid]
        List<Long[]> cancelAssignDataList = getBusinessCancelAssignCheckData(dataIds);
        if (plugin != null && !isTreeTypeBaseData) {
            // 业务校验
            List<Long[]> checkResult = plugin.unAssignCheck(cancelAssignDataList);
            // 业务校验返回数组
            if (!CollectionUtils.isEmpty(checkResult)) {
                // 1、旧
                checkResult.forEach(tempResult -> {
                    // Old-style results get an empty message as their third element, so both forms
                    // share the [dataId, orgId, message] layout read by
                    // addBusinessValidateErrorTip.
                    businessCheckResultWitchDetail.add(
                        new Object[] {tempResult[0], tempResult[1], ""});
                });
            } else {
                // 2、新
                businessCheckResultWitchDetail =
                    plugin.unAssignCheckWitchDetail(cancelAssignDataList);
            }

            // Ids are parsed through toString, so Long, Integer or numeric strings all work. A
            // non-numeric value throws NumberFormatException, which is not caught on this path and
            // leaves validate.
            for (Object[] check : businessCheckResultWitchDetail) {
                unableCancelAssignMap
                    .computeIfAbsent(Long.valueOf(check[0].toString()), k -> new HashSet<>(16))
                    .add(Long.valueOf(check[1].toString()));
                businessCheckResult.add(new Long[] {Long.valueOf(check[0].toString()), Long.valueOf(check[1].toString())});
            }
        }
    }

    /**
     * 取消分配的数据组织[dataid,useorgid]
     *
     * @param dataIds
     * @return
     */
    private List<Long[]> getBusinessCancelAssignCheckData(Set<Long> dataIds) {
        // Flattens the map into one two-element array per pair; for example 1->{10,11} gives
        // [1,10] and [1,11], in set iteration order.
        List<Long[]> unAssignDataList = new ArrayList<>(10);
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            Long dataId = entry.getKey();
            dataIds.add(dataId);
            for (Long orgId : entry.getValue()) {
                Long[] unAssignData = new Long[2];
                unAssignData[0] = dataId;
                unAssignData[1] = orgId;
                unAssignDataList.add(unAssignData);
            }
        }
        return unAssignDataList;
    }

    /**
     * 公共校验代码
     *
     * @param dataIds
     * @param selectOrgIds
     * @param currentOrgId 主组织
     * @return
     */
    private boolean executeValidate(Set<Long> dataIds, Set<Long> selectOrgIds, Long currentOrgId) {
        try {
            // Personalized-copy and sub-organization assignment checks add their blocked pairs to
            // unableCancelAssignMap before the subtraction below.
            basicsValidate(entityId);
            // Removes every org that any check blocked, including the plugin rejections that
            // businessValidate(Set) only recorded.
            dataIdToUseOrgMap.forEach((dataId, selectOrgIds1) -> {
                Set<Long> unableCancelOrgIds = unableCancelAssignMap.get(dataId);
                if (CollectionUtils.isEmpty(unableCancelOrgIds)) {
                    return;
                }
                selectOrgIds1.removeAll(unableCancelOrgIds);
            });
            dataIdToUseOrgMap.entrySet().removeIf(en -> CollectionUtils.isEmpty(en.getValue()));
            // 添加校验成功结果
            addResult(dataIdToUseOrgMap, "", true);
            cancelErrorResponse();
            return !dataIdToUseOrgMap.isEmpty();
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("取消分配校验失败",
                "BaseDataCancelAssignAPIValidator_1", SYSTEM_TYPE), e);
        }
        return false;
    }

    /**
     * 树形结构实体使用
     *
     * @param entity
     * @return
     */
    private boolean executeValidate(String entity) {
        try {
            // Order matters. The child-record check fills dataId2PidMap and child2ParentOrgMap,
            // which setCustomData and excludeUnableCancelData read later. The plugin check removes
            // rejected orgs before basicsValidate, so the assignment check skips them.
            validateOnTreeType(entity);
            businessValidate(entity);
            // 基础资料校验
            basicsValidate(entity);
            if (isTreeTypeBaseData) {
                // 排除校验不为分配数据
                excludeUnableCancelData(unableCancelAssignMap);
            }
            for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
                Long dataId = entry.getKey();
                Set<Long> unableCancelOrgIds = unableCancelAssignMap.get(dataId);
                if (CollectionUtils.isEmpty(unableCancelOrgIds)) {
                    // 该基础资料无业务校验异常，跳过
                    continue;
                }
                Set<Long> selectOrgIds = entry.getValue();
                // Catches pairs that were blocked but not yet removed, for example those under a
                // strategy code that excludeUnableCancelData skips.
                selectOrgIds.removeAll(unableCancelOrgIds);
            }
            // 添加校验成功结果
            addResult(dataIdToUseOrgMap, "", true);
            cancelErrorResponse();
            return !dataIdToUseOrgMap.isEmpty();
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("取消分配校验失败",
                "BaseDataCancelAssignAPIValidator_1", SYSTEM_TYPE), e);
        }
        return false;
    }

    /**
     * 校验树形实体基础资料
     *
     * @param entity
     * @throws Exception
     */
    private void validateOnTreeType(String entity) throws Exception {
        // 树形实体基础资料
        if (!isTreeTypeBaseData) {
            return;
        }
        // Builds the union of all orgs being cancelled for any record.
        Set<Long> orgIds = new HashSet<>(16);
        dataIdToUseOrgMap.forEach((key, value) -> orgIds.addAll(value));
        // 下级组织-父级组织数据准备
        initChild2ParentOrgMap(entity, orgIds);
        // 组织对应的有效的基础资料位图
        Map<Long, RoaringBitmap> orgBitMap =
            BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(orgIds, entity);
        // 树形结构取消分配数据
        Set<Long> selectDataIds = dataIdToUseOrgMap.keySet();
        // 当前选择的基础资料-在这些基础资料下的下级是不可以取消分配的组织
        Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
        String selectFields = "id,createorg.name,parent.id,bitindex";
        // Loads the direct children of the selected records, meaning every record whose parent id
        // is one of the selected ids.
        QFilter[] filters = {new QFilter(KEY_PARENT_ID, "in", selectDataIds)};
        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);

        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject data = entry.getValue();
            Long dataId = data.getLong("id");
            Long pId = data.getLong(KEY_PARENT_ID);
            // These are the only entries dataId2PidMap ever gets, so parent lookups later succeed
            // only for selected records whose parent is also selected.
            dataId2PidMap.put(dataId, pId);
            // A child that is itself selected is being cancelled too, so it cannot block its
            // parent.
            if (selectDataIds.contains(dataId)) {
                continue;
            }
            boolean ableCancel = eachValidateOrgOnTreeType(orgBitMap, pId, data.getInt("bitindex"),
                unableCancelData2OrgMap);
            if (ableCancel) {
                continue;
            }
            // 无法取消该基础资料使用的组织
            unableCancelDataOrgNameMap.computeIfAbsent(pId, k -> new HashSet<>(16))
                .add(data.getString(KEY_ORG_NAME));
            // 不允许取消分配子节点数据
            unableCancelAssignMap.putAll(unableCancelData2OrgMap);
        }
        // 排除不可取消的基础资料
        excludeUnableCancelData(unableCancelData2OrgMap);
    }

    /**
     * 树形结构校验：下级资料在使用组织中是否仍有效
     *
     * @param orgBitMap
     * @param selectDataId 选择的基础资料
     * @param bitIndex 数据位图标志
     * @param unableCancelData2OrgMap
     * @return true - 允许取消
     */
    private boolean eachValidateOrgOnTreeType(Map<Long, RoaringBitmap> orgBitMap, Long selectDataId,
        int bitIndex, Map<Long, Set<Long>> unableCancelData2OrgMap) {
        // A parent with no orgs being cancelled, or a child whose bitindex is 0, is treated as not
        // blocking.
        Set<Long> useOrgIds = dataIdToUseOrgMap.get(selectDataId);
        if (CollectionUtils.isEmpty(useOrgIds) || 0 == bitIndex) {
            return true;
        }
        boolean ableCancel = true;
        // Every cancelled org whose bitmap holds the child's bitindex is recorded against the
        // parent, without stopping early. Example: parent 1 cancelled in {10,11}, child bitindex
        // 5, and only org 10's bitmap contains 5; the accumulator gets 1->{10} and the method
        // returns false.
        for (Long orgId : useOrgIds) {
            RoaringBitmap bit = orgBitMap.get(orgId);
            if (null == bit || !bit.contains(bitIndex)) {
                continue;
            }
            // 当前选择的基础资料-在这些基础资料下的下级是不可以取消分配的组织
            unableCancelData2OrgMap.computeIfAbsent(selectDataId, k -> new HashSet<>(16)).add(orgId);
            ableCancel = false;
        }
        return ableCancel;
    }

    /**
     * 排除不允许分配的数据
     *
     * @param unableCancelData2OrgMap 当前选择的基础资料-在这些基础资料下的下级是不可以取消分配的组织
     */
    private void excludeUnableCancelData(Map<Long, Set<Long>> unableCancelData2OrgMap) {
        for (Map.Entry<Long, Set<Long>> entry : unableCancelData2OrgMap.entrySet()) {
            Long dataId = entry.getKey();
            String strategy = dataStrategyMap.get(dataId);
            // 仅处理控制策略为1、2的数据
            if (!"1".equals(strategy) && !"2".equals(strategy)) {
                continue;
            }
            Set<Long> unableCancelOrgIds = entry.getValue();
            Set<Long> selectOrgId = dataIdToUseOrgMap.get(dataId);
            if (!CollectionUtils.isEmpty(selectOrgId)) {
                // 排除已执行校验失败的的组织
                selectOrgId.removeAll(unableCancelOrgIds);
            }
            for (Long unableCancelOrgId : unableCancelOrgIds) {
                //获取选中组织的父组织
                if ("1".equals(strategy)) {
                    Long parentOrgId = child2ParentOrgMap.get(unableCancelOrgId);
                    //基础资料取消组织时，上级组织不能取消
                    eachExcludeUnableCancelOrg(parentOrgId, dataIdToUseOrgMap.get(dataId));
                    //上级基础资料不能取消这些组织
                    eachExcludeUnableCancelData(unableCancelOrgId, dataId);
                } else {
                    // 控制策略为自由的情况
                    eachExcludeUnableCancelDataOnFreeType(dataId, unableCancelOrgId);
                }
            }
            // 使用组织为空的
            Set<Map.Entry<Long, Set<Long>>> entrySet = dataIdToUseOrgMap.entrySet();
            // Drops records whose org set became empty so they get no success result; this map is
            // not the one being iterated, so removal is allowed here.
            entrySet.removeIf(en -> CollectionUtils.isEmpty(en.getValue()));
        }
    }

    /**
     * 控制策略为自由的情况
     *
     * @param currentOrgId
     * @param dataId
     */
    private void eachExcludeUnableCancelDataOnFreeType(Long dataId, Long currentOrgId) {
        // The walk ends once dataId2PidMap has no parent for the current record.
        if (null == dataId) {
            return;
        }
        Set<Long> selectOrgIds = dataIdToUseOrgMap.get(dataId);
        if (!CollectionUtils.isEmpty(selectOrgIds)) {
            // 排除取消分配组织
            selectOrgIds.remove(currentOrgId);
        }
        dataId = dataId2PidMap.get(dataId);
        eachExcludeUnableCancelDataOnFreeType(dataId, currentOrgId);
    }

    /**
     * 当前选择的基础资料-在这些基础资料下的下级是不可以取消分配的组织（递归）
     *
     * @param currentOrgId
     * @param currentDataId
     */
    private void eachExcludeUnableCancelData(Long currentOrgId, Long currentDataId) {
        // Starts from the parent and never changes currentDataId's own org set.
        Long parentDataId = dataId2PidMap.get(currentDataId);
        if (null == parentDataId) {
            return;
        }
        Set<Long> selectOrgIds = dataIdToUseOrgMap.get(parentDataId);
        if (!CollectionUtils.isEmpty(selectOrgIds)) {
            eachExcludeUnableCancelOrg(currentOrgId, selectOrgIds);
        }
        eachExcludeUnableCancelData(currentOrgId, parentDataId);
    }

    /**
     * 组织取消分配时，上级组织不可以取消
     *
     * @param parentOrgId 父组织
     * @param selectOrgIds 取消的组织
     */
    private void eachExcludeUnableCancelOrg(Long parentOrgId, Set<Long> selectOrgIds) {
        // Removes the org and then each ancestor from child2ParentOrgMap, stopping when the chain
        // ends or the set is empty.
        if (CollectionUtils.isEmpty(selectOrgIds) || null == parentOrgId) {
            return;
        }
        selectOrgIds.remove(parentOrgId);
        parentOrgId = child2ParentOrgMap.get(parentOrgId);
        eachExcludeUnableCancelOrg(parentOrgId, selectOrgIds);
    }

    /**
     * @param entity 实体标识
     * @param orgIds 使用组织
     */
    private void initChild2ParentOrgMap(String entity, Set<Long> orgIds) {
        // Builds the org tree over the given orgs in the entity's control view and uses its root
        // as the top org for the child-to-parent mapping.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        orgTreeParam.setOrgRangeList(new ArrayList<>(orgIds));
        orgTreeParam.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        orgTreeParam.setOrgViewId((Long)ctrlView.getPkValue());
        // 组织树根节点
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
        // The tree node id is a String and is parsed into a Long here.
        Long topOrgId = Long.valueOf(rootNode.getId());
        child2ParentOrgMap
            .putAll(new BaseDataCommonService().getChild2ParentOrgMap(orgIds, topOrgId, entity));
    }

    /**
     * 业务校验
     *
     * @param entity 实体编码
     */
    private void businessValidate(String entity) {
        // An empty map means the plugin is never called.
        if (dataIdToUseOrgMap.isEmpty()) {
            return;
        }
        List<Long[]> cancelAssignDataList = new ArrayList<>(10);
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            Long dataId = entry.getKey();
            Set<Long> useOrgIds = entry.getValue();
            useOrgIds.forEach(orgId -> cancelAssignDataList.add(new Long[] {dataId, orgId}));
        }
        IBaseDataCtrlPlugin baseDataCtrlPlugin =
            BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        if (baseDataCtrlPlugin == null) {
            return;
        }
        // 1、旧：[dataid,useorgid]
        List<Long[]> checkResult = baseDataCtrlPlugin.unAssignCheck(cancelAssignDataList);
        if (!CollectionUtils.isEmpty(checkResult)) {
            checkResult.forEach(tempResult -> {
                businessCheckResultWitchDetail.add(new Object[] {tempResult[0], tempResult[1], ""});
            });
        } else {
            // 2、新
            businessCheckResultWitchDetail = baseDataCtrlPlugin.unAssignCheckWitchDetail(cancelAssignDataList);
        }
        // Unlike the non-tree overload, rejected orgs are removed from dataIdToUseOrgMap at once,
        // and results for dataIds not in the map are ignored.
        for (Object[] check : businessCheckResultWitchDetail) {
            Long dataId = Long.valueOf(check[0].toString());
            businessCheckResult.add(new Long[] {dataId, Long.valueOf(check[1].toString())});
            Set<Long> useOrgIds = dataIdToUseOrgMap.get(dataId);
            if (null == useOrgIds) {
                continue;
            }
            Long orgId = Long.valueOf(check[1].toString());
            // 校验失败：对应组织取消不成功
            useOrgIds.remove(orgId);
            unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
        }
    }

    /**
     * 基础校验：个性化数据与下级组织分配记录
     *
     * @param entity 实体编码
     * @throws Exception
     */
    private void basicsValidate(String entity) throws Exception {
        Set<Long> orgIds = new HashSet<>(dataIdToUseOrgMap.size());
        // Union of all orgs being cancelled for any record.
        dataIdToUseOrgMap.values().forEach(orgIds::addAll);
        // 获取当前实体标识对应的统一视图id
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        // Each selected org is mapped to the orgs one level below it in the entity's control view;
        // the checks below descend through it one level at a time.
        Map<Long, List<Long>> subCuOrgMap =
            new BaseDataCommonService().getDirectSubCuOrgMapping(viewId, orgIds);
        // 1、存在下级个性化数据
        setCustomData(entity, subCuOrgMap);
        // 初略校验
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            unableCancelAssignByCustom(entry.getKey(), entry.getValue(), subCuOrgMap);
        }

        // The assignment lookup covers the selected orgs plus their direct sub-orgs, so
        // assignments held one level down are visible.
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        subCuOrgMap.values().forEach(allOrgIds::addAll);
        // 2、在分配表不存在分配但存在下级组织可分配
        Map<Long, Set<Long>> assignInfo = new BaseDataAssignService(entity).getDataAssignInfo(
            dataIdToUseOrgMap.keySet(), allOrgIds);
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            Long dataId = entry.getKey();
            Set<Long> selectOrgIds = entry.getValue();
            // A record whose orgs were all blocked has nothing left to check.
            if (CollectionUtils.isEmpty(selectOrgIds)) {
                // 已被其他校验排除，跳过
                continue;
            }
            // 控制策略为自由的不校验
            if ("2".equals(dataStrategyMap.get(dataId))) {
                continue;
            }
            unableCancelAssignByAssigned(dataId, selectOrgIds, subCuOrgMap, assignInfo);
        }
    }

    /**
     * @param dataId 基础资料id
     * @param selectOrgIds 基础资料取消分配组织
     * @param subCuOrgMap 通过统一视图组织
     * @param assignInfo 基础资料已经分配组织（分配表）
     */
    private void unableCancelAssignByAssigned(Long dataId, Set<Long> selectOrgIds,
        Map<Long, List<Long>> subCuOrgMap, Map<Long, Set<Long>> assignInfo) {
        // Example: selected org 10 has sub-orgs [20,21], and the record is assigned in {20,21}. If
        // only 20 is also selected, keeping only selected orgs leaves {20}, which is smaller than
        // 2, so 10 is blocked because 21 still holds an assignment. If both are selected, the
        // check goes down into {20,21}.
        Set<Long> assignOrgIds = assignInfo.get(dataId);
        if (CollectionUtils.isEmpty(assignOrgIds)) {
            // 无分配信息跳过
            return;
        }
        // 排除已校验过的组织
        Set<Long> unableCancelOrgIds = unableCancelAssignMap.get(dataId);
        for (Long selectOrgId : selectOrgIds) {
            if (!CollectionUtils.isEmpty(unableCancelOrgIds) && unableCancelOrgIds.contains(selectOrgId)) {
                // 已被校验过-跳过
                continue;
            }
            List<Long> subOrgIds = subCuOrgMap.get(selectOrgId);
            subOrgIds =  CollectionUtils.isEmpty(subOrgIds) ? Collections.emptyList() : subOrgIds;
            // 当前组织分配表记录-未分配记录可能存在下级组织分配记录（子组织）
            Set<Long> ids = new HashSet<>(subOrgIds);
            ids.retainAll(assignOrgIds);
            if (ids.isEmpty()) {
                continue;
            }
            // 分配表数据-下级组织
            int assignCount = ids.size();
            ids.retainAll(selectOrgIds);
            if (ids.size() < assignCount) {
                // 不允许取消分配
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                // assignData feeds the messages saying that a sub-organization still holds an
                // assignment.
                assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                continue;
            }
            // 递归：继续校验
            boolean unableCancel =
                unableCancelAssignByAssigned(dataId, ids, subCuOrgMap, assignInfo, selectOrgIds);
            if (unableCancel) {
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
            }
        }
    }

    /**
     * 在自己的数据范围内
     *
     * @param dataId
     * @param selectSubOrgIds
     * @param subCuOrgMap
     * @param assignInfo
     * @param allOrgIds
     * @return true - 不可取消分配
     */
    private boolean unableCancelAssignByAssigned(Long dataId, Set<Long> selectSubOrgIds,
        Map<Long, List<Long>> subCuOrgMap, Map<Long, Set<Long>> assignInfo, Set<Long> allOrgIds) {
        // Runs the same test one level down against the full selection allOrgIds. It stops at the
        // first sub-org that blocks and returns true, marking that sub-org as blocked too.
        Set<Long> assignOrgIds = assignInfo.get(dataId);
        if (CollectionUtils.isEmpty(assignOrgIds)) {
            return false;
        }
        for (Long selectSubOrgId : selectSubOrgIds) {
            List<Long> subOrgIds = subCuOrgMap.get(selectSubOrgId);
            subOrgIds = CollectionUtils.isEmpty(subOrgIds) ? Collections.emptyList() : subOrgIds;
            Set<Long> ids = new HashSet<>(subOrgIds);
            ids.retainAll(assignOrgIds);
            if (ids.isEmpty()) {
                continue;
            }
            // 分配表数据-下级组织
            int assignCount = ids.size();
            ids.retainAll(allOrgIds);
            if (ids.size() < assignCount) {
                // 不允许取消分配
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16))
                    .add(selectSubOrgId);
                assignData.computeIfAbsent(dataId, k -> new HashSet<>(16))
                    .add(selectSubOrgId);
                return true;
            }
            // 递归：继续校验
            boolean unableCancel =
                unableCancelAssignByAssigned(dataId, ids, subCuOrgMap, assignInfo, allOrgIds);
            if (unableCancel) {
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16))
                    .add(selectSubOrgId);
                assignData.computeIfAbsent(dataId, k -> new HashSet<>(16))
                    .add(selectSubOrgId);
                return true;
            }
        }
        return false;
    }

    /**
     * 校验组织中存在个性化数据
     *
     * @param dataId 基础资料id
     * @param selectOrgIds 当前选择的组织id
     * @param subCuOrgMap
     */
    private void unableCancelAssignByCustom(Long dataId, Set<Long> selectOrgIds,
        Map<Long, List<Long>> subCuOrgMap) {
        // Copies customData into fresh sets for each call, so the marks added below change only
        // this call's copy and never customData itself.
        Map<Long, Set<Long>> customValidateMap = new HashMap<>(customData.size());
        for (Map.Entry<Long, Set<Long>> entry : customData.entrySet()) {
            customValidateMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        Set<Long> customOrgIds = customValidateMap.get(dataId);
        if (CollectionUtils.isEmpty(customOrgIds)) {
            return;
        }
        for (Long selectOrgId : selectOrgIds) {
            // The selected org itself owns a personalized copy of the record.
            if (customOrgIds.contains(selectOrgId)) {
                // 个性化数据
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16))
                    .add(selectOrgId);
            } else {
                // Records with a strategy "2" copy are not checked through their sub-orgs.
                if (freeDataIds.contains(dataId)) {
                    continue;
                }
                List<Long> subOrgIds = subCuOrgMap.get(selectOrgId);
                if (CollectionUtils.isEmpty(subOrgIds)) {
                    continue;
                }
                boolean unableCancel = unableCancelAssignByCustom(dataId, subOrgIds, subCuOrgMap,
                    selectOrgIds, customValidateMap);
                if (unableCancel) {
                    // Marks the org in the copy, so a selected ancestor handled later is blocked
                    // directly when it finds this org among its sub-orgs.
                    customOrgIds.add(selectOrgId);
                    // 下级组织中存在个性化数据
                    unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16))
                        .add(selectOrgId);
                }
            }
        }
    }

    /**
     * 在此范围内校验个性化数据 true - 存在个性化数据
     *
     * @param dataId
     * @param subOrgIds
     * @param subCuOrgMap
     * @param allSelectOrgIds
     * @param customValidateMap
     * @return
     */
    private boolean unableCancelAssignByCustom(Long dataId, List<Long> subOrgIds,
        Map<Long, List<Long>> subCuOrgMap, Set<Long> allSelectOrgIds,
        Map<Long, Set<Long>> customValidateMap) {
        // Never null here, because the caller returns early when the record has no personalized
        // orgs.
        Set<Long> customOrgIds = customValidateMap.get(dataId);
        for (Long orgId : subOrgIds) {
            if (customOrgIds.contains(orgId)) {
                return true;
            }
        }
        // 只在选择的组织内继续向下校验
        List<Long> copySubOrgIds = new ArrayList<>(subOrgIds);
        copySubOrgIds.retainAll(allSelectOrgIds);
        if (CollectionUtils.isEmpty(copySubOrgIds)) {
            return false;
        }
        for (Long subOrgId : copySubOrgIds) {
            List<Long> orgIds = subCuOrgMap.get(subOrgId);
            if (CollectionUtils.isEmpty(orgIds)) {
                continue;
            }
            boolean unableCancel = unableCancelAssignByCustom(dataId, orgIds, subCuOrgMap,
                allSelectOrgIds, customValidateMap);
            // Example: selected {10,20}, 10's sub-orgs [20], 20's sub-orgs [30], and 30 owns a
            // copy. Checking 10 looks at [20], which has no copy; 20 is selected, so [30] is
            // checked and holds a copy. 20 is marked and blocked, and 10 is blocked by its caller.
            if (unableCancel) {
                customOrgIds.add(subOrgId);
                // 下级组织中存在个性化数据
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16))
                    .add(subOrgId);
                return true;
            }
        }
        return false;
    }

    /**
     * 个性化数据
     * @param entity 实体标识
     * @param subCuOrgMap
     */
    private void setCustomData(String entity, Map<Long, List<Long>> subCuOrgMap) {
        // Versioned entities skip this check entirely, leaving customData and freeDataIds empty.
        if (BaseDataBusinessServiceUtils.isEnableVersion(entityId)) {
            return;
        }
        String masterIdFieldName  = BaseDataServiceHelper.getMasterIdFieldName(entity);
        Map<Long, Set<Long>> customDataOrgMap = new HashMap<>(16);
        // Selects rows derived from a selected record through sourcedata whose id differs from
        // their master id column.
        QFilter[] filters = new QFilter[] {new QFilter("sourcedata", "in", dataIdToUseOrgMap.keySet()),
            QFilter.sqlExpress("id", "!=", masterIdFieldName)};
        DynamicObjectCollection collection = QueryServiceHelper.query(entity,
            "id, createorg, sourcedata, ctrlstrategy", filters);
        for (DynamicObject baseData : collection) {
            Long source = baseData.getLong("sourcedata");
            // One derived row with code "2" is enough to put its source record in freeDataIds.
            if ("2".equals(baseData.getString("ctrlstrategy"))) {
                freeDataIds.add(source);
            }
            // The create org of a derived row is the org that owns that personalized copy.
            Long creator = baseData.getLong("createorg");
            customDataOrgMap.computeIfAbsent(source, k -> new HashSet<>(16)).add(creator);
        }
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            Long dataId = entry.getKey();
            Set<Long> customOrgIds = customDataOrgMap.get(dataId);
            if (CollectionUtils.isEmpty(customOrgIds)) {
                continue;
            }
            Set<Long> orgIds = entry.getValue();
            for (Long orgId : orgIds) {
                if (customOrgIds.contains(orgId)) {
                    // 个性化数据
                    customData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
                    // For tree entities the loaded parent record is also flagged in assignData for
                    // the same org.
                    if (isTreeTypeBaseData) {
                        Set<Long> dataParentIds = new HashSet<>(16);
                        getDataParentId(dataId, dataParentIds);
                        dataParentIds.forEach(dataParentId -> {
                            assignData.computeIfAbsent(dataParentId, k -> new HashSet<>(16)).add(orgId);
                        });
                    }
                } else {
                    if (freeDataIds.contains(dataId)) {
                        continue;
                    }
                    List<Long> subCuOrgIds = subCuOrgMap.get(orgId);
                    if (CollectionUtils.isEmpty(subCuOrgIds)) {
                        continue;
                    }
                    // Looks only one level down: a direct sub-org that owns a copy and is not
                    // itself being cancelled blocks the selected org. The first match is enough.
                    for (Long subCuOrgId : subCuOrgIds) {
                        // 下级组织存在个性化数据-且不在选择的取消组织中
                        if (customOrgIds.contains(subCuOrgId) && !orgIds.contains(subCuOrgId)) {
                            customData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
                            if (isTreeTypeBaseData) {
                                Set<Long> dataParentIds = new HashSet<>();
                                getDataParentId(dataId, dataParentIds);
                                dataParentIds.forEach(dataParentId -> {
                                    assignData.computeIfAbsent(dataParentId, k -> new HashSet<>(16)).add(orgId);
                                });
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取父级id
     *
     * @param dataId
     * @param dataParentIds
     */
    private void getDataParentId(Long dataId, Set<Long> dataParentIds){
        // Adds the parent recorded in dataId2PidMap when there is one and it is not yet in the
        // set; the record itself is never added.
        Long parentId = dataId2PidMap.get(dataId);
        if (null != parentId) {
            if (dataParentIds.contains(parentId)) {
                return;
            }
            dataParentIds.add(parentId);
        }
    }

    /**
     * 在分配个性化数据
     */
    private Map<Long, Set<Long>> customData = new HashMap<>(16);

    /**
     * 已被分配数据对使用组织
     */
    private Map<Long, Set<Long>> assignData = new HashMap<>(16);

    /**
     * Returns the internal map of orgs blocked by personalized copies, as filled by setCustomData.
     */
    public Map<Long, Set<Long>> getCustomData() {
        return customData;
    }

    /**
     * Returns the internal map of orgs blocked because an assignment still exists below them.
     */
    public Map<Long, Set<Long>> getAssignData() {
        return assignData;
    }

    public List<Long[]> getBusinessCheckResult() {
        return businessCheckResult;
    }

    /**
     * Numbers loaded in init, keyed by record id; records that were not loaded are absent.
     */
    public Map<Long, String> getDataNumberMap() {
        return dataNumberMap;
    }

    /**
     * Names of the requested orgs loaded in init.
     */
    public Map<Long, String> getOrgNameMap() {
        return orgNameMap;
    }

    /**
     * Inverts the survivors into orgId -> dataIds; for example 1->{10,11} and 2->{10} give
     * 10->{1,2} and 11->{1}. It drains dataIdToUseOrgMap and then sets it to null, so it must be
     * called once, after validate.
     */
    public Map<Long, Set<Long>> getCancelData() {
        release();
        // Returns the immutable empty map when nothing survived.
        if (dataIdToUseOrgMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> cancelData = new HashMap<>(16);
        for (Iterator<Map.Entry<Long, Set<Long>>> iterator =
            dataIdToUseOrgMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Long, Set<Long>> entry = iterator.next();
            Long dataId = entry.getKey();
            for (Iterator<Long> it = entry.getValue().iterator(); it.hasNext();) {
                cancelData.computeIfAbsent(it.next(), k -> new HashSet<>(16)).add(dataId);
                // Each org and record entry is removed as it is copied, leaving the source map
                // empty before it is dropped.
                it.remove();
            }
            iterator.remove();
        }
        dataIdToUseOrgMap = null;
        return cancelData;
    }

    private void release() {
        // Drops maps that are no longer needed once the results are fixed; customData, assignData,
        // the name and number maps and the result list stay readable.
        unableCancelAssignMap = null;
        dataId2PidMap = null;
        child2ParentOrgMap = null;
        freeDataIds = null;
        dataStrategyMap = null;
    }

    /**
     * 错误提示
     */
    private void cancelErrorResponse() {
        // Personalized-copy messages come first. Each later stage checks unableCancelDataIdOrgSet,
        // so the earliest stage decides the message for a pair.
        if (!CollectionUtils.isEmpty(customData)) {
            showCustomTipNotification();
        }
        // A non-empty name map only triggers this stage; its messages cover every pair in
        // unableCancelAssignMap that was not already reported.
        if (!unableCancelDataOrgNameMap.isEmpty()) {
            showTreeDataValidateTipNotification();
        }
        // 存在下级分配记录时不再提示业务校验信息
        if (CollectionUtils.isEmpty(assignData)
            && !CollectionUtils.isEmpty(businessCheckResultWitchDetail)) {
            addBusinessValidateErrorTip(businessCheckResultWitchDetail);
        }
        // 获取已被分配数据的组织名称
        Set<Long> orgIds = new HashSet<>();
        // Names for the orgs in assignData are queried into a local map that shadows the
        // orgNameMap field.
        assignData.values().forEach(orgIds::addAll);
        // 组织名称
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name",
            new QFilter[] {new QFilter("id", "in", orgIds)});
        Map<Long, String> orgNameMap = new HashMap<>(orgCol.size());
        orgCol.forEach(org -> {
            String s = orgNameMap.put(org.getLong("id"), org.getString("name"));
        });
        for (Map.Entry<Long, Set<Long>> entry : assignData.entrySet()) {
            Long dataId = entry.getKey();
            String dataNumber = dataNumberMap.get(dataId);
            for (Long orgId : entry.getValue()) {
                // The template takes the record number and the org name, in that order.
                String msg =
                    ResManager.loadKDString(
                        "%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                        "BaseDataCancelAssignAPIValidator_10", SYSTEM_TYPE);
                Map<Long, Set<Long>> tempErrorMap = new HashMap<>(1);
                Set<Long> tempOrgSet = new HashSet<>(1);
                tempOrgSet.add(orgId);
                tempErrorMap.put(dataId, tempOrgSet);
                // 防止重复添加
                if (!unableCancelDataIdOrgSet.contains(dataId + "-" + orgId)) {
                    unableCancelDataIdOrgSet.add(dataId + "-" + orgId);
                    addResult(tempErrorMap, String.format(msg, dataNumber, orgNameMap.get(orgId)),
                        false);
                }

            }
        }
    }

    /**
     * 添加业务校验错误提示
     *
     * @param checkResult
     */
    private void addBusinessValidateErrorTip(List<Object[]> checkResult) {
        // An empty check list adds no results.
        if (checkResult.isEmpty()) {
            return;
        }
        for (Object[] checkResultTemp : checkResult) {
            Long dataId = Long.valueOf(checkResultTemp[0].toString());
            Long orgId = Long.valueOf(checkResultTemp[1].toString());
            // A null third element becomes empty text, which covers results from the older plugin
            // call.
            String errorMsg = null == checkResultTemp[2] ? "" : checkResultTemp[2].toString();
            Map<Long, Set<Long>> errorMap = new HashMap<>(1);
            Set<Long> errorSet = new HashSet<>(1);
            errorSet.add(orgId);
            errorMap.put(dataId, errorSet);
            String number = dataNumberMap.get(dataId);
            String orgName = orgNameMap.get(orgId);
            String msg = ResManager.loadKDString("%1$s：在组织【%2$s】取消分配失败，%3$s",
                "BaseDataCancelAssignAPIValidator_11", SYSTEM_TYPE);
            // 防止重复添加
            if (!unableCancelDataIdOrgSet.contains(dataId + "-" + orgId)) {
                unableCancelDataIdOrgSet.add(dataId + "-" + orgId);
                addResult(errorMap, String.format(msg, number, orgName, errorMsg), false);
            }
        }
    }

    /**
     * 树形基础资料校验信息
     */
    private void showTreeDataValidateTipNotification() {
        String msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。",
            "BaseDataCancelAssignAPIValidator_6", SYSTEM_TYPE);
        // Iterates every blocked pair, not just those recorded with child names, so plugin and
        // assignment blocks not yet reported also get this message.
        for (Map.Entry<Long, Set<Long>> entry : unableCancelAssignMap.entrySet()) {
            // 基础资料id
            Long dataId = entry.getKey();
            String number = dataNumberMap.get(dataId);
            Map<Long, Set<Long>> errorTempMap = new HashMap<>(1);
            Set<Long> orgIds = entry.getValue();
            for (Long orgId : orgIds) {
                Set<Long> errorTempSet = new HashSet<>(1);
                errorTempSet.add(orgId);
                // One map is reused per record with its set replaced for each org; addResult
                // copies the set, so each result carries only its own org.
                errorTempMap.put(dataId, errorTempSet);
                String orgName = orgNameMap.get(orgId);
                if (!unableCancelDataIdOrgSet.contains(dataId + "-" + orgId)) {
                    unableCancelDataIdOrgSet.add(dataId + "-" + orgId);
                    addResult(errorTempMap, String.format(msg, number, orgName), false);
                }
            }
        }
    }

    /**
     * 组织中存在个性化数据校验信息
     */
    private void showCustomTipNotification() {
        // Runs first, so it records keys without checking them, and later stages then skip these
        // pairs.
        for (Map.Entry<Long, Set<Long>> entry : customData.entrySet()) {
            String personalDataNum = dataNumberMap.get(entry.getKey());
            Set<Long> values = entry.getValue();
            for (Long value : values) {
                String personalDataOrg = orgNameMap.get(value);
                String msg = String.format(
                    ResManager.loadKDString("%1$s：在组织【%2$s】或者其下级组织中存在个性化数据，请先删除个性化数据再取消分配。",
                        "BaseDataCancelAssignAPIValidator_12", SYSTEM_TYPE),
                    personalDataNum, personalDataOrg);
                Map<Long, Set<Long>> tempErrorMap = new HashMap<>(1);
                Set<Long> tempOrgSet = new HashSet<>(1);
                tempOrgSet.add(value);
                tempErrorMap.put(entry.getKey(), tempOrgSet);
                unableCancelDataIdOrgSet.add(entry.getKey() + "-" + value);
                addResult(tempErrorMap, msg, false);
            }
        }
    }

    /**
     * 记录校验结果
     */
    private void addResult(Map<Long, Set<Long>> unableCancelData, String errorMsg, boolean isSuccess) {
        // Creates one result per map entry, copies the org set into a new list, and gives every
        // entry the same message and flag; success entries carry an empty message.
        Set<Map.Entry<Long, Set<Long>>> entrySet = unableCancelData.entrySet();
        for (Iterator<Map.Entry<Long, Set<Long>>> iterator = entrySet.iterator(); iterator.hasNext();) {
            CancelAssignResult cancelAssignResult = new CancelAssignResult();
            Map.Entry<Long, Set<Long>> entry = iterator.next();
            cancelAssignResult.setDataId(entry.getKey());
            cancelAssignResult.setOrgIds(new ArrayList<>(entry.getValue()));
            cancelAssignResult.setSuccess(isSuccess);
            cancelAssignResult.setErrorMsg(errorMsg);
            result.add(cancelAssignResult);
        }
    }
}
