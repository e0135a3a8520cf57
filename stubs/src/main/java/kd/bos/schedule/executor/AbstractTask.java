// Stands in for the platform: the base of tasks the scheduler runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.server.realtime.RealtimeJobHandler;

public abstract class AbstractTask {

    /** The id of the run, set by whoever runs the task. */
    protected String taskId;

    private RealtimeJobHandler messageHandle = new RealtimeJobHandler();

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    /** Records the task's progress (0 to 100), a text for it and optional data. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        messageHandle.feedbackProgress(progress, desc, data);
    }

    /** Records the task's custom result data. */
    public void feedbackCustomdata(Map<String, Object> data) {
        messageHandle.feedbackCustomdata(data);
    }

    public void setMessageHandle(RealtimeJobHandler messageHandle) {
        this.messageHandle = messageHandle;
    }
}
