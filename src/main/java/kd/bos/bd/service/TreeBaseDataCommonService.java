package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.AutoIndividualData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.map.ListOrderedMap;

/**
 * 树形基础资料公共服务：树的构建、完整性、可见末级，以及分配时的树形自动个性化
 */
@SdkInternal
public class TreeBaseDataCommonService extends BaseDataCommonService {

    private static final Log LOGGER = LogFactory.getLog(TreeBaseDataCommonService.class);

    private static final String SYSTEM_TYPE = "bos-bd-business";

    private static final String ID = "id";

    private static final String PARENT = "parent";

    private static final String NUMBER = "number";

    private static final String LONG_NUMBER = "longnumber";

    private static final String IS_LEAF = "isleaf";

    private static final String CTRL_STRATEGY = "ctrlstrategy";

    private static final String CREATE_ORG = "createorg";

    private static final String BIT_INDEX = "bitindex";

    public TreeBaseDataCommonService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
    }

    /**
     * 树形资料是否允许分配到非末级(管控策略的 assignundetail)；非树形资料或没有管控策略时为false
     *
     * @param entity 基础资料标识
     * @return true：允许
     */
    public static boolean isAssignUnDetail(String entity) {
        if (StringUtils.isBlank(entity) || !isTreeTypeBaseData(entity)) {
            return false;
        }
        DynamicObject config = getCtrlStrategyConfig(entity);
        return null != config && config.getBoolean("assignundetail");
    }

    /**
     * 分配时需补全的上级节点：所选节点在分配组织可见范围内的所有上级(不含所选节点)
     *
     * @param ids         所选节点
     * @param assignOrgId 分配组织
     * @return 需补全的节点id
     */
    public List<Long> getIntegrityNodeIds(Set<Long> ids, Long assignOrgId) {
        return getSupNodeIds(ids, assignOrgId, false);
    }

    /**
     * 分配时需补全的上级节点(只能分配明细时)：所选明细节点在分配组织可见范围内的所有上级(不含所选节点)
     *
     * @param ids         所选节点
     * @param assignOrgId 分配组织
     * @return 需补全的节点id
     */
    public List<Long> getIntegrityTreeNodeIds(Set<Long> ids, Long assignOrgId) {
        return getSupNodeIds(ids, assignOrgId, true);
    }

    private List<Long> getSupNodeIds(Set<Long> ids, Long orgId, boolean onlyLeaf) {
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>(0);
        }
        String dlm = getLongNumberDLM(entity);
        String selectFields = String.join(",", ID, LONG_NUMBER, IS_LEAF);
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, selectFields,
                new QFilter[]{new QFilter(ID, "in", ids)});
        Set<String> supLongNumbers = new LinkedHashSet<>(16);
        for (DynamicObject data : collection) {
            if (!onlyLeaf || data.getBoolean(IS_LEAF)) {
                collectSupLongNumbers(data.getString(LONG_NUMBER), dlm, supLongNumbers);
            }
        }
        if (supLongNumbers.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter[] filters = toFilters(new QFilter(LONG_NUMBER, "in", supLongNumbers), getVisibleFilter(orgId));
        Set<Long> result = new LinkedHashSet<>(supLongNumbers.size());
        for (DynamicObject data : QueryServiceHelper.query(entity, ID, filters)) {
            Long id = data.getLong(ID);
            if (!ids.contains(id)) {
                result.add(id);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * 由长编码构建完整的节点树(只能分配明细时的分配校验)：
     * 长编码对应的组织可见节点，加上所选明细节点，按长编码的上下级组成树
     *
     * @param longNumbers  所选明细节点及其上级的长编码
     * @param leafNodeIds  所选明细节点
     * @param currentOrgId 分配组织
     * @return 根节点，节点id为资料id，类型为控制策略
     */
    public List<TreeNode> getIntegrityNodes(List<String> longNumbers, Set<Long> leafNodeIds, Long currentOrgId) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>(16);
        if (!CollectionUtils.isEmpty(longNumbers)) {
            rows.putAll(queryTreeRows(new QFilter(LONG_NUMBER, "in", new LinkedHashSet<>(longNumbers)),
                    getVisibleFilter(currentOrgId)));
        }
        addMissingRows(rows, leafNodeIds);
        return buildTreeNodes(new ArrayList<>(rows.keySet()), rows, true);
    }

    /**
     * 由长编码构建完整的节点树(允许分配到非末级时的分配校验)：
     * 长编码对应的组织可见节点，加上所选节点及其组织可见的所有下级，按长编码的上下级组成树
     *
     * @param dataIds      所选节点
     * @param longNumbers  所选节点及其上级的长编码
     * @param currentOrgId 分配组织
     * @return 根节点，节点id为资料id，类型为控制策略
     */
    public List<TreeNode> getIntegrityRootNodes(Set<Long> dataIds, List<String> longNumbers, Long currentOrgId) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>(16);
        if (!CollectionUtils.isEmpty(longNumbers)) {
            rows.putAll(queryTreeRows(new QFilter(LONG_NUMBER, "in", new LinkedHashSet<>(longNumbers)),
                    getVisibleFilter(currentOrgId)));
        }
        addMissingRows(rows, dataIds);
        if (!CollectionUtils.isEmpty(dataIds)) {
            Set<Long> childIds = collectChildIds(dataIds);
            childIds.removeAll(rows.keySet());
            if (!childIds.isEmpty()) {
                rows.putAll(queryTreeRows(new QFilter(ID, "in", childIds), getVisibleFilter(currentOrgId)));
            }
        }
        return buildTreeNodes(new ArrayList<>(rows.keySet()), rows, true);
    }

    /**
     * 所选数据中，在组织可见范围内存在下级的数据(即不是组织可见范围的末级)
     *
     * @param useOrgId    组织
     * @param dataIds     所选数据
     * @param numberField 编码字段
     * @return 数据(包含id和编码字段)
     */
    public Collection<DynamicObject> getUnLastVisibleNodeByIds(Long useOrgId, Set<Long> dataIds, String numberField) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return new ArrayList<>(0);
        }
        QFilter[] filters = toFilters(new QFilter(PARENT, "in", dataIds), getVisibleFilter(useOrgId));
        Set<Long> parentIds = new HashSet<>(16);
        for (DynamicObject child : QueryServiceHelper.query(entity, ID + "," + PARENT, filters)) {
            parentIds.add(child.getLong(PARENT));
        }
        parentIds.retainAll(dataIds);
        if (parentIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        String field = StringUtils.isBlank(numberField) ? this.numberField : numberField;
        String selectFields = ID.equals(field) ? ID : ID + "," + field;
        return QueryServiceHelper.query(entity, selectFields, new QFilter[]{new QFilter(ID, "in", parentIds)});
    }

    /**
     * 获取所选节点的所有下级节点(按上级逐层查找)
     *
     * @param parentIds    所选节点
     * @param filter       附加过滤条件，可为空
     * @param selectFields 查询字段，总会包含id和number
     * @param includeSelf  是否包含所选节点
     * @return 节点数据
     */
    public List<DynamicObject> getChildNodesByParentIds(List<Long> parentIds, QFilter filter, List<String> selectFields,
                                                        boolean includeSelf) {
        if (CollectionUtils.isEmpty(parentIds)) {
            return new ArrayList<>(0);
        }
        Set<Long> ids = new LinkedHashSet<>(16);
        if (includeSelf) {
            ids.addAll(parentIds);
        }
        ids.addAll(collectChildIds(parentIds));
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(ID, NUMBER));
        if (null != selectFields) {
            for (String field : selectFields) {
                if (StringUtils.isNotBlank(field)) {
                    fields.add(field.trim());
                }
            }
        }
        DynamicObject[] nodes = BusinessDataServiceHelper.load(entity, String.join(",", fields),
                toFilters(new QFilter(ID, "in", ids), filter));
        return null == nodes ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(nodes));
    }

    /**
     * 由所给数据构建树：上级在数据中的为其下级节点，否则为根节点；每个数据恰好出现一次
     *
     * @param dataIds 数据id
     * @return 根节点
     */
    public List<TreeNode> buildTreeNodesById(List<Long> dataIds) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return new ArrayList<>(0);
        }
        List<Long> ids = new ArrayList<>(new LinkedHashSet<>(dataIds));
        ids.remove(null);
        Map<Long, DynamicObject> rows = queryTreeRows(new QFilter(ID, "in", ids));
        return buildTreeNodes(ids, rows, false);
    }

    /**
     * 判断树形资料能否被组织分配
     *
     * @param ids      数据id
     * @param useOrgId 分配组织
     * @param needAll  是否要求上级资料一起分配
     * @return 不能分配的数据 -> 原因
     */
    public Map<Long, String> checkTreeDataAssign(List<Long> ids, Long useOrgId, boolean needAll) {
        Map<Long, String> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(ids)) {
            return result;
        }
        Set<Long> idSet = new HashSet<>(ids);
        String selectFields = String.join(",", ID, PARENT, numberField, IS_LEAF);
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, selectFields,
                new QFilter[]{new QFilter(ID, "in", idSet)});
        Set<Long> visibleIds = new HashSet<>(idSet.size());
        if (null == useOrgId) {
            visibleIds.addAll(idSet);
        } else {
            QFilter[] filters = toFilters(new QFilter(ID, "in", idSet), getVisibleFilter(useOrgId));
            QueryServiceHelper.query(entity, ID, filters).forEach(data -> visibleIds.add(data.getLong(ID)));
        }
        Set<Long> selectedParentIds = new HashSet<>(collection.size());
        collection.forEach(data -> selectedParentIds.add(data.getLong(PARENT)));
        boolean isAssignUnDetail = isAssignUnDetail(entity);
        for (DynamicObject data : collection) {
            Long id = data.getLong(ID);
            String number = data.getString(numberField);
            long parentId = data.getLong(PARENT);
            if (!visibleIds.contains(id)) {
                result.put(id, String.format(ResManager.loadKDString("%1$s：不在组织的可用范围内，不能分配。",
                        "TreeBaseDataCommonService_0", SYSTEM_TYPE), number));
            } else if (needAll && 0L != parentId && !idSet.contains(parentId)) {
                result.put(id, String.format(ResManager.loadKDString("%1$s：上级资料没有一起分配，不能分配。",
                        "TreeBaseDataCommonService_1", SYSTEM_TYPE), number));
            } else if (!isAssignUnDetail && !data.getBoolean(IS_LEAF) && !selectedParentIds.contains(id)) {
                result.put(id, String.format(ResManager.loadKDString("%1$s：分配时必须包含明细资料才能分配。",
                        "TreeBaseDataCommonService_2", SYSTEM_TYPE), number));
            }
        }
        return result;
    }

    /**
     * 获取组织可见的资料及其上级的层级结构
     *
     * @param collection 资料
     * @param useOrgId   组织
     * @return 资料id -> 长编码
     */
    public Map<Long, String> getAllTreeNode(Collection<DynamicObject> collection, Long useOrgId) {
        Map<Long, String> result = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }
        Set<Long> ids = new HashSet<>(collection.size());
        collection.forEach(data -> ids.add(getLongDataFromDynamicObject(data)));
        String selectFields = ID + "," + LONG_NUMBER;
        QFilter visibleFilter = getVisibleFilter(useOrgId);
        String dlm = getLongNumberDLM(entity);
        Set<String> supLongNumbers = new LinkedHashSet<>(16);
        for (DynamicObject data : QueryServiceHelper.query(entity, selectFields,
                toFilters(new QFilter(ID, "in", ids), visibleFilter))) {
            String longNumber = data.getString(LONG_NUMBER);
            result.put(data.getLong(ID), longNumber);
            collectSupLongNumbers(longNumber, dlm, supLongNumbers);
        }
        supLongNumbers.removeAll(result.values());
        if (!supLongNumbers.isEmpty()) {
            for (DynamicObject data : QueryServiceHelper.query(entity, selectFields,
                    toFilters(new QFilter(LONG_NUMBER, "in", supLongNumbers), visibleFilter))) {
                result.putIfAbsent(data.getLong(ID), data.getString(LONG_NUMBER));
            }
        }
        return result;
    }

    /**
     * 新模型逐级分配时的树形自动个性化：
     * 组织已个性化某上级节点时，其后未个性化的下级节点(personalized 为 false)也在该组织个性化，
     * 个性化数据挂在组织的上级个性化数据下；原来挂在这些节点下的组织个性化数据改挂到新的个性化数据下。
     * 有变化的节点回填个性化信息并标记 updateHierarchy。
     *
     * @param autoIndividualData 主数据id -> 个性化信息，按上级到下级排列
     * @param orgId              组织
     * @return 是否有数据变化
     */
    public boolean autoIndividualOnGraduallyStrategy(ListOrderedMap<Long, AutoIndividualData> autoIndividualData,
                                                     Long orgId) {
        if (null == orgId || CollectionUtils.isEmpty(autoIndividualData)) {
            return false;
        }
        List<Long> originalIds = new ArrayList<>(autoIndividualData.size());
        for (AutoIndividualData value : autoIndividualData.values()) {
            if (!value.isPersonalized() && null != value.getOriginalId()) {
                originalIds.add(value.getOriginalId());
            }
        }
        if (originalIds.isEmpty()) {
            return false;
        }
        IndividualizeResult result = individualizeOnNewModel(orgId, originalIds);
        for (DynamicObject[] data : result.individualizeData) {
            AutoIndividualData value = autoIndividualData.get(getLongPropertyFromDynamicObject(data[1], masterIdPropName));
            if (null != value) {
                fillAutoIndividualData(value, data[1], getLongDataFromDynamicObject(data[0]), data[0].getInt(BIT_INDEX));
            }
        }
        for (DynamicObject moved : result.movedData) {
            AutoIndividualData value = autoIndividualData.get(getLongPropertyFromDynamicObject(moved, masterIdPropName));
            if (null != value && value.isPersonalized()) {
                fillAutoIndividualData(value, moved, getLongPropertyFromDynamicObject(moved, "sourcedata"),
                        moved.getInt("srcindex"));
            }
        }
        return !result.individualizeData.isEmpty() || !result.movedData.isEmpty();
    }

    private void fillAutoIndividualData(AutoIndividualData value, DynamicObject data, Long srcId, Integer srcIndex) {
        value.setIndividualId(getLongDataFromDynamicObject(data));
        value.setBitIndex(data.getInt(BIT_INDEX));
        value.setSrcId(srcId);
        value.setSrcIndex(srcIndex);
        Long parentId = getLongPropertyFromDynamicObject(data, PARENT);
        value.setParentId(0L == parentId ? null : parentId);
        value.setNumber(data.getString(numberField));
        value.setGraduallyStrategy("1".equals(data.getString(CTRL_STRATEGY)));
        value.setLeaf(isPropertyExists(data, IS_LEAF) && data.getBoolean(IS_LEAF));
        value.setData(data);
        value.setUpdateHierarchy(true);
    }

    /**
     * 原模型逐级分配时的树形自动个性化：
     * 组织已个性化某所选节点时，其在所选数据中的下级(未个性化的)也在该组织个性化，
     * 写入使用范围表、使用登记表和例外表；个性化的原数据记入不能分配的数据。
     *
     * @param dataIds         所选数据
     * @param personalizedMap 组织 -> 已在该组织个性化的所选数据
     * @param unableAssignMap 组织 -> 不能分配的数据(跳过，并加入本次个性化的原数据)
     * @param id2MstIdMap     数据 -> 主数据
     */
    public void autoIndividualOnGraduallyStrategy(List<Long> dataIds, Map<Long, Set<Long>> personalizedMap,
                                                  Map<Long, Set<Long>> unableAssignMap, Map<Long, Long> id2MstIdMap) {
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(personalizedMap)) {
            return;
        }
        List<TreeData> nodes = getOrderedTreeData(dataIds, id2MstIdMap);
        boolean isNewModel = isNewModel(entity);
        for (Map.Entry<Long, Set<Long>> entry : personalizedMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> unableIds = null == unableAssignMap ? null : unableAssignMap.get(orgId);
            List<Long> individualizeIds = getAutoIndividualizeIds(nodes, entry.getValue(), unableIds);
            if (individualizeIds.isEmpty()) {
                continue;
            }
            IndividualizeResult result = isNewModel ? individualizeOnNewModel(orgId, individualizeIds)
                    : individualizeOnOriginalModel(orgId, individualizeIds);
            if (null != unableAssignMap) {
                Set<Long> unable = unableAssignMap.computeIfAbsent(orgId, k -> new HashSet<>(16));
                result.individualizeData.forEach(data -> unable.add(getLongDataFromDynamicObject(data[0])));
            }
        }
    }

    /**
     * 自由分配时的树形自动个性化：
     * 组织已个性化某所选节点时，其在所选数据中的下级(未个性化、校验通过的)也在该组织个性化。
     *
     * @param dataIds         所选数据
     * @param personalizedMap 组织 -> 已在该组织个性化的数据(来源数据或主数据)
     * @param notPassedMap    组织 -> 校验未通过的数据(跳过)
     * @return 组织 -> 不再分配的原数据位图索引(新模型)
     */
    public Map<Long, List<Integer>> autoIndividualOnFreeStrategy(List<Long> dataIds, Map<Long, Set<Long>> personalizedMap,
                                                                 Map<Long, Set<Long>> notPassedMap) {
        Map<Long, List<Integer>> excludeIndexes = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(personalizedMap)) {
            return excludeIndexes;
        }
        List<TreeData> nodes = getOrderedTreeData(dataIds, null);
        boolean isNewModel = isNewModel(entity);
        for (Map.Entry<Long, Set<Long>> entry : personalizedMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> notPassedIds = null == notPassedMap ? null : notPassedMap.get(orgId);
            List<Long> individualizeIds = getAutoIndividualizeIds(nodes, entry.getValue(), notPassedIds);
            if (individualizeIds.isEmpty()) {
                continue;
            }
            if (isNewModel) {
                IndividualizeResult result = individualizeOnNewModel(orgId, individualizeIds);
                List<Integer> indexes = excludeIndexes.computeIfAbsent(orgId, k -> new ArrayList<>(10));
                result.individualizeData.forEach(data -> indexes.add(data[0].getInt(BIT_INDEX)));
            } else {
                individualizeOnOriginalModel(orgId, individualizeIds);
            }
        }
        return excludeIndexes;
    }

    /**
     * 需要自动个性化的数据：上级已个性化(或将个性化)、自身未个性化且不在跳过数据中，上级在前
     */
    private List<Long> getAutoIndividualizeIds(List<TreeData> nodes, Set<Long> personalizedIds, Set<Long> skipIds) {
        List<Long> result = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(personalizedIds)) {
            return result;
        }
        Set<Long> individualNodeIds = new HashSet<>(16);
        for (TreeData node : nodes) {
            if (personalizedIds.contains(node.id) || personalizedIds.contains(node.masterId)) {
                individualNodeIds.add(node.id);
                continue;
            }
            if (null != skipIds && skipIds.contains(node.id)) {
                continue;
            }
            if (null != node.parentId && individualNodeIds.contains(node.parentId)) {
                individualNodeIds.add(node.id);
                result.add(node.id);
            }
        }
        return result;
    }

    /**
     * 所选数据的上下级信息，上级在前
     */
    private List<TreeData> getOrderedTreeData(List<Long> dataIds, Map<Long, Long> id2MstIdMap) {
        String selectFields = String.join(",", ID, PARENT, masterIdPropName);
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, selectFields,
                new QFilter[]{new QFilter(ID, "in", new HashSet<>(dataIds))});
        Map<Long, TreeData> nodeMap = new LinkedHashMap<>(collection.size());
        Map<Long, Long> child2Parent = new HashMap<>(collection.size());
        for (DynamicObject data : collection) {
            Long id = data.getLong(ID);
            long parentId = data.getLong(PARENT);
            Long masterId = null == id2MstIdMap ? null : id2MstIdMap.get(id);
            if (null == masterId) {
                masterId = data.getLong(masterIdPropName);
            }
            nodeMap.put(id, new TreeData(id, 0L == parentId ? null : parentId, masterId));
            if (0L != parentId) {
                child2Parent.put(id, parentId);
            }
        }
        List<TreeData> result = new ArrayList<>(nodeMap.size());
        for (List<Long> level : BaseDataCustomService.splitByLevel(nodeMap.keySet(), child2Parent)) {
            level.forEach(id -> result.add(nodeMap.get(id)));
        }
        return result;
    }

    /**
     * 新模型：在组织中个性化数据，更新组织位图，并把组织中挂在原数据下的个性化数据改挂到新个性化数据下
     */
    private IndividualizeResult individualizeOnNewModel(Long orgId, List<Long> originalIds) {
        BaseDataCustomService customService = new BaseDataCustomService(entity);
        IBaseDataCtrlPlugin plugin = getBaseDataCtrlPlugin(entity);
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<DynamicObject[]> individualizeData = customService.saveIndividualizeData(orgId, originalIds, plugin);
                customService.updateUseRelOnIndividualize(orgId, individualizeData);
                List<DynamicObject> movedData = moveOrgCustomData(orgId, individualizeData);
                return new IndividualizeResult(individualizeData, movedData);
            } catch (Exception e) {
                tx.markRollback();
                throw individualizeException(orgId, e);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 原模型：在组织中个性化数据，写使用范围表、使用登记表和例外表，并调整组织个性化数据的上级
     */
    private IndividualizeResult individualizeOnOriginalModel(Long orgId, List<Long> originalIds) {
        BaseDataCustomService customService = new BaseDataCustomService(entity);
        IBaseDataCtrlPlugin plugin = getBaseDataCtrlPlugin(entity);
        try (TXHandle tx = TX.required()) {
            try {
                List<DynamicObject[]> individualizeData = customService.saveIndividualizeData(orgId, originalIds, plugin);
                updateUseRelOnOriginalModel(orgId, individualizeData);
                List<DynamicObject> movedData = moveOrgCustomData(orgId, individualizeData);
                return new IndividualizeResult(individualizeData, movedData);
            } catch (Exception e) {
                tx.markRollback();
                throw individualizeException(orgId, e);
            }
        }
    }

    private KDBizException individualizeException(Long orgId, Exception e) {
        LOGGER.error(String.format("树形资料自动个性化失败，实体为：%s，组织为：%s", entity, orgId), e);
        String msg = ResManager.loadKDString("树形资料自动个性化失败，请联系管理员。", "TreeBaseDataCommonService_3", SYSTEM_TYPE);
        return new KDBizException(e, new ErrorCode("", msg));
    }

    /**
     * 原模型个性化的使用关系：使用范围表以个性化数据替换原数据，登记个性化数据的使用，例外表记录原数据与个性化数据
     */
    private void updateUseRelOnOriginalModel(Long orgId, List<DynamicObject[]> individualizeData) {
        if (individualizeData.isEmpty()) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        String tableName = dt.getAlias();
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        List<Object> originalIds = new ArrayList<>(individualizeData.size());
        List<Object[]> useRangeParams = new ArrayList<>(individualizeData.size());
        List<Object[]> useRegParams = new ArrayList<>(individualizeData.size());
        List<Object[]> excParams = new ArrayList<>(individualizeData.size());
        for (DynamicObject[] data : individualizeData) {
            Long originalId = getLongDataFromDynamicObject(data[0]);
            Long createOrgId = getLongPropertyFromDynamicObject(data[0], CREATE_ORG);
            Long newId = getLongDataFromDynamicObject(data[1]);
            originalIds.add(originalId);
            useRangeParams.add(new Object[]{orgId, newId});
            useRegParams.add(new Object[]{orgId, newId, orgId, orgId, data[1].getString(CTRL_STRATEGY), "0", 0L});
            excParams.add(new Object[]{orgId, originalId, createOrgId, newId});
        }
        // 使用范围表：去掉原数据，加入个性化数据
        SqlBuilder deleteUseRange = new SqlBuilder();
        deleteUseRange.append("delete from " + tableName + "_U where fuseorgid = ? and ", new Object[]{orgId})
                .appendIn("fdataid", originalIds.toArray());
        DB.execute(route, deleteUseRange);
        DB.executeBatch(route, "insert into " + tableName + "_U (FUseOrgID, FDataID) values (?, ?)", useRangeParams);
        // 使用登记表
        DB.executeBatch(route, "insert into " + tableName + "UseReg (FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, "
                + "FCtrlStrategy, FIsAssign, FAssignOrgID) values (?, ?, ?, ?, ?, ?, ?)", useRegParams);
        // 例外表
        SqlBuilder deleteExc = new SqlBuilder();
        deleteExc.append("delete from " + tableName + "Exc where fuseorgid = ? and ", new Object[]{orgId})
                .appendIn("fdataid", originalIds.toArray());
        DB.execute(route, deleteExc);
        DB.executeBatch(route, "insert into " + tableName + "Exc (FUseOrgID, FDataID, FCreateOrgID, FNewDataID) "
                + "values (?, ?, ?, ?)", excParams);
    }

    /**
     * 组织中挂在已个性化主数据的其他数据下的个性化数据，改挂到该组织新的个性化数据下
     *
     * @return 改了上级的个性化数据
     */
    private List<DynamicObject> moveOrgCustomData(Long orgId, List<DynamicObject[]> individualizeData) {
        if (individualizeData.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<Long, Long> newDataByMaster = new HashMap<>(individualizeData.size());
        for (DynamicObject[] data : individualizeData) {
            newDataByMaster.put(getLongPropertyFromDynamicObject(data[1], masterIdPropName),
                    getLongDataFromDynamicObject(data[1]));
        }
        Map<Long, Long> id2MasterMap = new HashMap<>(16);
        QFilter[] masterFilters = {new QFilter(masterIdPropName, "in", newDataByMaster.keySet())};
        for (DynamicObject data : QueryServiceHelper.query(entity, ID + "," + masterIdPropName, masterFilters)) {
            id2MasterMap.put(data.getLong(ID), data.getLong(masterIdPropName));
        }
        QFilter[] filters = {
                new QFilter(CREATE_ORG, "=", orgId),
                new QFilter(PARENT, "in", id2MasterMap.keySet()),
                QFilter.sqlExpress(ID, "!=", masterIdFieldName)
        };
        Map<Long, Long> moveMap = new HashMap<>(16);
        for (DynamicObject data : QueryServiceHelper.query(entity, ID + "," + PARENT, filters)) {
            Long id = data.getLong(ID);
            Long parentId = data.getLong(PARENT);
            Long newParentId = newDataByMaster.get(id2MasterMap.get(parentId));
            if (null != newParentId && !newParentId.equals(parentId) && !newParentId.equals(id)) {
                moveMap.put(id, newParentId);
            }
        }
        if (moveMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject[] movedData = BusinessDataServiceHelper.load(moveMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(entity));
        for (DynamicObject data : movedData) {
            data.set(PARENT, moveMap.get(getLongDataFromDynamicObject(data)));
        }
        SaveServiceHelper.save(movedData);
        LOGGER.info(String.format("树形资料自动个性化，组织%s的个性化数据改挂上级：%s", orgId, moveMap));
        return Arrays.asList(movedData);
    }

    /**
     * 组织可见范围的过滤条件，组织为空时不限制
     */
    private QFilter getVisibleFilter(Long orgId) {
        return null == orgId ? null : BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }

    private static QFilter[] toFilters(QFilter... filters) {
        List<QFilter> result = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            if (null != filter) {
                result.add(filter);
            }
        }
        return result.toArray(new QFilter[0]);
    }

    /**
     * 长编码的所有上级长编码(不含自身)，如 01.02.03 -> 01.02, 01
     */
    private static void collectSupLongNumbers(String longNumber, String dlm, Collection<String> result) {
        if (StringUtils.isBlank(longNumber) || StringUtils.isEmpty(dlm)) {
            return;
        }
        int index = longNumber.lastIndexOf(dlm);
        while (index > 0) {
            longNumber = longNumber.substring(0, index);
            result.add(longNumber);
            index = longNumber.lastIndexOf(dlm);
        }
    }

    /**
     * 所选节点的所有下级(不含所选节点)，按上级逐层查找
     */
    private Set<Long> collectChildIds(Collection<Long> parentIds) {
        Set<Long> result = new LinkedHashSet<>(16);
        Set<Long> visited = new HashSet<>(parentIds);
        Collection<Long> current = new ArrayList<>(visited);
        while (!current.isEmpty()) {
            DynamicObjectCollection children = QueryServiceHelper.query(entity, ID,
                    new QFilter[]{new QFilter(PARENT, "in", current)});
            List<Long> next = new ArrayList<>(children.size());
            for (DynamicObject child : children) {
                Long id = child.getLong(ID);
                if (visited.add(id)) {
                    result.add(id);
                    next.add(id);
                }
            }
            current = next;
        }
        return result;
    }

    private Map<Long, DynamicObject> queryTreeRows(QFilter... filters) {
        String selectFields = String.join(",", ID, PARENT, LONG_NUMBER, CTRL_STRATEGY, numberField);
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, selectFields, toFilters(filters));
        Map<Long, DynamicObject> rows = new LinkedHashMap<>(collection.size());
        for (DynamicObject data : collection) {
            rows.putIfAbsent(data.getLong(ID), data);
        }
        return rows;
    }

    private void addMissingRows(Map<Long, DynamicObject> rows, Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        Set<Long> missingIds = new HashSet<>(ids);
        missingIds.removeAll(rows.keySet());
        missingIds.remove(null);
        if (!missingIds.isEmpty()) {
            rows.putAll(queryTreeRows(new QFilter(ID, "in", missingIds)));
        }
    }

    /**
     * 构建树：节点按长编码(linkByLongNumber)或上级id挂到数据中的上级下，没有上级的为根节点；
     * 每个id恰好出现一次，没有数据的id为根节点
     */
    private List<TreeNode> buildTreeNodes(List<Long> ids, Map<Long, DynamicObject> rows, boolean linkByLongNumber) {
        String dlm = linkByLongNumber ? getLongNumberDLM(entity) : null;
        Map<String, Long> longNumberMap = new HashMap<>(rows.size());
        if (linkByLongNumber) {
            rows.forEach((id, row) -> {
                String longNumber = row.getString(LONG_NUMBER);
                if (StringUtils.isNotBlank(longNumber)) {
                    longNumberMap.putIfAbsent(longNumber, id);
                }
            });
        }
        Set<Long> idSet = new HashSet<>(ids);
        Map<Long, Long> child2Parent = new HashMap<>(ids.size());
        for (Long id : ids) {
            DynamicObject row = rows.get(id);
            if (null == row) {
                continue;
            }
            Long parentId = null;
            String longNumber = row.getString(LONG_NUMBER);
            if (linkByLongNumber && StringUtils.isNotBlank(longNumber) && StringUtils.isNotEmpty(dlm)) {
                int index = longNumber.lastIndexOf(dlm);
                if (index > 0) {
                    parentId = longNumberMap.get(longNumber.substring(0, index));
                }
            }
            if (null == parentId) {
                long pid = row.getLong(PARENT);
                parentId = 0L == pid ? null : pid;
            }
            if (null != parentId && idSet.contains(parentId) && !isAncestor(id, parentId, child2Parent)) {
                child2Parent.put(id, parentId);
            }
        }
        Map<Long, TreeNode> nodeMap = new LinkedHashMap<>(ids.size());
        for (Long id : ids) {
            DynamicObject row = rows.get(id);
            Long parentId = child2Parent.get(id);
            TreeNode node = new TreeNode(null == parentId ? "" : String.valueOf(parentId), String.valueOf(id),
                    null == row ? "" : row.getString(numberField));
            node.setType(null == row ? "" : row.getString(CTRL_STRATEGY));
            nodeMap.put(id, node);
        }
        List<TreeNode> roots = new ArrayList<>(16);
        nodeMap.forEach((id, node) -> {
            Long parentId = child2Parent.get(id);
            if (null == parentId) {
                roots.add(node);
            } else {
                nodeMap.get(parentId).addChild(node);
            }
        });
        return roots;
    }

    /**
     * id 是否为 parentId 的上级(含自身)，用于避免成环
     */
    private static boolean isAncestor(Long id, Long parentId, Map<Long, Long> child2Parent) {
        Set<Long> path = new HashSet<>(8);
        Long current = parentId;
        while (null != current && path.add(current)) {
            if (current.equals(id)) {
                return true;
            }
            current = child2Parent.get(current);
        }
        return false;
    }

    private static class TreeData {

        private final Long id;

        private final Long parentId;

        private final Long masterId;

        private TreeData(Long id, Long parentId, Long masterId) {
            this.id = id;
            this.parentId = parentId;
            this.masterId = masterId;
        }
    }

    private static class IndividualizeResult {

        private final List<DynamicObject[]> individualizeData;

        private final List<DynamicObject> movedData;

        private IndividualizeResult(List<DynamicObject[]> individualizeData, List<DynamicObject> movedData) {
            this.individualizeData = individualizeData;
            this.movedData = movedData;
        }
    }
}
