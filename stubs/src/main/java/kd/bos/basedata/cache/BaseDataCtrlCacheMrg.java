// Stand-in for the host platform: in-memory caches of base-data control by type and key (use-range filters, use-range
// flags) and the process-local control cache.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

public class BaseDataCtrlCacheMrg {

    private static final String TYPE_BASEDATA_FILTER = "bd_basedatafilter_";
    private static final String TYPE_IS_HAS_USE_RANGE = "bd_ishasbasedatauserange_";

    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    private BaseDataCtrlCacheMrg() {
    }

    public static String getType4BaseDataFilter() {
        return TYPE_BASEDATA_FILTER;
    }

    public static String getType4isHasBaseDataUseRange() {
        return TYPE_IS_HAS_USE_RANGE;
    }

    public static LocalMemoryCache getLocalCtrlCache() {
        return CacheFactory.getCommonCacheFactory().getLocalMemoryCache("bd_ctrl_local");
    }

    public static Object get(String type, String key) {
        Map<String, Object> cache = CACHES.get(type);
        return cache == null ? null : cache.get(key);
    }

    public static void put(String type, String key, Object value) {
        if (value == null) {
            clearCache(type, key);
        } else {
            CACHES.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(key, value);
        }
    }

    public static void clearCache(String type) {
        CACHES.remove(type);
    }

    public static void clearCache(String type, String key) {
        Map<String, Object> cache = CACHES.get(type);
        if (cache != null && key != null) {
            cache.remove(key);
        }
    }

    public static void clearCache(String type, String[] keys) {
        if (keys != null) {
            for (String key : keys) {
                clearCache(type, key);
            }
        }
    }

    public static void clearCacheWithPrefix(String type, String prefix) {
        Map<String, Object> cache = CACHES.get(type);
        if (cache != null && prefix != null) {
            cache.keySet().removeIf(key -> key.startsWith(prefix));
        }
    }

    public static void clearAll() {
        CACHES.clear();
        getLocalCtrlCache().clear();
    }
}
