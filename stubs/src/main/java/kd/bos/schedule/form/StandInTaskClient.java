// Stand-in for the host platform: the client side of running tasks: the task list, progress pages and task clicks.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public final class StandInTaskClient {

    /** A task on the client's list. */
    public static final class Entry {
        private final JobFormInfo jobFormInfo;
        private final TaskInfo taskInfo;
        private volatile String progressPageId;
        private volatile boolean backgroundEnded;

        Entry(JobFormInfo jobFormInfo, TaskInfo taskInfo) {
            this.jobFormInfo = jobFormInfo;
            this.taskInfo = taskInfo;
        }

        public JobFormInfo getJobFormInfo() {
            return jobFormInfo;
        }

        public TaskInfo getTaskInfo() {
            return taskInfo;
        }

        public String getProgressPageId() {
            return progressPageId;
        }

        public boolean isBackgroundEnded() {
            return backgroundEnded;
        }
    }

    private static final Map<String, Entry> TASKS = new ConcurrentHashMap<>();

    private StandInTaskClient() {
    }

    public static Entry get(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** The ids of the tasks on the list. */
    public static List<String> taskIds() {
        return new ArrayList<>(TASKS.keySet());
    }

    static void add(JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), new Entry(jobFormInfo, taskInfo));
    }

    public static String getProgressPageId(String taskId) {
        Entry entry = get(taskId);
        return entry == null ? null : entry.progressPageId;
    }

    static void setProgressPageId(String taskId, String pageId) {
        Entry entry = get(taskId);
        if (entry != null) {
            entry.progressPageId = pageId;
        }
    }

    static void markBackgroundEnded(String taskId) {
        Entry entry = get(taskId);
        if (entry != null) {
            entry.backgroundEnded = true;
        }
    }

    /**
     * What the client does when the user clicks the task: creates its JobFormInfo's click class, calls click, and
     * drops the task from the list when the click asked for it. parentView may be null (starting page closed).
     */
    public static ClickEventArgs click(String taskId, IFormView mainView, IFormView parentView) throws ReflectiveOperationException {
        Entry entry = get(taskId);
        if (entry == null) {
            throw new IllegalArgumentException("no task " + taskId + " on the client");
        }
        AbstractTaskClick click = (AbstractTaskClick) Class.forName(entry.jobFormInfo.getClickClassName(), true,
                StandInTaskClient.class.getClassLoader()).getDeclaredConstructor().newInstance();
        click.jobFormInfo = entry.jobFormInfo;
        click.taskId = taskId;
        click.mainView = mainView;
        click.parentView = parentView;
        ClickEventArgs args = new ClickEventArgs();
        click.click(args);
        if (args.isClearTask()) {
            TASKS.remove(taskId);
        }
        return args;
    }
}
