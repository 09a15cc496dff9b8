// Stand-in for the host platform: argument of a task click; the click class can ask to clear the task from the client.
package kd.bos.schedule.form.event;

public class ClickEventArgs {

    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
