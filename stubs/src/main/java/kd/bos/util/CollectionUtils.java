// Stand-in for the host platform: collection helpers, handed on to commons-collections4.
package kd.bos.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> values) {
        return org.apache.commons.collections4.CollectionUtils.isEmpty(values);
    }

    public static boolean isNotEmpty(Collection<?> values) {
        return org.apache.commons.collections4.CollectionUtils.isNotEmpty(values);
    }
}
