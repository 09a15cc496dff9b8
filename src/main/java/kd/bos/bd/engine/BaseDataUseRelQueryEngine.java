/*
 * Resolves per-organization use-relation bitmaps for a base data entity and exposes them as int
 * arrays, sets, bitmaps or bit objects. The public lookups work from explicit org ids, from the
 * control units of the entity's control view, or from all orgs of that view, and all of them go
 * through getRelBitMapByOrgIds. That method serves from the distributed cache only on a full hit.
 * Otherwise it takes the entity's unified distributed lock, reads the cache again, and loads the
 * missing orgs from the "<alias>_bit" table in pages of 5000. Orgs without a row get an empty
 * bitmap inserted and cached, so each requested org id comes back with an entry. The FromDb
 * variants read the table directly and bypass the cache and this filling step.
 */
package kd.bos.bd.engine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.UseRelBitDTO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.roaringbitmap.RoaringBitmap;

@SdkPublic
public class BaseDataUseRelQueryEngine extends AbstractBaseDataUseRelEngine {
    private static final Log LOGGER = LogFactory.getLog(BaseDataUseRelQueryEngine.class);

    /**
     * 获取指定业务单元下的使用关系编号
     *
     * @param orgId    业务单元id
     * @param entityId 实体编号
     * @return 使用关系编号（对应基础资料主键id）
     * @throws Exception
     */
    public static List<Integer> getUseBaseDataIndexByOrgId(Long orgId, String entityId) throws Exception {
        int[] indexes = getUseBaseDataIndexArrByOrgId(orgId, entityId);
        // RoaringBitmap.toArray yields values in ascending order, so the list is sorted and free
        // of duplicates.
        return Arrays.stream(indexes).boxed().collect(Collectors.toList());
    }


    /**
     * 获取指定业务单元下的使用关系编号数组
     *
     * @param orgId    业务单元id
     * @param entityId 实体编号
     * @return 使用关系编号（对应基础资料主键id）
     * @throws Exception
     */
    public static int[] getUseBaseDataIndexArrByOrgId(Long orgId, String entityId) throws Exception {
        // Asks for a single org, so at most one entry is looked up in the returned map.
        Map<Long, BaseDataUseRelBit> useRelBitMap = getRelBitMapByOrgIds(Collections.singletonList(orgId), entityId);
        BaseDataUseRelBit relBit = useRelBitMap.get(orgId);
        if (null == relBit) {
            return new int[0];
        }
        RoaringBitmap bit = relBit.getBit();
        if (null == bit) {
            return new int[0];
        }
        return bit.toArray();
    }


    /**
     * 获取对应组织使用关系编号Map
     *
     * @param orgIds 业务单元id集
     * @param entity   实体编号
     * @return 使用关系编号Map
     * @throws Exception
     */
    public static Map<Long, RoaringBitmap> getOrgUseRelBitMapByOrgIds(Collection<Long> orgIds, String entity) throws Exception {
        // The returned bitmaps are the same instances held by the BaseDataUseRelBit values, and
        // orgs whose bit is null are left out.
        Map<Long, BaseDataUseRelBit> useRelBitMap = getRelBitMapByOrgIds(orgIds, entity);
        Map<Long, RoaringBitmap> orgBitMap = new HashMap<>(useRelBitMap.size());
        for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
            BaseDataUseRelBit value = entry.getValue();
            if (null == value) {
                continue;
            }
            RoaringBitmap bit = value.getBit();
            if (null != bit) {
                orgBitMap.put(entry.getKey(), bit);
            }
        }
        return orgBitMap;
    }


    /**
     * 根据组织获取组织所依赖的基础资料数据
     * @param orgIds 组织
     * @return 基础资料idSet
     */
    public static Set<Integer> getAllUseBitByOrgIds(Collection<Long> orgIds, String entity) {
        // Unions every org's bitmap into one result. Any exception is logged and turned into an
        // empty set, so to a caller a failure looks the same as no data.
        try {
            RoaringBitmap resultBit = new RoaringBitmap();
            Map<Long, BaseDataUseRelBit> useRelBitMap = getRelBitMapByOrgIds(orgIds, entity);
            for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
                BaseDataUseRelBit value = entry.getValue();
                RoaringBitmap bit = value.getBit();
                if (null != bit) {
                    resultBit.or(bit);
                    resultBit.runOptimize();
                }
            }
            return Arrays.stream(resultBit.toArray()).boxed().collect(Collectors.toSet());
        }catch (Exception e){
            LOGGER.error("获取位图数据异常...", e);
            return Collections.emptySet();
        }

    }

    /**
     * 获取组织编号与对应的使用关系编号Map
     *
     * @param orgIds 业务单元id集
     * @param entity   实体编号
     * @return 使用关系编号Map
     * @throws Exception
     */
    public static Map<Long, BaseDataUseRelBit> getRelBitMapByOrgIds(Collection<Long> orgIds, String entity) throws Exception {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        // The bit table is named after the entity's table alias with "_bit" appended, and it is
        // reached through the entity's own DB route.
        String tableName = dt.getAlias() + "_bit";
        return getRelBitMapByOrgIds(orgIds, entity, tableName, DBRoute.of(dt.getDBRouteKey()));
    }


    /**
     * 获取组织编号与对应的使用关系编号Map
     *
     * @param orgIds 业务单元id集
     * @param entity   实体编号
     * @return 使用关系编号Map
     * @throws Exception
     */
    public static Map<Long, BaseDataUseRelBit> getRelBitMapByOrgIds(Collection<Long> orgIds, String entity,
                                                                    String tableName, DBRoute route)
            throws Exception {
        Map<Long, BaseDataUseRelBit> relBitCache = queryUseRelBitFromCache(entity, orgIds);
        // The HashSet collapses duplicate ids. For [1, 1, 2] with both orgs cached, the cache map
        // has 2 entries and the set has 2 elements, so the fast path returns.
        Set<Long> useOrgIds = new HashSet<>(orgIds);
        if (relBitCache.size() == useOrgIds.size()) {
            return relBitCache;
        }
        // A partial hit is thrown away and compensation reads the cache again under the lock. It
        // receives the local set, which it mutates, so the caller's collection is left untouched.
        relBitCache.clear();
        return compensateAndReturnBitData(useOrgIds, entity, tableName, route);
    }


    private static Map<Long, BaseDataUseRelBit> compensateAndReturnBitData(Collection<Long> orgIds, String entity,
                                                                           String tableName, DBRoute route)
            throws Exception {
        // Serializes compensation per entity. The cache is re-read inside the lock so that work
        // another holder has just finished is not repeated.
        String lockKey = BaseDataCommon.getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            Map<Long, BaseDataUseRelBit> cacheData = queryUseRelBitFromCache(entity, orgIds);
            if (cacheData.size() == orgIds.size()) {
                return cacheData;
            }
            // Only the orgs still missing are loaded. For example, 12000 missing ids give
            // totalPage 3, with pages 0–5000, 5000–10000 and 10000–12000, each merged into
            // cacheData.
            orgIds.removeAll(cacheData.keySet());
            int batchCount = 5000;
            int size = orgIds.size();
            List<Long> needCompensateOrgIds = new ArrayList<>(orgIds);
            int totalPage = size % batchCount > 0 ? (size / batchCount) + 1 : size / batchCount;
            for (int pageNo = 0; pageNo < totalPage; pageNo++) {
                int fromIndex = pageNo * batchCount;
                int toIndex = Math.min((pageNo + 1) * batchCount, size);
                // The page is copied into its own list because batchCompensateBitData removes ids
                // from the collection it receives.
                List<Long> values = new ArrayList<>(needCompensateOrgIds.subList(fromIndex, toIndex));
                cacheData.putAll(batchCompensateBitData(values, entity, tableName, route));
            }
            return cacheData;
        } finally {
            lock.unlock();
        }
    }


    private static Map<Long, BaseDataUseRelBit> batchCompensateBitData(Collection<Long> orgIds, String entity,
                                                                       String tableName, DBRoute route)
            throws Exception {
        // Rows found in the table are cached. The org ids left after removeAll have no row, so
        // each gets an empty bitmap, which is inserted into the table before it is written to the
        // cache, and the result holds both kinds.
        Map<Long, BaseDataUseRelBit> dbBitData = getRelBitMapFromDbByOrgIds(orgIds, entity, tableName, route);
        orgIds.removeAll(dbBitData.keySet());
        if (!dbBitData.isEmpty()) {
            updateCache(entity, dbBitData.values());
        }
        if (orgIds.isEmpty()) {
            return dbBitData;
        }
        Map<Long, BaseDataUseRelBit> emptyBitData = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            BaseDataUseRelBit baseDataUseRelBit = new BaseDataUseRelBit();
            baseDataUseRelBit.setOrgId(orgId);
            RoaringBitmap roaringBitmap = new RoaringBitmap();
            roaringBitmap.runOptimize();
            baseDataUseRelBit.setBit(roaringBitmap);
            emptyBitData.put(orgId, baseDataUseRelBit);
        }

        BaseDataUseRelUpdateEngine.insert(new ArrayList<>(emptyBitData.values()), entity, tableName, route);
        updateCache(entity, emptyBitData.values());
        emptyBitData.putAll(dbBitData);
        return emptyBitData;
    }


    private static Map<Long, BaseDataUseRelBit> getRelBitMapFromDbByOrgIds(Collection<Long> orgIds, String entity,
                                                                           String tableName, DBRoute route) {
        // Returns early on empty input, which also keeps an empty "in ()" clause out of the SQL.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        // Makes sure the table exists before the select, so a first read creates an empty table
        // instead of failing.
        useBitTableHandler(tableName, route, entity);
        int i = 0;
        // Adds one "?" placeholder per org id and binds the ids in the same iteration order. The
        // table name is formatted into the statement directly.
        StringJoiner joiner = new StringJoiner(String.valueOf(','));
        Object[] params = new Object[orgIds.size()];
        for (Long orgId : orgIds) {
            params[i] = orgId;
            joiner.add("?");
            i++;
        }
        String idCondition = joiner.toString();
        String selectSql = String.format("select forgid,fdata from %s where forgid in (%s);", tableName, idCondition);
        return DB.query(route, selectSql, params, resultSet -> handleDbResultSet(resultSet));
    }


    public static Map<Long, BaseDataUseRelBit> getCURelBitMapByEntity(String entity) throws Exception {
        // Collects the control units of the entity's control view and looks them up through the
        // cached path. If there is no control view or no control unit, the result is an empty,
        // immutable map.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return Collections.emptyMap();
        }
        String selectSql = String.format("select forgid from t_org_structure " +
                "where fisctrlunit = '1' and fviewid = %s;", ctrlView.getPkValue());

        List<Long> orgIds = DB.query(DBRoute.basedata, selectSql, resultSet -> {
            List<Long> result = new ArrayList<>(10);
            while (resultSet.next()) {
                result.add(resultSet.getLong("forgid"));
            }
            return result;
        });
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        return getRelBitMapByOrgIds(orgIds, entity);
    }


    /**
     * 获取实体管控视图下全部组织的使用关系
     *
     * @param entity 实体
     * @return 使用关系
     * @throws Exception
     */
    public static Map<Long, BaseDataUseRelBit> getAllRelBitMapByEntity(String entity) throws Exception {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return Collections.emptyMap();
        }
        // The view's primary key is parsed as a long from its string form and used to list every
        // org in that view.
        long viewId = Long.parseLong(ctrlView.getPkValue().toString());
        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewId(viewId, true);
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        return getRelBitMapByOrgIds(orgIds, entity);
    }


    /**
     * Reads control-unit rows straight from the bit table joined to the org structure. Nothing
     * goes through the cache or the filling step, so only orgs that already have a row are
     * returned.
     */
    protected static Map<Long, BaseDataUseRelBit> getCURelBitMapByEntityFromDb(String entity) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return Collections.emptyMap();
        }
        IDataEntityType entityType = ORM.create().newDynamicObject(entity).getDataEntityType();
        String tableName = entityType.getAlias() + "_bit";
        DBRoute route = DBRoute.of(entityType.getDBRouteKey());
        useBitTableHandler(tableName, route, entity);
        String selectSql = String.format("select r.forgid, r.fdata "
                + "from %s r join t_org_structure o on r.forgid = o.forgid "
                + "where o.fisctrlunit = '1' and fviewid = %s;", tableName, ctrlView.getPkValue());
        return DB.query(route, selectSql, null, resultSet -> handleDbResultSet(resultSet));
    }


    protected static Map<Long, BaseDataUseRelBit> getAllRelBitMapByEntityFromDb(String entity) {
        IDataEntityType entityType = ORM.create().newDynamicObject(entity).getDataEntityType();
        String tableName = entityType.getAlias() + "_bit";
        DBRoute route = DBRoute.of(entityType.getDBRouteKey());
        useBitTableHandler(tableName, route, entity);
        // Loads every row of the entity's bit table with no filter and no caching.
        String selectSql = String.format("select forgid,fdata from %s;", tableName);
        return DB.query(route, selectSql, null, resultSet -> handleDbResultSet(resultSet));
    }


    /**
     * Collects rows into DTOs carrying raw bytes and no Blob. Each full batch is copied and
     * deserialized on the pool, the final partial batch is handled on this thread while the
     * workers run, and all results are merged afterwards.
     */
    private static Map<Long, BaseDataUseRelBit> handleDbResultSet(ResultSet resultSet)
            throws SQLException, ExecutionException, InterruptedException {
        List<UseRelBitDTO> batchData = new ArrayList<>(BaseDataCommon.BATCH_MAX.intValue());
        List<Future<Map<Long, BaseDataUseRelBit>>> futures = new ArrayList<>(10);
        while (resultSet.next()) {
            Long orgId = resultSet.getLong("forgid");
            batchData.add(new UseRelBitDTO(orgId, null, resultSet.getBytes("fdata")));
            // batchData is cleared after every submission, so this test is true exactly when the
            // batch reaches BATCH_MAX rows.
            if (batchData.size() % BaseDataCommon.BATCH_MAX.intValue() == 0) {
                UseRelBitDtoDeserializerCallable callable = new UseRelBitDtoDeserializerCallable(new ArrayList<>(batchData));
                futures.add(POOL.submit(callable));
                batchData.clear();
            }
        }
        Map<Long, BaseDataUseRelBit> result = new HashMap<>(16);
        if (!batchData.isEmpty()) {
            for (UseRelBitDTO useRelBitDTO : batchData) {
                result.put(useRelBitDTO.getOrgId(), createBaseDataUseRelBit(useRelBitDTO));
            }
        }
        if (!futures.isEmpty()) {
            for (Future<Map<Long, BaseDataUseRelBit>> future : futures) {
                result.putAll(future.get());
            }
        }
        return result;
    }

    /**
     * 获取指定业务单元下的使用关系编号
     *
     * @param orgIds    业务单元id
     * @param entityId 实体编号
     * @return 使用关系编号（对应基础资料主键id）
     * @throws Exception
     */
    public static int[] getUseBaseDataIndexArrByOrgId(List<Long> orgIds, String entityId) throws Exception {
        Map<Long, BaseDataUseRelBit> useRelBitMap = getRelBitMapByOrgIds(orgIds, entityId);
        RoaringBitmap bitMap = new RoaringBitmap();
        for(BaseDataUseRelBit baseDataUseRelBit:useRelBitMap.values()){
            if(baseDataUseRelBit!=null&&baseDataUseRelBit.getBit()!=null){
                // Adds each org's values into one bitmap, so ids shared by several orgs appear
                // once in the result.
                bitMap.add(baseDataUseRelBit.getBit().toArray());
            }
        }
        return bitMap.toArray();
    }
}
