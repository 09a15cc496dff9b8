// Stand-in for the host platform: facts of this running instance (its deployed apps), from system properties.
package kd.bos.instance;

import java.util.Arrays;

public final class Instance {

    private Instance() {
    }

    /** Apps deployed on this instance: system property kd.appIds, comma separated; empty when unset. */
    public static String[] getAppIds() {
        return list("kd.appIds");
    }

    /** Apps built into this instance: system property kd.innerAppIds, comma separated; empty when unset. */
    public static String[] getInnerAppIds() {
        return list("kd.innerAppIds");
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
