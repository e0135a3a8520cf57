// Stands in for the platform: the scheduler's data access objects.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.TaskDao;

public class ObjectFactory {

    ObjectFactory() {
    }

    public ScheduleDao getScheduleDao() {
        throw new UnsupportedOperationException("stand-in: services");
    }

    public TaskDao getTaskDao() {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
