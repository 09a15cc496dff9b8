// Stand-in for the host platform: a handle on the thread's transaction; the last handle to close commits it.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final H2Tx.Scope scope;
    private boolean closed;

    TXHandle(H2Tx.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            H2Tx.release(scope);
        }
    }
}
