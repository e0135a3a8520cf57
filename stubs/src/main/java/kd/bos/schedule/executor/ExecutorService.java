// Stands in for the platform: the scheduler's executor side.
package kd.bos.schedule.executor;

public class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();

    private final ObjectFactory objectFactory = new ObjectFactory();

    private ExecutorService() {
    }

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }
}
