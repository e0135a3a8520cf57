/*
 * Receives each message-queue message for the safe-stock calculation job and passes it unchanged
 * to BatchBizConsumer.onMessage.
 */
package kd.mmc.mds.safestock.framework.mq.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mds.common.batchtask.consumer.BatchBizConsumer;

/**
 * JOB拆分,取JOB主体消息消费
 */
public class SafeStockCalConsumer implements MessageConsumer {
    /**
     * Passed into the shared handler, so its log output carries this consumer class's name.
     */
    private static final Log logger = LogFactory.getLog(SafeStockCalConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        BatchBizConsumer.onMessage(body, messageId, resend, messageAcker, logger);
    }
}
