/*
 * Runs automatic assignment of base-data records to organizations, driven by enabled plans stored
 * in bd_autoassign and their assign-org entries in t_bd_autoassign_assignorg. The main path,
 * autoAssignAfterOrgChange, loads the plans for an entity, groups their entries by entry id, and
 * resolves filter-condition JSON. For each entry it works out the usable target orgs, queries the
 * matching record ids, calls assign and stores one result record per entry. After the loop it
 * stamps the plans' execute time. Before each AssignService call, assign and
 * setAssignLogTypeAndSource put an auto-assign source map on BDCtrlLogHelper.THREAD_LOCAL. Org
 * usability always comes from an org filter scheme, joined to the control-unit, non-frozen
 * structure rows of one view.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.validator.AutoAssignValidator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * @description 自动分配service
 */
@SdkInternal
public class AutoAssignService {

    /**
     * Used only by eachExeDetail, to log the exception of a single plan entry that failed.
     */
    private static final Log LOGGER = LogFactory.getLog(AutoAssignService.class);

    private static final String ENTITY_ID = "entityId";
    private static final String APP_ID = "appId";
    /**
     * Column of bd_filtercondition that holds the serialized FilterCondition JSON read by
     * getFilterConditionMap.
     */
    public static final String FILTER_CONDITION = "filterCondition";
    public static final String ENTITY_FILTER_CONDITION = "bd_filtercondition";
    /**
     * Field of a bd_autoassign query row whose value is looked up in the entry-id keyed map from
     * getPlanDetailMap.
     */
    public static final String PLAN_DETAIL = "planDetail";

    public static final String ENTITY_BD_AUTO_ASSIGN = "bd_autoassign";
    /**
     * Entry-id column of t_bd_autoassign_assignorg, used both in raw SQL IN clauses and when
     * reading rows back.
     */
    private static final String FIELD_ENTRY_ID = "fEntryId";
    private static final String ENABLE = "enable";
    private static final String EXECUTE_TIME = "executeTime";
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    private static final String RESULT = "result";


    /**
     * Field of bd_autoassign_result that links a stored result to the plan entry it came from;
     * deleteHistoryExecute filters on it.
     */
    private static final String PLAN_DETAIL_ID = "planDetailId";
    private static final String AUTO_ASSIGN_RESULT = "bd_autoassign_result";

    /**
     * Operation keys passed to OperationServiceHelper when result records are saved and deleted.
     */
    private static final String SAVE = "save";
    private static final String DELETE = "delete";

    /**
     * Passes null ids, so no id restriction is added and every record passing the plan filters is
     * returned.
     */
    public List<Long> getBaseDataMatch(String entityId, Long assignOrgId, String filterCondition, String ctrlStrategy) {
        return getBaseDataMatch(entityId, assignOrgId, filterCondition, ctrlStrategy, null);
    }

    /**
     * 筛选方案得到的命中的基础资料
     *
     * @param entityId
     * @param filterCondition
     * @param assignOrgId
     * @param ctrlStrategy
     * @param dataIds
     * @return
     */
    public List<Long> getBaseDataMatch(String entityId, Long assignOrgId, String filterCondition, String ctrlStrategy, Set<Long> dataIds) {

        // 1、取出逻辑 同【数据过滤处理】方法，增加筛选条件的筛选
        List<QFilter> filters = getConditionQFilters(entityId, filterCondition, assignOrgId, ctrlStrategy);

        // 2.构建过滤条件
        if (null != dataIds) {
            // A non-null set narrows the query to those record ids, on top of the condition,
            // usage-range, strategy and status filters.
            filters.add(new QFilter("id", "in", dataIds));
        }

        // 3.查询数据
        DynamicObjectCollection coll = QueryServiceHelper.query(entityId, "id", filters.toArray(new QFilter[0]));

        // 4.集合为空直接返回
        if (CollectionUtils.isEmpty(coll)) {
            // Returns a new mutable list, so callers can add to an empty result.
            return new ArrayList<>(0);
        }

        // 5.取出基础资料id
        return coll.stream().mapToLong(v -> v.getLong("id")).boxed().collect(Collectors.toList());
    }

    /**
     * Builds the AND-ed filters for matching records: an optional condition parsed from JSON, the
     * usage range of assignOrgId, the control strategy, and a bill status filter. assignOrgId is
     * unboxed in the comparison below, so it must be non-null; a value of 0 skips the usage-range
     * filter.
     */
    public List<QFilter> getConditionQFilters(String entityId, String filterStr, Long assignOrgId, String ctrlStrategy) {
        List<QFilter> qFilters = new ArrayList<>(10);
        // A null or empty string adds no condition filter, so matching rests only on the org,
        // strategy and status filters.
        FilterCondition condition = StringUtils.isEmpty(filterStr) ? null : SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        if (condition != null) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter();
            qFilters.add(filterBuilder.getQFilter());
        }
        // 1.增加使用组织过滤条件
        if (0L != assignOrgId) {
            // The base-data helper may return no filter for this entity and org; in that case no
            // usage-range restriction is added.
            QFilter useRangeFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId);

            if (null != useRangeFilter) {
                qFilters.add(useRangeFilter);
            }
        }

        // 2、增加数据控制策略过滤
        if (null != ctrlStrategy) {

            // 2.1、控制策略
            qFilters.add(new QFilter("ctrlstrategy", "=", ctrlStrategy));

            // 2.2、本组织数据额外增加根据实体主键的过滤
            if (ctrlStrategy.equals("2")) {

                // For strategy "2", two more filters apply. Rows must be created by assignOrgId,
                // and their id must equal the master-id column named by the helper. QFilter.of
                // compares the two columns rather than a literal.
                String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
                qFilters.add(new QFilter("createorg", "=", assignOrgId));
                qFilters.add(QFilter.of("id = " + masterIdPropName));
            }
        }

        // The cast requires the entity's metadata to be a BillEntityType; any other type throws
        // ClassCastException here.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityId);
        String billStatusKey = dt.getBillStatus();

        // The status filter is skipped when the entity has no bill status field, or when that
        // field is not stored in the database.
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();

        if (!isIgnoreStatus) {
            // Only records whose status field holds the enum name "C" match.
            qFilters.add(new QFilter(billStatusKey, "=", BillStatus.C.name()));
        }
        return qFilters;
    }

    /**
     * 获取筛选方案map
     *
     * @param filterConditionIds
     * @return key：方案id， value：方案json
     */
    public Map<Long, String> getFilterConditionMap(List<Long> filterConditionIds) {
        // Returns filter-condition id to JSON for the given ids; ids with no bd_filtercondition
        // row are simply absent from the map.
        String selectFields = "id,name,filterCondition";

        QFilter[] filters = new QFilter[] { new QFilter("id", "in", filterConditionIds) };
        DynamicObjectCollection filterConditions = QueryServiceHelper.query(ENTITY_FILTER_CONDITION, selectFields, filters);
        Map<Long, String> filterConditionMap = new HashMap<>(filterConditions.size());

        filterConditions.forEach(e -> {
            // Each row is keyed by id, so a repeated id keeps the last JSON read; the returned
            // previous value is ignored.
            String s = filterConditionMap.put(e.getLong("id"), e.getString(FILTER_CONDITION));
        });
        return filterConditionMap;
    }

    /**
     * 查询所有适配该主数据实体的自动分配方案
     *
     * @param entityId
     * @return
     */
    public DynamicObjectCollection getAutoAssignPlan(String entityId) {

        List<String> selectFieldList = Arrays.asList("id", "number", "name", "ctrlstrategy",
                ENABLE, PLAN_DETAIL, APP_ID, EXECUTE_TIME, ENTITY_ID);
        // Only enabled plans of this entity are returned.
        QFilter[] qFilters = new QFilter[] { new QFilter(ENTITY_ID, "=", entityId), new QFilter(ENABLE, "=", Boolean.TRUE) };

        String selectFields = String.join(",", selectFieldList);
        return QueryServiceHelper.query(ENTITY_BD_AUTO_ASSIGN, selectFields, qFilters);
    }

    /**
     * 查询所有适配该主数据实体的自动分配方案
     *
     * @param entityId
     * @return
     */
    public DynamicObjectCollection getAutoAssignPlan(String entityId, List<Long> autoPlanKeys) {

        List<String> selectFieldList = Arrays.asList("id", "number", "name", "ctrlstrategy",
                ENABLE, PLAN_DETAIL, APP_ID, EXECUTE_TIME, ENTITY_ID);
        // Same as the entity-only overload, further limited to the given plan ids.
        QFilter[] qFilters = new QFilter[] { new QFilter(ENTITY_ID, "=", entityId), new QFilter(ENABLE, "=", Boolean.TRUE),
                new QFilter("id", "in", autoPlanKeys) };

        String selectFields = String.join(",", selectFieldList);
        return QueryServiceHelper.query(ENTITY_BD_AUTO_ASSIGN, selectFields, qFilters);
    }

    /**
     * 查询分配方案
     *
     * @param autoPlanKey
     * @return
     */
    public DynamicObject getAutoAssignPlanById(Long autoPlanKey) {
        List<String> selectFieldList = Arrays.asList("id", "number", "name", "ctrlstrategy",
                ENABLE, PLAN_DETAIL, APP_ID, EXECUTE_TIME, ENTITY_ID);

        String selectFields = String.join(",", selectFieldList);
        // Unlike the entity overloads, this lookup does not filter on enable, so disabled plans
        // are found as well.
        DynamicObject dbPlan = QueryServiceHelper.queryOne(ENTITY_BD_AUTO_ASSIGN, selectFields, new QFilter[] { new QFilter("id", "=", autoPlanKey) });
        return dbPlan;
    }

    /**
     * 查询分配方案
     *
     * @param autoPlanKeys
     * @return
     */
    public DynamicObjectCollection getAutoAssignPlanById(List<Long> autoPlanKeys) {
        List<String> selectFieldList = Arrays.asList("id", "number", "name", "ctrlstrategy",
                ENABLE, PLAN_DETAIL, APP_ID, EXECUTE_TIME, ENTITY_ID);

        String selectFields = String.join(",", selectFieldList);
        // No enable filter here either, so disabled plans among autoPlanKeys are returned too.
        return QueryServiceHelper.query(ENTITY_BD_AUTO_ASSIGN, selectFields, new QFilter[] { new QFilter("id", "in", autoPlanKeys) });
    }

    /**
     * 批量获取明细
     * 
     * @param planDetailIds
     *            分配方案id
     * @return key：明细分录id
     */
    public Map<Long, List<AutoAssignPlanDetail>> getPlanDetailMap(List<Long> planDetailIds) {
        // Despite the parameter name, the SQL filters on fid, the plan header id;
        // autoAssignPlanChange passes plan ids. The rows are then grouped by fentryid, which is
        // the key the callers use with PLAN_DETAIL.
        SqlBuilder querySql = new SqlBuilder();
        querySql.append(
            "select fid,fentryid,fisconcludesub,forgfilterschemeid,ffiltercondition,fremark,fassignorgid,fseq from t_bd_autoassign_assignorg where ");
        // The id list is expanded into an SQL IN clause on fid.
        querySql.appendIn("fid", planDetailIds.toArray());
        return DB.query(DBRoute.base, querySql, resultSet -> {
            // The map is built inside the result-set handler, and DB.query returns it as the
            // method result.
            Map<Long, List<AutoAssignPlanDetail>> tempMap = new HashMap<>(16);
            while (resultSet.next()) {
                Long id = resultSet.getLong("fid");
                Long entryId = resultSet.getLong(FIELD_ENTRY_ID);
                Boolean isConcludeSub = resultSet.getBoolean("fisconcludesub");
                Long filterConditionId = resultSet.getLong("ffiltercondition");
                String remark = resultSet.getString("fremark");
                Long assignOrgId = resultSet.getLong("fassignorgid");
                int seq = resultSet.getInt("fseq");

                // Get-or-create: the first row of an entry id creates its list, and later rows
                // with the same id append to it.
                List<AutoAssignPlanDetail> autoAssignPlanDetails = tempMap.get(entryId);
                if (null == autoAssignPlanDetails) {
                    autoAssignPlanDetails = new ArrayList<>(10);
                }
                AutoAssignPlanDetail planDetail =
                    new AutoAssignPlanDetail(id, entryId, isConcludeSub, filterConditionId, remark, assignOrgId, seq);
                // The org filter scheme id is not a constructor argument, so it is set separately
                // on each detail.
                planDetail.setOrgFilterSchemeId(resultSet.getLong("forgfilterschemeid"));
                autoAssignPlanDetails.add(planDetail);
                // Putting the list back on every row is needed when it was just created; for an
                // existing list it is a no-op.
                tempMap.put(entryId, autoAssignPlanDetails);
            }
            return tempMap;
        });
    }

    /**
     * 获取筛选方案id集合
     *
     * @param autoAssignPlans
     *            分配方案集合
     * @param planDetailMap
     *            分配方案明细集合
     * @return
     */
    public List<Long> getFilterConditionIds(DynamicObjectCollection autoAssignPlans, Map<Long, List<AutoAssignPlanDetail>> planDetailMap) {
        // Without plans or details there is nothing to resolve, so an empty list is returned.
        if (CollectionUtils.isEmpty(autoAssignPlans) || CollectionUtils.isEmpty(planDetailMap)) {
            return new ArrayList<>(1);
        }
        List<Long> filterConditionIds = new ArrayList<>(10);
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            // A plan row's PLAN_DETAIL value selects its entries; rows with no entries in the map
            // are skipped.
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong(PLAN_DETAIL));
            if (CollectionUtils.isEmpty(planDetails)) {
                continue;
            }
            for (AutoAssignPlanDetail planDetail : planDetails) {
                long filterConditionId = planDetail.getFilterConditionId();
                // An id of 0 means the entry has no filter condition, so nothing is collected.
                // Repeated ids are kept, not de-duplicated.
                if (0L != filterConditionId) {
                    filterConditionIds.add(filterConditionId);
                }
            }
        }
        return filterConditionIds;
    }

    /**
     * 获取方案明细能使用的控制组织
     *
     * @param planDetailIds
     * @return
     */
    @Deprecated
    public Map<Long, List<Long>> getPlanDetailIdUseOrgIdMap(List<Object> planDetailIds) {

        // 1、查询分录组织集合，仅取组织,分录的自动分配组织不同，查询ids很多
        SqlBuilder querySql = new SqlBuilder();
        // Reads the entries by entry id, collecting each entry's plan id, assign org and org
        // filter scheme.
        querySql.append("select forgfilterschemeid, fassignorgid, fEntryId, fid from t_bd_autoassign_assignorg").append(" where").appendIn(FIELD_ENTRY_ID, planDetailIds);

        // 2 根据ID 在使用范围，明细id，目标组织放到List集合
        Set<Long> planIds = new HashSet<>(planDetailIds.size());
        // Each array holds [entry id, assign org id, org filter scheme id]; that layout is read by
        // index below.
        List<Long[]> details = new ArrayList<>(planDetailIds.size());

        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.base, querySql)) {
            // details明细Id 自动分配组织，组织过滤方案id
            for (Row row : ds) {
                planIds.add(row.getLong("fid"));
                details.add(new Long[] { row.getLong(FIELD_ENTRY_ID), row.getLong("fassignorgid"), row.getLong("forgfilterschemeid") });
            }
        }

        // 3 如果明细为空
        if (details.isEmpty()) {
            // Returns an immutable empty map when none of the given entry ids exists.
            return Collections.emptyMap();
        }

        // 4 查询分配方案主控制策略
        querySql = new SqlBuilder();
        // The join returns every entry of the plans found above, not only the requested ones. Each
        // entry id gets its plan's strategy and entity. Extra entries are harmless, because the
        // final loop walks only the details list.
        querySql.append("select t.fctrlstrategy strategy, t.fentityid entity, o.fentryid entryid " + "from t_bd_autoassign t join t_bd_autoassign_assignorg o "
            + "on t.fid = o.fid where").appendIn("t.fid", planIds.toArray());

        Map<Long, String> detailStrategyMap = new HashMap<>(planDetailIds.size());
        Map<Long, String> detailEntityMap = new HashMap<>(planDetailIds.size());

        try (DataSet detailDs = DB.queryDataSet(this.getClass().getName(), DBRoute.base, querySql)) {
            for (Row row : detailDs) {
                Long entryId = row.getLong("entryid");
                detailStrategyMap.put(entryId, row.getString("strategy"));
                detailEntityMap.put(entryId, row.getString("entity"));
            }
        }

        // Scheme ids may repeat or be 0; only schemes that load and yield a filter appear in the
        // returned map.
        List<Long> orgFilterSchemeIds = details.stream().mapToLong(v -> v[2]).boxed().collect(Collectors.toList());
        Map<Long, QFilter> schemeOrgFilterMap = getAutoAssignFilter(orgFilterSchemeIds);

        // 获取明细能使用的控制组织
        Map<Long, DynamicObject> detailViewMap = new HashMap<>(planDetailIds.size());
        // The control view is looked up once per entry, keyed by entry id, so two entries of the
        // same entity each trigger a lookup.
        detailEntityMap.forEach((k, v) -> {
            DynamicObject object = detailViewMap.put(k, BaseDataServiceHelper.getCtrlview(v));
        });

        Map<Long, List<Long>> detailOrgMap = new HashMap<>(16);
        for (Long[] detail : details) {
            QFilter schemeFilter = schemeOrgFilterMap.get(detail[2]);
            DynamicObject view = detailViewMap.get(detail[0]);
            // Entries whose entity gives no control view are skipped and absent from the result.
            if (null == view) {
                continue;
            }
            Long viewId = view.getLong("id");
            // A missing strategy arrives as null and simply never matches "1" in the helper.
            List<Long> orgIds = getAutoAssignUseOrgIds(schemeFilter, viewId, detailStrategyMap.get(detail[0]), detail[1]);
            if (!orgIds.isEmpty()) {
                detailOrgMap.put(detail[0], orgIds);
            }
        }
        return detailOrgMap;
    }

    /**
     * 获取方案明细能使用的控制组织（供修改所属组织使用）
     *
     * @param autoAssignPlans
     * @return
     */
    public Map<Long, List<Long>> getPlanDetailIdUseOrgIdMap(Long viewId, DynamicObjectCollection autoAssignPlans) {
        // 1 计算查询的SQL (明细ID, 控制策略)
        Map<Long, String> detailStrategyMap = new HashMap<>(autoAssignPlans.size());
        // Maps each plan row's entry id to its plan's control strategy; if an entry id repeats,
        // the last row wins.
        autoAssignPlans.forEach(e -> {
            String s = detailStrategyMap.put(e.getLong(PLAN_DETAIL), e.getString("ctrlstrategy"));
        });

        SqlBuilder querySql = new SqlBuilder();
        // The IN list is the keySet of the strategy map, so each entry id is queried once.
        querySql.append("select forgfilterschemeid, fassignorgid, fEntryId from t_bd_autoassign_assignorg").append(" where")
            .appendIn(FIELD_ENTRY_ID, detailStrategyMap.keySet().toArray());

        // 2 根据ID,将在使用范围内, 明细id, 目标组织放到List集合
        List<Long[]> details = new ArrayList<>(detailStrategyMap.size());
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.base, querySql)) {
            ds.forEach(r -> {
                // Same [entry id, assign org id, org filter scheme id] layout as in the deprecated
                // overload.
                details.add(new Long[] { r.getLong(FIELD_ENTRY_ID), r.getLong("fassignorgid"), r.getLong("forgfilterschemeid") });
            });
        }

        // 3 如果明细为空
        if (details.isEmpty()) {
            return Collections.emptyMap();
        }

        // 4 计算 明细是 明细ID, 对应在使用范围内所属组织
        List<Long> orgFilterSchemeIds = details.stream().mapToLong(v -> v[2]).boxed().collect(Collectors.toList());
        // All scheme filters are loaded in one batch rather than per entry.
        Map<Long, QFilter> schemeOrgFilterMap = getAutoAssignFilter(orgFilterSchemeIds);

        Map<Long, List<Long>> detailOrgMap = new HashMap<>(16);
        for (Long[] detail : details) {
            QFilter schemeFilter = schemeOrgFilterMap.get(detail[2]);
            // Every entry is evaluated against the caller's single viewId, not a per-entity
            // control view.
            List<Long> orgIds = getAutoAssignUseOrgIds(schemeFilter, viewId, detailStrategyMap.get(detail[0]), detail[1]);
            if (!orgIds.isEmpty()) {
                detailOrgMap.put(detail[0], orgIds);
            }
        }
        return detailOrgMap;
    }

    /**
     * 获取自动分配可使用组织
     *
     * @param schemeFilter
     *            控制组织过滤条件
     * @param viewId
     *            控制视图
     * @param strategy
     *            控制策略
     * @param assignOrgId
     *            自动分配组织
     * @return
     */
    private List<Long> getAutoAssignUseOrgIds(QFilter schemeFilter, Long viewId, String strategy, Long assignOrgId) {
        // Without a scheme filter, the result is empty, so the entry gets no orgs. Otherwise it
        // returns bos_org ids matching the scheme and the view join filter. Under strategy "1"
        // these are cut to the subordinate set of assignOrgId. Example: scheme gives
        // {101,102,103}, subordinates are {102,103,104}, result {102,103}.
        List<Long> useOrgIds = new ArrayList<>(10);
        if (null != schemeFilter) {
            final QFilter[] filters = new QFilter[] { schemeFilter, getOrgJoinFilter(viewId) };
            try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", "id", filters)) {
                // Collects the ids of orgs that match the scheme and are non-frozen control units
                // in the view.
                ds.forEach(r -> useOrgIds.add(r.getLong("id")));
            }
            // 都通过对分配组织本身及其下级可用的过滤
            if ("1".equals(strategy) && !useOrgIds.isEmpty()) {
                // The subordinate lookup runs only when there is something to narrow, which skips
                // a service call for empty results.
                Set<Long> orgRangList = new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(assignOrgId), false, false));
                useOrgIds.retainAll(orgRangList);
            }
        }
        return useOrgIds;
    }

    /**
     * 更新执行时间
     * 
     * @param autoAssignPlanIds
     *            自动分配方案ids
     */
    public void updateExecuteTime(List<Long> autoAssignPlanIds) {
        // A null or empty list returns without touching the database.
        if (CollectionUtils.isEmpty(autoAssignPlanIds)) {
            return;
        }
        // 2.创建批量更新参数,更新执行时间
        List<Object[]> paramList = new ArrayList<>(autoAssignPlanIds.size());

        // 3.构建参数
        for (Long id : autoAssignPlanIds) {
            // Parameter order [time, id] matches the two placeholders of the batch UPDATE. A new
            // Date is taken per plan, so timestamps can differ slightly between plans.
            paramList.add(new Object[] { new Date(), id });
        }

        // 4.批量更新
        DB.executeBatch(DBRoute.base, "update t_bd_autoassign set fexecuteTime = ? where fid = ?;", paramList);
    }

    /**
     * 获取分录Ids
     *
     * @param autoAssignPlans
     * @return
     */
    public List<Object> getPlanDetailIds(DynamicObjectCollection autoAssignPlans) {
        // Produces one boxed entry id per plan row, in row order, with repeats kept. The Object
        // element type suits the IN-clause builder of the deprecated overload.
        List<Object> planDetailIds = new ArrayList<>(autoAssignPlans.size());
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            Long planDetailId = autoAssignPlan.getLong(PLAN_DETAIL);
            planDetailIds.add(planDetailId);
        }
        return planDetailIds;
    }

    /**
     * 根据id获取控制单元id
     *
     * @param viewId
     * @param orgIds
     * @return
     */
    public List<Long> getCuOrgIds(Long viewId, List<Long> orgIds) {
        // Keeps only orgs of the given list that have an enabled control-unit structure row in the
        // view.
        QFilter[] filters = new QFilter[] { new QFilter("org", "in", orgIds), new QFilter("view.id", "=", viewId), new QFilter("isCtrlUnit", "=", Boolean.TRUE),
                new QFilter(ENABLE, "=", Boolean.TRUE) };

        // 2.创建组ArrayList
        List<Long> cuOrgIds = new ArrayList<>(orgIds.size());

        // 3.查询控制组织
        try (DataSet ds = ORM.create().queryDataSet(AutoAssignService.class.getName(), ENTITY_ORG_STRUCTURE, "org.id", filters, "longnumber")) {
            // Rows arrive sorted by longnumber, so the result follows that order rather than the
            // order of orgIds; null org ids are skipped.
            for (Row row : ds) {

                // 3.1.查询结果取出组织id
                Long orgId = row.getLong("org.id");

                // 3.2.orgId不为空
                if (orgId != null) {

                    // 3.3.放入控制列表中
                    cuOrgIds.add(orgId);
                }
            }
        }
        return cuOrgIds;
    }

    /**
     * 调用分配
     *
     * @param entityId
     * @param assignOrgId
     * @param appId
     * @param dataIds
     * @param orgIds
     * @return
     */
    public BaseDataResponse assign(String entityId, Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, Long planDetailId) {
        // 标记更新日志为自动分配
        setAssignLogTypeAndSource(planDetailId);

        // 1.校验
        BaseDataResponse response = new AutoAssignValidator().validateAssignData(entityId, assignOrgId, appId, dataIds, orgIds);

        // 2、执行分配:分配服务
        AssignService service = new AssignService(entityId);

        // When validation passes, everything is assigned in one call and that call's response is
        // returned.
        if (response.isSuccess()) {

            // 执行分配:分配服务
            return service.assign(assignOrgId, appId, dataIds, orgIds);
        }

        // 3、排除校验失败的数据
        Set<Long> assignDataIds = new HashSet<>(dataIds.size());
        // Collects the orgs for data ids that failed no check; all of them go to one batched call
        // at the end.
        Set<Long> assignOrgIds = new HashSet<>(orgIds.size());

        // 3.1 校验失败的数据id-组织
        Map<Long, Map<Long, String>> dataOfUnPass = response.getResult();

        // Validation failed but listed no failing pairs: nothing is assigned, and the validator's
        // response is returned as is.
        if (CollectionUtils.isEmpty(dataOfUnPass)) {
            return response;
        }

        // 3.2 校验失败的数据id集合
        for (Long dataId : dataIds) {

            // 3.3 不在校验失败集合中，校验通过
            Set<Long> unPassDataIds = dataOfUnPass.keySet();
            // Example: data {1,2,3}, orgs {A,B}, failures {2:{A}, 3:{}}. Data 1 joins the batch
            // with {A,B}; data 2 is assigned alone to {B}; data 3 is skipped.
            if (!unPassDataIds.contains(dataId)) {
                assignDataIds.add(dataId);
                // addAll is idempotent, so repeated passes for different data ids keep the org set
                // equal to orgIds.
                assignOrgIds.addAll(orgIds);
                continue;
            }

            // 3.4 组织id
            Map<Long, String> tempOrgMap = dataOfUnPass.get(dataId);

            // 3.5 组织id为空，不分配
            if (CollectionUtils.isEmpty(tempOrgMap)) {
                // A failing data id with an empty org map is not assigned to any org.
                continue;
            }

            Set<Long> unPassOrgIds = tempOrgMap.keySet();
            Set<Long> passOrgIds = new HashSet<>(orgIds);
            // The orgs left are those where this data id passed validation.
            passOrgIds.removeAll(unPassOrgIds);

            if (!CollectionUtils.isEmpty(passOrgIds)) {
                Set<Long> tempDataIds = new HashSet<>();
                tempDataIds.add(dataId);
                // The log context is set again before every service.assign call, so each call sees
                // the auto-assign source and this entry id.
                setAssignLogTypeAndSource(planDetailId);
                service.assign(assignOrgId, appId, tempDataIds, passOrgIds);
            }
        }

        // 4、校验可以通过再进行分配,执行分配:分配服务
        if (!CollectionUtils.isEmpty(assignDataIds) && !CollectionUtils.isEmpty(assignOrgIds)) {
            setAssignLogTypeAndSource(planDetailId);
            service.assign(assignOrgId, appId, assignDataIds, assignOrgIds);
        }
        // On this path the validator's response is returned, and the responses of the
        // service.assign calls are not kept.
        return response;
    }

    /**
     * 修改分配源头
     *
     * @param planDetailId
     */
    private void setAssignLogTypeAndSource(Long planDetailId) {
        // The map carries the auto-assign source value and the entry id under the keys read from
        // the thread-local. set replaces any map already on the current thread.
        Map<String, Object> threadLocalMap = new HashMap<>(2);
        threadLocalMap.put("source", BDCtrlOperateSource.AUTO_ASSIGN.getValue());
        threadLocalMap.put("operateSourceId", planDetailId);
        BDCtrlLogHelper.THREAD_LOCAL.set(threadLocalMap);
    }

    /**
     * 保存分配结果
     *
     * @param entityId
     * @param autoAssignPlan
     */
    public void saveAssignResult(String entityId, Long planDetailId, List<BaseDataResponse> assignResults, DynamicObject autoAssignPlan) {
        // Without a plan, nothing is deleted or saved, so earlier results stay.
        if (null == autoAssignPlan) {
            return;
        }
        // 1、删除历史执行结果
        deleteHistoryExecute(planDetailId);
        // 2、设置分配结果参数
        DynamicObject[] dataEntities = new DynamicObject[1];
        // One bd_autoassign_result record is built from the plan's number and name, plus the
        // summary message, the entry id, the entity and the current time. The earlier delete
        // leaves this latest run as the stored result for the entry.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(AUTO_ASSIGN_RESULT);
        String number = autoAssignPlan.getString("number");
        String name = autoAssignPlan.getString("name");
        String message = getAssignMessage(assignResults);
        dynamicObject.set("number", number);
        dynamicObject.set("name", name);
        dynamicObject.set(RESULT, message);
        dynamicObject.set(PLAN_DETAIL_ID, planDetailId);
        dynamicObject.set(ENTITY_ID, entityId);
        dynamicObject.set(EXECUTE_TIME, new Date());
        dataEntities[0] = dynamicObject;
        // 3、执行结果分配
        OperationServiceHelper.executeOperate(SAVE, AUTO_ASSIGN_RESULT, dataEntities, OperateOption.create());
    }

    /**
     * 获取分配消息
     *
     * @param assignResults
     * @return
     */
    private String getAssignMessage(List<BaseDataResponse> assignResults) {
        // An empty list counts as success, because the loop finds no failing response.
        boolean isSuccess = true;
        for (BaseDataResponse assignResult : assignResults) {
            if (!assignResult.isSuccess()) {
                isSuccess = false;
                break;
            }
        }
        if (isSuccess) {
            // Returns the localized success text when every response succeeded.
            return ResManager.loadKDString("分配成功", "AutoAssignService_0", "bos-bd-business");
        }
        // 存在失败时，统计所有失败数量
        long failSize = 0L;
        // Gathers error messages from responses that carry no per-data failure map.
        StringBuilder errorMsgSbd = new StringBuilder();
        for (BaseDataResponse assignResult : assignResults) {
            Map<Long, Map<Long, String>> result = assignResult.getResult();
            if (CollectionUtils.isEmpty(result)) {
                errorMsgSbd.append(assignResult.getErrorMsg());
            } else {
                // Counts one failure per failing data-org pair. Example: {10:{A,B}, 11:{C}} gives
                // 2+1 = 3.
                failSize += result.values().parallelStream().map(Map::size).mapToLong(Long::valueOf).sum();
            }
        }
        // With no countable pairs, the joined error messages are returned; otherwise the localized
        // message with the failure count.
        return 0L == failSize ? errorMsgSbd.toString()
            : String.format(ResManager.loadKDString("分配完成，共失败%s条数据", "AutoAssignService_1", "bos-bd-business"), failSize);
    }

    /**
     * 删除历史执行结果
     */
    private void deleteHistoryExecute(Long planDetailId) {
        // Selects every earlier result stored for this plan entry.
        QFilter[] filters = new QFilter[] { new QFilter(PLAN_DETAIL_ID, "=", planDetailId) };
        // 1、查询所有旧结果
        DynamicObjectCollection autoAssignResults = QueryServiceHelper.query(AUTO_ASSIGN_RESULT, "id", filters);
        List<Long> ids = new ArrayList<>(autoAssignResults.size());
        // Nothing stored yet, so the delete operation is not invoked.
        if (autoAssignResults.isEmpty()) {
            return;
        }
        // 2、删除分配
        autoAssignResults.forEach(autoAssignResult -> {
            ids.add(autoAssignResult.getLong("id"));
        });
        // Deletes through the operation service by id, rather than with raw SQL.
        OperationServiceHelper.executeOperate(DELETE, AUTO_ASSIGN_RESULT, ids.toArray(), OperateOption.create());
    }

    /**
     * 所属组织变更后自动分配
     *
     * @param viewId
     * @param currOrgIds
     * @param entity
     */
    public void autoAssignAfterOrgChange(Long viewId, Set<Long> currOrgIds, String entity) {

        // 1.查询自动分配方案
        DynamicObjectCollection autoAssignPlans = getAutoAssignPlan(entity);

        // 2.方案为空直接返回
        if (CollectionUtils.isEmpty(autoAssignPlans)) {
            // No enabled plan for the entity: nothing is assigned and no execute time changes.
            return;
        }

        // 2.取出方案id
        List<Long> autoAssignPlanIds = autoAssignPlans.stream().mapToLong(v -> v.getLong("id")).boxed().collect(Collectors.toList());

        // 3.查询分配方案明细 , 明细ID为key
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = getPlanDetailMap(autoAssignPlanIds);

        // 4.获取筛选方案id
        List<Long> filterConditionIds = getFilterConditionIds(autoAssignPlans, planDetailMap);

        // 5.获取筛选方案map<方案id,json>
        Map<Long, String> filterConditionMap = getFilterConditionMap(filterConditionIds);

        // 6.所有已执行方案集合
        List<Long> executeAutoPlanIds = new ArrayList<>(autoAssignPlans.size());

        // 7.遍历自动分配方案
        for (DynamicObject autoAssignPlan : autoAssignPlans) {

            // 8.获取分配方案明细，一个自动分配方案对应多个自动分配方案明细
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong(PLAN_DETAIL));

            // 9.明细为空继续循环
            if (CollectionUtils.isEmpty(planDetails)) {
                // Plan rows without entries are skipped and not counted as executed. Rows with
                // entries are counted even if every entry returned early or failed, because
                // eachExeDetail catches its exceptions.
                continue;
            }

            // 10.循环执行该分配方案下所有方案明细
            for (AutoAssignPlanDetail planDetail : planDetails) {

                // 11.执行单个方案明细
                eachExeDetail(viewId, currOrgIds, entity, filterConditionMap, autoAssignPlan, planDetail);
            }
            // 12.记录已执行分配方案id
            executeAutoPlanIds.add(autoAssignPlan.getLong("id"));
        }
        // 13.更新分配方案执行时间
        updateExecuteTime(executeAutoPlanIds);
    }

    /**
     * 执行单个分录
     *
     * @param viewId
     * @param currOrgIds
     * @param entity
     * @param filterConditionMap
     * @param autoAssignPlan
     * @param planDetail
     */
    private void eachExeDetail(Long viewId, Set<Long> currOrgIds, String entity, Map<Long, String> filterConditionMap, DynamicObject autoAssignPlan,
        AutoAssignPlanDetail planDetail) {
        // The catch-all keeps one failing entry from stopping the remaining entries and plans; the
        // error is only logged.
        try {
            // App id and control strategy come from the plan row; the assign org and scheme come
            // from the entry.
            String appId = autoAssignPlan.getString(APP_ID);
            String ctrlStrategy = autoAssignPlan.getString("ctrlstrategy");

            long assignOrgId = planDetail.getAssignOrgId();
            // A null include-subordinate flag is treated as false.
            boolean includeSub = Boolean.TRUE.equals(planDetail.isContainSubordinate());

            // 如果使用范围都不包含，不参与自动分配
            Set<Long> useOrgIds = getAutoAssignUseOrgIds(ctrlStrategy, assignOrgId, currOrgIds, planDetail.getOrgFilterSchemeId(), viewId, includeSub);
            // No usable target org: the entry is skipped without assigning, and its earlier result
            // is kept.
            if (useOrgIds.isEmpty()) {
                return;
            }

            // 3.根据筛选方案id，从map中获取筛选方案
            long filterConditionId = planDetail.getFilterConditionId();
            // A 0 or unknown condition id yields null. getConditionQFilters then adds no condition
            // filter, so only the org, strategy and status filters decide the matches.
            String filterCondition = filterConditionMap.get(filterConditionId);

            // 4.获取满足筛选方案的基础数据id集合
            Set<Long> dataIds = new HashSet<>(getBaseDataMatch(entity, assignOrgId, filterCondition, ctrlStrategy));

            // 5.为空继续循环
            if (CollectionUtils.isEmpty(dataIds)) {
                // No matching records: nothing is assigned and no result is saved.
                return;
            }

            // 6.进行自动分配
            long planDetailId = planDetail.getEntryId();
            // The entry id is the planDetailId used for the log context and for the stored result.
            BaseDataResponse assignResult = assign(entity, assignOrgId, appId, dataIds, new HashSet<>(useOrgIds), planDetailId);

            // 7.保存分配结果
            saveAssignResult(entity, planDetailId, Collections.singletonList(assignResult), autoAssignPlan);
        } catch (Exception e) {

            // 13.单个执行方案如果失败，只记录日志，以便定位问题
            LOGGER.error(String.format("自动分配失败，实体【%s】，视图【%s】，明细分录【%s】.", entity, viewId, planDetail.getEntryId()), e);
        }
    }

    /**
     * 获取能分配的组织ids
     *
     * @param strategy
     *            控制策略
     * @param assignOrgId
     *            分配组织
     * @param currOrgIds
     *            控制组织
     * @param orgFilterSchemeId
     *            使用范围过滤条件
     * @param viewId
     *            控制视图
     * @param includeSub
     *            是否包含下级
     * @return
     */
    private Set<Long> getAutoAssignUseOrgIds(String strategy, long assignOrgId, Set<Long> currOrgIds, Long orgFilterSchemeId, Long viewId, boolean includeSub) {
        // 1.获取自动分配组织使用范围的过滤条件
        QFilter schemeFilter = getAutoAssignFilter(orgFilterSchemeId);
        // 2.过滤条件是空的话不进行自动分配
        if (null == schemeFilter) {
            // An entry whose scheme is missing, or yields no filter, gets no orgs.
            return Collections.emptySet();
        }
        // 3.将过滤方案放入到过滤条件中
        List<QFilter> filters = new ArrayList<>(3);
        // 4.关联组织结构表的qFilter
        QFilter joinFilter = getOrgJoinFilter(viewId);
        // The join limits bos_org to orgs that are control units, not frozen, in viewId; the
        // scheme filter is added next to it.
        filters.add(joinFilter);
        filters.add(schemeFilter);

        // 5.进行过滤条件是根据过滤方案中的过滤条件，以及中的组织，还有根据分配组织来进行过滤
        Set<Long> useOrgIds = new HashSet<>(currOrgIds.size());
        // 6.如果不包含下级
        if (!includeSub) {
            // 7.增加分录组织的过滤
            filters.add(new QFilter("id", "in", currOrgIds));
            // Without subordinates, only orgs in currOrgIds that match the scheme and the join are
            // kept.
            try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", "id", filters.toArray(new QFilter[0]))) {
                ds.forEach(r -> useOrgIds.add(r.getLong("id")));
            }
        } else { // 8.如果包含下级

            // 9.将符合使用范围的组织放入到集合中
            List<Long> schemeOrgIds = new ArrayList<>(currOrgIds.size());
            // With subordinates, the scheme orgs are first found across the whole view, not only
            // among currOrgIds.
            try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", "id", filters.toArray(new QFilter[0]))) {
                ds.forEach(r -> schemeOrgIds.add(r.getLong("id")));
                // 10.分配使用范围的组织加上下属组织后再和分录的控制组织取交集，以保证组织在自动分配组织下级
                useOrgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, schemeOrgIds, true, false));
                // Example: scheme matches org 100, the subordinate lookup returns {100,101,102},
                // currOrgIds is {102,200}, result {102}.
                useOrgIds.retainAll(currOrgIds);
            }
        }
        // 11.都通过对分配组织本身及其下级可用的过滤
        if ("1".equals(strategy) && !useOrgIds.isEmpty()) {
            // 12.以分配组织本身及其下级组织作为可用范围
            List<Long> supperOrgIds = Collections.singletonList(assignOrgId);
            // Under strategy "1", the set is further cut to the subordinate set of the assign org.
            // Example: {102,105} with subordinates {101,102} gives {102}.
            Set<Long> orgRangList = new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, supperOrgIds, false, false));
            useOrgIds.retainAll(orgRangList);
        }
        return useOrgIds;
    }

    /**
     * Builds a join from bos_org.id to bos_org_structure.org. Structure rows must belong to
     * viewId, have isctrlunit true and isfreeze false.
     */
    private QFilter getOrgJoinFilter(Long viewId) {
        // 14.关联组织结构表
        QFilter viewFilter = QFilter.of("bos_org_structure.view = ?", viewId);
        // and is chained on viewFilter, so structureFilter carries the view and control-unit
        // conditions together.
        QFilter structureFilter = viewFilter.and(new QFilter("bos_org_structure.isctrlunit", "=", Boolean.TRUE));
        structureFilter.and(new QFilter("bos_org_structure.isfreeze", "=", Boolean.FALSE));
        QFilter joinFilter = QFilter.join("id", "bos_org_structure.org", structureFilter);
        return joinFilter;
    }

    /**
     * Single-id wrapper; returns null when the scheme does not load or produces no filter.
     */
    private QFilter getAutoAssignFilter(Long orgFilterSchemeId) {
        Map<Long, QFilter> orgSchemeFilterMap = getAutoAssignFilter(Collections.singletonList(orgFilterSchemeId));
        return orgSchemeFilterMap.get(orgFilterSchemeId);
    }

    /**
     * 获取过滤条件
     *
     * @param orgFilterSchemeIds
     * @return
     */
    private Map<Long, QFilter> getAutoAssignFilter(Collection<Long> orgFilterSchemeIds) {
        // 1.查询自动分配组织使用范围
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", orgFilterSchemeIds) };
        // Loads the schemes with their condition JSON and the selected orgs of their entry rows.
        DynamicObject[] arr = BusinessDataServiceHelper.load("bd_org_filterscheme", "id, filtercondition, entryentity.selectedorg", filters);
        if (null == arr || arr.length == 0) {
            return Collections.emptyMap();
        }

        // Scheme id to org filter; schemes that produce no filter are left out.
        Map<Long, QFilter> orgSchemeFilterMap = new HashMap<>(orgFilterSchemeIds.size());

        // 2.方案使用范围循环过滤条件
        for (DynamicObject orgScheme : arr) {
            // Reset for each scheme, so one scheme's filter never leaks into the next.
            QFilter schemeFilter = null;

            // 3.获取使用范围的筛选条件，转换成json
            String conditionFilter = orgScheme.getString("filtercondition");
            // 4.解析json转成FilterCondition，构建获取过滤器
            if (StringUtils.isNotBlank(conditionFilter)) {
                FilterCondition condition = SerializationUtils.fromJsonString(conditionFilter, FilterCondition.class);
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bos_org");
                FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
                filterBuilder.buildFilter();
                schemeFilter = filterBuilder.getQFilter();
            }

            // 5.获取控制组织Ids
            DynamicObjectCollection coll = (DynamicObjectCollection)orgScheme.get("entryentity");

            // 6.如果控制组织为空，就不参与使用范围
            if (!CollectionUtils.isEmpty(coll)) {

                // 7.取出控制组织的id
                List<Long> orgIds = coll.stream().map(v -> {
                    // Rows with no selected org map to 0 and are dropped. The selected ids are
                    // ORed with the condition filter, so an org qualifies if it matches the
                    // condition or is listed. Example: condition X with orgs {7,8} gives X OR id
                    // in (7,8).
                    DynamicObject org = v.getDynamicObject("selectedorg");
                    return null == org ? 0L : org.getLong("id");
                }).filter(v -> v != 0L).collect(Collectors.toList());

                // 8.组织的id->过滤条件
                QFilter idFilter = new QFilter("id", "in", orgIds);

                // 9.有控制组织ids -> schemeFilter == null ? idFilter : schemeFilter.or(idFilter)
                schemeFilter = null == schemeFilter ? idFilter : schemeFilter.or(idFilter);
            }

            // 10.不是空-放入map集合中
            if (null != schemeFilter) {
                // A scheme with neither a condition nor selected orgs gets no entry, so callers
                // find null and assign to no org.
                orgSchemeFilterMap.put(orgScheme.getLong("id"), schemeFilter);
            }
        }

        return orgSchemeFilterMap;
    }

}
