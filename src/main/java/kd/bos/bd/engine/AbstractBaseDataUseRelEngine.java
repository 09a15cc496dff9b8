/*
 * Reads, writes and evicts per-organization use-relation bitmaps in one distributed cache, and
 * makes sure the backing bit table exists. Each cache entry lives under a type of
 * "bd_<account>_<entity>" and a key of the org id, and holds a Kryo-serialized BaseDataUseRelBit
 * stored as an ISO-8859-1 string. Bulk serialization and deserialization are split into batches of
 * BaseDataCommon.BATCH_MAX and spread over the shared POOL. The caller waits on every future
 * before it merges results. Subclasses call these static helpers after they read bit rows from the
 * database.
 */
package kd.bos.bd.engine;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.UseRelBitDTO;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

@SdkInternal
public abstract class AbstractBaseDataUseRelEngine {
    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataUseRelEngine.class);
    /**
     * Fixed pool of 10 threads shared with subclasses; the batch helpers here and the result-set
     * parsing in the query engine submit work to it and block on the futures.
     */
    static final ThreadPool POOL = ThreadPools.newFixedThreadPool("BASE_DATA_ENGINE", 10);
    /**
     * Single cache handle for all entities and accounts; entries are told apart by the type string
     * built in getBaseDataBitCacheType, and table-existence flags share the same cache under their
     * own type.
     */
    private static DistributeSessionlessCache BASE_DATA_CACHE = CacheFactory
            .getCommonCacheFactory()
            .getDistributeSessionlessCache("BASE_DATA_USE_REL", false);

    /**
     * Lists every key under the entity's type for the current account and removes them all in one
     * call; with no keys there is nothing to remove.
     */
    public static void removeAllRelBitCache(String entity) {
        String type = getBaseDataBitCacheType(entity);
        List<String> keys = BASE_DATA_CACHE.getKeys(type);
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }
        BASE_DATA_CACHE.remove(type, keys.toArray(new String[0]));
    }

    public static void removeRelBitCache(String entity, Long orgId) {
        String type = getBaseDataBitCacheType(entity);
        // orgId must be non-null because it is turned into the key with toString.
        BASE_DATA_CACHE.remove(type, orgId.toString());
    }


    /**
     * Returns only the orgs whose entries were found and deserialized, keyed by the org id read
     * back from each value, so callers detect a miss by comparing the map size with the number of
     * ids they asked for.
     */
    static Map<Long, BaseDataUseRelBit> queryUseRelBitFromCache( String entity, Collection<Long> orgIds)
            throws ExecutionException, InterruptedException {
        if (orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        String[] keys = new String[orgIds.size()];
        int i = 0;
        for (Long orgId : orgIds) {
            keys[i] = String.valueOf(orgId);
            i++;
        }
        List<String> cacheValues = BASE_DATA_CACHE.get(getBaseDataBitCacheType(entity), keys);
        // Misses come back as null entries and are dropped here, so this relies on the cache
        // returning a mutable list.
        cacheValues.removeIf(Objects::isNull);
        if (CollectionUtils.isEmpty(cacheValues)) {
            return new HashMap<>(0);
        }
        Map<Long, BaseDataUseRelBit> useRelBitMap = new HashMap<>(orgIds.size());
        int size = cacheValues.size();
        if (size < BaseDataCommon.BATCH_MAX.intValue()){
            useRelBitMap.putAll(cacheDeserializer(cacheValues));
        }else {
            // Ceiling division into pages. For example, with a batch size of 1000 and 2500 values,
            // totalPage is 3 and the pages cover 0–1000, 1000–2000 and 2000–2500.
            int totalPage = size % BaseDataCommon.BATCH_MAX.intValue() > 0
                    ? (size / BaseDataCommon.BATCH_MAX.intValue()) + 1 : size / BaseDataCommon.BATCH_MAX.intValue();
            List<Future<Map<Long, BaseDataUseRelBit>>> futures = new ArrayList<>(totalPage);
            for (int pageNo = 0; pageNo < totalPage; pageNo++) {
                int fromIndex = pageNo * BaseDataCommon.BATCH_MAX.intValue();
                int toIndex = Math.min((pageNo + 1) * BaseDataCommon.BATCH_MAX.intValue(), size);
                // Each task gets a subList view of cacheValues; nothing changes the list until all
                // futures have been read.
                List<String> values =  cacheValues.subList(fromIndex, toIndex);
                futures.add(POOL.submit(() -> cacheDeserializer(values)));
            }
            for (Future<Map<Long, BaseDataUseRelBit>> future : futures) {
                useRelBitMap.putAll(future.get());
            }
        }
        return useRelBitMap;
    }


    static void updateCacheSingle(String entityId, Long orgId, BaseDataUseRelBit bit) {
        // ISO-8859-1 maps each byte to exactly one char, so cacheDeserializer can restore the same
        // bytes with getBytes. The expiry of Integer.MAX_VALUE days means the entry does not
        // expire in practice.
        String newCacheValue = new String(KryoSerializerUtils.cacheSerializer(bit), StandardCharsets.ISO_8859_1);
        BASE_DATA_CACHE.put(getBaseDataBitCacheType(entityId), String.valueOf(orgId), newCacheValue, Integer.MAX_VALUE, TimeUnit.DAYS);
    }


    /**
     * Up to BATCH_MAX values are serialized on the calling thread. For larger inputs, each full
     * batch goes to the pool, the leftover batch is serialized here while the workers run, and all
     * results are written in one multi-key put.
     */
    static void updateCache(String entity, Collection<BaseDataUseRelBit> values)
            throws ExecutionException, InterruptedException {
        Map<String, String> cacheData = new HashMap<>(values.size());
        if (values.size() <= BaseDataCommon.BATCH_MAX.intValue()) {
            cacheData.putAll(cacheDataSerializer(values));
            BASE_DATA_CACHE.put(getBaseDataBitCacheType(entity), cacheData, Integer.MAX_VALUE, TimeUnit.DAYS);
            return;
        }
        List<Future<Map<String, String>>> futures = new ArrayList<>(10);
        List<BaseDataUseRelBit> params = new ArrayList<>(BaseDataCommon.BATCH_MAX.intValue());
        for (BaseDataUseRelBit relBit : values) {
            params.add(relBit);
            if (params.size() == BaseDataCommon.BATCH_MAX.intValue()) {
                // The batch must be copied before it is submitted, because params is cleared and
                // refilled while the task may still be reading it.
                List<BaseDataUseRelBit> threadParams = new ArrayList<>(params);
                futures.add(POOL.submit(() -> cacheDataSerializer(threadParams)));
                params.clear();
            }
        }
        if (!params.isEmpty()) {
            cacheData.putAll(cacheDataSerializer(params));
        }

        if (!futures.isEmpty()) {
            for (Future<Map<String, String>> future : futures) {
                cacheData.putAll(future.get());
            }
        }
        BASE_DATA_CACHE.put(getBaseDataBitCacheType(entity), cacheData, Integer.MAX_VALUE, TimeUnit.DAYS);
    }


    /**
     * Keys come from each value's org id, so every value needs a non-null orgId. An empty
     * collection returns before any cache call is made.
     */
    static void deleteCache(String entity, Collection<BaseDataUseRelBit> values) {
        if (values.isEmpty()) {
            return;
        }
        String[] keys = new String[values.size()];
        int index = 0;

        for (BaseDataUseRelBit value : values) {
            keys[index] = value.getOrgId().toString();
            index++;
        }

        BASE_DATA_CACHE.remove(getBaseDataBitCacheType(entity), keys);
    }
    static BaseDataUseRelBit createBaseDataUseRelBit(UseRelBitDTO dto)
            throws SQLException {
        BaseDataUseRelBit baseDataUseRelBit = new BaseDataUseRelBit();
        baseDataUseRelBit.setOrgId(dto.getOrgId());
        Blob blob = dto.getBlob();
        // Uses the Blob when one is present and the raw bytes otherwise. Blob positions start at
        // 1, and the length is narrowed to int.
        byte[] bytes = null == blob ? dto.getBytes() : blob.getBytes(1, (int) blob.length());
        RoaringBitmap roaringBitmap = KryoSerializerUtils.desRoaringBitmapByteArr(bytes);
        // A null bitmap is stored as null. Any other bitmap is run-optimized so runs of
        // consecutive values take less space.
        if (null != roaringBitmap) {
            roaringBitmap.runOptimize();
        }
        baseDataUseRelBit.setBit(roaringBitmap);
        return baseDataUseRelBit;
    }


    /**
     * Values that deserialize to null are skipped. If two values carry the same org id, the later
     * one wins.
     */
    private static Map<Long, BaseDataUseRelBit> cacheDeserializer(List<String> cacheValues) {
        Map<Long, BaseDataUseRelBit> useRelBitMap = new HashMap<>(cacheValues.size());
        for (String cacheValue : cacheValues) {
            byte[] bytes = cacheValue.getBytes(StandardCharsets.ISO_8859_1);
            BaseDataUseRelBit useRelBit = KryoSerializerUtils.cacheDeserializer(bytes);
            if (null == useRelBit) {
                continue;
            }
            useRelBitMap.put(useRelBit.getOrgId(), useRelBit);
        }
        return useRelBitMap;
    }


    private static Map<String, String> cacheDataSerializer(Collection<BaseDataUseRelBit> useRelBitList) {
        Map<String, String> cacheData = new HashMap<>(useRelBitList.size());
        for (BaseDataUseRelBit relBit : useRelBitList) {
            byte[] bytes = KryoSerializerUtils.cacheSerializer(relBit);
            cacheData.put(relBit.getOrgId().toString(), new String(bytes, StandardCharsets.ISO_8859_1));
        }
        return cacheData;
    }


    private static String getBaseDataBitCacheType( String entityId) {
        // Reads the account from the current RequestContext, so these helpers need a request
        // context and keep each account's entries apart.
        RequestContext context = RequestContext.get();
        return String.format("bd_%s_%s", context.getAccountId(), entityId);
    }


    /**
     * Double-checked creation of the bit table. It checks the cached flag, takes a reentrant
     * distributed lock per account and entity, checks again, and then either records that the
     * table exists or creates it with an org-id primary key. The name is upper-cased first so the
     * flag key and the DDL use the same spelling. Any failure is logged and swallowed without
     * setting the flag, so the next call tries again.
     */
    static void useBitTableHandler(String tableName, DBRoute route, String entity) {
        tableName = tableName.toUpperCase();
        String accountId = RequestContext.get().getAccountId();
        String type = String.format("bd_use_bit_table_%s", accountId);
        if (StringUtils.isNotBlank(BASE_DATA_CACHE.get(type, tableName))) {
            return;
        }
        String lockKey = String.format("bd_use_bit_table_%s_%s", accountId, entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            if (StringUtils.isNotBlank(BASE_DATA_CACHE.get(type, tableName))) {
                return;
            }
            if (DB.exitsTable(route, tableName)) {
                BASE_DATA_CACHE.put(type, tableName, Boolean.TRUE.toString(), Integer.MAX_VALUE, TimeUnit.DAYS);
                return;
            }
            String createTableSqlFormat = "CREATE TABLE %s (FORGID BIGINT NOT NULL, FDATA BLOB NOT NULL, CONSTRAINT PK_%s PRIMARY KEY (FORGID))";
            String createBitTableSql = String.format(createTableSqlFormat, tableName, tableName);
            DB.execute(route, createBitTableSql);
            BASE_DATA_CACHE.put(type, tableName, Boolean.TRUE.toString(), Integer.MAX_VALUE, TimeUnit.DAYS);
        } catch (Exception e) {
            LOGGER.error("创建位图表失败...", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Pool task that turns one batch of DTOs into bits keyed by org id. The list passed in is
     * cleared after use, so callers hand over a copy they no longer need.
     */
    static class UseRelBitDtoDeserializerCallable implements Callable<Map<Long, BaseDataUseRelBit>> {
        private List<UseRelBitDTO> dtoList;

        UseRelBitDtoDeserializerCallable(List<UseRelBitDTO> dtoList) {
            this.dtoList = dtoList;
        }

        @Override
        public Map<Long, BaseDataUseRelBit> call() throws Exception {
            Map<Long, BaseDataUseRelBit> map = new HashMap<>(dtoList.size());
            for (UseRelBitDTO useRelBitDTO : dtoList) {
                BaseDataUseRelBit baseDataUseRelBit = createBaseDataUseRelBit(useRelBitDTO);
                map.put(useRelBitDTO.getOrgId(), baseDataUseRelBit);
            }
            dtoList.clear();
            return map;
        }
    }
}
