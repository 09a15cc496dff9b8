/*
 * Builds ORM filters and filtered row sets that limit an entity's base data to what given
 * organizations may use. Each organization is first mapped to its nearest control unit when the
 * control view's tree type is "16". A filter is then built from up to three parts. The first is
 * the bitmap indexes from BaseDataUseRelQueryEngine. The second is rows with ctrlstrategy "5"
 * (global share). The third is rows with ctrlstrategy "6" created by the organization or a
 * superior, and tree-type data skips this part. When the strategy config marks the entity as
 * solidified and no message row with fstatus '0' exists for that organization, a join on the
 * solidify object replaces all of this. The bill status counts only when the entity has a stored
 * status property; shared rows must then be created by the organization itself or carry status C.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.ESAdapterContext;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 组织使用范围服务
 *
 */
class BaseDataOrgUseRangService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataOrgUseRangService.class);

    BaseDataOrgUseRangService(String entity) {
        // Rejects a null or empty entity before init, so every later method can rely on
        // this.entity for metadata lookups.
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
    }

    /**
     * 获取基础资料单组织使用范围过滤条件
     *
     * @param orgId 组织ID
     * @return 过滤条件
     */
    QFilter getBaseDataFilter(Long orgId) {
        // 查找组织用户的管控单元(取自身或者上级)
        Long realOrgId = getSupCtrlUnitIfIsUnCtrlUint(orgId);
        // The filter is built for the resolved control unit, not the caller's organization. A
        // non-control organization therefore sees the data of the nearest control unit above it.
        return getSingleOrgDataUseRangFilter(realOrgId);
    }

    /**
     * 获取单组织资料过滤条件
     *
     * @param orgId 组织Id
     * @return 资料过滤条件
     */
    private QFilter getSingleOrgDataUseRangFilter(Long orgId) {
        // The strategy config feeds both solidify checks below, so it is read once and passed
        // along.
        DynamicObject config = getCtrlStrategyConfig(this.entity);

        // 是否从固化表读取
        if (isQueryFromSolidifyTable(orgId, config)) {
            // A solidified entity with no fstatus '0' message for this organization gets a plain
            // join on the solidify table, which skips bitmaps and share rules.
            return this.getFilterFromSolidifyTable(config, orgId);
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(this.entity);
        // Starts empty so that a failed bitmap lookup is logged and falls back to share-only
        // filtering instead of throwing.
        int[] indexes = new int[0];
        try {
            indexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(orgId, this.entity);
        } catch (Exception e) {
            LOGGER.error(String.format("\u83b7\u53d6\u7ec4\u7ec7\u4f4d\u56fe\u4fe1\u606f\u5931\u8d25\uff0c\u7ec4\u7ec7id\u4e3a\uff1a%s\uff0c\u53d7\u63a7\u5b9e\u4f53\u4e3a\uff1a%s", orgId, this.entity), e);
        }
        int defaultInMaxSize = 500000;
        // 根据key获取System.property,获取不到使用defaultvalue
        if (isSolidify(config) && indexes.length > Integer.getInteger("orm.opt.in.maxsize", defaultInMaxSize)) {
            LOGGER.error("\u65b0\u6a21\u578bgetSingleOrgDataUseRangFilter\u67e5\u8be2\u6570\u636e\u8fc7\u6ee4\u6761\u4ef6in\u7684\u53c2\u6570\u4e2a\u6570\u8d85\u8fc7\u4e34\u65f6\u8868\u4e0a\u9650\uff0c\u6539\u8d70\u56fa\u5316\u8868\u67e5\u8be2\u3002");
            return this.getFilterFromSolidifyTable(config, orgId);
        }

        // 是否包含全局共享的数据
        boolean hasGlobalShareData = hasGlobalShareData(dt);
        // 获取创建组织为当前组织或审核状态为C的创建组织在其上级组织的数据(不包括全局共享) (共享分配)
        // 结构类型基础资料不处理
        QFilter cuShareFilter = null;
        // Tree-type base data gets no creator-share clause, so cuShareFilter stays null.
        if (!isTreeTypeBaseData(entity)) {
            String billStatusKey = dt.getBillStatus();
            // The status is ignored when the entity has no bill-status key or that property is not
            // stored in the database. The share rules then skip the status C check.
            boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            cuShareFilter = getCuShareFilter(isIgnoreStatus, billStatusKey, Collections.singletonList(orgId));
        }

        // 如果没有全局共享的数据,且indexes为空时, 直接通过共享数据创建
        if (!hasGlobalShareData && 0 == indexes.length) {
            // With no global share data and no indexes, only the creator-share clause can match,
            // next to an in-clause over an empty array.
            return new QFilter("bitindex", "in", indexes).or(cuShareFilter);
        }

        // 如果有全局共享的数据
        if (hasGlobalShareData) {
            // 全局共享数据的过滤条件
            QFilter globalShareFilter = getGlobalShareFilter(dt, Collections.singletonList(orgId));
            // The index clause is added only when indexes exist. Otherwise the global-share and
            // creator-share clauses alone define the range.
            if (indexes.length > 0) {
                QFilter indexFilter = new QFilter("bitindex", "in", indexes);
                return indexFilter.or(globalShareFilter).or(cuShareFilter);
            } else {
                return globalShareFilter.or(cuShareFilter);
            }
        }
        // Reached only when indexes exist and the entity has no global share data.
        return new QFilter("bitindex", "in", indexes).or(cuShareFilter);
    }

    /**
     * 获取基础资料多组织使用范围过滤条件
     *
     * @param orgIds   组织ID
     * @param isRemoveDup 是否需要去重
     * @return 过滤条件
     */
    QFilter getBaseDataFilter(List<Long> orgIds, boolean isRemoveDup) {
        // 查找组织用户的管控单元
        List<Long> realOrgIds = getSupCtrlUnitIfIsUnCtrlUint(orgIds);
        // A single control unit after resolution goes through the single-org path, including its
        // solidify checks. For example, a control unit and one of its non-control children both
        // resolve to that unit, which is listed once.
        if (1 == realOrgIds.size()) {
            return getSingleOrgDataUseRangFilter(realOrgIds.get(0));
        }
        int[] indexes = new int[0];
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        try {
            // One bitmap lookup covers all resolved units. On failure the array stays empty, as in
            // the single-org path.
            indexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(realOrgIds, entity);
        } catch (Exception e) {
            LOGGER.error(String.format("\u83b7\u53d6\u7ec4\u7ec7\u4f4d\u56fe\u4fe1\u606f\u5931\u8d25\uff0c\u7ec4\u7ec7id\u4e3a\uff1a%s\uff0c\u53d7\u63a7\u5b9e\u4f53\u4e3a\uff1a%s", realOrgIds, entity), e);
        }
        boolean isHasGlobalShareData = hasGlobalShareData(dt);
        // 查找创建组织为当前组织或审核状态为C的创建组织在其上级组织的数据(不包括全局共享)
        // 结构类型基础资料不处理
        QFilter cuShareFilter = null;
        if (!isTreeTypeBaseData(entity)) {
            String billStatusKey = dt.getBillStatus();
            boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            cuShareFilter = getCuShareFilter(isIgnoreStatus, billStatusKey, realOrgIds);
        }

        // 如果没有全局共享的数据,且indexes为空时,直接通过共享数据创建
        if (!isHasGlobalShareData && 0 == indexes.length) {
            // Same early exit as the single-org path: only the creator-share clause can
            // contribute.
            return new QFilter("bitindex", "in", indexes).or(cuShareFilter);
        }

        if (isHasGlobalShareData) {
            // 全局共享数据的过滤条件
            QFilter globalShareFilter = getGlobalShareFilter(dt, realOrgIds);
            if (indexes.length > 0) {
                if (isRemoveDup) {
                    // Indexes of derived copies are replaced by the index of their master row, so
                    // the same master data does not show up once per organization.
                    indexes = removeDuplicateData(indexes);
                }

                QFilter indexFilter = new QFilter("bitindex", "in", indexes).or(cuShareFilter);
                // The index, global-share and creator-share clauses are ORed, so a row qualifies
                // through any one of them.
                return indexFilter.or(globalShareFilter).or(cuShareFilter);

            } else {
                return globalShareFilter.or(cuShareFilter);
            }

        } else {
            if (isRemoveDup) {
                // Indexes cannot be empty here, because the case with no global share and no
                // indexes returned above.
                indexes = removeDuplicateData(indexes);
            }
            return new QFilter("bitindex", "in", indexes).or(cuShareFilter);
        }
    }

    /**
     * 获取基础资料属性过滤条件
     *
     * @param orgId    组织ID
     * @param property 基础资料属性名称
     * @return 属性过滤条件
     */
    QFilter getBaseDataProFilter(Long orgId, String property) {
        try {
            // Uses orgId as given, without control-unit resolution. The bitmap indexes are
            // extended with share indexes, which may come from BD_COMMON_CACHE.
            List<Integer> bitIndexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(orgId, entity);
            bitIndexes.addAll(getShareDataIndexes(orgId));
            // For "id", the index set is turned into a primary-key in-filter by first querying the
            // keys of all matching rows.
            if ("id".equals(property)) {
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity,
                        new QFilter[]{new QFilter("bitindex", "in", bitIndexes)}, "", -1);
                return new QFilter("id", "in", new HashSet<Object>(pks));
            } else if ("createorg".equals(property)) {
                BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
                SqlBuilder builder = new SqlBuilder();
                // Reads creating organizations straight from the entity's table by its alias,
                // using the physical columns fbitindex and fcreateorgid.
                builder.append(String.format("select fcreateorgid from %s where ", dt.getAlias()));
                builder.appendIn("fbitindex", bitIndexes.toArray());
                Set<Long> orgIds = DB.query(DBRoute.of(dt.getDBRouteKey()), builder,
                        (rs) -> {
                            Set<Long> ids = new HashSet<>(16);
                            while (rs.next()) {
                                ids.add(rs.getLong("fcreateorgid"));
                            }
                            return ids;
                        });

                // The returned filter is on entryentity.createorg, not on this entity's own
                // createorg field.
                return new QFilter("entryentity.createorg", "in", orgIds);
            }

        } catch (Exception e) {
            LOGGER.error("getBaseDataProFilter\u5f02\u5e38", e);
        }

        // Returns null on any exception, and also for a property other than "id" and "createorg".
        return null;
    }


    /**
     * 获取模糊查询条件
     *
     * @param fastFilters 动态过滤条件
     * @param orgIds  组织数组
     * @return 过滤条件
     */
    QFilter getBaseDataFuzzQueryFilter(List<QFilter> fastFilters, Set<Long> orgIds) {
        // Duplicates are removed only for non-tree data queried for more than one organization.
        boolean isRemoveDup = !isTreeTypeBaseData(entity) && !CollectionUtils.isEmpty(orgIds) && orgIds.size() > 1;
        if (CollectionUtils.isEmpty(fastFilters)) {
            return BaseDataServiceHelper.getBaseDataFilter(this.entity, new ArrayList<>(orgIds), isRemoveDup);
        } else {
            // Removes nulls from the caller's list in place, so the caller also sees the pruned
            // list. A list that becomes empty falls back to the plain range filter.
            fastFilters.removeIf(Objects::isNull);
            if (CollectionUtils.isEmpty(fastFilters)) {
                return BaseDataServiceHelper.getBaseDataFilter(this.entity, new ArrayList<>(orgIds), isRemoveDup);
            }
        }

        // When queries go to full-text search and data sync allows it for this entity, candidate
        // rows are not prefetched.
        boolean isEnableEsSearch =
                ESAdapterContext.isEsQuery() && DataSyncAgent.isQueryEnable(this.entity);

        // 启用ES查询时直接使用使用范围过滤条件
        if (isEnableEsSearch) {
            // Chooses the single-org or multi-org range filter by input size. Each of them
            // resolves control units itself.
            return 1 == orgIds.size() ? getBaseDataFilter(new ArrayList<>(orgIds).get(0)) : getBaseDataFilter(new ArrayList<>(orgIds), isRemoveDup);
        }

        // 查找组织用户的管控单元
        List<Long> realOrgIds = getSupCtrlUnitIfIsUnCtrlUint(new ArrayList<>(orgIds));
        // 单个管控单元时, 尝试从固化表获取
        if (1 == realOrgIds.size()) {
            DynamicObject config = getCtrlStrategyConfig(this.entity);
            Long orgId = realOrgIds.get(0);
            // 是否从固化表读取
            if (isQueryFromSolidifyTable(orgId, config)) {
                // Same solidify shortcut as the single-org path, used only when exactly one
                // control unit remains.
                return this.getFilterFromSolidifyTable(config, orgId);
            }
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        // Status handling matches the other methods. Here it also decides whether the status field
        // is fetched with each candidate row.
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        // 重建需要查询的字段
        String selectFields = rebuildSelectFields(null, billStatusKey, isIgnoreStatus);
        // Runs the caller's quick filters to get candidate rows. The range is then computed only
        // over these rows, which keeps the index list small.
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, selectFields, fastFilters.toArray(new QFilter[0]));

        if (CollectionUtils.isEmpty(collection)) {
            // No candidate row means nothing can match, so an empty bitindex in-list is returned.
            return new QFilter("bitindex", "in", new ArrayList(0));
        }

        int maxSize = Integer.getInteger("orm.opt.in.maxsize", 500000);

        // 结果集达到in参数上限时,不进行计算,直接使用使用范围过滤条件
        if (collection.size() < maxSize) {
            // Below the in-list limit, the exact index list is computed from the candidates. At or
            // above it, for example 500000 rows under the default, the generic range filter is
            // used instead.
            return getFuzzQueryFilter(realOrgIds, isRemoveDup, billStatusKey, isIgnoreStatus, collection);
        }
        // Uses the original orgIds, since getBaseDataFilter does its own control-unit resolution.
        return 1 == orgIds.size() ? getBaseDataFilter(new ArrayList<>(orgIds).get(0)) : getBaseDataFilter(new ArrayList<>(orgIds), isRemoveDup);

    }

    /**
     * 按绑定的组织，查找组织的可用数据
     *
     * @param orgId     组织ID
     * @param filter    过滤条件
     * @param selectFields 查询字段
     * @param queryDate 查询时间
     * @param queryByDate   是否按时间查询
     * @return 结果集
     */
    DynamicObjectCollection queryBaseData(Long orgId, QFilter filter, String selectFields, Date queryDate, boolean queryByDate) {
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        // Makes sure the rows carry the columns the share and bitmap checks below read, even if
        // the caller asked for fewer.
        selectFields = rebuildSelectFields(selectFields, billStatusKey, isIgnoreStatus);
        // 查找组织用户的管控单元
        orgId = getSupCtrlUnitIfIsUnCtrlUint(orgId);
        DynamicObjectCollection collection;
        if (queryByDate) {
            collection = QueryServiceHelper.queryByDate(this.entity, selectFields, new QFilter[]{filter}, queryDate);
        } else {
            collection = QueryServiceHelper.query(this.entity, selectFields, new QFilter[]{filter});
        }
        // An empty result or a null organization returns the raw query result without any range
        // filtering.
        if (CollectionUtils.isEmpty(collection) || (null == orgId)) {
            return collection;
        }

        boolean isTreeType = isTreeTypeBaseData(entity);
        // context判断当前组织, 共享分配找上级
        Set<Long> supper = new HashSet<>(Collections.singletonList(orgId));
        if (!isTreeType) {
            supper.addAll(getSupperOrgIds(Collections.singletonList(orgId)));
        }
        // 对结果集进行筛选, 全局共享和共享分配的数据直接判断, 其余数据按位图筛选
        DynamicObjectCollection result = new DynamicObjectCollection();

        boolean isAudit;
        // 过滤掉不符合要求的数据
        Map<Integer, DynamicObject> indexDataMap = new HashMap<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            String strategy = dynamicObject.getString("ctrlstrategy");
            // Rows with strategy 5 bypass the bitmap. With the status ignored they are accepted
            // outright; otherwise only if created by this organization or approved (status C).
            boolean globalShare = "5".equals(strategy);
            isAudit = isIgnoreStatus || BillStatus.C.name().equals(dynamicObject.getString(billStatusKey));
            Long createOrgId = getLongDataFromDynamicObject(dynamicObject.get("createorg"));
            if (globalShare) {
                if (isIgnoreStatus) {
                    result.add(dynamicObject);
                    continue;
                }
                if (orgId.equals(createOrgId) || isAudit) {
                    result.add(dynamicObject);
                }
                continue;
            }

            // For non-tree data with strategy 6 and the status ignored, any creator in supper
            // qualifies. With the status counted, the organization's own rows qualify in any
            // status and a superior's only when approved.
            if (!isTreeType && "6".equals(strategy)) {
                if (isIgnoreStatus) {
                    if (supper.contains(createOrgId)) {
                        result.add(dynamicObject);
                    }
                } else {
                    boolean isCuShareData = orgId.equals(createOrgId) || (isAudit && supper.contains(createOrgId));
                    if (isCuShareData) {
                        result.add(dynamicObject);
                    }
                }
                continue;
            }
            // The remaining rows are keyed by bitindex for the bitmap check. Rows that share a
            // bitindex overwrite each other, so only the last one read is kept.
            indexDataMap.put(dynamicObject.getInt("bitindex"), dynamicObject);
        }
        // indexDataMap为空时,不需要进行位图查询
        if (indexDataMap.isEmpty()) {
            // When every row was decided by the share rules, the bitmap lookup is skipped.
            return result;
        }
        // 获取该组织下可用数据
        try {
            // Loads the bitmap of indexes this organization may use. When it is missing, only the
            // share rows collected so far are returned.
            RoaringBitmap bit = BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(Collections.singleton(orgId), this.entity).get(orgId);
            if (null == bit) {
                return result;
            }
            RoaringBitmap queryBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexDataMap.keySet()));
            queryBit.runOptimize();
            // Intersecting the candidates with the organization's bitmap keeps only assigned rows.
            // For example, candidates {3,7,9} and bitmap {1,7,9} keep rows 7 and 9.
            queryBit.and(bit);
            for (int index : queryBit.toArray()) {
                result.add(indexDataMap.get(index));
            }
        } catch (Exception e) {
            // Bitmap failures are logged, and the share rows gathered so far are still returned.
            LOGGER.error("\u67e5\u8be2\u7ec4\u7ec7\u4f4d\u56fe\u5931\u8d25\uff0c\u7ec4\u7ec7id\u4e3a\uff1a" + orgId + "\uff0c\u8d44\u6599\u5b9e\u4f53\u6807\u8bc6\u4e3a\uff1a" + this.entity, e);
        }
        return result;
    }

    /**
     * A cached-load variant of queryBaseData that returns rows keyed by primary key and has no
     * date option. Unlike queryBaseData, it returns an empty map for a null resolved organization
     * before loading anything.
     */
    Map<Object, DynamicObject> queryBaseDataFromCache(Long orgId, QFilter filter, String selectFields) {
        // 查找组织用户的管控单元
        orgId = getSupCtrlUnitIfIsUnCtrlUint(orgId);
        if (null == orgId) {
            return Collections.emptyMap();
        }
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        selectFields = rebuildSelectFields(selectFields, billStatusKey, isIgnoreStatus);
        // Rows are loaded through BusinessDataServiceHelper.loadFromCache, which returns them
        // keyed.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields, new QFilter[]{filter});

        if (CollectionUtils.isEmpty(dataMap)) {
            return dataMap;
        }

        boolean isTreeType = isTreeTypeBaseData(entity);
        // context判断当前组织, 共享分配找上级
        Set<Long> supper = new HashSet<>(Collections.singletonList(orgId));
        if (!isTreeType) {
            supper.addAll(getSupperOrgIds(Collections.singletonList(orgId)));
        }

        Map<Object, DynamicObject> result = new HashMap<>(dataMap.size());
        // 过滤掉不符合要求的数据
        boolean isAudit;
        Map<Integer, DynamicObject> indexDataMap = new HashMap<>(dataMap.size());
        for (Map.Entry<Object, DynamicObject> entry : dataMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            String strategy = dynamicObject.getString("ctrlstrategy");
            boolean globalShare = "5".equals(strategy);
            Long createOrgId = getLongDataFromDynamicObject(dynamicObject.get("createorg"));
            isAudit = isIgnoreStatus || BillStatus.C.name().equals(dynamicObject.getString(billStatusKey));
            // Uses the same share rules as queryBaseData, with map entries instead of list rows:
            // strategy 5 first, then strategy 6 for non-tree data.
            if (globalShare) {
                if (isIgnoreStatus) {
                    result.put(entry.getKey(), dynamicObject);
                    continue;
                }
                if (orgId.equals(createOrgId) || isAudit) {
                    result.put(entry.getKey(), dynamicObject);
                }
                continue;

            }

            if (!isTreeType && "6".equals(strategy)) {
                if (isIgnoreStatus) {
                    if (supper.contains(createOrgId)) {
                        result.put(entry.getKey(), dynamicObject);
                    }
                } else {
                    boolean isCuShareData = orgId.equals(createOrgId) || (isAudit && supper.contains(createOrgId));
                    if (isCuShareData) {
                        result.put(entry.getKey(), dynamicObject);
                    }
                }
                continue;

            }
            // Rows left over are decided by the bitmap. Duplicate bitindex values keep only the
            // last row.
            indexDataMap.put(dynamicObject.getInt("bitindex"), dynamicObject);
        }

        if (indexDataMap.isEmpty()) {
            return result;
        }

        try {
            RoaringBitmap bit = BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(Collections.singleton(orgId), this.entity).get(orgId);
            // A missing bitmap leaves only the share rows in the result, and no error is logged.
            if (null != bit) {
                RoaringBitmap queryBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexDataMap.keySet()));
                queryBit.runOptimize();
                queryBit.and(bit);
                for (int index : queryBit.toArray()) {
                    DynamicObject dynamicObject = indexDataMap.get(index);
                    // Rows matched by the bitmap are keyed by their own primary key value, not by
                    // the key of the loaded map.
                    result.put(dynamicObject.getPkValue(), dynamicObject);
                }
            }

        } catch (Exception e) {
            LOGGER.error("\u67e5\u8be2\u7ec4\u7ec7\u4f4d\u56fe\u5931\u8d25\uff0c\u7ec4\u7ec7id\u4e3a\uff1a" + orgId + "\uff0c\u8d44\u6599\u5b9e\u4f53\u6807\u8bc6\u4e3a\uff1a" + this.entity, e);
        }

        return result;
    }

    /**
     * 查找组织用户的管控单元
     * 判断组织是否是控制单元，如果是，直接返回，如果不是，查找最近的上级管控单元
     *
     * @param orgId 当前组织id
     * @return 最近的管控单元的id
     */
    Long getSupCtrlUnitIfIsUnCtrlUint(Long orgId) {
        // 获取使用组织的管控视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Only control views with tree type "16" are resolved. For any other view the organization
        // is returned unchanged.
        String treeType = ctrlView.getString("treetype");

        // 只处理树类型为16的管控视图
        if (!"16".equals(treeType)) {
            return orgId;
        }

        QFilter viewFilter = new QFilter("view.id", "=", ctrlView.getLong("id"));
        QFilter[] filters = {viewFilter, new QFilter("org.id", "=", orgId)};
        // Looks up the organization's node in the control view. An organization that is absent
        // from the view, or flagged as a control unit, is its own unit.
        DynamicObject viewOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "isctrlunit", filters);

        boolean existData = null != viewOrg;
        if (!existData || viewOrg.getBoolean("isctrlunit")) {
            return orgId;
        }
        String viewNumber = ctrlView.getString("number");
        // Loads the superiors that are flagged as control units, requested in descending
        // longnumber order. A deeper node of the same chain sorts before its prefix, for example
        // "01!02" before "01", so the nearest unit comes first.
        Set<Long> supOrgIdSet = new HashSet<>(OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId.longValue()));
        filters = new QFilter[]{viewFilter, new QFilter("org.id", "in", supOrgIdSet),
                new QFilter("isctrlunit", "=", Boolean.TRUE)};
        Map<Object, DynamicObject> viewOrgMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org.id",
                filters, "longnumber desc");
        for (Map.Entry<Object, DynamicObject> entry : viewOrgMap.entrySet()) {
            viewOrg = entry.getValue();
            long viewOrgId = viewOrg.getLong("org.id");
            if (0 != viewOrgId) {
                // The first entry with a non-zero org id is returned.
                return viewOrgId;
            }
        }

        // When no superior is a control unit, the organization itself is returned.
        return orgId;
    }

    // 批量查找组织用户的管控单元
    List<Long> getSupCtrlUnitIfIsUnCtrlUint(List<Long> orgIds) {
        // The output lists control units and level-1 nodes first, then organizations absent from
        // the view, then the resolved units of the other organizations. Duplicates are suppressed
        // only in that last step.
        List<Long> ctrlUnits = new ArrayList<>(orgIds.size());
        // 获取使用组织的管控视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        String treeType = ctrlView.getString("treetype");
        // 只处理树类型为16的管控视图
        if (!"16".equals(treeType)) {
            ctrlUnits.addAll(orgIds);
            return ctrlUnits;
        }

        List<String> unCuOrgLongNumber = new ArrayList<>(orgIds.size());
        QFilter viewFilter = new QFilter("view.id", "=", ctrlView.getLong("id"));
        QFilter orgFilter = new QFilter("org.id", "in", orgIds);
        QFilter[] filters = {viewFilter, orgFilter};
        String selectFields = "org.id, isctrlunit, level, longnumber";
        Map<Object, DynamicObject> viewOrgArr = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters);

        Map<String, Long> unCuOrgIdMap = new HashMap<>(orgIds.size());
        // Starts with every input organization and drops each one found in the view. Whatever is
        // left passes through unchanged.
        Set<Long> notInViewOrgIds = new HashSet<>(orgIds);
        for (DynamicObject viewOrg : viewOrgArr.values()) {
            Long tempOrgId = (Long) viewOrg.get("org.id");
            notInViewOrgIds.remove(tempOrgId);
            // Level-1 nodes count as their own unit even when not flagged, so the ancestor search
            // runs only for deeper non-control nodes.
            if (!viewOrg.getBoolean("isctrlunit") && viewOrg.getInt("level") != 1) {
                unCuOrgLongNumber.add(viewOrg.getString("longnumber"));
                unCuOrgIdMap.put(viewOrg.getString("longnumber"), tempOrgId);
            } else {
                ctrlUnits.add(tempOrgId);
            }
        }
        // 不在管控视图中的组织直接返回自身
        ctrlUnits.addAll(notInViewOrgIds);

        if (CollectionUtils.isEmpty(unCuOrgLongNumber)) {
            return ctrlUnits;
        }

        // 一次性查询所有的父组织, 进行匹配
        String sep = OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();

        // 获取所有需要查询的父级组织的长编码
        Set<String> allLongNumberSet = new HashSet<>(orgIds.size());
        // Each longnumber contributes all of its proper prefixes. If the separator were "!",
        // "01!02!03" would add "01!02" and "01", so one query loads every ancestor.
        for (String longNumber : unCuOrgLongNumber) {
            while (longNumber.contains(sep)) {
                longNumber = longNumber.substring(0, longNumber.lastIndexOf(sep));
                allLongNumberSet.add(longNumber);
            }
        }
        QFilter longNumberFilter = new QFilter("longnumber", "in", allLongNumberSet);
        filters = new QFilter[]{viewFilter, longNumberFilter};
        Map<Object, DynamicObject> allParentOrgArr = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters);

        Map<String, DynamicObject> parentOrgMap = new HashMap<>(allParentOrgArr.size());
        for (DynamicObject parentOrg : allParentOrgArr.values()) {
            parentOrgMap.put(parentOrg.getString("longnumber"), parentOrg);
        }

        for (String longNumber : unCuOrgLongNumber) {
            // 找不到上级管控单元时返回自身
            Long tempOrgId = unCuOrgIdMap.get(longNumber);
            // Walks the prefixes from the nearest ancestor upward and stops at the first one
            // flagged as a control unit. If none is flagged, the organization keeps its own id.
            while (longNumber.contains(sep)) {
                longNumber = longNumber.substring(0, longNumber.lastIndexOf(sep));
                DynamicObject parentOrg = parentOrgMap.get(longNumber);
                if (null != parentOrg && parentOrg.getBoolean("isctrlunit")) {
                    tempOrgId = (Long) parentOrg.get("org.id");
                    break;
                }
            }
            // Skips ids already present, so two organizations under the same unit produce it once.
            if (!ctrlUnits.contains(tempOrgId)) {
                ctrlUnits.add(tempOrgId);
            }
        }

        return ctrlUnits;
    }

    private QFilter getFilterFromSolidifyTable(DynamicObject config, Long orgId) {
        DynamicObject obj = config.getDynamicObject("solidifyobj");
        String objEntity = obj.getPkValue().toString();
        // Joins bitindex against the solidify object's bitindex where its useorg equals the
        // organization. The primary key of solidifyobj is used as the entity name in both clauses.
        return QFilter.join("bitindex", String.format("%s.bitindex", objEntity), QFilter.of(String.format("%s.useorg = ?", objEntity), orgId));
    }

    /**
     * 是否含有全局共享数据
     *
     * @param dt 资料实体类型
     * @return 是否含有全局共享数据
     */
    private boolean hasGlobalShareData(BillEntityType dt) {
        // 先从缓存获取
        Boolean hasGlobalShareData = BaseDataCtrlCache.hasGlobalShareData(entity);
        // A cached value avoids the table probe. Null means no answer has been stored yet for this
        // entity.
        if (null != hasGlobalShareData) {
            return hasGlobalShareData;
        }

        // Probes the table by alias for one row with strategy 5. The answer is written to
        // BaseDataCtrlCache and read from there on later calls.
        String sql = String.format("select top 1 fid from %s where FCTRLSTRATEGY = '5';", dt.getAlias());
        boolean isHasGlobalShareData = DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[0], (rs) -> rs.next());

        BaseDataCtrlCache.updateHasGlobalShareData(entity, isHasGlobalShareData);
        return isHasGlobalShareData;
    }

    private QFilter getCuShareFilter(boolean isIgnoreStatus, String billStatusKey, List<Long> orgIds) {
        // 不需要审核状态时按创建组织(含上级组织)过滤, 否则取当前组织创建或上级组织创建且已审核的数据
        List<Long> allOrgIds = getSupperOrgIds(orgIds);
        QFilter strategyFilter = new QFilter("ctrlstrategy", "=", "6");
        if (isIgnoreStatus) {
            if (allOrgIds.size() == 1) {
                // With the status ignored, the creator may be the organization or any superior.
                // For example, org 10 with superiors 2 and 1 gives createorg in (10,2,1); the
                // equality form is used only when one org has no superiors.
                return strategyFilter.and(new QFilter("createorg", "=", allOrgIds.get(0)));
            }
            return strategyFilter.and(new QFilter("createorg", "in", allOrgIds));
        } else {
            QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
            QFilter supplierFilter = statusFilter.and(new QFilter("createorg", "in", allOrgIds));
            QFilter ownerFilter = orgIds.size() == 1 ? new QFilter("createorg", "=", orgIds.get(0)) : new QFilter("createorg", "in", orgIds);
            // With the status counted, the creator must be one of the given organizations in any
            // status, or any of them or their superiors with status C. All of this is combined
            // under strategy 6.
            QFilter filter = ownerFilter.or(supplierFilter);
            return strategyFilter.and(filter);
        }
    }

    // 获取组织及其上级组织
    private List<Long> getSupperOrgIds(List<Long> orgIds) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        String viewNumber = ctrlView.getString("number");
        // Superiors come from the control view's number, so the hierarchy used matches the view
        // that control-unit resolution relies on.
        Map<Long, List<Long>> map = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgIds);
        List<Long> allOrgIds = new ArrayList<>(orgIds);
        for (Map.Entry<Long, List<Long>> entry : map.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                // Adds every superior reported for each organization. A superior shared by two
                // organizations appears twice, because the list is not de-duplicated.
                allOrgIds.addAll(entry.getValue());
            }
        }
        return allOrgIds;
    }

    /**
     * 构建全局共享数据过滤条件
     *
     * @param dt     资料实体类型
     * @param orgIds 组织ID
     * @return 过滤条件
     */
    private QFilter getGlobalShareFilter(BillEntityType dt, List<Long> orgIds) {
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();

        // 不需要审核状态时, 全局共享的数据全部可用
        if (isIgnoreStatus) {
            // With the status ignored, every strategy 5 row is usable regardless of its creator.
            return new QFilter("ctrlstrategy", "=", "5");
        }
        // 根据创建组织过滤
        QFilter ownerFilter;
        if (orgIds.size() == 1) {
            ownerFilter = new QFilter("createorg", "=", orgIds.get(0));
        } else {
            ownerFilter = new QFilter("createorg", "in", orgIds);
        }
        ownerFilter.and(new QFilter("ctrlstrategy", "=", "5"));

        // 根据审核状态为C过滤
        QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
        statusFilter.and(new QFilter("ctrlstrategy", "=", "5"));
        // Otherwise a strategy 5 row is usable when created by one of the organizations, or when
        // it is approved (status C).
        return ownerFilter.or(statusFilter);
    }

    // 按主数据id去除重复的位图索引
    private int[] removeDuplicateData(int[] indexes) {
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(this.entity);
        String baseDataTableName = dt.getAlias();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        String dbRouteKey = entityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // 判断是否有主从id
        boolean hasIdentify = false;
        SqlBuilder checkHasIdentifySql = new SqlBuilder();
        checkHasIdentifySql.append(" select top 1 fid from ").append(baseDataTableName);
        // The probe looks for any row whose fid differs from the master id column. Without such
        // rows no derived copies exist, and the indexes are returned unchanged.
        checkHasIdentifySql.append(" where fid <> ").append(masterIdFieldName);
        try (DataSet ds = DB.queryDataSet(BaseDataCommonService.class.getName(), dbRoute, checkHasIdentifySql)) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                hasIdentify = true;
            }
        }

        // 如果有主从id,使用主id对应的数据进行过滤
        if (hasIdentify) {
            List<Object> paramIndexes = Arrays.stream(indexes).boxed().collect(Collectors.toList());
            SqlBuilder removeDupSql = new SqlBuilder();
            removeDupSql.append("select ").append("a.fbitindex");
            removeDupSql.append(" from ").append(baseDataTableName).append(" a");
            removeDupSql.append(" inner join ").append(baseDataTableName).append(" b");
            // A self-join on the master id maps each input index to the bitindex of the row whose
            // fid equals its master id. For example, a derived row with index 12 whose master row
            // has index 4 yields 4.
            removeDupSql.append(" on a.").append(masterIdFieldName).append(" = b.").append(masterIdFieldName);
            removeDupSql.append(" where ").appendIn("b.fbitindex", paramIndexes);
            removeDupSql.append(" and a.fid = a.").append(masterIdFieldName);
            List<Integer> dataIds = new ArrayList<>(indexes.length);

            try (DataSet ds = DB.queryDataSet(BaseDataCommonService.class.getName(), dbRoute, removeDupSql)) {
                for (Row row : ds) {
                    Integer tempIndex = row.getInteger("fbitindex");
                    dataIds.add(tempIndex);
                }

            }

            // The result has one entry per joined input. Inputs that share a master produce its
            // index once per input, and inputs whose master row is absent drop out.
            indexes = dataIds.stream().mapToInt(Integer::valueOf).toArray();
        }

        return indexes;
    }

    // 获取共享数据的索引集合
    private List<Integer> getShareDataIndexes(Long orgId) {
        // The cache key combines the entity, the account id from RequestContext and the
        // organization. A cached non-empty list is parsed back to integers.
        String key = String.format("bd_%s_%s_%s", this.entity, RequestContext.get().getAccountId(), orgId);
        String[] cacheValue = BD_COMMON_CACHE.getList(key);
        if (null != cacheValue && 0 != cacheValue.length) {
            return Arrays.stream(cacheValue).map(Integer::valueOf).collect(Collectors.toList());
        }

        Set<Long> orgIds = new HashSet<>(Collections.singletonList(orgId));
        boolean specificType = !isTreeTypeBaseData(entity);
        if (specificType) {
            // For non-tree data, superiors join the set, so creator-share rows from the chain
            // above also count.
            orgIds.addAll(getSupperOrgIds(new ArrayList<>(Collections.singletonList(orgId))));
        }

        // 查询控制策略为5(非树类型时含6)的数据
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(this.entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        SqlBuilder builder = new SqlBuilder();
        // Non-tree data also reads strategy 6 rows, which become usable only through the creator
        // checks below.
        String strategy = specificType ? "fctrlstrategy in ('5', '6')" : "fctrlstrategy = '5'";
        if (isIgnoreStatus) {
            builder.append("select fbitindex, fcreateorgid, fctrlstrategy from ")
                    .append(dt.getAlias())
                    .append(" where ")
                    .append(strategy);
        } else {
            String statusField = dt.getProperty(billStatusKey).getAlias();
            builder.append("select fbitindex, fcreateorgid, fctrlstrategy, ")
                    .append(statusField)
                    .append(" from ")
                    .append(dt.getAlias())
                    .append(" where ").append(strategy);
        }
        List<Integer> result = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, (rs) -> {
            List<Integer> bitIndexes = new ArrayList<>(10);
            while (rs.next()) {
                int index = rs.getInt("fbitindex");
                // Rows with bitindex 0 are skipped.
                if (0 == index) {
                    continue;
                }
                String ctrlStrategy = rs.getString("fctrlstrategy");
                Long createOrgId = rs.getLong("fcreateorgid");
                if (isIgnoreStatus) {
                    // With the status ignored: strategy 5 rows always count, and strategy 6 rows
                    // count when the creator is the organization or a superior.
                    if ("5".equals(ctrlStrategy) || orgIds.contains(createOrgId)) {
                        bitIndexes.add(index);
                    }
                } else {
                    // With the status counted, the organization's own rows count in any status.
                    // Other rows need status C and either strategy 5 or a creator in the
                    // organization chain.
                    if (orgId.equals(createOrgId)) {
                        bitIndexes.add(index);
                        continue;
                    }
                    String statusField1 = dt.getProperty(billStatusKey).getAlias();
                    String status = BillStatus.C.name();
                    // 已审核的全局共享数据, 或由上级组织创建的已审核数据
                    if (StringUtils.isNotBlank(statusField1)) {
                        if (status.equals(rs.getString(statusField1)) && ("5".equals(ctrlStrategy) || orgIds.contains(createOrgId))) {
                            bitIndexes.add(index);
                        }
                    }
                }
            }
            return bitIndexes;
        });

        // Empty results are not cached, so an organization with no share data hits the database on
        // every call.
        if (!CollectionUtils.isEmpty(result)) {
            cacheValue = result.stream().map(String::valueOf).toArray(String[]::new);
            // 缓存结果, 时效300
            BD_COMMON_CACHE.addList(key, cacheValue, 300);
        }
        return result;

    }

    /**
     * Appends the required fields the caller left out. For example, "number,name" with the status
     * ignored becomes "number,name" followed by bitindex, ctrlstrategy and createorg in set order.
     * A blank selection yields those fields plus id.
     */
    private String rebuildSelectFields(String selectFields, String billStatusKey, boolean isIgnoreStatus) {
        // 过滤字段处理, 必须包含这些字段
        Set<String> fields = new HashSet<>(Arrays.asList("bitindex", "ctrlstrategy", "createorg"));
        if (!isIgnoreStatus) {
            fields.add(billStatusKey);
        }

        if (StringUtils.isBlank(selectFields)) {
            fields.add("id");
            return String.join(String.valueOf(','), fields);
        }

        // Fields count as present only when they equal a split token exactly. Tokens are not
        // trimmed.
        String[] split = selectFields.split(String.valueOf(','));
        // 去除已存在的字段
        for (String field : split) {
            fields.remove(field);
        }

        List<String> newSelectFields = new ArrayList<>(Arrays.asList(split));
        newSelectFields.addAll(fields);
        return String.join(String.valueOf(','), newSelectFields);
    }

    /**
     * True only for a solidified config that has no t_bd_solidify_msg row for this entity and
     * organization with fstatus '0'.
     */
    private boolean isQueryFromSolidifyTable(Long orgId, DynamicObject config) {
        if (!isSolidify(config)) {
            return false;
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("select top 1 fid from t_bd_solidify_msg where ")
                .append("fentity = ?", entity)
                .append("and")
                .append("fuseorgid = ?", orgId)
                .append("and fstatus = '0'");
        return !DB.query(DBRoute.basedata, builder, (rs) -> rs.next());
    }

    /**
     * Requires upgradestatus "2", enablesolidify set with a solidifyobj present, and
     * solidifystatus true. If any check fails, the bitmap-based filtering is used.
     */
    private boolean isSolidify(DynamicObject config) {
        // 如果是非完成态,走原有逻辑
        if (!"2".equals(config.getString("upgradestatus"))) {
            return false;
        }

        // 是否启用固化
        boolean enableSolidify = config.getBoolean("enablesolidify") && null != config.get("solidifyobj");
        if (!enableSolidify) {
            return false;
        }

        // 是否从固化表读取
        return config.getBoolean("solidifystatus");
    }

    /**
     * Applies queryBaseData's share rules to prefetched rows for several organizations and
     * collects indexes instead of rows. Creator matches use the whole set of resolved
     * organizations.
     */
    private QFilter getFuzzQueryFilter(List<Long> orgIds, boolean isRemoveDup, String billStatusKey, boolean isIgnoreStatus, DynamicObjectCollection collection) {
        boolean isTreeType = isTreeTypeBaseData(entity);
        // context判断当前组织, 共享分配找上级
        Set<Long> supper = new HashSet<>(orgIds);
        if (!isTreeType) {
            supper.addAll(getSupperOrgIds(orgIds));
        }
        // 全局共享和共享分配的数据单独收集, 其余数据按位图筛选
        List<Integer> globalIndexes = new ArrayList<>(10);
        List<Integer> chShareIndexes = new ArrayList<>(10);

        boolean isAudit;
        // 过滤掉不符合要求的数据
        Set<Integer> fuzzQueryBitIndexes = new HashSet<>(16);
        Set<Long> currOrgIds = new HashSet<>(orgIds);
        // The loop sorts each row into one of three groups. Strategy 5 rows go to globalIndexes,
        // strategy 6 rows on non-tree data go to chShareIndexes, and all other rows are checked
        // against the bitmap.
        for (DynamicObject dynamicObject : collection) {
            int index = dynamicObject.getInt("bitindex");
            String strategy = dynamicObject.getString("ctrlstrategy");
            isAudit = isIgnoreStatus || BillStatus.C.name().equals(dynamicObject.getString(billStatusKey));
            Long createOrgId = getLongDataFromDynamicObject(dynamicObject.get("createorg"));
            boolean globalShare = "5".equals(strategy);

            if (globalShare) {
                if (isIgnoreStatus) {
                    globalIndexes.add(index);
                    continue;
                }
                if (currOrgIds.contains(createOrgId) || isAudit) {
                    globalIndexes.add(index);
                }
                continue;
            }

            if (!isTreeType && "6".equals(strategy)) {
                if (isIgnoreStatus) {
                    if (supper.contains(createOrgId)) {
                        chShareIndexes.add(index);
                    }
                } else {
                    boolean isCuShareData = currOrgIds.contains(createOrgId) || (isAudit && supper.contains(createOrgId));
                    if (isCuShareData) {
                        chShareIndexes.add(index);
                    }
                }
                continue;

            }
            fuzzQueryBitIndexes.add(index);
        }

        // A bitmap-bound index is kept only if some organization's use bitmap contains it.
        // Creator-share indexes are added after this intersection, so they skip it.
        fuzzQueryBitIndexes.retainAll(BaseDataUseRelQueryEngine.getAllUseBitByOrgIds(orgIds, entity));
        fuzzQueryBitIndexes.addAll(chShareIndexes);

        // 去除重复数据
        if (isRemoveDup && !fuzzQueryBitIndexes.isEmpty()) {
            int[] indexes = removeDuplicateData(covertIntegerList2IntArr(fuzzQueryBitIndexes));
            fuzzQueryBitIndexes = Arrays.stream(indexes).boxed().collect(Collectors.toSet());
        }

        fuzzQueryBitIndexes.addAll(globalIndexes);
        // The index set is passed as it stands, including the case where every group was empty.
        return new QFilter("bitindex", "in", fuzzQueryBitIndexes);
    }
}
