// Stands in for the platform: the client side of the job dispatcher.
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class JobDispatcherProxy implements JobDispatcher {

    @Override
    public String createJob(JobInfo jobInfo) {
        throw new UnsupportedOperationException("stand-in: services");
    }

    @Override
    public String createPlan(PlanInfo planInfo) {
        throw new UnsupportedOperationException("stand-in: services");
    }

    @Override
    public void deleteJob(String jobId) {
        throw new UnsupportedOperationException("stand-in: services");
    }

    @Override
    public void deletePlan(String planId) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
