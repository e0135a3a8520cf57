// Stands in for the platform: the scheduler's data access objects.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.server.ScheduleStore;

public class ObjectFactory {

    ObjectFactory() {
    }

    public ScheduleDao getScheduleDao() {
        return ScheduleStore.INSTANCE;
    }

    public TaskDao getTaskDao() {
        return ScheduleStore.INSTANCE;
    }
}
