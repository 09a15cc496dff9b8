// Stand-in for the host platform: per-thread transaction scopes behind TX, with their H2 connections.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.H2Database;

/**
 * Scopes stack per thread: required joins the innermost scope, requiresNew pushes a scope with its own
 * connection. A scope ends when its last handle closes: commit, or rollback if any handle marked it.
 */
public final class H2Tx {
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    static final class Scope {
        final String name;
        Connection connection;
        int handles;
        boolean rollback;
        final List<Runnable> afterCommit = new ArrayList<>();

        Scope(String name) {
            this.name = name;
        }
    }

    private H2Tx() {
    }

    static TXHandle begin(String name, boolean requiresNew) {
        Deque<Scope> scopes = SCOPES.get();
        Scope scope = requiresNew ? null : scopes.peek();
        if (scope == null) {
            scope = new Scope(name);
            scopes.push(scope);
        }
        scope.handles++;
        return new TXHandle(scope);
    }

    static void release(Scope scope) {
        if (--scope.handles > 0) {
            return;
        }
        SCOPES.get().remove(scope);
        Connection connection = scope.connection;
        scope.connection = null;
        if (connection != null) {
            try (connection) {
                if (scope.rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException("Transaction " + scope.name + " failed to end: " + e.getMessage(), e);
            }
        }
        if (!scope.rollback) {
            scope.afterCommit.forEach(Runnable::run);
        }
    }

    /** The connection of the thread's current transaction (opened on first use), or null outside one. */
    public static Connection currentConnection() {
        Scope scope = SCOPES.get().peek();
        if (scope == null) {
            return null;
        }
        if (scope.connection == null) {
            scope.connection = H2Database.openTransactionConnection();
        }
        return scope.connection;
    }

    /** Whether the calling thread is inside a transaction. */
    public static boolean inTransaction() {
        return !SCOPES.get().isEmpty();
    }

    /** Runs the task once the current transaction commits (dropped on rollback); at once outside a transaction. */
    public static void afterCommit(Runnable task) {
        Scope scope = SCOPES.get().peek();
        if (scope == null) {
            task.run();
        } else {
            scope.afterCommit.add(task);
        }
    }
}
