// Stands in for the platform: switches scheduler jobs and plans on.
package kd.bos.schedule.api;

public interface ScheduleManager {

    void enableJob(String jobId);

    void enableSchedule(String scheduleId);
}
