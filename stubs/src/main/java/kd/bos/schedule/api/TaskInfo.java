// Stands in for the platform: the state of one task run.
package kd.bos.schedule.api;

import java.util.Map;

/** Filled while the task runs: progress, custom data, and at the end its status and any exception. */
public class TaskInfo {

    private volatile String id;
    private volatile String status = "SCHEDULED";
    private volatile int progress;
    private volatile String progressDesc;
    private volatile Map<String, Object> customData;
    private volatile Throwable error;
    private volatile boolean taskEnd;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** SCHEDULED, RUNNING, COMPLETED or FAILED. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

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

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    /** What the task threw, or null. */
    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
