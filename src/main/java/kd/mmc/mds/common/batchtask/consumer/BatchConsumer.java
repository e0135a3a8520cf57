/*
 * Consumes completion messages from the calculation queue and hands them to the BatchTask held in
 * this JVM for the calcId. It acks without recording completion when the task has already failed
 * or been interrupted, and otherwise reports the finished child through BatchTasks.childTaskFinish
 * before acking.
 */
package kd.mmc.mds.common.batchtask.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mds.common.batchtask.BatchTask;
import kd.mmc.mds.common.batchtask.BatchTasks;
import kd.mmc.mds.common.batchtask.context.CalcContext;

public class BatchConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        CalcContext ctx = null;
        if (body instanceof CalcContext) {
            ctx = (CalcContext) body;
        }
        if (ctx == null) {
            acker.discard(messageId);
            return;
        }
        BatchTask task = BatchTasks.getBatchTask(ctx.getCalcId());
        // No task with this calcId in this process: the message is returned unacked and not
        // counted.
        if (task == null) {
            return;
        }
        if(BatchTasks.fastFail(task)){
            acker.ack(messageId);
            return;
        }
        if (BatchTasks.isInterrupt(task)) {
            acker.ack(messageId);
            return;
        }
        BatchTasks.childTaskFinish(task, ctx);
        acker.ack(messageId);
    }
}
