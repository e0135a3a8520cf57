package kd.mmc.mds;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;

/** Runs task classes as the scheduler does, for the tests, and waits for them to end. */
public final class Jobs {

    private Jobs() {
    }

    /** Dispatches the task class with a copy of the params; returns its TaskInfo at once. */
    public static TaskInfo start(Class<?> task, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(task.getName());
        job.setParams(new HashMap<>(params));
        return JobClient.queryTask(JobClient.dispatch(job));
    }

    /** Waits up to 30 seconds for the task to end; fails if it has not. */
    public static TaskInfo await(TaskInfo info) throws InterruptedException {
        for (int i = 0; i < 3000 && !info.isTaskEnd(); i++) {
            Thread.sleep(10);
        }
        assertTrue(info.isTaskEnd());
        return info;
    }

    /** Dispatches the task class and waits for it to end. */
    public static TaskInfo run(Class<?> task, Map<String, Object> params) throws InterruptedException {
        return await(start(task, params));
    }
}
