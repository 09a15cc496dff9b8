// Stand-in for the host platform: a named pool of worker threads; tasks run with the caller's request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {

    private static final Log LOG = LogFactory.getLog(ThreadPool.class);

    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    /** Runs task on a worker thread with the current thread's request context. */
    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    /** Runs task on a worker thread with the given request context (the current one when null). */
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        RequestContext ctx = context != null ? context : RequestContext.get();
        return executor.submit(() -> {
            RequestContext old = RequestContext.set(ctx);
            try {
                return task.call();
            } catch (Throwable e) {
                LOG.error("task of thread pool " + name + " failed", e);
                throw e;
            } finally {
                RequestContext.set(old);
            }
        });
    }

    public void execute(Runnable task) {
        execute(task, RequestContext.get());
    }

    public void execute(Runnable task, RequestContext context) {
        executor.execute(wrap(name, task, context));
    }

    /** task made to run with context (the current one when null) installed, its failure logged. */
    static Runnable wrap(String name, Runnable task, RequestContext context) {
        RequestContext ctx = context != null ? context : RequestContext.get();
        return () -> {
            RequestContext old = RequestContext.set(ctx);
            try {
                task.run();
            } catch (Throwable e) {
                LOG.error("task of thread pool " + name + " failed", e);
                throw e;
            } finally {
                RequestContext.set(old);
            }
        };
    }
}
