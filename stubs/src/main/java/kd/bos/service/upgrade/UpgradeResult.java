// Stand-in for the host platform: what an upgrade service reports for one upgrade script.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success = true;
    private String log;
    private String errorInfo;
    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /** Error level of the result. */
    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
