/*
 * Defines the master side of a distributed calculation: create registers a new task under a
 * freshly generated calc id in a process-wide map, the caller then registers an event class,
 * queues parameter maps and sets a queue name, startTask publishes one child per map and waits for
 * them, and terminate tears it down. Package-private hooks are reached from other packages through
 * BatchTasks.
 */
package kd.mmc.mds.common.batchtask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;
import kd.mmc.mds.common.batchtask.context.CalcContext;
import kd.mmc.mds.common.batchtask.model.BatchTaskConst;
import kd.mmc.mds.common.batchtask.util.CacheManager;
import kd.mmc.mds.common.batchtask.util.HeartBeat;

public abstract class BatchTask {
    /**
     * Filled by create and emptied by terminate; a concurrent map, so lookups and removals may run
     * on different threads.
     */
    static Map<String, BatchTask> batchTaskCache = new ConcurrentHashMap<>(16);

    public abstract CalcContext getContext();

    abstract void setHeartBeat(HeartBeat heartBeat);

    abstract void setHeartCtx(CalcContext ctx);

    static BatchTask getBatchTask(String calcId) {
        return batchTaskCache.get(calcId);
    }

    /**
     * @param calcName 任务名称
     * @return BatchTask 对象
     */
    public static BatchTask create(String calcName) {
        String calcId = ID.genStringId();
        // Each call stores a new instance under a newly generated id; context and heartbeat are
        // set only after the task is already in the map.
        BatchTask task = batchTaskCache.computeIfAbsent(calcId, (k) -> {
            return new BatchTaskImpl();
        });
        CalcContext newContext = new CalcContext();
        newContext.setCalcName(calcName);
        newContext.setCalcId(calcId);
        task.setHeartBeat(new HeartBeat());
        task.setHeartCtx(newContext);
        return task;
    }

    public String getCalcId() {
        return this.getContext().getCalcId();
    }

    abstract boolean fastFail();

    abstract void taskFail();

    abstract boolean isInterrupt();

    abstract void taskInterrupt();

    public abstract void registBizClass(Class<? extends BatchTaskEvent> clazz);

    public abstract void addEvent(Map params);

    abstract void childTaskFinish(CalcContext ctx);

    public abstract void setQueueName(String queueName);

    abstract String getQueueName();

    public abstract void startTask() throws Exception;

    public abstract void terminate();

    /**
     * Sets the interrupt flag of that calc id in the shared cache, where the master and its children read it.
     */
    public static void interrupt(String calcId) {
        new CacheManager(calcId).put(BatchTaskConst.INTERRUPT_TAG_KEY, BatchTaskConst.YES);
    }
}
