package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.validate.DataMutexResult;

import org.apache.commons.lang.StringUtils;

/**
 * 基础资料的数据互斥：按实体加锁后，在分布式缓存中登记每个互斥id的持有者。
 * 持有者为操作、用户与线程，只能由申请它的调用释放；登记超时(系统参数 bd_mutex_timeout，秒)后自动失效。
 */
public class BaseDataMutexUtils {

    private static final DistributeSessionlessCache MUTEX_CACHE = CacheFactory
            .getCommonCacheFactory()
            .getDistributeSessionlessCache("BASE_DATA_MUTEX", false);

    private static final int TIMEOUT_SECONDS = Integer.getInteger("bd_mutex_timeout", 3600);

    /**
     * 批量申请互斥，能申请的全部申请
     *
     * @param entityId     实体标识
     * @param operationKey 操作标识
     * @param mutexIds     互斥id
     * @return 申请失败的互斥(id与原因)，全部成功时为空
     */
    public static List<DataMutexResult> batchRequireAndReturnFailMutex(String entityId, String operationKey,
                                                                      Set<String> mutexIds) {
        List<DataMutexResult> failures = new ArrayList<>(0);
        if (CollectionUtils.isEmpty(mutexIds)) {
            return failures;
        }
        String type = getCacheType(entityId);
        String holder = getHolder(operationKey);
        DLock lock = DLock.createReentrant(getLockKey(entityId));
        lock.lock();
        try {
            for (String mutexId : mutexIds) {
                Object current = MUTEX_CACHE.get(type, mutexId);
                if (null == current || holder.equals(current)) {
                    MUTEX_CACHE.put(type, mutexId, holder, TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    continue;
                }
                String msg = String.format(ResManager.loadKDString("数据正在执行“%s”操作，请稍后再试。",
                        "BaseDataMutexUtils_0", "bos-bd-business"), getOperation(current.toString()));
                failures.add(new DataMutexResult(mutexId, msg));
            }
        } finally {
            lock.unlock();
        }
        return failures;
    }

    /**
     * 批量释放互斥，只释放本次调用持有的互斥
     *
     * @param entityId     实体标识
     * @param mutexIds     互斥id
     * @param operationKey 操作标识
     */
    public static void batchRelease(String entityId, Set<String> mutexIds, String operationKey) {
        if (CollectionUtils.isEmpty(mutexIds)) {
            return;
        }
        String type = getCacheType(entityId);
        String holder = getHolder(operationKey);
        DLock lock = DLock.createReentrant(getLockKey(entityId));
        lock.lock();
        try {
            for (String mutexId : mutexIds) {
                if (holder.equals(MUTEX_CACHE.get(type, mutexId))) {
                    MUTEX_CACHE.remove(type, mutexId);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private static String getCacheType(String entityId) {
        return String.format("bd_mutex_%s_%s", RequestContext.get().getAccountId(), entityId);
    }

    private static String getLockKey(String entityId) {
        return String.format("bd_mutex_lock_%s_%s", RequestContext.get().getAccountId(), entityId);
    }

    /**
     * 持有者：操作|用户|线程
     */
    private static String getHolder(String operationKey) {
        return String.join("|", operationKey, String.valueOf(RequestContext.get().getCurrUserId()),
                String.valueOf(Thread.currentThread().getId()));
    }

    private static String getOperation(String holder) {
        return StringUtils.substringBefore(holder, "|");
    }
}
