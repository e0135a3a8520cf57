// Stands in for the platform: access to stored schedule plans.
package kd.bos.schedule.api;

public interface ScheduleDao {

    void disableSchedule(String scheduleId);

    boolean existed(String scheduleId);
}
