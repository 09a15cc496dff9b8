// Stand-in for the host platform: object helpers.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True for null, an empty text, collection, map or array; any other object is not empty. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence s) {
            return s.length() == 0;
        }
        if (value instanceof Collection<?> c) {
            return c.isEmpty();
        }
        if (value instanceof Map<?, ?> m) {
            return m.isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
