// Stand-in for the host platform: opens transaction handles (one JDBC connection per transaction and thread).
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return H2Tx.begin("required", false);
    }

    public static TXHandle required(String name) {
        return H2Tx.begin(name, false);
    }

    public static TXHandle requiresNew() {
        return H2Tx.begin("requiresNew", true);
    }

    public static TXHandle requiresNew(String name) {
        return H2Tx.begin(name, true);
    }

    /**
     * Runs the action once the thread's innermost transaction has committed and released its connection;
     * dropped on rollback; run at once outside a transaction (asked by the MQ stand-in).
     */
    public static void afterCommit(Runnable action) {
        H2Tx.afterCommit(action);
    }
}
