// Stand-in for the host platform: dispatches jobs to the in-process scheduler and looks up their tasks.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.StandInTaskRunner;

public class ScheduleServiceHelper {

    /** Runs the job's task on a worker thread; returns the task id. */
    public static String dispatch(JobInfo jobInfo) {
        return StandInTaskRunner.dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return StandInTaskRunner.queryTask(taskId);
    }
}
