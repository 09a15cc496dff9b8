// Stand-in for the host platform: string helpers, handed on to commons-lang3.
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }
}
