/*
 * Adds and removes the dynamic MQ queue that belongs to one calculation in the mmc region. Both
 * register methods build the same queue name from calcName and calcId, and the same definition
 * with one consumer class at BatchTaskConf.concurrency. They differ only in the boolean they pass
 * to DynamicQueueManager.add. So the master's control queue and a child node's registration target
 * the same queue name, which deleteControlQueue later removes.
 */
package kd.mmc.mds.common.batchtask.util;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.mmc.mds.common.batchtask.conf.BatchTaskConf;
import kd.mmc.mds.common.batchtask.context.CalcContext;
import kd.mmc.mds.common.batchtask.model.BatchTaskConst;

public class MQManager {

    /**
     * 注册主队列
     */
    public static String registControlQueue(CalcContext ctx, Class<? extends MessageConsumer> clazz) {
        DynamicQueueManager manager = DynamicQueueManagerFactory.get(BatchTaskConst.MQ_QUEUE_REGION);
        String queueName = MQUtils.buildQueueName(ctx.getCalcName(), ctx.getCalcId());
        QueueDef queueDef = MQUtils.buildQueueDef(queueName, clazz.getName(), BatchTaskConf.concurrency);
        // Returns whatever name the manager reports for the added queue; the flag here is true,
        // unlike registNode.
        String msgName = manager.add(queueDef, true);
        return msgName;
    }

    /**
     * 注册子任务MQ节点
     */
    public static String registNode(CalcContext ctx, Class<? extends MessageConsumer> clazz) {
        DynamicQueueManager manager = DynamicQueueManagerFactory.get(BatchTaskConst.MQ_QUEUE_REGION);
        String queueName = MQUtils.buildQueueName(ctx.getCalcName(), ctx.getCalcId());
        QueueDef queueDef = MQUtils.buildQueueDef(queueName, clazz.getName(), BatchTaskConf.concurrency);
        // Same queue and definition as registControlQueue, but added with false; a child calls
        // this before publishing its completion.
        String msgName = manager.add(queueDef, false);
        return msgName;
    }

    public static boolean deleteControlQueue(CalcContext ctx){
        DynamicQueueManager manager = DynamicQueueManagerFactory.get(BatchTaskConst.MQ_QUEUE_REGION);
        String queueName = MQUtils.buildQueueName(ctx.getCalcName(), ctx.getCalcId());
        // The result is the manager's report of whether the queue was deleted.
        return manager.deleteQueue(queueName);
    }

}
