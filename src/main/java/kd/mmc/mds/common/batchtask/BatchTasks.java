/*
 * Public facade letting code outside the package look up a task by calc id, reach its
 * package-private completion, fail and interrupt methods, and clean up a calc id's cache and
 * control queue.
 */
package kd.mmc.mds.common.batchtask;

import kd.mmc.mds.common.batchtask.context.CalcContext;
import kd.mmc.mds.common.batchtask.util.CacheManager;
import kd.mmc.mds.common.batchtask.util.MQManager;

public final class BatchTasks {
    public static BatchTask getBatchTask(String taskId) {
        return BatchTask.getBatchTask(taskId);
    }

    public static void childTaskFinish(BatchTask task, CalcContext ctx) {
        task.childTaskFinish(ctx);
    }

    public static boolean fastFail(BatchTask task) {
        return task.fastFail();
    }

    public static boolean isInterrupt(BatchTask task) {
        return task.isInterrupt();
    }

    public static void clear(String calcName, String calcId) {
        CacheManager cacheManager = new CacheManager(calcId);
        cacheManager.removeAll();
        // A context with only name and calc id is enough here, so cleanup works without a
        // BatchTask instance.
        CalcContext ctx = new CalcContext();
        ctx.setCalcName(calcName);
        ctx.setCalcId(calcId);
        MQManager.deleteControlQueue(ctx);
    }
}
