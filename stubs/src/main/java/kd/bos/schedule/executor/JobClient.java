// Stands in for the platform: runs scheduler jobs now and reports on their tasks.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.host.Activity;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.ScheduleStore;
import kd.bos.schedule.server.realtime.RealtimeJobHandler;

/**
 * Runs a task as the scheduler does: a new instance of the class, execute(ctx, params) with the
 * params map as given, on its own thread carrying the caller's RequestContext (with the job's
 * user, org and language when set). Each run has a TaskInfo and a sch_task row.
 */
public class JobClient {

    private static final Log LOG = LogFactory.getLog(JobClient.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private JobClient() {
    }

    /** Runs the job's task class now; returns the task id. */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = ID.genStringId();
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        TASKS.put(taskId, info);
        RequestContext caller = RequestContext.get();
        ScheduleStore.INSTANCE.taskStarted(taskId, jobInfo);
        Activity.begin();
        Thread t = new Thread(() -> run(jobInfo, info, caller), "schedule-task-" + taskId);
        t.setDaemon(true);
        t.start();
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    private static void run(JobInfo job, TaskInfo info, RequestContext caller) {
        info.setStatus("RUNNING");
        try {
            RequestContext ctx = RequestContext.copyAndSet(caller);
            if (job.getRunByUserId() != 0) {
                ctx.setCurrUserId(job.getRunByUserId());
            }
            if (job.getRunByOrgId() != 0) {
                ctx.setOrgId(job.getRunByOrgId());
            }
            if (job.getRunByLang() != null) {
                ctx.setLang(job.getRunByLang());
            }
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.taskId = info.getId();
            task.setMessageHandle(new RealtimeJobHandler(info));
            Map<String, Object> params = job.getParams() == null ? new LinkedHashMap<>() : job.getParams();
            task.execute(ctx, params);
            info.setStatus("COMPLETED");
        } catch (Throwable e) {
            info.setError(e);
            info.setStatus("FAILED");
            LOG.error("task {} of {} failed: {}", info.getId(), job.getTaskClassname(), e);
        } finally {
            info.setTaskEnd(true);
            try {
                ScheduleStore.INSTANCE.taskEnded(info.getId(), info.getStatus(), info.getProgress());
            } finally {
                RequestContext.set(null);
                Activity.end();
            }
        }
    }
}
