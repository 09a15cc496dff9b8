/*
 * Answers assignment questions for one base-data entity by combining per-organization usage
 * bitmaps from BaseDataUseRelQueryEngine with row queries. Each data row has a bitindex,
 * individualized copies also carry the srcindex of the row they were made from, and an
 * organization's bitmap holds the bitindexes it uses. Methods intersect these bitmaps with query
 * results and turn the surviving indexes back into data ids, org-to-data maps, bitmaps or QFilters
 * that select unassigned data. Control strategy "1" is gradual assignment and "2" is free
 * assignment throughout. Most methods read the entity set by the constructor's init, and
 * assignQueryByOrg keeps its per-call state in the nested QueryContext.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础数据分配查询服务<br>
 * 基于 {@link BaseDataUseRelQueryEngine} 获取的组织使用关系位图，查询基础数据的分配情况。
 *
 * @see BaseDataUseRelQueryEngine
 */
@SdkInternal
public class AssignQueryService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(AssignQueryService.class);

    /**
     * Leaves the entity unset. Only queryUnAssignData and the three-argument assignQueryByOrg call
     * init themselves; the methods that check the entity throw KDBizException until it is set.
     */
    @Deprecated
    public AssignQueryService() {
    }

    /**
     * Binds the instance to one entity through the inherited init. The blank checks on this.entity
     * elsewhere treat a non-blank value as proof that init has already run.
     */
    public AssignQueryService(String entity) {
        super.init(entity);
    }

    /**
     * 查询某个组织未被分配数据
     *
     * @param entity      实体名
     * @param selectOrgId 查询组织id
     * @return 返回该组织没被分配该基础数据的所有数据id
     */
    @Deprecated
    public Collection<Long> queryUnAssignData(String entity, Long selectOrgId) {
        // Init happens only on an unbound instance. A bound instance keeps its own entity for the
        // filter built at 80, while the id query at 81 uses the argument.
        if (StringUtils.isBlank(this.entity)) {
            init(entity);
        }
        // Delegates to the single-argument variant, which compares the organization with its
        // parent in the control view rather than with a given use organization.
        QFilter filter = queryUnAssignDataFilter(selectOrgId);
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id", new QFilter[]{filter});
        List<Long> ids = new ArrayList<>(collection.size());
        // Ids keep the query's row order and are not deduplicated.
        collection.forEach(data -> ids.add(data.getLong("id")));
        return ids;
    }

    /**
     * 获取查询组织未分配数据的过滤器
     *
     * @param selectOrgId 查询组织Id
     * @param useOrgId    使用组织Id
     * @return 查询组织未分配的数据
     * @see #queryUnAssignDataFilter(Long)
     */
    public QFilter queryUnAssignDataFilter(Long selectOrgId, Long useOrgId) {
        // 查询组织与使用组织相同时，返回空过滤器
        if (selectOrgId.equals(useOrgId)) {
            // An IN over an empty list matches no row, so the caller sees nothing to assign.
            return new QFilter("id", "in", Collections.emptyList());
        }

        // Keyed by organization id. An organization without a bitmap may have no entry, which is
        // why every remove below is null-checked.
        Map<Long, RoaringBitmap> useRelBit;
        try {
            // One engine call fetches the bitmaps of both organizations together.
            useRelBit = BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(Arrays.asList(useOrgId, selectOrgId),
                    entity);
        } catch (Exception e) {
            LOGGER.error("查询组织位图数据异常", e);
            // Any failure while reading bitmaps is logged and turned into a match-nothing filter,
            // so callers see "nothing unassigned" instead of an exception.
            return new QFilter("id", "in", Collections.emptyList());
        }

        // 获取查询组织的所有上级组织
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // The subList at 134 relies on this list being ordered so that the entries after useOrgId
        // are the organizations between it and selectOrgId.
        List<Long> supperOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), selectOrgId);

        // 使用组织不是查询组织的上级组织时，按自由分配策略计算
        if (!supperOrgIds.contains(useOrgId)) {
            // When the use organization is not above the select organization, only free-strategy
            // master data can be offered, so the gradual logic below is skipped.
            return getUnAssignFilterOnFreeStrategy(selectOrgId, useOrgId, useRelBit);
        }

        RoaringBitmap useBit = useRelBit.remove(useOrgId);
        // 使用组织id为0或没有位图时，返回空过滤器
        if (useOrgId == 0 || null == useBit) {
            // Without a use bitmap there is nothing the use organization could hand down, so the
            // filter matches no bit index.
            return new QFilter("bitindex", "in", Collections.emptyList());
        }

        // 使用组织可分配的数据
        Set<Integer> indexes = getHasUsePermAssignIndexes(useOrgId, useBit);
        // 使用组织没有可分配的数据
        if (indexes.isEmpty()) {
            // The set is empty here, so this filter also matches nothing.
            return new QFilter("bitindex", "in", indexes);
        }

        // 查询使用组织以下至查询组织创建的个性化数据
        Set<Long> orgIds = new HashSet<>(
                supperOrgIds.subList(supperOrgIds.indexOf(useOrgId) + 1, supperOrgIds.size()));
        // The creators to search are those strictly below useOrgId on the path, plus the select
        // organization. For example, path [A, B, C] with useOrgId A and selectOrgId D gives {B, C,
        // D}.
        orgIds.add(selectOrgId);

        List<QFilter> filterList = new ArrayList<>(4);
        filterList.add(new QFilter("ctrlstrategy", "in", Arrays.asList("1", "2")));
        filterList.add(new QFilter("createorg", "in", orgIds));
        // Comparing id with the master-id column keeps only individualized copies and drops master
        // rows, whose id equals their master id.
        filterList.add(QFilter.sqlExpress("id", "!=", masterIdFieldName));
        DynamicObject[] dateArr = BusinessDataServiceHelper.load(entity, "srcindex, createorg, bitindex",
                filterList.toArray(new QFilter[0]));
        Map<Integer, Integer> indexSrcMap = new HashMap<>(16);
        for (DynamicObject data : dateArr) {
            int index = data.getInt("bitindex");
            // Maps each copy's own bit index to the index of the data it was made from, so a chain
            // of copies can be walked back to its origin.
            if (!useOrgId.equals(getLongPropertyFromDynamicObject(data, "createorg"))) {
                indexSrcMap.put(index, data.getInt("srcindex"));
            }
        }

        // Removing the entry consumes the select organization's bitmap. An organization without
        // one has used nothing, so every candidate stays.
        RoaringBitmap currBit = useRelBit.remove(selectOrgId);
        if (null != currBit) {
            for (Map.Entry<Integer, Integer> entry : indexSrcMap.entrySet()) {
                Integer index = entry.getKey();
                if (currBit.contains(index)) {
                    // A copy the select organization already uses means it holds a version of
                    // every source up the chain. With {7→5, 5→3} and 7 in currBit, both 5 and 3
                    // leave the candidates.
                    removeIndividuationData(index, indexSrcMap, indexes);
                }
            }
            // Finally, every index the select organization uses directly is dropped, whether or
            // not it is a copy.
            indexes.removeAll(Arrays.stream(currBit.toArray()).boxed().collect(Collectors.toSet()));
        }

        // 满足以上要求的数据都可供使用组织进行分配
        QFilter filter = new QFilter("bitindex", "in", indexes);
        // 单据状态为数据库字段时，只取已审核的数据
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);

        String billStatusKey = dt.getBillStatus();
        // Status filtering is skipped when the entity has no bill-status property or that property
        // is not stored in the database.
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey)
                || dt.getProperty(billStatusKey).isDbIgnore();
        if (!isIgnoreStatus) {
            // Only rows in status C remain assignable.
            filter.and(new QFilter(billStatusKey, "=", BillStatus.C.name()));
        }
        return filter;
    }

    /**
     * 获取使用组织已分配的且有使用权限的相关基础数据
     * <p>
     *  逐级分配：位图中有即可分配给查询组织
     *  自由分配：只有使用组织创建的主数据才可分配给查询组织
     * </p>
     *
     * @param useOrgId 使用组织id
     * @param useBit   使用组织的使用位图对象
     * @return 使用组织可分配的数据索引
     */
    private Set<Integer> getHasUsePermAssignIndexes(Long useOrgId, RoaringBitmap useBit) {
        // The master-id property is read so free-strategy rows can be checked for being master
        // data.
        String selectFields = "id, ctrlstrategy, createorg, bitindex, " + masterIdPropName;
        Set<Integer> indexes = new HashSet<>(16);
        // Only rows the use organization actually uses, under gradual or free strategy, are
        // considered.
        QFilter[] filters = {new QFilter("bitindex", "in", useBit.toArray()), new QFilter("ctrlstrategy", "in", Arrays.asList("1", "2"))};
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, selectFields, filters);
        for (DynamicObject data : collection) {
            if ("2".equals(data.getString("ctrlstrategy"))) {
                Long createOrgId = getLongPropertyFromDynamicObject(data, "createorg");
                Long dataId = data.getLong("id");
                // A free-strategy row counts only if the use organization created it and it is its
                // own master row. Copies and data created elsewhere cannot be passed on.
                if (useOrgId.equals(createOrgId) && dataId.equals(getLongPropertyFromDynamicObject(data, masterIdPropName))) {
                    indexes.add(data.getInt("bitindex"));
                }
            } else {
                // A gradual row counts whenever it is in the use bitmap.
                indexes.add(data.getInt("bitindex"));
            }
        }
        return indexes;
    }

    /**
     * 逐级移除个性化数据对应的源数据
     *
     * @param index       当前个性化数据索引值
     * @param indexSrcMap 个性化映射关系集合
     * @param indexes     所有还未被分配数据的索引值
     */
    private void removeIndividuationData(Integer index, Map<Integer, Integer> indexSrcMap, Set<Integer> indexes) {
        // The recursion stops at the first index that has no source entry, removing each ancestor
        // on the way.
        Integer srcIndex = indexSrcMap.get(index);
        if (null != srcIndex) {
            indexes.remove(srcIndex);
            removeIndividuationData(srcIndex, indexSrcMap, indexes);
        }
    }

    /**
     * 获取自由分配策略下查询组织的未分配数据过滤器
     *
     * @param selectOrgId 查询组织
     * @param useOrgId    使用组织
     * @param useRelBit   使用组织与查询组织的位图信息
     * @return 未分配数据的过滤器
     */
    private QFilter getUnAssignFilterOnFreeStrategy(Long selectOrgId, Long useOrgId, Map<Long, RoaringBitmap> useRelBit) {
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey)
                || dt.getProperty(billStatusKey).isDbIgnore();
        // This same instance is first the query filter at 238 and is then extended into the
        // returned filter. No result of the and calls below is kept, so the code relies on and
        // changing this instance, and the query must run before those calls.
        QFilter strategyFilter = new QFilter("ctrlstrategy", "=", "2");
        QFilter[] filters = {strategyFilter,
                new QFilter("createorg", "=", selectOrgId),
                QFilter.sqlExpress("id", "!=", masterIdFieldName)};
        // Finds the free-strategy copies the select organization created and keeps the indexes of
        // their sources.
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(entity, "srcindex", filters).values();
        Set<Integer> srcIndexes = new HashSet<>(values.size());
        values.forEach(data -> srcIndexes.add(data.getInt("srcindex")));

        // 使用组织创建的自由分配主数据
        strategyFilter.and(new QFilter("createorg", "=", useOrgId));
        // The returned filter keeps only free master rows created by the use organization.
        strategyFilter.and(QFilter.sqlExpress("id", "=", masterIdFieldName));

        RoaringBitmap useBit = useRelBit.remove(useOrgId);
        RoaringBitmap currBit = useRelBit.remove(selectOrgId);
        // 如果以上没有则直接返回现有自由分配的数据
        if (null != useBit && null != currBit) {
            // 查询组织个性化数据的源数据也视为已分配
            currBit.add(srcIndexes.stream().mapToInt(v -> v).toArray());
            // Source indexes of the select organization's copies are merged in first, so data it
            // already holds in individualized form counts as assigned.
            currBit.runOptimize();
            useBit.and(currBit);
            // Excludes what both organizations use. For example, useBit {1,2,3,4}, currBit {2,9}
            // and source {3} give currBit {2,3,9}, an intersection of {2,3}, and those two are
            // excluded.
            strategyFilter.and(new QFilter("bitindex", "not in", useBit.toArray()));
        }
        if (!isIgnoreStatus) {
            strategyFilter.and(new QFilter(billStatusKey, "=", BillStatus.C.name()));
        }
        return strategyFilter;
    }

    /**
     * 获取查询组织未被分配数据的过滤器
     *
     * @param selectOrgId 查询组织id
     * @return 过滤器对象
     */
    @Deprecated
    public QFilter queryUnAssignDataFilter(Long selectOrgId) {
        if (StringUtils.isBlank(entity)) {
            // This variant has no entity argument, so an unbound instance cannot proceed.
            throw new KDBizException("the 'entity' field is empty, please call constructor with parameters to instance the object.");
        }
        // 0 means the organization has no parent in the control view. The bitmap lookup below then
        // simply finds no parent bitmap.
        long parentOrgId = getParentOrgId(selectOrgId, entity);
        Map<Long, RoaringBitmap> useRelBit;
        try {
            useRelBit = BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(Arrays.asList(parentOrgId, selectOrgId),
                    entity);
        } catch (Exception e) {
            LOGGER.error("查询组织位图数据异常", e);
            return new QFilter("id", "in", Collections.emptyList());
        }

        // 查询组织创建的个性化数据
        List<QFilter> filterList = new ArrayList<>(4);
        // Only copies created by the select organization are split here: gradual sources go to
        // assignSrcIndexes and free sources go to freeSrcIndexes.
        filterList.add(new QFilter("createorg", "=", selectOrgId));
        filterList.add(new QFilter("ctrlstrategy", "in", Arrays.asList("1", "2")));
        filterList.add(QFilter.sqlExpress("id", "!=", masterIdFieldName));
        DynamicObject[] dateArr = BusinessDataServiceHelper.load(entity, "ctrlstrategy, srcindex",
                filterList.toArray(new QFilter[0]));
        Set<Integer> freeSrcIndexes = new HashSet<>(16);
        Set<Integer> assignSrcIndexes = new HashSet<>(16);
        for (DynamicObject data : dateArr) {
            int srcIndex = data.getInt("srcindex");
            if ("1".equals(data.getString("ctrlstrategy"))) {
                assignSrcIndexes.add(srcIndex);
            } else {
                freeSrcIndexes.add(srcIndex);
            }
        }

        // Every free-strategy row created by another organization starts as a candidate, including
        // copies as well as masters.
        QFilter[] filters = {new QFilter("ctrlstrategy", "=", "2"),
                new QFilter("createorg", "!=", selectOrgId)};
        DynamicObject[] freeDataArr = BusinessDataServiceHelper.load(entity, "bitindex", filters);
        Set<Integer> indexes = new HashSet<>(freeDataArr.length);
        for (DynamicObject data : freeDataArr) {
            indexes.add(data.getInt("bitindex"));
        }
        // Free data the select organization already holds a copy of counts as assigned.
        indexes.removeAll(freeSrcIndexes);

        // 排除查询组织已使用的数据
        RoaringBitmap currBit = useRelBit.remove(selectOrgId);
        if (null != currBit) {
            // Indexes the select organization uses directly are never offered again.
            indexes.removeAll(Arrays.stream(currBit.toArray()).boxed().collect(Collectors.toSet()));
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey)
                || dt.getProperty(billStatusKey).isDbIgnore();
        QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
        // The parent's bitmap supplies the gradual candidates, because gradual data can only come
        // down from the parent.
        RoaringBitmap parentBit = useRelBit.remove(parentOrgId);
        QFilter strategyFilter = new QFilter("ctrlstrategy", "in", Arrays.asList('1', '2'));
        if (!isIgnoreStatus) {
            strategyFilter.and(statusFilter);
        }
        if (parentOrgId == 0 || null == parentBit) {
            // Without a parent bitmap only the free candidates collected above are returned.
            return strategyFilter.and(new QFilter("bitindex", "in", indexes));
        }
        if (null != currBit) {
            // From the parent's data, the code drops what the select organization already uses and
            // the sources of its gradual copies. For example, parent {1,2,3}, current {2} and
            // sources {3} leave {1}.
            parentBit.andNot(currBit);
        }
        parentBit.andNot(RoaringBitmap.bitmapOf(covertIntegerList2IntArr(assignSrcIndexes)));
        // Only a non-empty remainder is added to the free candidates.
        if (parentBit.toArray().length > 0) {
            indexes.addAll(Arrays.stream(parentBit.toArray()).boxed().collect(Collectors.toSet()));
        }
        return strategyFilter.and(new QFilter("bitindex", "in", indexes));
    }

    /**
     * 获取指定组织的上级组织id
     *
     * @param orgId  指定组织
     * @param entity 查询控制视图的实体
     * @return 上级组织id或0L
     */
    private Long getParentOrgId(Long orgId, String entity) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        QFilter[] orgFilters = {new QFilter("view", "=", ctrlView.getPkValue()),
                new QFilter("org", "=", orgId == null ? 0L : orgId)};
        DynamicObject parOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                "parent.id", orgFilters);
        if (null == parOrg) {
            // No structure row in this view means no parent, reported as 0L.
            return 0L;
        }
        return parOrg.getLong("parent.id");
    }

    public Map<Long, Set<Long>> assignQueryByOrg(String entity, Long useOrgId, Set<Long> orgIds) throws Exception {
        if (StringUtils.isBlank(this.entity)) {
            init(entity);
        }
        // A selectCount of -1 means no limit, and no callback is used.
        return assignQueryByOrg(useOrgId, orgIds, null, -1, null);
    }

    public Map<Long, Set<Long>> assignQueryByOrg(Long useOrgId, Set<Long> orgIds, QFilter customFilter,
                                                 int selectCount) throws Exception {
        // Same as the full overload without a data callback.
        return assignQueryByOrg(useOrgId, orgIds, customFilter, selectCount, null);
    }

    /**
     * 查询使用组织分配给各组织的基础数据
     *
     * @param useOrgId     使用组织id
     * @param orgIds       需查询的组织
     * @param customFilter 过滤器，先取出匹配数据，再判断数据在使用组织下是否可分配
     * @param selectCount  查询条数，-1表示全部
     * @param consumer     数据信息回调，可用于获取基础信息等
     * @return 返回 key: 给定的组织id
     *               val: 此组织对应的已分配基础数据id集合
     * @throws Exception e.
     */
    public Map<Long, Set<Long>> assignQueryByOrg(Long useOrgId, Set<Long> orgIds, QFilter customFilter, int selectCount,
                                                 Consumer<Map<Long, DynamicObject>> consumer) throws Exception {
        if (StringUtils.isEmpty(entity)) {
            // The entity must already be bound, because this overload never calls init.
            throw new KDBizException("the 'entity' field is empty, please call constructor with parameters to instance the object.");
        }
        if (selectCount == 0) {
            // A count of 0 asks for nothing, so no query runs. A count of -1 means unlimited.
            return Collections.emptyMap();
        }
        // The constructor immediately runs the custom-filter query and stores the matched bit
        // indexes.
        QueryContext context = new QueryContext(customFilter, entity, selectCount);
        // 没匹配到给定过滤器的数据索引，直接返回空集合
        if (context.unMatchFilterData()) {
            // A filter was given but matched no gradual or free row, so nothing can be assigned.
            return context.queryResult;
        }

        // 加入使用组织一并查询位图
        orgIds.add(useOrgId);
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        // 拿到使用组织可用的基础数据位图对象
        BaseDataUseRelBit useOrgBit = useRelBitMap.remove(useOrgId);
        // Nothing to hand out, or no target organization with any entry, gives an empty result.
        if (null == useOrgBit || null == useOrgBit.getBit() || useRelBitMap.isEmpty()) {
            return context.queryResult;
        }

        RoaringBitmap relBit = useOrgBit.getBit();
        Set<Integer> indexes = coverIntArr2Collection(relBit.toArray());
        // 只保留匹配过滤条件的数据索引
        if (!CollectionUtils.isEmpty(context.searchIndexes)) {
            // With no custom filter, searchIndexes is empty and every index the use organization
            // holds stays a candidate.
            indexes.retainAll(context.searchIndexes);
        }

        // 异步加载数据详情，供回调使用
        Future<Boolean> future = null;
        if (null != consumer) {
            // The full rows for the consumer load on the shared pool under the current request
            // context, writing only context.dataMap. That map is read only after future.get at
            // 448.
            future = BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> {
                context.initAbleAssignData(indexes);
                return true;
            }, RequestContext.get());
        }
        // Classifies the candidates into gradual data and free master data of the use
        // organization. If none qualify, the method returns here and the consumer is not called.
        if (!context.initAbleAssignData(useOrgId, indexes)) {
            return context.queryResult;
        }

        // Records the copies that target organizations created from assignable data, so owning a
        // copy can count as owning its source.
        context.initOrgCustomData(useRelBitMap.keySet());
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Gradual results are produced only for these direct subordinates of the use organization,
        // as addAssignData checks.
        Set<Long> directSubCuOrgList = new HashSet<>(getDirectSubCuOrgList((Long) ctrlView.getPkValue(), useOrgId));
        // 所有分配类型的可用数据
        List<Integer> allAssignTypeDataIndexes = new ArrayList<>(context.graduallyDataMap.keySet());
        allAssignTypeDataIndexes.addAll(context.freeDataMap.keySet());
        allAssignTypeDataIndexes.addAll(context.customIndex2SrcMap.keySet());
        // 对使用组织进行梳理，只去过滤出有效数据(即存在于允许分配操作的位图中的数据)
        RoaringBitmap allAssignTypeDataBit = RoaringBitmap
                .bitmapOf(allAssignTypeDataIndexes.stream().mapToInt(v -> v).toArray());
        allAssignTypeDataBit.runOptimize();
        for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
            BaseDataUseRelBit value = entry.getValue();
            if (null == value || null == value.getBit()) {
                continue;
            }
            RoaringBitmap bit = value.getBit();
            // Narrows the target organization's bitmap in place to relevant indexes before
            // classification.
            bit.and(allAssignTypeDataBit);
            // Stops as soon as the selectCount limit is reached. Which organizations fill the
            // limit follows the iteration order of the map the engine returned.
            if (context.addAssignData(entry.getKey(), bit, directSubCuOrgList)) {
                break;
            }
        }
        if (null != consumer && null != future) {
            // 等待异步加载完成
            future.get();
            // future.get rethrows a failure of the background load as an ExecutionException before
            // the consumer runs.
            consumer.accept(context.dataMap);
        }
        return context.queryResult;
    }

    /**
     * 查询给定数据在控制策略对应的各组织下的分配情况
     *
     * @param entity       实体名
     * @param dataIds      数据id列表
     * @param useOrgId     当前组织id值
     * @param ctrlStrategy 实体数据控制策略 正常情况对应实体数据表的fctrlstrategy字段
     * @return 返回组织id以及分配给它的数据id集合
     * @throws Exception e.
     */
    public Map<Long, List<Long>> assignQueryByData(String entity, List<Long> dataIds, Long useOrgId, String ctrlStrategy) throws Exception {
        // 获取控制策略对应的目标组织id集合
        Set<Long> orgIds = getTargetCuOrgIds(entity, useOrgId, ctrlStrategy);
        // Keyed by organization id; the capacity hint is based on the number of data ids.
        Map<Long, List<Long>> assignMap = new HashMap<>(dataIds.size());

        // 获取到位图信息，存入临时集合assignMap
        assignMap.putAll(getAssignDataFromUseBit(entity, dataIds, orgIds, true));

        // 查询该基础数据下符合组织条件的个性化数据
        Map<Long, Set<Long>> personalData = selectCustomDataFromDb(entity, dataIds);

        // 对返回的map遍历，如果其中的组织在orgIds中，则添加进去。
        for (Map.Entry<Long, Set<Long>> entry : personalData.entrySet()) {
            // Personal data maps creating organization to the source data ids of its copies.
            Long orgId1 = entry.getKey();
            if (orgIds.contains(orgId1)) {
                // Copies count as assignments only for organizations inside the strategy's target
                // set. Their source ids are appended after those found in the bitmaps.
                assignMap.computeIfAbsent(orgId1, k -> new ArrayList<>(10)).addAll(entry.getValue());
            }
        }
        return assignMap;
    }

    private Set<Long> getTargetCuOrgIds(String entity, Long orgId, String ctrlStrategy) {
        // 获取控制视图信息
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // The control view's primary key selects which organization tree is searched.
        Long viewId = (Long) ctrlView.getPkValue();
        // 其他控制策略返回空集合
        Set<Long> orgIds = Collections.emptySet();
        if ("1".equals(ctrlStrategy)) {
            // 逐级分配
            orgIds = getAllCuSubordinateOrgIds(viewId, orgId);
        } else if ("2".equals(ctrlStrategy)) {
            // 自由分配
            orgIds = getAllCuOrgByViewId(viewId, orgId);
        }
        // Any strategy other than "1" or "2" yields an empty set, and the callers then return an
        // empty map because the bitmap lookup and the personal-data merge both depend on the set.
        return orgIds;
    }

    /**
     * 查询给定数据在控制策略对应的各组织下的分配情况
     *
     * @param dataIds      数据id列表
     * @param useOrgId     当前组织id值
     * @param ctrlStrategy 实体数据控制策略 正常情况对应实体数据表的fctrlstrategy字段
     * @return 返回数据id以及它被分配到的组织id集合
     */
    public Map<Long, List<Long>> assignQueryByData(List<Long> dataIds, Long useOrgId, String ctrlStrategy) {
        try {
            // 获取控制策略对应的目标组织id集合
            Set<Long> orgIds = getTargetCuOrgIds(entity, useOrgId, ctrlStrategy);
            // The result is inverted here: data id maps to the organizations it is assigned to.
            Map<Long, List<Long>> assignMap = new HashMap<>(dataIds.size());

            // 获取到位图信息，存入临时集合assignMap
            assignMap.putAll(getAssignDataFromUseBit(entity, dataIds, orgIds, false));

            // 查询该基础数据下符合组织条件的个性化数据
            Map<Long, Set<Long>> personalData = selectCustomDataFromDb(entity, dataIds);

            // 对返回的map遍历，如果其中的组织在orgIds中，则添加进去。
            for (Map.Entry<Long, Set<Long>> entry : personalData.entrySet()) {
                Long orgId1 = entry.getKey();
                if (orgIds.contains(orgId1)) {
                    // Each copy's source id gains the creating organization as one more assignee.
                    entry.getValue().forEach(dataId1 -> assignMap.computeIfAbsent(dataId1, k -> new ArrayList<>(10)).add(orgId1));
                }
            }
            return assignMap;
        } catch (Exception e) {
            // Every failure becomes a KDBizException with a localized message. The original
            // exception is not attached.
            throw new KDBizException(ResManager.loadKDString("从图中获取数据分配信息异常。", "AssignQueryService_0", "bos-bd-business", new Object[0]));
        }
    }

    /**
     * 查询给定数据在控制策略对应的各组织下的分配位图
     *
     * @param entity       实体名
     * @param ctrlStrategy 实体数据控制策略
     * @param dataIds      数据id列表
     * @param useOrgId     当前组织id值
     * @return 返回组织id以及分配给它的数据位图
     */
    public Map<Long, RoaringBitmap> assignQueryByData(String entity, String ctrlStrategy, List<Long> dataIds, Long useOrgId)
            throws Exception {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        Set<Long> cuOrgIds = Collections.emptySet();
        // Same strategy choice as getTargetCuOrgIds. Any other value leaves the set empty, so the
        // result is empty.
        if ("2".equals(ctrlStrategy)) {
            // 自由分配
            cuOrgIds = getAllCuOrgByViewId(viewId, useOrgId);
        } else if ("1".equals(ctrlStrategy)) {
            // 逐级分配
            cuOrgIds = getAllCuSubordinateOrgIds(viewId, useOrgId);
        }
        Map<Long, RoaringBitmap> assignMap = new HashMap<>(dataIds.size());

        // 位图中的分配数据
        assignMap.putAll(getAssignDataFromUseBit(entity, cuOrgIds, dataIds));

        // 查询该基础数据下符合组织条件的个性化数据
        Map<Long, Set<Integer>> personalData = selectCustomData(dataIds, entity);

        for (Map.Entry<Long, Set<Integer>> entry : personalData.entrySet()) {
            Long orgId = entry.getKey();
            if (cuOrgIds.contains(orgId)) {
                // The source indexes of an organization's copies become bits in its result bitmap.
                int[] indexes = covertIntegerList2IntArr(entry.getValue());
                RoaringBitmap bit = assignMap.get(orgId);
                if (bit == null) {
                    // An organization with copies but no bitmap entry gets a new bitmap built from
                    // those indexes.
                    bit = RoaringBitmap.bitmapOf(indexes);
                    assignMap.put(orgId, bit);
                } else {
                    bit.add(indexes);
                }
                // Compacts runs of consecutive indexes after the merge.
                bit.runOptimize();
            }
        }

        return assignMap;
    }

    /**
     * 查询给定数据的个性化数据，按创建组织汇总源数据索引<br>
     * 返回值：map{[组织id:源数据索引集合]}
     *
     * @param dataIds 基础数据id集合
     * @return 返回组织id-个性化数据源索引集合
     */
    private Map<Long, Set<Integer>> selectCustomData(Collection<Long> dataIds, String entity) {
        Map<Long, Set<Integer>> personalDataMap = new HashMap<>(16);
        // Loads creating organization and source index of the individualized copies of the given
        // data.
        DynamicObjectCollection collection = selectCustomDataCollection(entity, dataIds, "createorg, srcindex");
        for (DynamicObject baseData : collection) {
            Long creator = baseData.getLong("createorg");
            Integer bitIndex = baseData.getInt("srcindex");
            // Indexes are grouped by creating organization. Despite the variable name, the stored
            // value is the source index.
            personalDataMap.computeIfAbsent(creator, k -> new HashSet<>(16)).add(bitIndex);
        }
        return personalDataMap;
    }

    /**
     * 获取某些组织的分配情况。<br>
     * 通过给定的基础数据id得到id与bitindex的对应关系，<br>
     * 通过给定的组织id，获取对应的useRelBit信息，<br>
     * 然后与数据位图求交集，<br>
     * 再逆向匹配到对应的基础数据id即可。<br>
     * map的数据可能如下 ↓↓↓<br>
     * assignMap = {orgId: [10000, 10001, 10002], orgId1: [10000, 10002]}
     *
     * @param entity           实体名
     * @param ids              基础数据集合
     * @param cuids            组织集合
     * @param isOrgMappingData 为true时以组织id为key，否则以数据id为key
     * @return 返回位图分配的数据
     */
    private Map<Long, List<Long>> getAssignDataFromUseBit(String entity, List<Long> ids, Collection<Long> cuids, boolean isOrgMappingData) throws Exception {
        // No organizations means no bitmap lookup and an empty result.
        if (CollectionUtils.isEmpty(cuids)) {
            return Collections.emptyMap();
        }
        // 根据组织id去查询得到分配关系位图
        Map<Long, BaseDataUseRelBit> relBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(cuids, entity);
        if (CollectionUtils.isEmpty(relBitMap)) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> assignMap = new HashMap<>(16);
        // Lets indexes surviving the intersection be turned back into data ids.
        Map<Integer, Long> index2IdMap = getBaseDataBitIndex2IdMap(ids, entity);
        int[] bitIndexArr = covertIntegerList2IntArr(index2IdMap.keySet());
        RoaringBitmap bitmap = RoaringBitmap.bitmapOf(bitIndexArr);
        bitmap.runOptimize();

        for (Map.Entry<Long, BaseDataUseRelBit> entry : relBitMap.entrySet()) {
            BaseDataUseRelBit useRelBit = entry.getValue();
            RoaringBitmap bit = useRelBit.getBit();
            // 没有位图的组织跳过
            if (null == bit) {
                continue;
            }
            // 过滤出组织位图中的给定数据
            bit.and(bitmap);
            // 去获取匹配到的基础数据值。
            Long orgId = entry.getKey();
            if (isOrgMappingData) {
                // Keyed by organization: each surviving index adds its data id to that
                // organization's list.
                for (Integer bitIndex : bit) {
                    Long id = index2IdMap.get(bitIndex);
                    assignMap.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(id);
                }
            } else {
                for (Integer bitIndex : bit) {
                    // Keyed by data id: the organization is appended to each surviving data's
                    // list.
                    Long id = index2IdMap.get(bitIndex);
                    assignMap.computeIfAbsent(id, k -> new ArrayList<>(10)).add(orgId);
                }
            }
        }
        return assignMap;
    }

    private Map<Long, RoaringBitmap> getAssignDataFromUseBit(String entity, Collection<Long> orgIds, List<Long> ids)
            throws Exception {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        // 根据给定的组织id集合获得位图信息
        Map<Long, BaseDataUseRelBit> relBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        if (CollectionUtils.isEmpty(relBitMap)) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> id2BitIndexMap = getBaseDataId2BitIndexMap(ids, entity);
        // None of the given ids has a bit index, so no organization can match.
        if (id2BitIndexMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // 将得到的bitindex数据加入到RoaringBitmap数据中
        int[] bitIndexArr = covertIntegerList2IntArr(id2BitIndexMap.values());
        RoaringBitmap andBit = RoaringBitmap.bitmapOf(bitIndexArr);
        andBit.runOptimize();
        Map<Long, RoaringBitmap> assignMap = new HashMap<>(16);
        for (Map.Entry<Long, BaseDataUseRelBit> entry : relBitMap.entrySet()) {
            BaseDataUseRelBit useRelBit = entry.getValue();
            RoaringBitmap bit = useRelBit.getBit();
            // 没有位图的组织跳过
            if (null == bit) {
                continue;
            }
            // Each organization's bitmap is reduced in place to the requested data and returned as
            // is, so callers receive the engine's bitmap objects.
            bit.and(andBit);
            bit.runOptimize();
            assignMap.put(entry.getKey(), bit);
        }
        return assignMap;
    }

    /**
     * 获取(orgId,dataId)二元关系<br>
     * 根据基础数据id获得bitindex与id的映射，<br>
     * 与各组织的使用位图匹配，得到分配给组织的数据；<br>
     * 再加上组织创建的个性化数据对应的源数据。
     *
     * @param dataIds 基础数据id列表
     * @return 返回map, key为组织id，value为分配给该组织的基础数据id
     */
    public Map<Long, Set<Long>> assignQuery(String entity, Set<Long> dataIds, Set<Long> orgIds) throws Exception {
        // 根据基础数据id列表获取id和索引列表的映射关系
        Map<Integer, Long> bitIndex2IdMap = getBaseDataBitIndex2IdMap(dataIds, entity);
        Map<Long, Set<Long>> assignMap = new HashMap<>(dataIds.size());
        // Bitmaps are looked up for exactly the requested organizations.
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
            RoaringBitmap bit = entry.getValue().getBit();
            // 没有位图的组织跳过
            if (null == bit) {
                continue;
            }
            Long orgId = entry.getKey();
            // Each requested index is tested against each organization's bitmap, so the work grows
            // with organizations times data ids.
            for (Map.Entry<Integer, Long> indexEntry : bitIndex2IdMap.entrySet()) {
                Integer index = indexEntry.getKey();
                if (bit.contains(index)) {
                    Long dataId = indexEntry.getValue();
                    assignMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataId);
                }
            }
        }

        // A copy created by one of the organizations from a requested data row marks that source
        // row as assigned to its creator.
        QFilter[] filters = {new QFilter("createorg", "in", orgIds),
                new QFilter("sourcedata", "in", dataIds), QFilter.sqlExpress("id", "!=", masterIdFieldName)};
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "createorg, sourcedata", filters);
        if (!CollectionUtils.isEmpty(collection)) {
            for (DynamicObject baseData : collection) {
                // Sets collapse duplicates when the bitmap and a copy report the same pair.
                assignMap.computeIfAbsent(baseData.getLong("createorg"), k -> new HashSet<>(16)).add(baseData.getLong("sourcedata"));
            }
        }
        return assignMap;
    }

    @Override
    public Set<Long> getAllCuSubordinateOrgIds(Long viewId, Long excludeOrdId) {
        // Delegates unchanged to the parent implementation.
        return super.getAllCuSubordinateOrgIds(viewId, excludeOrdId);
    }

    /**
     * 获取可被分配的基础数据
     *
     * @param entity 基础数据实体名
     * @param orgId  操作组织id
     * @return 该组织可分配的基础数据id
     */
    public List<Long> getAssignTypeDataList(String entity, Long orgId) {
        int[] indexes = new int[0];
        try {
            // A failed bitmap read is logged and treated as using nothing.
            indexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(orgId, entity);
        } catch (Exception e) {
            LOGGER.error("获取位图信息异常", e);
        }
        if (indexes.length == 0) {
            // An organization that uses no data has nothing to assign.
            return Collections.emptyList();
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);

        SqlBuilder builder = new SqlBuilder();
        // Queries the entity's table directly, including its master-id column, for the
        // free-strategy check below.
        builder.append(String.format("select fid, fctrlstrategy, fcreateorgid, %s from %s where ",
                masterIdFieldName, dt.getAlias()));
        builder.appendIn("fbitindex", Arrays.stream(indexes).boxed().toArray());
        // Results are ordered by number, so the returned list follows data numbers.
        builder.append(" and fctrlstrategy in ('1', '2') order by fnumber;");
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            List<Long> result = new ArrayList<>(10);
            while (rs.next()) {
                Long id = rs.getLong("fid");
                String ctrlStrategy = rs.getString("fctrlstrategy");
                if ("1".equals(ctrlStrategy)) {
                    // Gradual data the organization uses can always be assigned further.
                    result.add(id);
                    continue;
                }
                // 自由分配只取主数据
                if (id.equals(rs.getLong(masterIdFieldName))) {
                    result.add(id);
                }
            }
            return result;
        });
    }

    /**
     * 判断给定的id集合中哪些数据已被分配。<br>
     * 先查询已有个性化数据的数据，再查询其余数据是否已分配。<br>
     * **所有的id需要是一个实体中的数据！！**
     *
     * @param dataIds 基础数据id集合
     * @return 已被分配的数据id合集
     */
    public List<Long> checkHasAssignData(Set<Long> dataIds) {
        if (CollectionUtils.isEmpty(dataIds)) {
            // A new mutable list is returned even for empty input.
            return new ArrayList<>(0);
        }
        // 先查询已有个性化数据的数据
        Set<Long> assignedDataIds = new HashSet<>(16);
        BaseDataCustomService service = new BaseDataCustomService(entity);
        // Data that already has individualized copies is counted as assigned without further
        // checks.
        assignedDataIds.addAll(service.selectCustomDataIds(entity, dataIds));

        // Removes those ids from the caller's set, so the caller's set is modified.
        dataIds.removeAll(assignedDataIds);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid, fcreateorgid, fctrlstrategy from").append(dt.getAlias())
                .append("where").appendIn("fid", dataIds.toArray())
                .append(" and fctrlstrategy in ('1', '2')");
        Map<Long, Set<Long>> orgDataMap = new HashMap<>(16);
        boolean isIncludeFreeAssignData = false;
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(),
                DBRoute.of(dt.getDBRouteKey()), builder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Remaining ids are grouped by creating organization, because the assignment
                // lookups below work per creator.
                orgDataMap.computeIfAbsent(row.getLong("fcreateorgid"), k -> new HashSet<>(16))
                        .add(row.getLong("fid"));
                if ("2".equals(row.getString("fctrlstrategy"))) {
                    // One free-strategy row is enough to switch every group to the broader lookup.
                    isIncludeFreeAssignData = true;
                }
            }
        }
        BaseDataAssignService baseDataAssignService = new BaseDataAssignService(entity);
        try {
            if (isIncludeFreeAssignData) {
                for (Map.Entry<Long, Set<Long>> entry : orgDataMap.entrySet()) {
                    // With any free data present, every creator group is checked against all
                    // organizations it assigned to.
                    assignedDataIds.addAll(baseDataAssignService.getAllAssignDataIds(entry.getValue(), entry.getKey()));
                }
            } else {
                // 逐级分配拿到被分配的数据
                for (Map.Entry<Long, Set<Long>> entry : orgDataMap.entrySet()) {
                    // With only gradual data, assignments can only go to direct subordinates, so
                    // the narrower lookup suffices.
                    assignedDataIds.addAll(baseDataAssignService.getDirectSubAssignData(entry.getValue(), entry.getKey()));
                }
            }
        } catch (Exception e) {
            LOGGER.error("分配查询失败...", e);
            // Failures are logged and rethrown as a generic KDBizException.
            throw new KDBizException("assigned query failed.");
        }
        // Built from a set, so the order of ids is not defined.
        return new ArrayList<>(assignedDataIds);
    }

    /**
     * State for one assignQueryByOrg call. The calling thread fills the index maps, bitmaps and
     * queryResult, while the optional background task fills only dataMap.
     */
    private static class QueryContext {
        private QFilter customFilter;
        /**
         * Bit indexes matched by customFilter. It is empty when no filter was given.
         */
        private Set<Integer> searchIndexes;
        private String entity;
        /**
         * -1 means no limit. size counts every id added to queryResult so far.
         */
        private int selectCount;
        private int size = 0;

        // 个性化数据(bitindex, srcindex)
        private Map<Integer, Integer> customIndex2SrcMap = new HashMap<>(16);
        // 逐级(bitindex, dataid)
        private Map<Integer, Long> graduallyDataMap = new HashMap<>(16);
        // 自由分配(bitindex, dataid)
        private Map<Integer, Long> freeDataMap = new HashMap<>(16);

        /**
         * Organization id to assigned data ids; the caller returns this map directly.
         */
        private Map<Long, Set<Long>> queryResult = new HashMap<>(16);
        // dataId，dynamic object
        private Map<Long, DynamicObject> dataMap = new HashMap<>(16);

        /**
         * Each bitmap mirrors the keys of its map and is used for fast intersection; they are
         * filled at 903, 904 and 948.
         */
        private RoaringBitmap graduallyBit = new RoaringBitmap();
        private RoaringBitmap freeBit = new RoaringBitmap();
        private RoaringBitmap customBit = new RoaringBitmap();

        private QueryContext(QFilter customFilter, String entity, int selectCount) {
            this.entity = entity;
            this.customFilter = customFilter;
            this.selectCount = selectCount;
            // The filter query runs during construction, before any bitmap is read.
            searchIndexes = initCustomSearchDataBitIndexes();
        }

        /**
         * 初始化自定义过滤条件匹配到的数据bit索引
         *
         * @return 自定义过滤条件内数据bit索引
         */
        private Set<Integer> initCustomSearchDataBitIndexes() {
            if (null == customFilter) {
                // No filter means no narrowing.
                return Collections.emptySet();
            }
            // 只查询逐级和自由分配的数据
            QFilter[] filters = {customFilter, new QFilter("ctrlstrategy", "in", Arrays.asList("1", "2"))};
            // Only gradual and free rows are matched, so other strategies never limit the
            // candidates.
            DynamicObjectCollection values = QueryServiceHelper.query(entity, "bitindex", filters);
            Set<Integer> searchIndexes = new HashSet<>(values.size());
            values.forEach(data -> searchIndexes.add(data.getInt("bitindex")));
            return searchIndexes;
        }

        private boolean initAbleAssignData(Long useOrgId, Set<Integer> indexes) {
            if (indexes.isEmpty()) {
                // No candidates means nothing assignable and no query.
                return false;
            }
            IDataEntityType dt = ORM.create().newDynamicObject(entity).getDataEntityType();
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fid, fbitindex, fsourcebitindex, fctrlstrategy, fcreateorgid from ")
                    .append(dt.getAlias()).append("where").append("fctrlstrategy in ('1', '2') and")
                    .appendIn("fbitindex", indexes.toArray());
            boolean result = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
                while (rs.next()) {
                    Long dataId = rs.getLong("fid");
                    int index = rs.getInt("fbitindex");
                    String strategy = rs.getString("fctrlstrategy");
                    if ("1".equals(strategy)) {
                        graduallyDataMap.put(index, dataId);
                        continue;
                    }
                    int srcIndex = rs.getInt("fsourcebitindex");
                    // A free row counts only when it is its own source, meaning master data, and
                    // the use organization created it. Free copies and other organizations' data
                    // are dropped.
                    if (index == srcIndex && useOrgId.equals(rs.getLong("fcreateorgid"))) {
                        freeDataMap.put(index, dataId);
                    }
                }
                // True when at least one gradual or free master row qualified.
                return !graduallyDataMap.isEmpty() || !freeDataMap.isEmpty();
            });
            graduallyBit.add(graduallyDataMap.keySet().stream().mapToInt(Integer::intValue).toArray());
            // The bitmaps are filled after the query so they match the final map contents.
            freeBit.add(freeDataMap.keySet().stream().mapToInt(Integer::intValue).toArray());
            return result;
        }

        private void initAbleAssignData(Set<Integer> indexes) {
            QFilter[] filters = {new QFilter("ctrlstrategy", "in", Arrays.asList("1", "2")),
                    new QFilter("bitindex", "in", indexes)};
            String selectProperties =
                    "id,number,org,bitindex, srcindex, ctrlstrategy, createorg.id, createorg.name,";
            // Tree-type entities expose fullname instead of name for display.
            if (BaseDataCommonService.isTreeType(entity)) {
                selectProperties += "fullname";
            } else {
                selectProperties += "name";
            }
            DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, selectProperties, filters);
            if (null != dataArr && dataArr.length > 0) {
                for (DynamicObject data : dataArr) {
                    // Keyed by data id, matching the values stored in queryResult.
                    dataMap.put(data.getLong("id"), data);
                }
            }
        }

        private boolean unMatchFilterData() {
            // True only when a filter was given and matched nothing.
            return null != customFilter && searchIndexes.isEmpty();
        }

        private void initOrgCustomData(Set<Long> orgIds) {
            List<Integer> srcIndexes = new ArrayList<>(10);
            if (!graduallyDataMap.isEmpty()) {
                srcIndexes.addAll(graduallyDataMap.keySet());
            }
            if (!freeDataMap.isEmpty()) {
                srcIndexes.addAll(freeDataMap.keySet());
            }
            // Looks for copies created by target organizations from any assignable gradual or free
            // data.
            QFilter[] filters = {new QFilter("createorg", "in", orgIds), new QFilter("srcindex", "in", srcIndexes)};
            DynamicObjectCollection collection = QueryServiceHelper.query(entity, "bitindex, srcindex", filters);
            if (CollectionUtils.isEmpty(collection)) {
                return;
            }
            for (DynamicObject data : collection) {
                int index = data.getInt("bitindex");
                int srcIndex = data.getInt("srcindex");
                // Maps each copy's bit index to its source index, which addQueryResult uses to
                // credit the source.
                customIndex2SrcMap.put(index, srcIndex);
            }
            customBit.add(customIndex2SrcMap.keySet().stream().mapToInt(Integer::intValue).toArray());
        }

        /**
         * 添加可用分配数据到查询结果集合里面。
         *
         * @param orgId       当前组织的id
         * @param bit         该组织拥有的数据位图
         * @param subCuOrgIds 使用组织的直接下级组织集合
         * @return 是否已达到查询条数
         */
        private boolean addAssignData(Long orgId, RoaringBitmap bit, Set<Long> subCuOrgIds) {
            // Gradual data is counted only for direct subordinates. The clone keeps the free step
            // below working on the unmodified bitmap, because addQueryResult changes the bitmap it
            // gets.
            if (!graduallyDataMap.isEmpty() && subCuOrgIds.contains(orgId)) {
                // 逐级分配只对直接下级组织计算，传入位图副本
                if (addQueryResult(orgId, bit.clone(), graduallyDataMap, graduallyBit)) {
                    return true;
                }
            }
            if (!freeDataMap.isEmpty()) {
                // 自由分配
                return addQueryResult(orgId, bit, freeDataMap, freeBit);
            }
            return false;
        }

        private boolean addQueryResult(Long orgId, RoaringBitmap bit, Map<Integer, Long> index2IdMap,
                                       RoaringBitmap assignBit) {
            // Cloning keeps customBit itself unchanged by the intersection.
            RoaringBitmap clone = customBit.clone();
            // 组织拥有个性化数据时，同时计入其源数据
            clone.and(bit);
            if (!clone.isEmpty()) {
                Set<Integer> customIndexes = Arrays.stream(clone.toArray()).boxed().collect(Collectors.toSet());
                Map<Integer, Integer> customMap = new HashMap<>(customIndex2SrcMap);
                customMap.keySet().retainAll(customIndexes);
                Collection<Integer> srcIndexes = customMap.values();
                if (!srcIndexes.isEmpty()) {
                    // An organization holding a copy is credited with the copy's source. For
                    // example, bit {7,12} with copy 12→4 becomes {4,7,12}.
                    bit.add(srcIndexes.stream().mapToInt(Integer::intValue).toArray());
                }
            }
            // 只保留可分配的数据
            bit.and(assignBit);
            if (bit.isEmpty()) {
                return false;
            }
            Map<Integer, Long> dataMap = new HashMap<>(index2IdMap);
            Set<Integer> indexes = dataMap.keySet();
            // Restricting a copied map keeps the shared index maps intact while selecting the ids
            // of the surviving indexes.
            indexes.retainAll(Arrays.stream(bit.toArray()).boxed().collect(Collectors.toSet()));
            for (Long dataId : dataMap.values()) {
                queryResult.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataId);
                if (selectCount != -1) {
                    // 主要作用于控制展示数据条数
                    size++;
                    // The limit is checked after each single id, so an organization may be only
                    // partly added. With selectCount 3 and size 2, the next id returns true at
                    // once.
                    if (size >= selectCount) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
