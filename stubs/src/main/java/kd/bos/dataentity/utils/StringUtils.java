// Stand-in for the host platform: string helpers, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null, and for a value whose text is empty or whitespace only. */
    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }

    /** Splits at any of the separator characters, dropping empty parts (null for null). */
    public static String[] split(String value, String separatorChars) {
        return org.apache.commons.lang3.StringUtils.split(value, separatorChars);
    }

    public static String substringBeforeLast(String value, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(value, separator);
    }
}
