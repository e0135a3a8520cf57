// Stands in for the platform: runs a task class for the host the way the scheduler does.
package kd.bos.host;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

final class TaskRunner {
    private TaskRunner() {
    }

    static int run(String className, Map<String, Object> params) throws Exception {
        AbstractTask task = Host.newTask(className);
        try {
            task.execute(RequestContext.get(), params);
            System.out.println("== task ended");
            return 0;
        } catch (Throwable e) {
            System.out.println("== task failed");
            e.printStackTrace(System.out);
            return 1;
        }
    }
}
