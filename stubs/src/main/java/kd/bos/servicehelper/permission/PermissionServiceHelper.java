// Stand-in for the host platform: permission checks; the user is permitted unless system property kd.permission.deny=true.
package kd.bos.servicehelper.permission;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    private static boolean permitted() {
        return !Boolean.getBoolean("kd.permission.deny");
    }

    /** 1 when the user has the permission item of the entity in the org of the dimension, else 0. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum,
            String permItemId) {
        return permitted() ? 1 : 0;
    }

    /** 1 when the user has the permission item of the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return permitted() ? 1 : 0;
    }

    /** 1 when the user has the function permission item of the entity in the org, else 0. */
    public static int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        return permitted() ? 1 : 0;
    }

    public static boolean isAdminUser(long userId) {
        return permitted();
    }
}
