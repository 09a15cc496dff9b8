// Stand-in for the host platform: the in-process scheduler; runs each dispatched job's task on a worker thread.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * dispatch creates the job's task class by name and runs execute(RequestContext, params) on a pool thread, with a copy
 * of the dispatcher's request context (user and language of the job when it names them). The TaskInfo records state,
 * progress and custom data.
 */
public final class StandInTaskRunner {

    private static final Log LOG = LogFactory.getLog(StandInTaskRunner.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, CountDownLatch> ENDS = new ConcurrentHashMap<>();
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("StandIn-schedule", 4);

    private StandInTaskRunner() {
    }

    /** Starts the job's task and returns the new task id. */
    public static String dispatch(JobInfo job) {
        String taskId = UUID.randomUUID().toString();
        TaskInfo info = new TaskInfo(taskId, job);
        TASKS.put(taskId, info);
        ENDS.put(taskId, new CountDownLatch(1));
        RequestContext ctx = RequestContext.get().copy();
        if (job.getRunByUserId() > 0) {
            ctx.setUserId(job.getRunByUserId());
        }
        if (job.getRunByLang() != null) {
            ctx.setLang(job.getRunByLang());
        }
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : new HashMap<>(job.getParams());
        POOL.submit(() -> {
            run(info, params);
            return null;
        }, ctx);
        return taskId;
    }

    /** The task's record, or null if unknown. */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Asks the task to stop; it sees it through AbstractTask.isStop(). */
    public static void requestStop(String taskId) {
        TaskInfo info = queryTask(taskId);
        if (info != null) {
            info.setStopRequested(true);
        }
    }

    /** Waits until the task has ended (at most timeoutMillis; 0 = no limit) and returns its record. */
    public static TaskInfo awaitEnd(String taskId, long timeoutMillis) throws InterruptedException {
        CountDownLatch end = ENDS.get(taskId);
        if (end != null) {
            if (timeoutMillis <= 0) {
                end.await();
            } else {
                end.await(timeoutMillis, TimeUnit.MILLISECONDS);
            }
        }
        return queryTask(taskId);
    }

    private static void run(TaskInfo info, Map<String, Object> params) {
        info.setStatus(TaskInfo.RUNNING);
        try {
            ClassLoader loader = StandInTaskRunner.class.getClassLoader();
            AbstractTask task = (AbstractTask) Class.forName(info.getTaskClassname(), true, loader)
                    .getDeclaredConstructor().newInstance();
            task.taskInfo = info;
            task.execute(RequestContext.get(), params);
            info.setStatus(TaskInfo.COMPLETED);
        } catch (AbstractTask.StandInStopSignal e) {
            info.setStatus(TaskInfo.STOPPED);
        } catch (Throwable e) {
            info.setErrorInfo(String.valueOf(e));
            info.setStatus(TaskInfo.FAILED);
            LOG.error("task " + info.getId() + " (" + info.getTaskClassname() + ") failed", e);
        } finally {
            ENDS.get(info.getId()).countDown();
        }
    }
}
