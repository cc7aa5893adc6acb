/* Stand-in for the host platform's task click event: the clicked task id. */
package kd.bos.schedule.form.event;

public class ClickEventArgs {
    private final String taskId;

    public ClickEventArgs(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
