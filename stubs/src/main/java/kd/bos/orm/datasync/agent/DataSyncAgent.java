// Stand-in for the host platform: query synchronisation to a search engine; never enabled here.
package kd.bos.orm.datasync.agent;

public final class DataSyncAgent {
    private DataSyncAgent() {
    }

    public static boolean isQueryEnable(String entityName) {
        return false;
    }
}
