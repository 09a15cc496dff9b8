// Stand-in for the host platform: hands out the shared in-memory caches, one per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributed.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** The flag (whether values are shared across tenants in the host) makes no difference in one JVM. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean flag) {
        return getDistributeSessionlessCache(region);
    }

    public LocalMemoryCache getLocalMemoryCache(String region) {
        return local.computeIfAbsent(region, r -> new LocalMemoryCache());
    }
}
