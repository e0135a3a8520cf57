// Stands in for the platform: runs a task class for the host the way the scheduler does.
package kd.bos.host;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;

final class TaskRunner {
    private TaskRunner() {
    }

    /** Dispatches the task as a real-time job, waits for it and all it started, then prints its TaskInfo. */
    static int run(String className, Map<String, Object> params) throws Exception {
        JobInfo job = new JobInfo();
        job.setJobType(JobType.REALTIME);
        job.setName(className);
        job.setTaskClassname(className);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setRunByOrgId(RequestContext.get().getOrgId());
        job.setParams(params);
        String taskId = JobClient.dispatch(job);
        Activity.awaitQuiet();
        TaskInfo info = JobClient.queryTask(taskId);
        System.out.println("== task " + taskId + " " + info.getStatus());
        System.out.println("progress: " + info.getProgress() + " " + (info.getProgressDesc() == null ? "" : info.getProgressDesc()));
        if (info.getCustomData() != null) {
            System.out.println("custom data: " + JSON.toJSONString(info.getCustomData()));
        }
        if (info.getError() != null) {
            System.out.println("== task failed");
            info.getError().printStackTrace(System.out);
            return 1;
        }
        return 0;
    }
}
