package kd.bos.bd.service;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * 基础资料服务基类：公共缓存、位图索引分配
 * <p>
 * 位图索引的分配步骤（所有调用方一致）：
 * 1. 以 getGenIndexLockKey 加锁；2. getMaxBitIndex 取已分配的最大索引；3. 新数据依次 +1；
 * 4. 锁内 updateBaseDataBitIndexCache 写回最大索引；5. 解锁。
 */
@SdkInternal
public abstract class AbstractBaseService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBaseService.class);

    /**
     * 基础资料公共分布式缓存(树形标识、字段/表存在标识、固化进度、共享索引、最大位图索引)
     */
    protected static final DistributeSessionlessCache BD_COMMON_CACHE = CacheFactory
            .getCommonCacheFactory()
            .getDistributeSessionlessCache("BASE_DATA_COMMON", false);

    private static final LocalMemoryCache LOCAL_CACHE = CacheFactory
            .getCommonCacheFactory()
            .getLocalMemoryCache("BASE_DATA_COMMON_LOCAL");

    /**
     * 本地缓存(进程内)
     *
     * @return LocalMemoryCache
     */
    protected static LocalMemoryCache getLocalCache() {
        return LOCAL_CACHE;
    }

    /**
     * 生成位图索引的锁，按租户和实体区分；不能与统一锁 BaseDataCommon.getBaseDataUnifiedLockKey 相同
     *
     * @param entity 基础资料标识
     * @return 锁的key
     */
    protected String getGenIndexLockKey(String entity) {
        return String.format("bd_gen_bitindex_%s_%s", entity, RequestContext.get().getAccountId());
    }

    /**
     * 获取已分配的最大位图索引，表和路由取自实体元数据
     *
     * @param entity 基础资料标识
     * @param size   本次待分配索引的数据条数
     * @return 最大位图索引，没有则为0
     */
    protected int getMaxBitIndex(String entity, int size) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        return getMaxBitIndex(entity, size, DBRoute.of(dt.getDBRouteKey()), dt.getAlias());
    }

    /**
     * 获取已分配的最大位图索引：取缓存与数据库中的较大值。
     * 缓存保存已分配但可能未提交的索引，数据库保存其他途径(如升级)直接写入的索引。
     *
     * @param entity    基础资料标识
     * @param size      本次待分配索引的数据条数
     * @param route     数据路由
     * @param tableName 基础资料表名
     * @return 最大位图索引，没有则为0
     */
    protected int getMaxBitIndex(String entity, int size, DBRoute route, String tableName) {
        int cacheIndex = 0;
        Object cacheValue = BD_COMMON_CACHE.get(getBitIndexCacheType(), entity);
        if (null != cacheValue && StringUtils.isNotBlank(cacheValue.toString())) {
            try {
                cacheIndex = Integer.parseInt(cacheValue.toString().trim());
            } catch (NumberFormatException e) {
                LOGGER.error(String.format("位图索引缓存值异常，实体为：%s，值为：%s", entity, cacheValue), e);
            }
        }
        String sql = "select max(fbitindex) maxbitindex from " + tableName;
        Integer dbIndex;
        try {
            dbIndex = DB.query(route, sql, rs -> rs.next() ? rs.getInt(1) : 0);
        } catch (Exception e) {
            LOGGER.error(String.format("查询最大位图索引失败，实体为：%s，表为：%s", entity, tableName), e);
            String msg = ResManager.loadKDString("获取基础资料最大位图索引失败，请联系管理员。", "AbstractBaseService_0", "bos-bd-business");
            throw new KDBizException(e, new ErrorCode("", msg));
        }
        int maxIndex = Math.max(cacheIndex, null == dbIndex ? 0 : dbIndex);
        LOGGER.debug(String.format("实体%s最大位图索引为%s，待分配条数%s", entity, maxIndex, size));
        return maxIndex;
    }

    /**
     * 更新最大位图索引缓存，与 getMaxBitIndex 读取同一个key
     *
     * @param entity   基础资料标识
     * @param bitIndex 已分配的最大位图索引
     */
    protected void updateBaseDataBitIndexCache(String entity, String bitIndex) {
        if (StringUtils.isBlank(entity) || StringUtils.isBlank(bitIndex)) {
            return;
        }
        BD_COMMON_CACHE.put(getBitIndexCacheType(), entity, bitIndex.trim());
    }

    private static String getBitIndexCacheType() {
        return String.format("bd_max_bitindex_%s", RequestContext.get().getAccountId());
    }
}
