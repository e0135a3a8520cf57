/*
 * Runs one child subtask of a batch calculation received as a CalcContext message, then reports
 * completion to the calculation's own queue. It first checks three flags that the master and other
 * nodes share in the distributed cache under the calcId: master alive, failed and interrupted.
 * Only when all three allow it does it reflectively create the business class and pass it the
 * params. On success it registers BatchConsumer on the calculation queue, then publishes the
 * context there. On failure it writes the fail flag and message back to the same cache entry so
 * other participants stop.
 */
package kd.mmc.mds.common.batchtask.consumer;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessagePublisher;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.batchtask.BatchTaskEvent;
import kd.mmc.mds.common.batchtask.BatchTasks;
import kd.mmc.mds.common.batchtask.context.CalcContext;
import kd.mmc.mds.common.batchtask.model.BatchTaskConst;
import kd.mmc.mds.common.batchtask.util.CacheManager;
import kd.mmc.mds.common.batchtask.util.MQManager;
import kd.mmc.mds.common.batchtask.util.MQUtils;

public class BatchBizConsumer {

	public static void onMessage(Object body, String messageId, boolean resend, MessageAcker acker, Log logger) {
		CalcContext ctx = null;
		if (body instanceof CalcContext) {
			ctx = (CalcContext) body;
		}
		if (ctx == null) {
			acker.discard(messageId);
			return;
		}
		// A resent message is acked here and is not executed again.
		if (resend) {
			// resend 消息先行确认
			acker.ack(messageId);
			logger.info(String.format(
					"BatchTask，CalcName:'%s'，CalcId:'%s'，childId:'%s'，resend:'true'子任务节点收到resend任务，暂不做处理。",
					ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId()));
			return;
		} else {
			logger.info(String.format(
					"BatchTask，CalcName:'%s'，CalcId:'%s'，childId:'%s'，resend:'false'子任务节点收到任务,开始执行子任务。",
					ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId()));
		}
		// The cache group is the calcId, so every node of the same calculation reads and writes
		// the same flags.
		CacheManager cacheManager = new CacheManager(ctx.getCalcId());
		String fail = cacheManager.get(BatchTaskConst.FAIL_TAG_KEY);
		String interrupt = cacheManager.get(BatchTaskConst.INTERRUPT_TAG_KEY);
		String masterIsLive = cacheManager.get(BatchTaskConst.MASTER_KEEP_LIVE_TAG_KEY);
		// A missing value (null) also fails this check, so a calculation whose master never set
		// the flag is cleared locally; this branch returns without acking or discarding the
		// message.
		if (!BatchTaskConst.IS_LIVE.equals(masterIsLive)) {// 主节点已经挂掉，清理任务
			BatchTasks.clear(ctx.getCalcName(), ctx.getCalcId());
			logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s'，childId:'%s'子节点检测到主节点已失败，清理任务。",
					ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId()));
			return;
		}
		// Only the exact value "0" lets work continue, so an absent fail flag is handled as a
		// failed task and the message is acked and skipped.
		if (!BatchTaskConst.NO.equals(fail)) {
			// 任务已经结束
			acker.ack(messageId);
			logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s'，childId:'%s'检测到任务已经结束，跳过任务处理。",
					ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId()));
			return;
		}
		if (!BatchTaskConst.NO.equals(interrupt)) {
			// 任务已经手动结束
			acker.ack(messageId);
			logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s'，childId:'%s'检测到任务已经手动结束，跳过任务处理。",
					ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId()));
			return;
		}
		Map params = ctx.getParams();
		String bizClazzName = ctx.getBizClazzName();
		Object task;
		try {
			// The name must resolve to a class with an accessible no-argument constructor; any
			// reflection error falls into the catch below like a business failure.
			Class<?> clazz = Class.forName(bizClazzName);
			task = clazz.newInstance();
			if (!(task instanceof BatchTaskEvent)) {
				logger.error(String.format("BatchTask，CalcName:'%s'，CalcId:'%s'，childId:'%s'", ctx.getCalcName(),
						ctx.getCalcId(), ctx.getChildId()));
				throw new KDBizException(ResManager.loadKDString("任务类型错误。", "BatchBizConsumer_0", "mmc-mds-common"));
			}
			// 执行业务处理
			((BatchTaskEvent) task).execute(params);
		} catch (Exception e) {
			logger.error(String.format("BatchTask，CalcName:'%s'，CalcId:'%s'，childId:'%s'，子任务节点发现异常:'%s'，标记任务失败。",
					ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId(), ExceptionUtils.getExceptionStackTraceMessage(e)));
			cacheManager.put(BatchTaskConst.FAIL_MSG_KEY, e.getMessage());
			cacheManager.put(BatchTaskConst.FAIL_TAG_KEY, BatchTaskConst.YES);
			return;
		}
		// 子任务节点注册
		MQManager.registNode(ctx, BatchConsumer.class);
		String queueName = MQUtils.buildQueueName(ctx.getCalcName(), ctx.getCalcId());
		MessagePublisher pub = MQFactory.get().createSimplePublisher(BatchTaskConst.MQ_QUEUE_REGION, queueName);
		try {
			// Params are dropped before publishing, so the completion message carries only
			// identifiers and the msg builder, not the business input.
			ctx.setParams(null);
			pub.publish(ctx);
			// The ack comes only after a successful publish; if publish throws, the message stays
			// unacked and the finally block still closes the publisher.
			acker.ack(messageId);
			logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s'，childId:'%s'，子任务节点任务完成。",
					ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId()));
		} finally {
			pub.close();
		}
	}
}
