// Stand-in for the host platform: the shared cache, kept as in-memory maps (type -> key -> value, plus key -> list) with expiry.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private record Entry(Object value, long expiresAt) {
        boolean alive() {
            return expiresAt == Long.MAX_VALUE || System.currentTimeMillis() < expiresAt;
        }
    }

    private final Map<String, Map<String, Entry>> types = new ConcurrentHashMap<>();
    private final Map<String, Entry> lists = new ConcurrentHashMap<>();

    private static long expiry(long amount, TimeUnit unit) {
        if (amount <= 0) {
            return Long.MAX_VALUE;
        }
        long ms = unit.toMillis(amount);
        long now = System.currentTimeMillis();
        return ms >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + ms;
    }

    private Map<String, Entry> type(String type) {
        return types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    private static Object value(Map<String, Entry> map, String key) {
        if (map == null || key == null) {
            return null;
        }
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        if (!e.alive()) {
            map.remove(key, e);
            return null;
        }
        return e.value();
    }

    public Object get(String type, String key) {
        return value(types.get(type), key);
    }

    /** Values of the keys in their order; null for a missing key. */
    public List<String> get(String type, String[] keys) {
        Map<String, Entry> map = types.get(type);
        List<String> result = new ArrayList<>(keys.length);
        for (String key : keys) {
            Object v = value(map, key);
            result.add(v == null ? null : v.toString());
        }
        return result;
    }

    public List<String> getKeys(String type) {
        Map<String, Entry> map = types.get(type);
        List<String> keys = new ArrayList<>();
        if (map != null) {
            for (String key : new ArrayList<>(map.keySet())) {
                if (value(map, key) != null) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    public void put(String type, String key, String value) {
        type(type).put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void put(String type, String key, String value, int timeout, TimeUnit unit) {
        type(type).put(key, new Entry(value, expiry(timeout, unit)));
    }

    public void put(String type, Map<String, String> values, int timeout, TimeUnit unit) {
        long at = expiry(timeout, unit);
        Map<String, Entry> map = type(type);
        values.forEach((k, v) -> map.put(k, new Entry(v, at)));
    }

    public void remove(String type, String... keys) {
        Map<String, Entry> map = types.get(type);
        if (map != null && keys != null) {
            for (String key : keys) {
                if (key != null) {
                    map.remove(key);
                }
            }
        }
    }

    /** The list kept under key, or null when there is none (or it expired). */
    public String[] getList(String key) {
        Object v = value(lists, key);
        return v == null ? null : ((String[]) v).clone();
    }

    /** Appends values to the list under key; the list expires timeoutSeconds after this call (0 or less: never). */
    public void addList(String key, String[] values, int timeoutSeconds) {
        lists.compute(key, (k, old) -> {
            String[] prev = old != null && old.alive() ? (String[]) old.value() : new String[0];
            String[] joined = Arrays.copyOf(prev, prev.length + values.length);
            System.arraycopy(values, 0, joined, prev.length, values.length);
            return new Entry(joined, expiry(timeoutSeconds, TimeUnit.SECONDS));
        });
    }
}
