// Stand-in for the host platform: a named lock, one JVM lock per key shared by every DLock of that key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class DLock {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    /**
     * A lock on key. The host's plain lock is not reentrant across calls; here a thread that already holds the key
     * gets it again instead of waiting on itself, other threads wait until it is released.
     */
    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    /** Blocks until the lock on the key is held by this thread. */
    public void lock() {
        lock.lock();
    }

    /** Releases one hold of this thread; a call without a hold does nothing. */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
