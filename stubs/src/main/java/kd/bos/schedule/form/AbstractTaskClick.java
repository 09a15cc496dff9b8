// Stand-in for the host platform: base of the class the client calls when the user clicks a running task.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** Set up and called by StandInTaskClient.click. */
public abstract class AbstractTaskClick {

    JobFormInfo jobFormInfo;
    String taskId;
    IFormView mainView;
    IFormView parentView;

    public abstract void click(ClickEventArgs e);

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    /** The view the task list belongs to. */
    public IFormView getMainView() {
        return mainView;
    }

    /** The view that started the task, or null when it is closed. */
    public IFormView getParentView() {
        return parentView;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    /** Whether a progress page was already opened for this task. */
    public boolean isExistProgressForm() {
        return StandInTaskClient.getProgressPageId(taskId) != null;
    }

    public void setProgressPageId(String pageId) {
        StandInTaskClient.setProgressPageId(taskId, pageId);
    }
}
