// Stand-in for the host platform: creates thread pools (JDK executors) and one-off background threads.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * Worker threads are not daemons, so work handed to a pool finishes before the JVM exits; an idle worker ends after
 * two seconds, so an idle pool does not keep the JVM alive.
 */
public final class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 2, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threads(name));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(name, executor);
    }

    /** Runs task once on a new thread named name, with the current thread's request context. */
    public static void executeOnce(String name, Runnable task) {
        new Thread(ThreadPool.wrap(name, task, RequestContext.get()), name).start();
    }

    private static ThreadFactory threads(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> new Thread(r, name + "-" + count.incrementAndGet());
    }
}
