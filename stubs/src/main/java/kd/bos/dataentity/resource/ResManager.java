// Stand-in for the host platform: multi-language texts; returns the default text it is given, formatted with the args.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public final class ResManager {

    private ResManager() {
    }

    /**
     * The text (no translations are kept here). With arguments it is formatted by String.format; without any it is
     * returned as it is, so that "%s" in it stays for the caller's own formatting.
     */
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
