// Stands in for the platform: registers scheduler jobs and plans.
package kd.bos.schedule.api;

public interface JobDispatcher {

    String createJob(JobInfo jobInfo);

    String createPlan(PlanInfo planInfo);

    void deleteJob(String jobId);

    void deletePlan(String planId);
}
