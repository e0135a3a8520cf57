// Stands in for the platform: the handler of a task's progress messages when it runs in real time.
package kd.bos.schedule.server.realtime;

import java.util.Map;

import kd.bos.schedule.api.TaskInfo;

/** Records a task's feedback onto its run's TaskInfo; a handler made without one keeps its own. */
public class RealtimeJobHandler {

    private final TaskInfo taskInfo;

    public RealtimeJobHandler() {
        this(new TaskInfo());
    }

    public RealtimeJobHandler(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        taskInfo.setProgress(progress);
        taskInfo.setProgressDesc(desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setCustomData(data);
    }
}
