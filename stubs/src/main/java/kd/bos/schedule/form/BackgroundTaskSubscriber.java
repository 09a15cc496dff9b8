// Stand-in for the host platform: watches a task running in the background and notes on the client when it has ended.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.StandInTaskRunner;

public class BackgroundTaskSubscriber implements Runnable {

    private static final Log LOG = LogFactory.getLog(BackgroundTaskSubscriber.class);

    private final RequestContext requestContext;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.requestContext = requestContext;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    /** Waits for the task's end, then records it (StandInTaskClient.get(taskId).isBackgroundEnded()). */
    @Override
    public void run() {
        try {
            TaskInfo info = StandInTaskRunner.awaitEnd(taskId, 0);
            StandInTaskClient.markBackgroundEnded(taskId);
            LOG.info("background task " + taskId + " (" + (jobFormInfo == null ? "" : jobFormInfo.getCaption())
                    + ") of user " + (requestContext == null ? "" : requestContext.getCurrUserId()) + " ended: "
                    + (info == null ? "unknown" : info.getStatus()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
