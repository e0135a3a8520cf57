// Stands in for the platform: runs scheduler jobs now and reports on their tasks.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class JobClient {

    private JobClient() {
    }

    /** Runs the job's task class now; returns the task id. */
    public static String dispatch(JobInfo jobInfo) {
        throw new UnsupportedOperationException("stand-in: services");
    }

    public static TaskInfo queryTask(String taskId) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
