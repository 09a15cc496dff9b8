// Stand-in for the host platform: collection helpers.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }
}
