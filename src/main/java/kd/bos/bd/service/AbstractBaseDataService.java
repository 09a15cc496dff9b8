/*
 * Base class for services that keep track of which organizations may use which base-data records.
 * Each record gets an integer bit index, and each organization's usable records are stored as a
 * RoaringBitmap of those indexes. Subclasses set the entity first through setEntity or init. They
 * then compute org-to-index maps, widen them to subordinate organizations through org-structure
 * queries, and either merge the bitmaps into stored relations or turn them into solidify messages.
 * Those messages are saved to a table in batches and published to a partitioned queue. Operation
 * logs, control-plugin lookup and tree-type detection sit beside this and use shared caches and
 * distributed locks.
 */
package kd.bos.bd.service;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.SolidifyMessage;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

@SdkInternal
public abstract class AbstractBaseDataService extends AbstractBaseService {

    /**
     * Shared logger, used for plugin instantiation failures and for failures while saving solidify
     * messages.
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataService.class);

    /**
     * Column in the control-strategy configuration that holds the base-data entity key, used as
     * the lookup filter for plugins and strategy config.
     */
    private static final String FIELD_BASE_DATA_ID = "basedataid";

    /**
     * Configuration field that holds the fully qualified class name of the control plugin.
     */
    private static final String PLUGIN = "plugin";

    static final String FILED_PARENT_ID = "parent.id";

    static final String FILED_ORG_ENABLE = "org.enable";

    static final String FILED_VIEW_ID = "view.id";

    static final String FILED_ORG_ID = "org.id";

    /**
     * Current base-data entity key; several instance methods such as needWriteBitRel, asyncRecord
     * and publish read it instead of taking it as a parameter.
     */
    protected String entity;

    protected String masterIdPropName;

    /**
     * Column name of the master id, resolved from the entity in init and lazily by
     * getMasterIdFieldName.
     */
    protected String masterIdFieldName;

    /**
     * Number field path used for the entity; init switches it to the master's number when the
     * entity's master id is a separate field.
     */
    protected String numberField = "number";

    /**
     * Resolves the master id property and column for the entity, and switches numberField when
     * isOtherMasterIdType holds; the blank check keeps metadata from being looked up for an empty
     * key.
     */
    protected void init(String entity){
        this.entity = entity;
        masterIdPropName  = BaseDataServiceHelper.getMasterIdPropName(entity);
        masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        if(StringUtils.isNotBlank(entity)
                && isOtherMasterIdType(entity)){
            numberField = "masterid.number";
        }
    }

    /**
     * Re-runs init only when the entity changes, so repeated calls with the same key skip the
     * metadata lookups; an empty key throws before any state is touched.
     */
    void setEntity(String entity){
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        if (StringUtils.isBlank(this.entity) || !this.entity.equals(entity)){
            init(entity);
        }
    }

    /**
     * 判断基础资料的masterId类型是否为其他字段（类型2）
     * @param entity 基础资料标识
     * @return true：其他字段，false：否
     */
    static boolean isOtherMasterIdType(String entity){
        if(StringUtils.isBlank(entity)){
            return false;
        }
        // Only BasedataEntityType exposes a master id type, so any other entity type falls through
        // and is treated as not using a separate master field.
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            return 2 == basedataEntityType.getMasteridType();
        }
        return false;
    }

    /**
     * Runs under a distributed lock keyed per entity, so concurrent saves cannot hand out the same
     * index. Objects whose bitindex is already non-zero keep it, and only zero means unassigned.
     * For example, if getMaxBitIndex returns 100 and three objects have bitindex 0, 57 and 0, they
     * end as 101, 57 and 102. srcindex gets the same value, and the cache receives "102" before
     * the lock is released.
     */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] objs, String entityId) {
        final String lockKey = getGenIndexLockKey(entityId);
        DLock lock = DLock.create(lockKey);
        // 加锁分配位图索引
        lock.lock();
        try {
            boolean bitIndexHasChange = false;
            // 查询出来最大的位图索引
            int bitIndex = this.getMaxBitIndex(entityId, objs.length);
            for (DynamicObject obj : objs) {
                // 给sourceData赋值
                Object sourceId = obj.get("sourcedata");
                // A null or zero source id means the record is its own source, so its own primary
                // key is stored.
                if (null == sourceId || (Long) sourceId == 0L) {
                    obj.set("sourcedata", obj.getPkValue());
                }
                if (0 == obj.getInt("bitindex")) {
                    bitIndex++;
                    obj.set("bitindex", bitIndex);
                    obj.set("srcindex", bitIndex);
                    bitIndexHasChange = true;
                }
            }
            // The cache is written only when at least one new index was handed out, and it
            // receives the last index assigned.
            if (bitIndexHasChange) {
                updateBaseDataBitIndexCache(entityId, String.valueOf(bitIndex));
            }
        } finally {
            lock.unlock();
        }
    }
    /**
     * 根据组织视图ID和上级组织ID获取直接下级所有非控制组织
     */
    Map<Long, List<Long>> getDirectSubUnCuOrgMapping(Long orgViewId, Collection<Long> parentOrgIds) {
        return this.getDirectSubOrgMapping(orgViewId, parentOrgIds, Boolean.FALSE);
    }

    /**
     * Wraps the batch lookup for one parent; a parent with no matching child is absent from the
     * mapping, so an empty list is returned instead of null.
     */
    List<Long> getDirectSubCuOrgList(Long orgViewId, Long parentOrgId) {
        Map<Long, List<Long>> listMap = this.getDirectSubOrgMapping(orgViewId, Collections.singletonList(parentOrgId), Boolean.TRUE);
        List<Long> orgList = listMap.get(parentOrgId);
        if (null == orgList) {
            return new ArrayList<>(0);
        }
        return orgList;
    }

    /**
     * 根据组织视图ID和上级组织ID获取直接下级所有控制组织
     */
    public Map<Long, List<Long>> getDirectSubCuOrgMapping(Long orgViewId, Collection<Long> parentOrgIds) {
        return this.getDirectSubOrgMapping(orgViewId, parentOrgIds, Boolean.TRUE);
    }

    /**
     * Takes every subordinate of the given parents from the org service, then removes the
     * organizations flagged as non-control units in the same view. Each parent's list is changed
     * in place, so the result keeps only control-unit subordinates. Parents stay as keys even when
     * their list ends empty.
     */
    protected Map<Long, List<Long>> getAllSubCuOrgMapping(Long viewId, List<Long> parentOrgId){
        Map<Long, List<Long>> subordinateOrgMap = OrgUnitServiceHelper.getAllSubordinateOrgMap(viewId, parentOrgId, true);
        List<Long> orgIds = new ArrayList<>(10);
        subordinateOrgMap.values().forEach(orgIds::addAll);
        ORM orm = ORM.create();
        List<Long> unCuSubOrgIds = new ArrayList<>(10);
        QFilter[] filters = {
                new QFilter("view.id", "=", viewId),
                new QFilter("org.id", "in", orgIds),
                new QFilter("isctrlunit", "=", Boolean.FALSE)
        };
        // A single query covers the subordinates of all parents together, not one query per
        // parent.
        try (DataSet ds = orm.queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", "org.id", filters)) {
            for (Row row : ds) {
                if (row.getLong("org.id") != null) {
                    unCuSubOrgIds.add(row.getLong("org.id"));
                }
            }
        }
        for (List<Long> value : subordinateOrgMap.values()) {
            value.removeAll(unCuSubOrgIds);
        }
        return subordinateOrgMap;
    }

    /**
     * Builds one id "in" filter and delegates; an empty id collection produces an empty filter
     * match rather than a null filter.
     */
    Map<Integer, Long> getBaseDataBitIndex2IdMap(Collection<Long> baseDataIds, String entity) {
        QFilter[] filters = {new QFilter("id", "in", baseDataIds)};
        return this.getBaseDataBitIndex2IdMap(filters, entity);
    }

    /**
     * A null filter array returns an empty map without querying. If two rows share a bitindex, the
     * row read later overwrites the earlier id.
     */
    Map<Integer, Long> getBaseDataBitIndex2IdMap(QFilter[] filters, String entity) {
        if (null == filters) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection query = QueryServiceHelper.query(entity, "id, bitindex", filters);
        Map<Integer, Long> indexMap = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            indexMap.put(dynamicObject.getInt("bitindex"), dynamicObject.getLong("id"));
        }
        return indexMap;
    }

    /**
     * Reverse of getBaseDataBitIndex2IdMap: keys are record ids, so each id maps to exactly one
     * index.
     */
    public Map<Long, Integer> getBaseDataId2BitIndexMap(Collection<Long> baseDataIds, String entity) {
        QFilter[] filters = {new QFilter("id", "in", baseDataIds)};
        DynamicObjectCollection query = QueryServiceHelper.query(entity, "id, bitindex", filters);
        Map<Long, Integer> indexMap = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            indexMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("bitindex"));
        }
        return indexMap;
    }

    /**
     * Merges new index lists into the stored per-organization bitmaps without dropping bits
     * already stored. For example, rel {1:[2,4], 2:[7]} with stored {1:{4,9}} updates org 1 to
     * {2,4,9} and inserts org 2 with {7}. Orgs in the stored data are removed from the new map as
     * they are merged, so whatever remains is inserted.
     */
    protected void saveOrUpdateRelBit(Map<Long, List<Integer>> rel, String entityId) throws Exception {
        // 转换参数，便于操作
        Map<Long, BaseDataUseRelBit> newBitRelMap = new HashMap<>(rel.size());
        for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
            Long orgId = entry.getKey();
            BaseDataUseRelBit bitRel = new BaseDataUseRelBit();
            bitRel.setOrgId(orgId);
            // runOptimize converts dense ranges to run containers, which shrinks the bitmap before
            // it is persisted.
            RoaringBitmap bit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(entry.getValue()));
            bit.runOptimize();
            bitRel.setBit(bit);
            newBitRelMap.put(orgId, bitRel);
        }
        // 查询出来所有的关系
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(), entityId);
        List<BaseDataUseRelBit> needUpdateList = new ArrayList<>(10);
        // 已存在 是更新
        for (Map.Entry<Long, BaseDataUseRelBit> entry : dataUseRelBitMap.entrySet()) {
            // 已有关系中存在，则合并新旧位图，防止丢位
            BaseDataUseRelBit remove = newBitRelMap.remove(entry.getKey());
            if (null != remove) {
                BaseDataUseRelBit value = entry.getValue();
                // OR mutates the stored bitmap in place, so the loaded object itself carries the
                // merged result into the update list.
                value.getBit().or(remove.getBit());
                needUpdateList.add(value);
            }
        }
        // 处理已有的
        BaseDataUseRelUpdateEngine.update(needUpdateList, entityId);
        // 处理新插入的
        BaseDataUseRelUpdateEngine.insert(newBitRelMap.values(), entityId);
    }

    /**
     * Gives each direct, enabled, unfrozen, non-control child of a parent in assignTypeBdMap that
     * parent's indexes, appending them into rel. Lists are appended with addAll, so an org reached
     * from several parents can hold the same index more than once. The bitmap conversion later
     * collapses those duplicates.
     */
    void handleAssignTypeBaseData(Map<Long, List<Integer>> rel, Map<Long, List<Integer>> assignTypeBdMap, Long viewId) {
        if (CollectionUtils.isEmpty(assignTypeBdMap)) {
            return;
        }
        Map<Long, List<Long>> unCuOrgMapping = this.getDirectSubUnCuOrgMapping(viewId, assignTypeBdMap.keySet());
        for (Map.Entry<Long, List<Long>> entry : unCuOrgMapping.entrySet()) {
            List<Long> childOrgIds = entry.getValue();
            if (CollectionUtils.isEmpty(childOrgIds)) {
                continue;
            }
            List<Integer> indexArr = assignTypeBdMap.get(entry.getKey());
            childOrgIds.forEach(orgId->rel.computeIfAbsent(orgId,k->new ArrayList<>(indexArr.size())).addAll(indexArr));
        }
    }

    /**
     * Unlike the assign type, shared records reach every control-unit subordinate at any depth,
     * found one parent at a time through getAllCuSubordinateOrgIds.
     */
    protected void handleShareTypeBaseData(Map<Long, List<Integer>> rel, Map<Long, List<Integer>> shareTypeBdMap, Long viewId) {
        if (CollectionUtils.isEmpty(shareTypeBdMap)) {
            return;
        }
        for (Map.Entry<Long, List<Integer>> entry : shareTypeBdMap.entrySet()) {
            Long currOrgId = entry.getKey();
            Collection<Long> allChildOrgIds = this.getAllCuSubordinateOrgIds(viewId, currOrgId);
            if (CollectionUtils.isEmpty(allChildOrgIds)) {
                continue;
            }
            List<Integer> indexArr = entry.getValue();
            allChildOrgIds.forEach(orgId->rel.computeIfAbsent(orgId,k->new ArrayList<>(indexArr.size())).addAll(indexArr));
        }
    }

    /**
     * Returns parent id to direct child ids for rows in the view that are enabled, unfrozen and
     * match the control-unit flag. A parent appears as a key only when at least one child row
     * matched.
     */
    private Map<Long, List<Long>> getDirectSubOrgMapping(Long orgViewId, Collection<Long> parentOrgIds, Boolean isCtrlUnit) {
        ORM orm = ORM.create();
        Map<Long, List<Long>> result = new HashMap<>(parentOrgIds.size());
        QFilter[] filters = {
                new QFilter("view.id", "=", orgViewId),
                new QFilter("parent.id", "in", parentOrgIds),
                new QFilter("org.enable", "=", Boolean.TRUE),
                new QFilter("isctrlunit", "=", isCtrlUnit),
                new QFilter("isfreeze", "=", Boolean.FALSE)
        };
        try (DataSet ds = orm.queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", "org.id,parent.id", filters)) {
            for (Row row : ds) {
                Long childOrgId = row.getLong("org.id");
                if (null != childOrgId) {
                    Long parentId = row.getLong("parent.id");
                    result.computeIfAbsent(parentId, k -> new ArrayList<>(10)).add(childOrgId);
                }
            }
        }
        return result;
    }

    /**
     * Groups the source ids of derived records by the organization that created them, for example
     * createorg 10 → {sourcedata 500, 501}.
     */
    Map<Long, Set<Long>> selectCustomDataFromDb(String entity, Collection<Long> dataIds) {
        Map<Long, Set<Long>> personalDataMap = new HashMap<>(16);
        // Reads only the two columns needed, so the grouping does not load whole records.
        DynamicObjectCollection collection = selectCustomDataCollection(entity, dataIds, "createorg, sourcedata");
        for (DynamicObject baseData : collection) {
            Long creator = baseData.getLong("createorg");
            Long source = baseData.getLong("sourcedata");
            personalDataMap.computeIfAbsent(creator, k -> new HashSet<>(16)).add(source);
        }
        return personalDataMap;
    }

    /**
     * Returns the distinct source ids among the matching derived records; the empty case returns
     * an immutable empty set.
     */
    public Set<Long> selectCustomDataIds(String entity, Collection<Long> dataIds) {
        DynamicObjectCollection collection = selectCustomDataCollection(entity, dataIds, "sourcedata");
        if (collection.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> customDataIds = new HashSet<>(collection.size());
        collection.forEach(data -> customDataIds.add(data.getLong("sourcedata")));
        return customDataIds;
    }

    /**
     * Maps each derived record id to its creating organizations; an empty query returns an
     * immutable empty map, so callers must not add to it.
     */
    public Map<Long, Set<Long>> selectCustomDataMap(String entity, Collection<Long> dataIds) {
        DynamicObjectCollection collection = selectCustomDataCollection(entity, dataIds, "id, createorg");
        if (collection.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> customData2OrgMap = new HashMap<>(16);
        for (DynamicObject baseData : collection) {
            Long dataId = baseData.getLong("id");
            Long orgId = baseData.getLong("createorg");
            customData2OrgMap.computeIfAbsent(dataId, k -> new HashSet<>(1)).add(orgId);
        }
        return customData2OrgMap;
    }

    /**
     * Selects records whose sourcedata is one of the given ids, excluding rows whose id equals
     * their own master id column. The second filter compares two columns through a SQL expression,
     * not a constant.
     */
    DynamicObjectCollection selectCustomDataCollection(String entity, Collection<Long> dataIds, String selectFields) {
        QFilter[] filters = {
                new QFilter("sourcedata", "in", dataIds),
                QFilter.sqlExpress("id", "!=", this.getMasterIdFieldName(entity))
        };
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    /**
     * 获取master的id字段
     * @param entity 实体标识
     * @return master的字段名
     */
    private String getMasterIdFieldName(String entity){
        // Lazy fallback when setEntity was never called; init also overwrites this.entity with the
        // given key.
        if(null == masterIdFieldName){
            init(entity);
        }
        return masterIdFieldName;
    }

    /**
     * Unboxes in iteration order; a null or empty collection yields a zero-length array, which
     * RoaringBitmap accepts as an empty bitmap.
     */
    int[] covertIntegerList2IntArr(Collection<Integer> intPackList) {
        if (CollectionUtils.isEmpty(intPackList)) {
            return new int[0];
        }
        int[] result = new int[intPackList.size()];
        int i = 0;
        for (Integer integer : intPackList) {
            result[i] = integer;
            i++;
        }
        return result;
    }

    /**
     * Duplicates in the array collapse, so {3,3,5} becomes the set {3,5}; null or empty input
     * returns an immutable empty set.
     */
    Set<Integer> coverIntArr2Collection(int[] array) {
        if (null == array || array.length == 0) {
            return Collections.emptySet();
        }
        Set<Integer> result = new HashSet<>(array.length);
        for (int i : array) {
            result.add(i);
        }
        return result;
    }

    /**
     * Reads a reference or id property. A referenced object yields its primary key, or its "id"
     * field when the key is unset. A Long is returned as is, and any other value, including null,
     * yields 0L.
     */
    public static Long getLongPropertyFromDynamicObject(DynamicObject dynamicObject, String property) {
        Object value = dynamicObject.get(property);
        if (value instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject) value;
            return null == dyn.getPkValue() ? dyn.getLong("id") : (Long) dyn.getPkValue();
        } else if (value instanceof Long) {
            return (Long) value;
        }
        return 0L;
    }

    /**
     * Same rules as getLongPropertyFromDynamicObject, except other types are parsed from their
     * string form. For example Integer 5 gives 5L and "12" gives 12L. A non-numeric string throws
     * NumberFormatException, and only null maps to 0L.
     */
    Long getLongDataFromDynamicObject(Object data) {
        if (null == data) {
            return 0L;
        }
        if (data instanceof DynamicObject) {
            return null == ((DynamicObject) data).getPkValue() ? ((DynamicObject) data).getLong("id")
                    : (Long) ((DynamicObject) data).getPkValue();
        } else if (data instanceof Long) {
            return (Long) data;
        }
        return Long.valueOf(data.toString());
    }

    /**
     * Loads the stored relations of the orgs, then adds the indexes in place where a relation
     * exists, or queues a new record where none exists. All new records share the one newBit
     * instance. Nothing is written here; the caller persists the updates and inserts lists.
     */
    void addNewBitToOrgUseRel(String entity, int[] indexArr, List<BaseDataUseRelBit> updates, List<BaseDataUseRelBit> inserts, Collection<Long> orgIds) throws Exception {
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
        newBit.runOptimize();
        for (Long orgId : orgIds) {
            // remove is used instead of get, so an org id listed twice is queued as an insert the
            // second time.
            BaseDataUseRelBit relBit = useRelBitMap.remove(orgId);
            if (null == relBit) {
                relBit = new BaseDataUseRelBit();
                relBit.setOrgId(orgId);
                relBit.setBit(newBit);
                inserts.add(relBit);
            } else {
                RoaringBitmap bit = relBit.getBit();
                bit.add(indexArr);
                bit.runOptimize();
                updates.add(relBit);
            }
        }
    }

    /**
     * Clears the given indexes from each org's stored bitmap with andNot, for example {2,4,9}
     * minus {4} leaves {2,9}. Orgs without a stored relation are skipped, so no empty record is
     * inserted.
     */
    void deleteBitFromOrgUseRel(String entity, int[] indexArr, List<Long> orgIds, List<BaseDataUseRelBit> updates) throws Exception {
        Map<Long, BaseDataUseRelBit> deleteBitRelMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
        newBit.runOptimize();
        for (Long orgId : orgIds) {
            BaseDataUseRelBit relBit = deleteBitRelMap.remove(orgId);
            if (null != relBit) {
                RoaringBitmap bit = relBit.getBit();
                bit.andNot(newBit);
                bit.runOptimize();
                updates.add(relBit);
            }
        }
    }

    /**
     * Takes the org service's subordinates of the given org, then drops every organization flagged
     * non-control in the view. The non-control set is read for the whole view, not only for these
     * subordinates.
     */
    Set<Long> getAllCuSubordinateOrgIds(Long viewId, Long excludeOrdId) {
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(excludeOrdId), false, true);
        QFilter[] filters = {
                new QFilter("view.id", "=", viewId),
                new QFilter("isctrlunit", "=", Boolean.FALSE)
        };
        Set<Long> unCuOrgIds = new HashSet<>(16);
        try (DataSet ds = ORM.create().queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", "org.id", filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                if (orgId != null) {
                    unCuOrgIds.add(orgId);
                }
            }
        }
        Set<Long> result = new HashSet<>(orgIds);
        result.removeAll(unCuOrgIds);
        return result;
    }

    /**
     * Lists all control units in the view except the given org; passing null excludes nothing,
     * because a non-null id never equals null.
     */
    Set<Long> getAllCuOrgByViewId(Long viewId, Long excludeOrdId) {
        QFilter[] filters = {
                new QFilter("view.id", "=", viewId),
                new QFilter("isctrlunit", "=", Boolean.TRUE)
        };
        Set<Long> orgIds = new HashSet<>(16);
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", "org.id", filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                if (orgId != null && !orgId.equals(excludeOrdId)) {
                    orgIds.add(orgId);
                }
            }
        }
        return orgIds;
    }

    /**
     * Resolves the entity's control plugin. It checks the cache first, then the first matching
     * strategy-configuration row, and otherwise caches a "DATA_LOADED" marker. That marker means
     * no plugin, and later calls return null without querying. Each call that finds a class name
     * creates a new instance by reflection, and any instantiation failure is logged and returns
     * null.
     */
    IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) {
        // 1.从缓存中获取插件类名
        String baseDataCtrlPluginStr = BaseDataCtrlCache.getBaseDataCtrlPlugin(entityType);
        if (StringUtils.isNotEmpty(baseDataCtrlPluginStr)) {
            if ("DATA_LOADED".equals(baseDataCtrlPluginStr)) {
                return null;
            }
            // 缓存中获取到插件类名，实例化并返回
            try {
                return (IBaseDataCtrlPlugin) Class.forName(baseDataCtrlPluginStr).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                LOGGER.error(e.getMessage(), e);
                return null;
            }
        }
        // 2.缓存中没有就从管控策略配置中获取
        QFilter[] filters = {
                new QFilter(FIELD_BASE_DATA_ID, "=", entityType),
        };
        // Only the first returned row is read, so only one plugin class is used per entity.
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_bddefctrlstrtgy", "plugin", filters);

        // 获取到了插件类名，更新缓存后实例化并返回
        if (!CollectionUtils.isEmpty(collection) && StringUtils.isNotEmpty((collection.get(0)).getString(PLUGIN))) {
            baseDataCtrlPluginStr = (collection.get(0)).getString(PLUGIN);
            BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
            try {
                return (IBaseDataCtrlPlugin) Class.forName(baseDataCtrlPluginStr).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                LOGGER.error(e.getMessage(), e);
                return null;
            }
        }

        // 3.没有插件
        // 缓存默认标记
        BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, "DATA_LOADED");
        return null;
    }

    protected static String getBaseDataUnifiedLockKey(String entity) {
        return BaseDataCommon.getBaseDataUnifiedLockKey(entity);
    }

    /**
     * Tree-type entities always need bitmap relations written; for other entities the result
     * depends only on whether the strategy code equals "6", ignoring case.
     */
    boolean needWriteBitRel(String ctrlStrategy) {
        // 如果是树形结构基础资料，都需要写位图
        if (isTreeTypeBaseData(entity)) {
            return true;
        }
        return !"6".equalsIgnoreCase(ctrlStrategy);
    }

    /**
     * Uses a local cache, then the shared cache, then a database query under a per-entity
     * distributed lock. The check is repeated inside the lock, so only the first of several
     * concurrent callers queries the database. The result is stored in both caches as the string
     * "true" or "false".
     */
    static boolean isTreeTypeBaseData(String entity) {
        String accountId = RequestContext.get().getAccountId();
        LocalMemoryCache localCache = getLocalCache();
        // 如果本地缓存中包含则直接返回
        String key = String.format("bd_type_%s_%s", accountId, entity);
        Object value = localCache.get(key);
        if (!Objects.isNull(value)) {
            return Boolean.parseBoolean(value.toString());
        }
        // 查询全局缓存，如果有则直接返回
        String type = String.format("bd_type_%s", accountId);
        String cacheValue = (String) BD_COMMON_CACHE.get(type, entity);
        if (StringUtils.isNotBlank(cacheValue)) {
            localCache.put(key, cacheValue);
            return Boolean.parseBoolean(cacheValue);
        }
        // 没有则添加分布式锁查询数据库
        DLock lock = DLock.create(String.format("bd_type_judge_%s", entity));
        lock.lock();
        try {
            // 锁内再判断一次
            cacheValue = (String) BD_COMMON_CACHE.get(type, entity);
            if (StringUtils.isNotBlank(cacheValue)) {
                localCache.put(key, cacheValue);
                return Boolean.parseBoolean(cacheValue);
            }
            // 查询数据库，继承路径包含树形基础资料模板则返回true
            String selectSql = "select a.fnumber from t_meta_entitydesign a left join t_meta_bizapp  app on a.Fbizappid = app.fid where a.fnumber = ? and a.fistemplate = '0' and app.FDEPLOYSTATUS ='2' and a.FINHERITPATH like '%b0d31cea000006ac%';";
            // ResultSet::next maps "at least one row matched" to true and "no rows" to false.
            boolean isTreeType = DB.query(DBRoute.meta, selectSql, new Object[] { entity }, ResultSet::next);
            // 放入全局缓存、本地缓存
            BD_COMMON_CACHE.put(type, entity, Boolean.toString(isTreeType));
            localCache.put(key, Boolean.toString(isTreeType));
            return isTreeType;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Asynchronous recording requires both conditions: upgradestatus equal to "2", and solidify
     * enabled with a solidify object configured.
     */
    protected boolean asyncRecord() {
        DynamicObject config = getCtrlStrategyConfig(entity);
        boolean isNewModel = "2".equals(config.getString("upgradestatus"));
        boolean enableSolidify = config.getBoolean("enablesolidify") && null != config.get("solidifyobj");
        return isNewModel && enableSolidify;
    }

    static DynamicObject getCtrlStrategyConfig(String entity) {
        QFilter[] filters = {
                new QFilter(FIELD_BASE_DATA_ID, "=", entity),
        };
        String selectFields = "upgradestatus, checkstatus, solidifyobj, enablesolidify, solidifystatus, assignundetail";
        // Loads one strategy record through the cache, reading only the listed fields.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, filters);
    }

    /**
     * Takes the DB route key from the current entity's metadata, so messages follow the database
     * where that entity is stored.
     */
    protected void publish(BaseDataSolidifyMessageDTO messageDto) {
        IDataEntityType dt = ORM.create().newDynamicObject(this.entity).getDataEntityType();
        String routeKey = dt.getDBRouteKey();
        this.publish(messageDto, routeKey);
    }

    /**
     * An empty message list returns before anything is saved. The basedata route saves and
     * publishes inside the caller's transaction. Other routes do it in a new transaction, which is
     * rolled back on failure and surfaced as KDBizException.
     */
    void publish(BaseDataSolidifyMessageDTO messageDto, String routeKey) {
        List<BaseDataSolidifyMessage> messages = messageDto.getSolidifyMessages();
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        if (DBRoute.basedata.getRouteKey().equals(routeKey)) {
            // 基础资料库路由，直接保存并发布
            List<Long> msgIds = this.saveSolidifyMassage(messageDto, messages);
            this.publish(routeKey, msgIds);
            return;
        }
        // 其他路由，在新事务中保存并发布，失败时回滚
        try (TXHandle tx = TX.requiresNew("save_solidify_msg_tx")) {
            try {
                List<Long> msgIds = this.saveSolidifyMassage(messageDto, messages);
                this.publish(routeKey, msgIds);
            } catch (Exception ex) {
                tx.markRollback();
                LOGGER.error("保存位图固化消息失败", ex);
                String msg = ResManager.loadKDString("保存位图固化消息失败。", "AbstractBaseDataService_0", "bos-bd-business");
                throw new KDBizException(ex, new ErrorCode("", msg));
            }
        }
    }

    /**
     * Creates a partition publisher on the solidify queue, with partitions by app id, sends the
     * ids, and closes the publisher in finally even when sending fails. Any failure is rethrown as
     * KDBizException with the original message.
     */
    private void publish(String routeKey, List<Long> msgIds) {
        if (msgIds.isEmpty()) {
            return;
        }
        String appId = getAppId();
        MessagePublisher publisher = null;
        try {
            publisher = MQFactory.get().createPartitionPublisher("base",
                    "kd.base.bd.ctrl.solidify_queue", PartitionStrategy.APP_ID);
            // 随数据库事务发送消息
            publisher.publishInDbTranscation(routeKey, msgIds, appId);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            if (null != publisher) {
                publisher.close();
            }
        }
    }

    /**
     * Flattens every SolidifyMessage into one row of t_bd_solidify_msg, with the bitmap serialized
     * by Kryo. Rows are written on the basedata route in batches of 10000. For example, 25000 rows
     * run as two full batches inside the loop and one batch of 5000 after it.
     */
    private List<Long> saveSolidifyMassage(BaseDataSolidifyMessageDTO messageDto,
                                           List<BaseDataSolidifyMessage> messages) {
        String insert = "insert into t_bd_solidify_msg (fid, fbitdata, fentity, fuseorgid, foptime, fstatus, foptype, fopuserid) values (?, ?, ?, ?, ?, ?, ?, ?);";
        List<Long> msgIds = new ArrayList<>(messages.size());
        List<Object[]> params = new ArrayList<>(10000);
        for (BaseDataSolidifyMessage message : messages) {
            List<SolidifyMessage> solidifyMessagesList = message.getMessages();
            // Entries with no inner messages add neither a row nor an id.
            if (solidifyMessagesList.isEmpty()) {
                continue;
            }
            String entity = message.getEntity();
            Long useOrgId = message.getUseOrgId();
            for (SolidifyMessage msg : solidifyMessagesList) {
                Long id = msg.getId();
                // Every id is collected before its row is written, so the returned list matches
                // the rows inserted, in order.
                msgIds.add(id);
                byte[] bytes = KryoSerializerUtils.serRoaringBitmap(msg.getBit());
                params.add(new Object[]{
                        id,
                        bytes,
                        entity,
                        useOrgId,
                        messageDto.getUnifyOpTime(),
                        msg.getStatus(),
                        msg.getOpType(),
                        messageDto.getUnifyOpUerId()
                });
                if (10000 == params.size()) {
                    DB.executeBatch(DBRoute.basedata, insert, params);
                    params.clear();
                }
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, insert, params);
        }
        return msgIds;
    }

    /**
     * Uses the instance's app ids, or the inner app ids when there are none, and ignores blank
     * entries. It falls back to "bos" when nothing is left. Because the ids pass through a Set,
     * which id is returned is not tied to array order.
     */
    static String getAppId() {
        String defaultAppId = "bos";
        String[] appIds = Instance.getAppIds();
        if (null == appIds || appIds.length == 0) {
            appIds = Instance.getInnerAppIds();
        }
        if (null == appIds || appIds.length == 0) {
            return defaultAppId;
        }
        Set<String> collect = Arrays.stream(appIds).collect(Collectors.toSet());
        collect.removeIf(StringUtils::isBlank);
        if (collect.isEmpty()) {
            return defaultAppId;
        }
        return collect.iterator().next();
    }

    /**
     * Add messages carry "1" and delete messages "0". Each gets a fresh global id, which becomes
     * the table key and the id published to the queue.
     */
    protected SolidifyMessage createAddSolidifyMessage(RoaringBitmap bit) {
        SolidifyMessage message = new SolidifyMessage(DB.genGlobalLongId(), "1");
        message.setBit(bit);
        return message;
    }

    protected SolidifyMessage createDelSolidifyMessage(RoaringBitmap bit) {
        SolidifyMessage message = new SolidifyMessage(DB.genGlobalLongId(), "0");
        message.setBit(bit);
        return message;
    }

    /**
     * When asynchronous recording is off, an empty DTO is returned and the context is left as is.
     * Otherwise each org's bitmap, including the current orgs, becomes one add message.
     */
    protected BaseDataSolidifyMessageDTO createAddMessageDto(OpDataContext context, boolean asyncRecord, Long viewId) {
        BaseDataSolidifyMessageDTO dto = new BaseDataSolidifyMessageDTO(10);
        if (!asyncRecord) {
            return dto;
        }
        Map<Long, RoaringBitmap> useRelBit = context.buildUseOrgBitmap(viewId, false);
        for (Map.Entry<Long, RoaringBitmap> entry : useRelBit.entrySet()) {
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, entry.getKey());
            message.add(this.createAddSolidifyMessage(entry.getValue()));
            dto.add(message);
        }
        return dto;
    }

    /**
     * Builds delete messages with excludeCurrOrg set, so the operating orgs themselves get no
     * delete bitmap, only the orgs the data was spread to.
     */
    BaseDataSolidifyMessageDTO createDelMessageDto(OpDataContext context, Long viewId) {
        BaseDataSolidifyMessageDTO dto = new BaseDataSolidifyMessageDTO(10);
        Map<Long, RoaringBitmap> useRelBit = context.buildUseOrgBitmap(viewId, true);
        for (Map.Entry<Long, RoaringBitmap> entry : useRelBit.entrySet()) {
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, entry.getKey());
            message.add(this.createDelSolidifyMessage(entry.getValue()));
            dto.add(message);
        }
        return dto;
    }

    /**
     * Writes one log entry per organization, all with the same time and app id. Bit lists longer
     * than 150 characters of JSON are cut: a 200-character string keeps its first 150 characters
     * plus "...". A string of exactly 150 characters also gets "..." appended, since only shorter
     * ones are kept whole.
     */
    public void writOpLog(Map<Long, List<Integer>> rel, String entity, String opName, Long opOrg) {
        List<AppLogInfo> logInfos = new ArrayList<>(10);
        Date opTime = new Date();
        String appId = BizAppServiceHelp.getAppIdByFormNum(entity);
        for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
            Long orgId = entry.getKey();
            AppLogInfo appLogInfo = buildAppLogInfo(opTime, opOrg, opName, entity, appId);
            // 位图信息过长时截断
            String bitString = JSON.toJSONString(entry.getValue());
            bitString = (150 > bitString.length()) ? bitString : bitString.substring(0, 150) + "...";
            appLogInfo.setOpDescription(String.format("%s [Org:%s, Bit:%s, Entity:%s]", opName, orgId, bitString, entity));
            logInfos.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(logInfos);
    }

    /**
     * Submits one log entry with a fixed description to the shared thread pool and passes the
     * current RequestContext along. The caller returns without waiting for the log to be written.
     */
    void writUnAssignOpLogWithDataNumber(Map<Long, List<Integer>> rel, String entity, String opName, Long opOrg, String appId) {
        BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> {
            Date opTime = new Date();
            AppLogInfo appLogInfo = buildAppLogInfo(opTime, opOrg, opName, entity, appId);
            appLogInfo.setOpDescription(ResManager.loadKDString("操作完成，详情可见管控日志，具体路径：【基础服务云】-【企业建模】-【管控策略】-【管控日志】。",
                    "BaseDataAssignService_6", "bos-bd-business"));
            List<AppLogInfo> logs = new ArrayList<>(1);
            logs.add(appLogInfo);
            LogServiceHelper.addBatchLog(logs);
            return Boolean.TRUE;
        }, RequestContext.get());
    }

    /**
     * Fills user, client, account, tenant and language from the current request. A null opOrg
     * falls back to the request's org.
     */
    AppLogInfo buildAppLogInfo(Date opTime, Long opOrg, String opName, String entity, String appId) {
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
        return appLogInfo;
    }

    /**
     * Collects org-to-index lists during an operation and turns them into per-organization
     * bitmaps. It is an inner class, so it can call the outer service's org queries.
     */
    protected class OpDataContext {

        /**
         * Indexes assigned directly to each operating org; only that org receives them.
         */
        Map<Long, List<Integer>> currentOrgIndexes = new HashMap<>(0);

        /**
         * Indexes shared by an org with every control unit in the view.
         */
        Map<Long, List<Integer>> shareTypeMap = new HashMap<>(0);

        /**
         * Indexes an org shares with itself and its control-unit subordinates.
         */
        Map<Long, List<Integer>> cuShareTypeMap = new HashMap<>(0);

        public OpDataContext(){
        }

        /**
         * Always false in this base context.
         */
        boolean isEnableVersion(){
            return false;
        }

        public Map<Long, List<Integer>> getCurrentOrgIndexes() {
            return currentOrgIndexes;
        }

        public Map<Long, List<Integer>> getShareTypeMap() {
            return shareTypeMap;
        }

        public Map<Long, List<Integer>> getCuShareTypeMap() {
            return cuShareTypeMap;
        }

        private void clear() {
            this.currentOrgIndexes.clear();
            this.shareTypeMap.clear();
            this.cuShareTypeMap.clear();
        }

        /**
         * Merges the three maps into one bitmap per organization. For example, shareTypeMap
         * {A:[3,5]} with control units {A,B,C} gives A, B and C {3,5}; with excludeCurrOrg set,
         * only B and C. All maps are cleared afterwards, so a second call on the same context
         * returns an empty map unless they are filled again.
         */
        public Map<Long, RoaringBitmap> buildUseOrgBitmap(Long viewId, boolean excludeCurrOrg) {
            Map<Long, RoaringBitmap> useRelBit = new HashMap<>(16);
            // 处理共享类型
            if (!this.shareTypeMap.isEmpty()) {
                Set<Long> allCuOrgIds = getAllCuOrgByViewId(viewId, null);
                if (excludeCurrOrg) {
                    // Excluding removes every org that is a key of shareTypeMap, not only the org
                    // behind one particular index list.
                    allCuOrgIds.removeAll(this.shareTypeMap.keySet());
                }
                this.shareTypeMap.values().forEach(indexes -> allCuOrgIds.forEach(e ->
                        useRelBit.computeIfAbsent(e, k -> new RoaringBitmap()).add(covertIntegerList2IntArr(indexes))));
            }
            addCuShareBit(viewId, excludeCurrOrg, useRelBit);
            // 处理直接指定的
            if (!excludeCurrOrg) {
                for (Map.Entry<Long, List<Integer>> entry : this.currentOrgIndexes.entrySet()) {
                    Long orgId = entry.getKey();
                    List<Integer> value = entry.getValue();
                    useRelBit.computeIfAbsent(orgId, k -> new RoaringBitmap())
                            .add(covertIntegerList2IntArr(value));
                }
            }
            // Clearing happens on every call, including the exclude path, which never reads
            // currentOrgIndexes.
            clear();
            return useRelBit;
        }

        /**
         * Gives each org in cuShareTypeMap its own indexes, unless excluding, and then gives them
         * to its control-unit subordinates. When excluding, a subordinate equal to the org itself
         * is skipped, so the owner gets nothing either way.
         */
        private void addCuShareBit(Long viewId, boolean excludeCurrOrg, Map<Long, RoaringBitmap> useRelBit) {
            if (this.cuShareTypeMap.isEmpty()) {
                return;
            }
            // One subordinate query covers all keys together instead of one query per org.
            Map<Long, List<Long>> subCuOrgMapping = AbstractBaseDataService.this.getAllSubCuOrgMapping(viewId, new ArrayList<>(this.cuShareTypeMap.keySet()));
            for (Map.Entry<Long, List<Integer>> entry : this.cuShareTypeMap.entrySet()) {
                int[] indexArr = covertIntegerList2IntArr(entry.getValue());
                Long orgId = entry.getKey();
                if(!excludeCurrOrg){
                    useRelBit.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(indexArr);
                }
                List<Long> subOrgIds = subCuOrgMapping.get(orgId);
                if (CollectionUtils.isEmpty(subOrgIds)) {
                    continue;
                }
                for (Long id : subOrgIds) {
                    if(excludeCurrOrg){
                        if(orgId.equals(id)){
                            continue;
                        }
                    }
                    useRelBit.computeIfAbsent(id, k -> new RoaringBitmap()).add(indexArr);
                }
            }
        }
    }
}
