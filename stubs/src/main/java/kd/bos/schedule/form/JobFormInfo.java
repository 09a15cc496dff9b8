// Stand-in for the host platform: how a dispatched job shows on the client: caption, click class, progress page ids.
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    private final JobInfo jobInfo;
    private String caption;
    private boolean canBackground;
    private boolean canStop;
    private String clickClassName;
    private Map<String, Object> params;
    private String parentPageId;
    private String rootPageId;
    private Object closeCallBack;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Object getCloseCallBack() {
        return closeCallBack;
    }
}
