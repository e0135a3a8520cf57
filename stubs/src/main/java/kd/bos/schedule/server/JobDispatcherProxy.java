// Stands in for the platform: the client side of the job dispatcher.
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class JobDispatcherProxy implements JobDispatcher {

    @Override
    public String createJob(JobInfo jobInfo) {
        return ScheduleStore.INSTANCE.createJob(jobInfo);
    }

    @Override
    public String createPlan(PlanInfo planInfo) {
        return ScheduleStore.INSTANCE.createPlan(planInfo);
    }

    @Override
    public void deleteJob(String jobId) {
        ScheduleStore.INSTANCE.deleteJob(jobId);
    }

    @Override
    public void deletePlan(String planId) {
        ScheduleStore.INSTANCE.deletePlan(planId);
    }
}
