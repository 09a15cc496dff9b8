// Stand-in for the host platform: base of a scheduled task; the scheduler creates it by class name and calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

/** Progress, custom data and the stop request live in the task's TaskInfo (ScheduleServiceHelper.queryTask). */
public abstract class AbstractTask {

    /** Thrown by {@link #stop()}; the scheduler ends the task as STOPPED. */
    public static final class StandInStopSignal extends RuntimeException {
        StandInStopSignal(String taskId) {
            super("task " + taskId + " stopped");
        }
    }

    TaskInfo taskInfo;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        if (taskInfo != null) {
            taskInfo.setProgress(percent);
            taskInfo.setProgressDesc(desc);
            taskInfo.setProgressData(data);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        if (taskInfo != null) {
            taskInfo.setCustomData(data);
        }
    }

    /** Whether somebody asked this task to stop (StandInTaskRunner.requestStop). */
    public boolean isStop() {
        return taskInfo != null && taskInfo.isStopRequested();
    }

    /** Ends the task here. */
    public void stop() {
        throw new StandInStopSignal(taskInfo == null ? null : taskInfo.getId());
    }
}
