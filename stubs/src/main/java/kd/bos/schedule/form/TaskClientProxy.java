// Stand-in for the host platform: the client's list of running tasks (kept by StandInTaskClient).
package kd.bos.schedule.form;

import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

    public static boolean isExistTask(String taskId) {
        return StandInTaskClient.get(taskId) != null;
    }

    /** Adds the task to the client's list; options are not used here. */
    public static void addTask(JobFormInfo jobFormInfo, TaskInfo taskInfo, Object options) {
        StandInTaskClient.add(jobFormInfo, taskInfo);
    }
}
