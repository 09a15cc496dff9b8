// Stand-in for the host platform: one run of a job: its state, progress and the data the task fed back.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

/** Live record kept by the in-process scheduler (kd.bos.schedule.executor.StandInTaskRunner). */
public class TaskInfo {

    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String STOPPED = "STOPPED";

    private final String id;
    private final String jobId;
    private final String jobName;
    private final String taskClassname;
    private volatile String status = SCHEDULED;
    private volatile int progress;
    private volatile String progressDesc;
    private volatile Map<String, Object> progressData = new HashMap<>();
    private volatile Map<String, Object> customData = new HashMap<>();
    private volatile boolean stopRequested;
    private volatile String errorInfo;

    public TaskInfo(String id, JobInfo job) {
        this.id = id;
        this.jobId = job.getId();
        this.jobName = job.getName();
        this.taskClassname = job.getTaskClassname();
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    /** One of SCHEDULED, RUNNING, COMPLETED, FAILED, STOPPED. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status) || STOPPED.equals(status);
    }

    /** Percent done, as last fed back by the task. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public void setProgressDesc(String progressDesc) {
        this.progressDesc = progressDesc;
    }

    /** The map handed to the last feedbackProgress (empty when it was null). */
    public Map<String, Object> getProgressData() {
        return progressData;
    }

    public void setProgressData(Map<String, Object> progressData) {
        this.progressData = progressData == null ? new HashMap<>() : new HashMap<>(progressData);
    }

    /** The map handed to the last feedbackCustomdata. */
    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData == null ? new HashMap<>() : new HashMap<>(customData);
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    /** Why the task failed (exception text), or null. */
    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return "TaskInfo[" + id + ", " + taskClassname + ", " + status + ", " + progress + "%]";
    }
}
