/*
 * Builds the queue name and queue definition used by MQManager for one calculation.
 */
package kd.mmc.mds.common.batchtask.util;

import java.util.LinkedList;
import java.util.List;

import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.mmc.mds.common.batchtask.model.BatchTaskConst;

public class MQUtils {

	public static String buildQueueName(String calcName, String calcId) {
		// Names are dot-joined, e.g. calcName "plan" and calcId "42" give "batch_task.plan.42"; a
		// null part appears as the text "null".
		return BatchTaskConst.MQ_QUEUE_PREFIX + "." + calcName + "." + calcId;
	}
	
	/**
	 * Builds a definition with exactly one consumer entry, naming the given class at the given
	 * concurrency, and with duration set to true.
	 */
	public static QueueDef buildQueueDef(String queueName,String className, int concurrency) {
		ConsumerDef consumerDef = new ConsumerDef();
		consumerDef.setClassName(className);
		consumerDef.setConcurrency(concurrency);

		QueueDef queueDef = new QueueDef();
		queueDef.setDuration(true);
		queueDef.setName(queueName);

		List<ConsumerDef> list = new LinkedList<>();
		list.add(consumerDef);
		queueDef.setConsumers(list);
		
		return queueDef;
	}

}
