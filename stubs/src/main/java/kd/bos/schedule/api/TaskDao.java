// Stands in for the platform: access to stored task runs.
package kd.bos.schedule.api;

public interface TaskDao {

    void deleteTaskByScheduleId(String scheduleId);
}
