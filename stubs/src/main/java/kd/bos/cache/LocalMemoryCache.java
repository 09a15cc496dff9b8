// Stand-in for the host platform: a process-local cache, an in-memory map per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return key == null ? null : values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void clear() {
        values.clear();
    }
}
