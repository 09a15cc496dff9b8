/*
 * Assigns base data records of one entity from an assigning org to target orgs, and reports
 * failures per record and per org in a BaseDataResponse. The public entry points validate first.
 * The private assign then sets the instance fields and, for gradual-strategy data ("1"), expands
 * the targets into an org hierarchy held in assignMap. It can also add parent tree nodes, then
 * either delegates to BaseDataAssignService (new model) or walks the hierarchy itself (old model).
 * executeAssignOnFreeStrategy is a separate path that, on the old model, inserts use-org rows
 * directly inside one transaction. autoIndividualOnOriginalModel collects personalized records
 * that block assignment into a map the caller supplies.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.ctsy.service.CtsyAssignSyncService;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.bd.validator.BaseDataAssignValidator;
import kd.bos.bd.validator.FreeStrategyAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class AssignService {
    private static final Log LOGGER = LogFactory.getLog(AssignService.class);
    /**
     * Resource project name passed to ResManager.loadKDString for the localized messages built
     * here.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";
    private final String entityId;
    /**
     * Written by initAssignData. It is read by the old-model helpers, fillAssignMap,
     * assignAutoData and updateOrgUseRegData, which take it from here instead of from a parameter.
     */
    private Long assignOrgId;
    /**
     * 主数据ID字段
     */
    private String masterIdField;
    /**
     * 主数据ID属性
     */
    private String masterIdProp;
    /**
     * 编码字段
     */
    private final String numberPro;
    /**
     * 分配时是否自动补全上级节点
     */
    private boolean autoFillSupNodeId;
    /**
     * 是否可以是树状结构
     */
    private boolean isTreeType;
    /**
     * 允许分配到非明细
     */
    private boolean isAssignUnDetail;

    /**
     * Maps a parent org id to the direct subordinate orgs that receive the assignment from it. It
     * is rebuilt by fillAssignMap only when the data uses the gradual strategy.
     * handleAssignDataByLevel reads it and BaseDataAssignService.setAssignOrgMap receives it.
     */
    private Map<Long, Set<Long>> assignMap;
    /**
     * Holds the same set object the caller passed in, not a copy. Removals and additions made
     * through it therefore change the caller's set and what the control log later records.
     */
    private Set<Long> orgIds;

    private static final String PARENTID = "parentId";
    private static final String FIELD_NUMBER = "FNUMBER";

    /**
     * A blank entity id is rejected at once. Tree entities start with parent-node completion
     * switched on and read whether non-detail nodes may be assigned; non-tree entities leave both
     * flags false.
     */
    public AssignService(String entityId) {
        if (StringUtils.isBlank(entityId)) {
            throw new KDBizException("entityId is empty");
        }
        this.entityId = entityId;
        this.isTreeType = BaseDataCommonService.isTreeType(entityId);
        if (isTreeType) {
            this.autoFillSupNodeId = true;
            this.isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entityId);
        }
        // When the entity keeps its master id in another form, the number is read through the
        // masterid reference; otherwise it is read from the record itself.
        this.numberPro = BaseDataCommonService.isOtherMasterIdType(entityId)
            ? "masterid.number"
            : "number";
    }

    public AssignService(String entityId, boolean autoFillSupNodeId) {
        this(entityId);
        // The flag can only be true for tree entities, so passing true for a flat entity has no
        // effect.
        this.autoFillSupNodeId = isTreeType && autoFillSupNodeId;
    }

    /**
     * Validation runs only when isValidate is true; otherwise an empty success response is used.
     * If any step throws, a failed response carrying the exception message is returned at once,
     * and both logging and cross-system sync are skipped. Otherwise they run whether or not the
     * assignment reported failures.
     */
    public BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds,
        boolean isValidate) {
        BaseDataResponse response;
        try {
            if (isValidate) {
                BaseDataAssignValidator validator =
                    new BaseDataAssignValidator(entityId, assignOrgId, appId, dataIds, orgIds);
                response = validator.assignValidate();
            } else {
                response = new BaseDataResponse(true, "");
            }
            assign(assignOrgId, dataIds, orgIds, response);
        } catch (Exception e) {
            LOGGER.error("BaseDataAssignService assign error:", e);
            return new BaseDataResponse(false, e.getMessage());
        }
        // dataIds and orgIds have already been changed by the private assign (parent nodes added,
        // assignOrgId removed, superiors added), so the log records the adjusted sets.
        saveCtrlLog(assignOrgId, dataIds, orgIds, response);
        // Sync to the cross-system assignment service runs even when the response reports
        // failures.
        new CtsyAssignSyncService(entityId, assignOrgId, appId).ctsyAssign(dataIds, orgIds);
        return response;
    }

    /**
     * 分配的内部方法，不做分配权限校验
     *
     * @param assignOrgId 分配的业务单元id
     * @param appId 应用编码
     * @param dataIds 数据id
     * @param orgIds 分配目标组织id
     * @return 分配结果
     */
    protected BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        BaseDataResponse response;
        try {
            // 跳过分配权限校验
            BaseDataAssignValidator validator =
                new BaseDataAssignValidator(entityId, assignOrgId, appId, dataIds, orgIds) {
                    @Override
                    protected void assignPermValidate(BaseDataResponse response) {}
                };
            response = validator.assignValidate();
            assign(assignOrgId, dataIds, orgIds, response);
        } catch (Exception e) {
            LOGGER.error("BaseDataAssignService assign error:", e);
            return new BaseDataResponse(false, e.getMessage());
        }
        saveCtrlLog(assignOrgId, dataIds, orgIds, response);
        new CtsyAssignSyncService(entityId, assignOrgId, appId).ctsyAssign(dataIds, orgIds);
        return response;
    }

    /**
     * Does nothing when validation already failed. Otherwise it assigns, and any non-empty failure
     * map (data id to org id to message) marks the response unsuccessful and becomes its result.
     * The steps must run in this order because later steps read the fields set in step 1.
     */
    private void assign(Long assignOrgId, Set<Long> dataIds, Set<Long> orgIds, BaseDataResponse response)
        throws Exception {
        if (response.isSuccess()) {
            // 1.初始化分配数据数据
            initAssignData(entityId, assignOrgId, orgIds);
            // 2.判断是否为逐级分配
            boolean isCuAssign = isCuAssign(entityId, dataIds);
            if (isCuAssign) {
                // Example: in the control view A is above B and B is above C, assignOrgId is A and
                // the target is C. The superiors returned for C add B and A. Removing A's
                // superiors and A leaves {B, C}. fillAssignMap then builds {A:{B}, B:{C}}, so B
                // receives from A and C receives from B.
                fillSubordinateOrg(entityId, assignOrgId, orgIds);
                fillAssignMap(orgIds);
            } else {
                // 不分配给当前组织 all ids delete assignOrgId
                orgIds.remove(assignOrgId);
            }
            // 3.分配时数据是否补全父级
            if (autoFillSupNodeId) {
                // The caller's dataIds set grows with the parent nodes the tree service returns,
                // so incomplete branches are assigned together with their leaves.
                dataIds.addAll(assignAutoData(dataIds));
            }
            Map<Long, Map<Long, String>> result;
            // 4.具体分配
            if (BaseDataCommonService.isNewModel(entityId)) {
                // 新模式，调用平台原生库的分配接口
                BaseDataAssignService baseDataAssignService = new BaseDataAssignService(entityId);
                if (isCuAssign) {
                    // 移除分配给当前组织的情况
                    orgIds.remove(assignOrgId);
                    baseDataAssignService.setAssignOrgMap(assignMap);
                    result = baseDataAssignService.batchCuAssign(dataIds, orgIds, assignOrgId);
                } else {
                    baseDataAssignService.setAssignOrgId(assignOrgId);
                    result = baseDataAssignService.batchAssign(new ArrayList<>(dataIds), new ArrayList<>(orgIds));
                }
            } else {
                // 旧版本 调用旧版分配逻辑
                result = executeAssignOnOldModel(new ArrayList<>(dataIds));
            }
            if (!CollectionUtils.isEmpty(result)) {
                response.setSuccess(false);
                response.setResult(result);
            }
        }
    }

    /**
     * Nothing is logged when there is no data, no target org, no entity or no assigning org. The
     * error message is attached only for failed responses.
     */
    private void saveCtrlLog(Long assignOrgId, Set<Long> dataIds, Set<Long> orgIds, BaseDataResponse response) {
        boolean isEmptyData = CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds);
        if (isEmptyData || StringUtils.isBlank(entityId) || null == assignOrgId) {
            // 认为没有分配管控数据 不记录日志
            return;
        }
        String operationInstruction = response.isSuccess() ? null : response.getErrorMsg();
        // 如果没有操作来源 设置为接口
        Map<String, Object> threadLocal = BDCtrlLogHelper.THREAD_LOCAL.get();
        // A source already placed in the thread-local by an outer caller is kept; only a missing
        // one defaults to the interface source.
        if (null == threadLocal || null == threadLocal.get("source")) {
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
        }
        BDCtrlLogHelper.saveAssignLog(entityId, assignOrgId, new ArrayList<>(dataIds), new ArrayList<>(orgIds),
            response.getResult(), operationInstruction);
    }

    /**
     * Groups orgIds under their direct superior in the entity's control view and stores the result
     * as a fresh assignMap. An org with no superior is grouped under key 0. The assigning org is
     * never listed as a child, so no level assigns data back to it.
     */
    private void fillAssignMap(Set<Long> orgIds) {
        DynamicObject orgView = BaseDataServiceHelper.getCtrlview(entityId);
        String viewNumber = orgView.getString("number");
        Map<Long, Long> subordinateOrgMap =
            OrgUnitServiceHelper.getDirectSuperiorOrg(viewNumber, new ArrayList<>(orgIds));
        List<Map<String, Object>> orgList = new ArrayList<>(subordinateOrgMap.size());
        Set<Map.Entry<Long, Long>> entrySet = subordinateOrgMap.entrySet();
        for (Map.Entry<Long, Long> entry : entrySet) {
            Map<String, Object> org = new HashMap<>(2);
            org.put("id", entry.getKey());
            org.put(PARENTID, entry.getValue());
            orgList.add(org);
        }
        assignMap = new HashMap<>(orgList.size());
        for (Map<String, Object> org : orgList) {
            Long orgId = Long.valueOf(org.get("id").toString());
            orgIds.add(orgId);
            Long parentOrgId =
                null == org.get(PARENTID) ? 0L : Long.parseLong(org.get(PARENTID).toString());
            if (assignOrgId.equals(orgId)) {
                continue;
            }
            Set<Long> orgIdSet = null == assignMap.get(parentOrgId) ? new HashSet<>(1) : assignMap.get(parentOrgId);
            orgIdSet.add(orgId);
            assignMap.put(parentOrgId, orgIdSet);
        }
    }

    /**
     * Must run before any helper that reads the fields. It resolves the master-id column and
     * property names from the entity.
     */
    private void initAssignData(String entityId, Long assignOrgId, Set<Long> orgIds) {
        this.assignOrgId = assignOrgId;
        this.orgIds = orgIds;
        this.masterIdField = BaseDataServiceHelper.getMasterIdFieldName(entityId);
        this.masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entityId);
    }

    /**
     * When non-detail nodes may be assigned, one tree service method completes the node set;
     * otherwise the other completes it to full tree branches. Both use the assigning org.
     */
    private List<Long> assignAutoData(Set<Long> ids) {
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
        if (isAssignUnDetail) {
            return service.getIntegrityNodeIds(ids, assignOrgId);
        } else {
            return service.getIntegrityTreeNodeIds(ids, assignOrgId);
        }
    }

    /**
     * 判断分配的数据是否为逐级分配策略
     *
     * @param entityId 实体编码
     * @param dataIds 分配的基础数据ID
     */
    private boolean isCuAssign(String entityId, Set<Long> dataIds) {
        String selectProperties = "id,masterId,number,createOrg.id,status,ctrlStrategy";
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        DynamicObject obj =
            BusinessDataServiceHelper.loadSingleFromCache(entityId, selectProperties, filters);
        if (null == obj) {
            return false;
        }
        return "1".equals(obj.getString("ctrlstrategy"));
    }

    /**
     * Adds every superior of each target org, then removes the assigning org and all of its
     * superiors. What remains is the target orgs plus the intermediate orgs between the assigning
     * org and them.
     */
    private void fillSubordinateOrg(String entityId, Long assignOrgId, Set<Long> orgIds) {
        DynamicObject orgView = BaseDataServiceHelper.getCtrlview(entityId);
        Map<Long, List<Long>> supMap =
            OrgUnitServiceHelper.getAllSuperiorOrgs(orgView.getString("number"), new ArrayList(orgIds));
        for (List<Long> orgList : supMap.values()) {
            if (kd.bos.util.CollectionUtils.isNotEmpty(orgList)) {
                orgIds.addAll(orgList);
            }
        }

        List<Long> paramList = new ArrayList<>(1);
        paramList.add(assignOrgId);
        Map<Long, List<Long>> useOrgSupMap =
            OrgUnitServiceHelper.getAllSuperiorOrgs(orgView.getString("number"), paramList);
        for (List<Long> orgList : useOrgSupMap.values()) {
            if (kd.bos.util.CollectionUtils.isNotEmpty(orgList)) {
                orgIds.removeAll(orgList);
            }
        }
        orgIds.remove(assignOrgId);
    }

    /**
     * Returns an empty map without logging when there are no ids. The first id's strategy decides
     * the path for all ids: "2" assigns every id to every target org in one batch, anything else
     * walks assignMap level by level starting from the assigning org. An application log is then
     * submitted on a thread pool.
     */
    private Map<Long, Map<Long, String>> executeAssignOnOldModel(List<Long> dataIds) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptyMap();
        }
        Map<Long, String> dataIdNumberMap = initDataNumber(dataIds);
        Map<Long, Map<Long, String>> checkAssignRes = new HashMap<>(16);
        String selectProperties;
        // Tree entities also load the leaf flag and long number.
        if (isTreeType) {
            selectProperties = "id," + masterIdProp + ",number,createOrg.id,status,ctrlStrategy,isLeaf,longNumber";
        } else {
            selectProperties = "id," + masterIdProp + ",number,createOrg.id,status,ctrlStrategy";
        }
        QFilter[] filters = {new QFilter("id", "=", dataIds.get(0))};
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityId, selectProperties, filters);
        //查询选择数据第一条的管控策略。若第一条的数据策略为自由，则将所有选择数据默认为自由策略。
        String firstCtrlStrategy = obj.getString("ctrlstrategy");
        if (firstCtrlStrategy.equals("2")) {
            // 自由分配处理
            checkAssignRes = BaseDataServiceHelper.batchAssignWithDetail(entityId, assignOrgId, dataIds,
                new ArrayList<>(orgIds));
        } else {
            // Columns loaded for personalized records in the level walk: id, strategy, number and
            // master id.
            String selectFields = String.join(",", "id", "ctrlstrategy", numberPro, masterIdProp);
            handleAssignDataByLevel(assignOrgId, checkAssignRes, dataIds, dataIdNumberMap, selectFields);
        }
        writOpLog(assignOrgId);
        return checkAssignRes;
    }

    /**
     * Reads fid and fnumber straight from the entity's table through the entity's database route,
     * giving a map from id to number for the requested ids.
     */
    private Map<Long, String> initDataNumber(List<Long> dataIds) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid, fnumber from ", new Object[0]).append(dt.getAlias(), new Object[0])
            .append(" where ", new Object[0]);
        builder.appendIn("fid", dataIds.toArray());
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            Map<Long, String> idNumber = new HashMap<>(16);
            while (rs.next()) {
                idNumber.put(rs.getLong("FID"), rs.getString("FNUMBER"));
            }
            return idNumber;
        });
    }

    /**
     * Recursive walk of assignMap. It stops when parentId has no children or no ids remain. At
     * each level, records that parentId created for the same master (id differs from master id)
     * replace or drop the originals for the whole subtree. Example: data 100 with master 100, and
     * org B created record 205 with master 100. If 205 has strategy "1", B's children receive 205
     * instead of 100. If it has strategy "2", 100 is dropped and nothing from that master reaches
     * B's subtree. Failures from every level are merged into checkAssignRes.
     */
    private void handleAssignDataByLevel(Long parentId, Map<Long, Map<Long, String>> checkAssignRes,
        List<Long> dataIds, Map<Long, String> dataIdNumberMap, String selectFields) {
        if (!assignMap.containsKey(parentId) || CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        // 查询当前层级组织创建的个性化数据（非主版数据）
        Map<Long, Long> dataIdMasterIdMap = getDataIdMasterIdMap(dataIds);
        QFilter[] filters = {new QFilter(masterIdProp, "in", dataIdMasterIdMap.values()),
            QFilter.sqlExpress("id", "!=", masterIdField),
            new QFilter("createorg", "=", parentId)};
        Map<Object, DynamicObject> individuation = BusinessDataServiceHelper.loadFromCache(entityId, selectFields,
            filters);
        Map<Long, String> personalDataMap = new HashMap<>(individuation.size());
        for (DynamicObject data : individuation.values()) {
            Long mid = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, masterIdProp);
            Object dataId = data.getPkValue();
            // Packs the personalized id and its strategy into one "id_strategy" string, which is
            // split on "_" below.
            personalDataMap.put(mid, dataId + "_" + data.getString("ctrlstrategy"));
            // Personalized records' numbers are added to the shared id-to-number map.
            dataIdNumberMap.put((Long)dataId, data.getString(numberPro));
        }
        // 找出需要分配的基础资料数据ID
        List<Long> assignDataIds = new ArrayList<>(dataIds.size());
        for (Long dataId : dataIds) {
            Long masterId = dataIdMasterIdMap.get(dataId);
            if (!personalDataMap.containsKey(masterId)) {
                assignDataIds.add(dataId);
                continue;
            }
            // Only a gradual personalized record is passed down in place of the original. A
            // personalized record with any other strategy leaves the master out of this subtree.
            if ("1".equals(personalDataMap.get(masterId).split("_")[1])) {
                // 个性化数据是逐级策略 用个性化数据分配
                assignDataIds.add(Long.valueOf(personalDataMap.get(masterId).split("_")[0]));
            }
        }
        // 批量分配下级组织
        List<Long> subOrgIds = new ArrayList<>(assignMap.get(parentId));
        Map<Long, Map<Long, String>> checkAssignReMap =
            BaseDataServiceHelper.batchAssignWithDetail(entityId, parentId, assignDataIds, subOrgIds);
        if (!CollectionUtils.isEmpty(checkAssignReMap)) {
            for (Map.Entry<Long, Map<Long, String>> entry : checkAssignReMap.entrySet()) {
                // computeIfAbsent plus putAll lets messages for the same data id from several
                // levels accumulate. A later message for the same org replaces an earlier one.
                checkAssignRes.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16)).putAll(entry.getValue());
            }
        }
        // Each child recurses with the ids chosen at this level, so a substitution made here holds
        // for every deeper level.
        for (Long org : subOrgIds) {
            // 批量分配下一层级
            handleAssignDataByLevel(org, checkAssignRes, assignDataIds, dataIdNumberMap, selectFields);
        }

    }

    /**
     * Queries id and master id for the given ids through the ORM; ids with no record are absent
     * from the map.
     */
    private Map<Long, Long> getDataIdMasterIdMap(List<Long> dataIds) {
        Map<Long, Long> id2MstIdMap = new HashMap<>(0);
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityId, "id, " + masterIdProp, filters)) {
            ds.forEach(row -> id2MstIdMap.put(row.getLong("id"), row.getLong(masterIdProp)));
        }
        return id2MstIdMap;
    }

    /**
     * Runs on the shared base-data thread pool with the current RequestContext handed to submit,
     * so buildAppLogInfo can read user, tenant and client inside the task. The log entry uses
     * operation name "assign_new" and the entity's business app id.
     */
    private void writOpLog(Long opOrg) {
        BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> {
            Date opTime = new Date();
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
            String appNumber = met.getBizAppNumber();
            AppLogInfo appLogInfo = buildAppLogInfo(opTime, opOrg, "assign_new", entityId,
                BizAppServiceHelp.getAppIdByAppNumber(appNumber));
            List<AppLogInfo> logs = new ArrayList<>(1);
            logs.add(appLogInfo);
            LogServiceHelper.addBatchLog(logs);
            return Boolean.TRUE;
        }, RequestContext.get());
    }

    /**
     * Falls back to the context's org when no operating org is given. The description is a fixed
     * localized message pointing to the control log.
     */
    private AppLogInfo buildAppLogInfo(Date opTime, Long opOrg, String opName, String entity, String appId) {
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(userId);
        if (opOrg == null) {
            appLogInfo.setOrgID(context.getOrgId());
        } else {
            appLogInfo.setOrgID(opOrg);
        }
        appLogInfo.setClientIP(context.getLoginIP());
        appLogInfo.setClientType(context.getClient());
        appLogInfo.setClientName(context.getClient());
        appLogInfo.setAccountId(context.getAccountId());
        appLogInfo.setTenantId(context.getTenantId());
        appLogInfo.setLanguage(context.getLang().name());
        appLogInfo.setOpTime(opTime);
        appLogInfo.setOpName(opName);
        appLogInfo.setBizObjID(entity);
        appLogInfo.setBizAppID(appId);
        appLogInfo.setOpDescription(ResManager.loadKDString(
            "操作完成，详情可见管控日志，具体路径：【基础服务云】-【企业建模】-【管控策略】-【管控日志】。", "AssignService_2",
            SYSTEM_TYPE, new Object[0]));
        return appLogInfo;
    }

    /**
     * 原始模型下对个性化数据进行处理
     *
     * @param assignOrgId 分配的业务单元id
     * @param dataIds 分配的数据id集合
     * @param orgIds 分配组织集合
     * @param unableAssignMap 不能分配的数据
     */
    public void autoIndividualOnOriginalModel(Long assignOrgId, List<Long> dataIds, Set<Long> orgIds,
        Map<Long, Set<Long>> unableAssignMap) {
        if (!isAssignUnDetail) {
            return;
        }
        List<Long> freeDataIds = new ArrayList<>(10);
        List<Long> graduallyDataIds = new ArrayList<>(10);
        QFilter[] baseDataFilters = {new QFilter("id", "in", dataIds)};
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entityId, "id, ctrlstrategy",
            baseDataFilters)) {
            for (Row row : ds) {
                String strategy = row.getString("ctrlstrategy");
                if ("1".equals(strategy)) {
                    graduallyDataIds.add(row.getLong("id"));
                    continue;
                }
                if ("2".equals(strategy)) {
                    freeDataIds.add(row.getLong("id"));
                }
            }
        }
        // Resolved here because this public method can be called without assign having run
        // initAssignData first.
        this.masterIdField = BaseDataServiceHelper.getMasterIdFieldName(entityId);
        this.masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entityId);
        if (!graduallyDataIds.isEmpty()) {
            autoIndividualWithGraduallyDataOnOriginalModel(assignOrgId, graduallyDataIds, orgIds, unableAssignMap);
        }
        if (!freeDataIds.isEmpty()) {
            autoIndividualWithFreeDataOnOriginalModel(freeDataIds, orgIds, unableAssignMap);
        }
    }

    /**
     * Handles gradual data. The SQL finds target orgs that are control units in the view but whose
     * parent is not the assigning org. If none are found, all targets are treated as direct
     * children and checked in one pass. Otherwise a parent-to-children chain is built from their
     * superiors and walked level by level.
     */
    private void autoIndividualWithGraduallyDataOnOriginalModel(Long assignOrgId, List<Long> dataIds,
        Set<Long> orgIds, Map<Long, Set<Long>> unableAssignMap) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid from t_org_structure where fisctrlunit = '1' and ", new Object[0])
            .append("fviewid = ?", new Object[] {ctrlView.getPkValue()}).append("and", new Object[0])
            .append("fparentid != ?", new Object[] {assignOrgId}).append("and", new Object[0])
            .appendIn("forgid", orgIds.toArray());
        // 获取分配组织的非直接下级组织
        List<Long> unDirectSubOrgIds = DB.query(DBRoute.base, builder, rs -> {
            List<Long> result = new ArrayList<>(10);
            while (rs.next()) {
                result.add(rs.getLong("forgid"));
            }
            return result;
        });
        Map<Long, Long> id2MstIdMap = getDataIdMasterIdMap(dataIds);
        if (unDirectSubOrgIds.isEmpty()) {
            individualWithGraduallyDataOnOriginalModel(dataIds, orgIds, unableAssignMap, id2MstIdMap);
            return;
        }
        // 按上级链路计算出每个组织对应的下级组织
        Map<Long, Set<Long>> assignOrgMap = new HashMap<>(unableAssignMap.size() + 1);
        // The caller's orgIds set itself becomes the assigning org's child set, so children added
        // to it below also appear in the caller's set.
        orgIds.removeAll(unDirectSubOrgIds);
        assignOrgMap.put(assignOrgId, orgIds);
        Map<Long, List<Long>> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), unDirectSubOrgIds);
        // Builds the chain from the list of superiors with the org itself appended. Example:
        // superiors [R, A, D] for E, with A as the assigning org, become [R, A, D, E]. R is
        // skipped, A gains D, and D gains E. Entries before the assigning org are ignored, so this
        // relies on the list running from the top down.
        for (Map.Entry<Long, List<Long>> entry : superiors.entrySet()) {
            List<Long> suppers = entry.getValue();
            suppers.add(entry.getKey());
            boolean isBuild = false;
            for (int i = 0; i < suppers.size() - 1; i++) {
                Long supper = suppers.get(i);
                if (assignOrgId.equals(supper)) {
                    assignOrgMap.computeIfAbsent(assignOrgId, k -> new HashSet<>(16)).add(suppers.get(i + 1));
                    isBuild = true;
                } else if (isBuild) {
                    assignOrgMap.computeIfAbsent(supper, k -> new HashSet<>(16)).add(suppers.get(i + 1));
                }
            }
        }
        Set<Long> childOrgIds = assignOrgMap.get(assignOrgId);
        if (CollectionUtils.isEmpty(childOrgIds)) {
            return;
        }
        individualWithGraduallyDataOnOriginalModel(dataIds, childOrgIds, unableAssignMap, id2MstIdMap);
        // Each direct child starts a recursive walk down its own branch of the chain.
        for (Long childOrgId : childOrgIds) {
            eachIndividualWithGraduallyDataOnOriginalModel(assignOrgMap, childOrgId, dataIds, unableAssignMap);
        }
    }

    /**
     * At each org it finds records that org created for the masters of the current ids. It swaps
     * the originals for those personalized ids and checks the children against them. It then
     * recurses with the swapped list. Without personalized records the same ids pass down and no
     * check runs for that level's children.
     */
    private void eachIndividualWithGraduallyDataOnOriginalModel(Map<Long, Set<Long>> assignOrgMap, Long assignOrgId,
        List<Long> dataIds, Map<Long, Set<Long>> unableAssignMap) {
        Set<Long> childOrgIds = assignOrgMap.get(assignOrgId);
        if (CollectionUtils.isEmpty(childOrgIds)) {
            return;
        }
        Map<Long, Long> dataIdMasterIdMap = getDataIdMasterIdMap(dataIds);
        QFilter[] filters = {new QFilter(masterIdProp, "in", dataIdMasterIdMap.values()),
            QFilter.sqlExpress("id", "!=", masterIdField),
            new QFilter("createorg", "=", assignOrgId)};
        Map<Long, Long> personalized = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entityId, "id, " + masterIdProp,
            filters)) {
            ds.forEach(row -> personalized.put(row.getLong("id"), row.getLong(masterIdProp)));
        }
        List<Long> assignDataIds;
        if (!personalized.isEmpty()) {
            Map<Long, Long> mstId2IdMap =
                dataIdMasterIdMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
            for (Long masterId : personalized.values()) {
                Long originalId = mstId2IdMap.get(masterId);
                if (null != originalId) {
                    dataIdMasterIdMap.remove(originalId);
                }
            }
            // Personalized ids are added keyed by their own id, replacing the originals removed
            // above for the same master.
            dataIdMasterIdMap.putAll(personalized);
            assignDataIds = new ArrayList<>(dataIdMasterIdMap.keySet());
            individualWithGraduallyDataOnOriginalModel(assignDataIds, childOrgIds, unableAssignMap, dataIdMasterIdMap);
        } else {
            assignDataIds = new ArrayList<>(dataIds);
        }
        for (Long childOrgId : childOrgIds) {
            eachIndividualWithGraduallyDataOnOriginalModel(assignOrgMap, childOrgId, assignDataIds, unableAssignMap);
        }
    }

    /**
     * Finds personalized records (id differs from master id) created by any of orgIds for the
     * given masters. Each is mapped back to the original data id and grouped by creating org. The
     * tree service receives these groups only when at least one exists.
     */
    private void individualWithGraduallyDataOnOriginalModel(List<Long> dataIds, Set<Long> orgIds,
        Map<Long, Set<Long>> unableAssignMap, Map<Long, Long> id2MstIdMap) {
        Map<Long, Set<Long>> personalizedMap = new HashMap<>(orgIds.size());
        QFilter[] filters = {QFilter.sqlExpress("id", "!=", masterIdField),
            new QFilter("createorg", "in", orgIds),
            new QFilter(masterIdProp, "in", id2MstIdMap.values())};
        Map<Long, Long> mstId2IdMap =
            id2MstIdMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entityId,
            "createorg, " + masterIdProp, filters)) {
            for (Row row : ds) {
                Long dataId = mstId2IdMap.get(row.getLong(masterIdProp));
                if (null != dataId) {
                    personalizedMap.computeIfAbsent(row.getLong("createorg"), k -> new HashSet<>(16))
                        .add(dataId);
                }
            }
        }
        if (!personalizedMap.isEmpty()) {
            new TreeBaseDataCommonService(entityId).autoIndividualOnGraduallyStrategy(dataIds, personalizedMap,
                unableAssignMap, id2MstIdMap);
        }
    }

    /**
     * The filter compares each record's master id against dataIds, so the free ids stand for
     * master ids here. The creating-org to master-id groups go to the tree service's free-strategy
     * handler.
     */
    private void autoIndividualWithFreeDataOnOriginalModel(List<Long> dataIds, Set<Long> orgIds,
        Map<Long, Set<Long>> unableAssignMap) {
        QFilter[] filters = {new QFilter("createorg", "in", orgIds),
            new QFilter(masterIdProp, "in", dataIds),
            QFilter.sqlExpress("id", "!=", masterIdField)};
        Map<Long, Set<Long>> personalizedMap = new HashMap<>(orgIds.size());
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entityId,
            "createorg," + masterIdProp, filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong("createorg");
                personalizedMap.computeIfAbsent(orgId, k -> new HashSet<>(10)).add(row.getLong(masterIdProp));
            }
        }
        if (!personalizedMap.isEmpty()) {
            new TreeBaseDataCommonService(entityId).autoIndividualOnFreeStrategy(dataIds, personalizedMap,
                unableAssignMap);
        }
    }

    /**
     * On validation failure it logs and returns without assigning. Otherwise it assigns and adds a
     * message for every target org for each record the validator marked as not assignable. The
     * success flag stays as the validator set it, even when the result holds failures. Unlike
     * assign, no cross-system sync runs. Any Throwable becomes a failed response.
     */
    public BaseDataResponse executeAssignOnFreeStrategy(Long assignOrgId, String appId, Set<Long> dataIds,
        Set<Long> orgIds) {
        // Snapshot taken before the validator is built, so the control log uses the ids as this
        // method received them.
        Set<Long> copy = new HashSet<>(dataIds);
        FreeStrategyAssignValidator validator =
            new FreeStrategyAssignValidator(entityId, assignOrgId, appId, dataIds, orgIds);
        BaseDataResponse response = validator.assignValidate();
        if (!response.isSuccess()) {
            saveCtrlLog(assignOrgId, copy, orgIds, response);
            return response;
        }
        try {
            initAssignData(entityId, assignOrgId, orgIds);
            // this.orgIds is the caller's set, so removing the assigning org also affects the
            // target loop below and the caller.
            this.orgIds.remove(assignOrgId);
            Map<Long, Map<Long, String>> result;
            // 新模式，调用平台原生库的分配接口
            if (BaseDataCommonService.isNewModel(entityId)) {
                BaseDataAssignService baseDataAssignService = new BaseDataAssignService(entityId);
                baseDataAssignService.setAssignOrgId(assignOrgId);
                result = baseDataAssignService.batchAssign(new ArrayList<>(dataIds), new ArrayList<>(orgIds));
            } else {
                result = assignFreeStrategyOnOldModelWithOutTreeType(new ArrayList<>(dataIds));
            }
            if (CollectionUtils.isEmpty(result)) {
                result = new HashMap<>(16);
            }
            response.setResult(result);
            Map<Long, String> unEnableAssignFail = validator.getUnEnableAssignFail();
            if (!CollectionUtils.isEmpty(unEnableAssignFail)) {
                for (Map.Entry<Long, String> entry : unEnableAssignFail.entrySet()) {
                    Long dataId = entry.getKey();
                    Map<Long, String> failData = result.computeIfAbsent(dataId, k -> new HashMap<>(16));
                    // orgIds no longer holds the assigning org, so the message is added only for
                    // the actual targets.
                    orgIds.forEach(orgId -> failData.put(orgId, entry.getValue()));
                }
            }
            saveCtrlLog(assignOrgId, copy, orgIds, response);
            return response;
        } catch (Throwable e) {
            LOGGER.error("AssignService.executeAssignOnFreeStrategy error:", e);
            return new BaseDataResponse(false, e.getMessage());
        }
    }

    /**
     * Old-model free assignment. Plugin checks and the extension's before hook collect failures,
     * and the hook can stop the write. The use-relation and use-range inserts run in one
     * transaction. After the after hook and the application log, the merged failures are returned.
     */
    private Map<Long, Map<Long, String>> assignFreeStrategyOnOldModelWithOutTreeType(List<Long> dataIds) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Map<Long, String>> checkAssignRes =
            businessAssignValidate(dataIds, new ArrayList<>(orgIds));
        //处理外部实体扩展的before事件
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityId);
        ExtActionInfo extActionInfo = ext.handleBeforeAssign(entityId, assignOrgId, dataIds, new ArrayList<>(orgIds));
        mergeErrorInformation(checkAssignRes, extActionInfo.getData());
        // When the extension declines, nothing is written and only the failures collected so far
        // are returned.
        if (!extActionInfo.isExecute()) {
            return checkAssignRes;
        }
        // 原单据实体类型
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityId);
        String tableName = dt.getAlias();
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        // Both inserts share one transaction. On any error it is marked for rollback and the error
        // is rethrown, so executeAssignOnFreeStrategy turns it into a failed response.
        try (TXHandle h = TX.required()) {
            try {
                // 更新使用组织关联关系表
                updateOrgUseRegData(tableName, route, dataIds, checkAssignRes);
                // 更新到使用组织范围表
                updateOrgUseRangData(tableName, route, dataIds, checkAssignRes);
            } catch (Throwable e1) {
                LOGGER.error("批量保存基础数据使用关系失败", e1);
                h.markRollback();
                throw e1;
            }
        }
        // 处理外部服务after方法
        extActionInfo = ext.handleAfterAssign(entityId, assignOrgId, dataIds, new ArrayList<>(orgIds));
        mergeErrorInformation(checkAssignRes, extActionInfo.getData());
        writOpLog(assignOrgId);
        return checkAssignRes;
    }

    /**
     * 合并业务校验结果
     *
     * <pre>
     *     Map<Long, Map<Long, String>> assignCheckResMap
     *         失败数据Map<数据Id，Map<组织Id, 提示信息>>
     * </pre>
     *
     */
    private static void mergeErrorInformation(Map<Long, Map<Long, String>> assignCheckResMap,
        Map<Long, Map<Long, String>> data) {
        for (Map.Entry<Long, Map<Long, String>> entry : data.entrySet()) {
            Map<Long, String> orgMsg = entry.getValue();
            if (null != orgMsg) {
                assignCheckResMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16)).putAll(orgMsg);
            }
        }
    }

    /**
     * 保存使用组织关联关系表
     *
     * @param tableName 数据表名称
     * @param route 数据库路由
     * @param dataIds 数据id
     * @param checkAssignRes 校验结果
     */
    private void updateOrgUseRegData(String tableName, DBRoute route, List<Long> dataIds,
        Map<Long, Map<Long, String>> checkAssignRes) {
        String regTable = tableName + "usereg";
        Map<Long, Set<Long>> existData = queryExistData(regTable, route, dataIds);
        // 插入新增
        String insertSql =
            " insert into " + regTable + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,"
                + "FIsAssign, FAssignOrgID) values(?, ?, ?, ?, ?, ?, ?) ";
        List<Object[]> params = new ArrayList<>(10000);
        for (Long dataId : dataIds) {
            Map<Long, String> verificationFailedData = checkAssignRes.get(dataId);
            for (Long orgId : orgIds) {
                if (null != verificationFailedData && verificationFailedData.containsKey(orgId)) {
                    // 校验失败不做分配，处理下一个
                    continue;
                }
                Set<Long> existDataIds = existData.get(orgId);
                if (null != existDataIds && existDataIds.contains(dataId)) {
                    // 当前使用组织已分配数据
                    continue;
                }
                params.add(
                    new Object[] {orgId, dataId, assignOrgId, assignOrgId, "2", "1",
                        assignOrgId});
                if (params.size() >= 10000) {
                    DB.executeBatch(route, insertSql, params);
                    params = new ArrayList<>(10000);
                }
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, insertSql, params);
        }

    }

    /**
     * Inserts data and org pairs into the "_U" range table, skipping pairs that failed validation,
     * pairs whose org has a personalized row in the "Exc" table, and pairs already present.
     * Batches are flushed at 10000 rows.
     */
    private void updateOrgUseRangData(String tableName, DBRoute route, List<Long> dataIds,
        Map<Long, Map<Long, String>> checkAssignRes) {
        // 查询个性化数据
        Map<Long, Set<Long>> allExcData = getIndividualizeData(tableName, route, dataIds);
        // 查询当前组织已分配数据
        Map<Long, Set<Long>> alreadyAssignData = getAlreadyAssignData(tableName, route, dataIds);
        String insertSql = " insert into " + tableName + "_U (FUseOrgID, FDataID) values(?, ?)";
        List<Object[]> params = new ArrayList<>(10000);
        for (Long dataId : dataIds) {
            Map<Long, String> verificationFailedData = checkAssignRes.get(dataId);
            for (Long orgId : orgIds) {
                if (null != verificationFailedData && verificationFailedData.containsKey(orgId)) {
                    // 校验失败不添加
                    continue;
                }
                Set<Long> excludeDataIds = allExcData.get(orgId);
                if (null != excludeDataIds && excludeDataIds.contains(dataId)) {
                    // 当前使用组织已有个性化数据
                    continue;
                }
                Set<Long> assignedDataIds = alreadyAssignData.get(orgId);
                if (null != assignedDataIds && assignedDataIds.contains(dataId)) {
                    // 当前使用组织已分配数据
                    continue;
                }
                params.add(new Object[] {orgId, dataId});
                if (params.size() == 10000) {
                    DB.executeBatch(route, insertSql, params);
                    params = new ArrayList<>(10000);
                }
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, insertSql, params);
        }
        // Every target org is marked as having use-range data in the control cache, including orgs
        // that received no new row.
        Map<Long, Boolean> cacheMap = new HashMap<>(orgIds.size());
        orgIds.forEach(orgId -> cacheMap.putIfAbsent(orgId, Boolean.TRUE));
        BaseDataCtrlCache.updateIsHasBaseDataUseRangeBatch(entityId, cacheMap);
    }

    private Map<Long, Set<Long>> getIndividualizeData(String tableName, DBRoute route, List<Long> dataIds) {
        String excTable = tableName + "Exc";
        return queryExistData(excTable, route, dataIds);
    }

    private Map<Long, Set<Long>> getAlreadyAssignData(String tableName, DBRoute route, List<Long> dataIds) {
        String rangTable = tableName + "_U";
        return queryExistData(rangTable, route, dataIds);
    }

    /**
     * Returns use-org id mapped to data ids for rows in the named table. The rows are limited to
     * the orgIds field and the given data ids.
     */
    private Map<Long, Set<Long>> queryExistData(String tableName, DBRoute route, List<Long> dataIds) {
        SqlBuilder builder = new SqlBuilder();
        builder.append(" select fdataid,fuseorgid from ", new Object[0]).append(tableName, new Object[0])
            .append("  where ", new Object[0]).appendIn("fuseorgid", orgIds.toArray()).append("  and ", new Object[0])
            .appendIn("fdataid", dataIds.toArray());
        Map<Long, Set<Long>> result = new HashMap<>(orgIds.size());
        try (DataSet ds = DB.queryDataSet(AssignService.class.getName(), route, builder)) {
            ds.forEach(r -> result.computeIfAbsent(r.getLong("fuseorgid"), k -> new HashSet<>(10))
                .add(r.getLong("fdataid")));
        }
        return result;
    }

    /**
     * Without a control plugin nothing fails. The plugin's detailed check wins when it returns
     * anything. Otherwise each org from the plain check gets one generic localized message. A data
     * id with an empty org list gets an empty inner map, which blocks no pair in the insert loops.
     */
    private Map<Long, Map<Long, String>> businessAssignValidate(List<Long> dataIds, List<Long> orgIds) {
        IBaseDataCtrlPlugin plugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
        if (null == plugin) {
            return new HashMap<>(0);
        }
        Map<Long, Map<Long, String>> assignCheckResMap = plugin.assignCheckWithDetail(dataIds, orgIds);
        if (!CollectionUtils.isEmpty(assignCheckResMap)) {
            return assignCheckResMap;
        }
        Map<Long, List<Long>> assignCheckRes = plugin.assignCheck(dataIds, orgIds);
        if (CollectionUtils.isEmpty(assignCheckRes)) {
            return new HashMap<>(0);
        }
        String msg =
            ResManager.loadKDString("业务校验失败。", "AssignService_1", SYSTEM_TYPE,
                new Object[0]);
        assignCheckResMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : assignCheckRes.entrySet()) {
            Long dataId = entry.getKey();
            Map<Long, String> failReason = assignCheckResMap.computeIfAbsent(dataId, k -> new HashMap<>(16));
            List<Long> failOrgIds = entry.getValue();
            if (!CollectionUtils.isEmpty(failOrgIds)) {
                failOrgIds.forEach(orgId -> failReason.put(orgId, msg));
            }
        }
        return assignCheckResMap;
    }
}
