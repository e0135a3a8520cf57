/*
 * Runs the master of a batch task in one startTask call. It checks that a queue name and business
 * class are set, seeds the shared cache for the calc id, and starts a timer that polls fail and
 * interrupt tags and refreshes a keep-alive entry. It then registers the control queue and
 * publishes one child context per queued parameter map. It loops until every child is reported
 * back through childTaskFinish, the heartbeat times out, or a tag sets a volatile flag. terminate
 * cancels the timer, clears the cache, deletes the control queue and drops the task from the
 * shared map.
 */
package kd.mmc.mds.common.batchtask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.mmc.mds.common.batchtask.consumer.BatchConsumer;
import kd.mmc.mds.common.batchtask.context.CalcContext;
import kd.mmc.mds.common.batchtask.util.CacheManager;
import kd.mmc.mds.common.batchtask.util.HeartBeat;
import kd.mmc.mds.common.batchtask.util.MQManager;

public class BatchTaskImpl extends BatchTask {
    private static final Log logger = LogFactory.getLog(BatchTaskImpl.class);
    private CalcContext ctx;
    private HeartBeat heartBeat;

    BatchTaskImpl() {
    }

    /**
     * Volatile because the timer thread sets these flags while the startTask loop reads them.
     */
    private volatile boolean isFail = false;
    private volatile boolean isInterrupt = false;
    /**
     * Used by Timer as both initial delay and period of the fail/interrupt poll, in milliseconds.
     */
    private long masterCheckPeriod = 10000L;
    private long masterKeepAlivePeriod = 30000L;
    private int masterKeepAliveTimeout = 78;
    private Timer timer;
    private CacheManager cacheManager;
    private String queueName;
    /**
     * Parameter maps in addEvent order; position decides the child id, so the first map becomes
     * child 1.
     */
    private final List<Map> needEvents = new LinkedList();
    /**
     * Children published but not yet reported finished, keyed by child id; a plain HashMap, so
     * every access synchronizes on this task.
     */
    private final Map<Long, CalcContext> calEvents = new HashMap(16);

    @Override
    public CalcContext getContext() {
        return this.ctx;
    }

    @Override
    public void setHeartBeat(HeartBeat heartBeat) {
        this.heartBeat = heartBeat;
    }

    @Override
    public void setHeartCtx(CalcContext ctx) {
        this.ctx = ctx;
    }

    @Override
    boolean fastFail() {
        return this.isFail;
    }

    @Override
    void taskFail() {
        logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',状态监控线程监测到任务失败", this.ctx.getCalcName(), this.ctx.getCalcId()));
        this.isFail = true;
    }

    @Override
    boolean isInterrupt() {
        return this.isInterrupt;
    }

    @Override
    void taskInterrupt() {
        logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',状态监控线程监测到任务手动关闭", this.ctx.getCalcName(), this.ctx.getCalcId()));
        this.isInterrupt = true;
    }

    @Override
    public void registBizClass(Class<? extends BatchTaskEvent> clazz) {
        this.ctx.setBizClazzName(clazz.getName());
    }

    @Override
    public void addEvent(Map params) {
        needEvents.add(params);
    }

    @Override
    synchronized void childTaskFinish(CalcContext ctx) {
        Long id = ctx.getChildId();
        String calcId = ctx.getCalcId();
        // The heartbeat tested by the startTask loop is refreshed on each completion; removing an
        // unknown or already removed id changes nothing in the map.
        heartBeat.refresh();
        calEvents.remove(id);
        logger.info(String.format("BatchTask，CalcName:'%s',CalcId:'%s',ChildId:'%s'，主节点收到子任务完成", ctx.getCalcName(), calcId, id));
    }

    @Override
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    @Override
    public String getQueueName() {
        return this.queueName;
    }

    @Override
    public void startTask() throws Exception {
        StringBuilder errMsg = new StringBuilder();
        // Both checks run and append, so a task missing queue name and business class reports
        // both, before any cache entry, timer or queue exists.
        if (!this.validation(errMsg)) {
            logger.error(errMsg.insert(0, String.format("BatchTask:CalcName:'%s'，CalcId:'%s' ,启动失败:", this.ctx.getCalcName(), this.ctx.getCalcId())).toString());
            throw new KDBizException(errMsg.toString());
        }

        // Runs first so the cache entries, including keep-alive, exist before any child is
        // published, and so cacheManager is set for the fail branch below.
        this.startCheckThread();
        MQManager.registControlQueue(this.ctx, BatchConsumer.class);
        logger.info(String.format("BatchTask:CalcName:'%s'，CalcId:'%s'，QueueName:'%s',注册ControlQueue......", this.ctx.getCalcName(), this.ctx.getCalcId(), this.getQueueName()));
        this.publishChildTask();
        // wait until every child task has reported completion, or the task times out, fails or is interrupted
        while (true) {
            if (this.heartBeat.isTimeOut()) {
                logger.error(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务超时", this.ctx.getCalcName(), this.ctx.getCalcId()));
                throw new KDBizException("BatchTask timeout。");
            }

            if (this.fastFail()) {
                logger.error(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务失败，主节点关闭", this.ctx.getCalcName(), this.ctx.getCalcId()));
                // The message is read from fail_msg_key, which startCheckThread seeds with an
                // empty string.
                throw new KDBizException(this.cacheManager.get("fail_msg_key"));
            }

            if (this.isInterrupt()) {
                logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务手动停止，主节点关闭", this.ctx.getCalcName(), this.ctx.getCalcId()));
                // Interruption returns normally without an exception; cache and control queue stay
                // until terminate.
                return;
            }

            // With no queued events nothing is published, so this returns on the first pass unless
            // a check above fires.
            if (this.calEventsEmpty()) {
                return;
            }
        }
    }

    private void publishChildTask() {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("mmc", this.getQueueName());
        // Child ids count up from 1, e.g. three queued maps get ids 1, 2 and 3.
        Long id = 0L;
        logger.info(String.format("BatchTask:CalcName:'%s'，CalcId:'%s',任务开始.....", this.ctx.getCalcName(), this.ctx.getCalcId()));

        for (Map params : this.needEvents) {
            id = id + 1L;
            CalcContext childCtx = new CalcContext();
            childCtx.setCalcName(this.ctx.getCalcName());
            childCtx.setCalcId(this.ctx.getCalcId());
            childCtx.setBizClazzName(this.ctx.getBizClazzName());
            childCtx.setParams(params);
            childCtx.setChildId(id);
            // Tracked before publishing so a child that finishes quickly is already present when
            // childTaskFinish removes it; otherwise its entry could stay and keep the loop
            // running.
            synchronized (this) {
                this.calEvents.put(id, childCtx);
            }
            pub.publish(childCtx);
        }
        pub.close();
        logger.info(String.format("BatchTask:CalcName:'%s'，CalcId:'%s',任务分发完成", this.ctx.getCalcName(), this.ctx.getCalcId()));
    }

    private void startCheckThread() {
        this.timer = new Timer();
        this.cacheManager = new CacheManager(this.ctx.getCalcId());
        // Fail and interrupt tags start at "0"; only the value "1" makes the check task react.
        this.cacheManager.put("fail_msg_key", "");
        this.cacheManager.put("fail_tag_key", "0");
        this.cacheManager.put("interrupt_msg_key", "0");
        this.cacheManager.put("master_keep_live", "is_live", this.masterKeepAliveTimeout);
        TimerTask masterCheckTimeTask = new TimerTask() {
            @Override
            public void run() {
                String failTag = BatchTaskImpl.this.cacheManager.get("fail_tag_key");
                String interruptTag = BatchTaskImpl.this.cacheManager.get("interrupt_msg_key");
                if ("1".equals(failTag)) {
                    BatchTaskImpl.this.taskFail();
                    // Cancelling the timer also stops the keep-alive task, since both run on this
                    // one Timer.
                    BatchTaskImpl.this.timer.cancel();
                }

                // Both tags are read on each run, so both flags can be set together; startTask
                // tests the fail flag first.
                if ("1".equals(interruptTag)) {
                    BatchTaskImpl.this.taskInterrupt();
                    BatchTaskImpl.this.timer.cancel();
                }

            }
        };
        this.timer.scheduleAtFixedRate(masterCheckTimeTask, this.masterCheckPeriod, this.masterCheckPeriod);
        TimerTask masterLiveTimeTask = new TimerTask() {
            @Override
            public void run() {
                BatchTaskImpl.this.cacheManager.put("master_keep_live", "is_live", BatchTaskImpl.this.masterKeepAliveTimeout);
            }
        };
        // The keep-alive entry, written above before any child is published, is rewritten every 30000 ms.
        this.timer.scheduleAtFixedRate(masterLiveTimeTask, 0L, this.masterKeepAlivePeriod);
    }

    /**
     * Synchronized like publishChildTask and childTaskFinish so this read sees their HashMap
     * changes.
     */
    private synchronized boolean calEventsEmpty() {
        return this.calEvents.isEmpty();
    }

    private boolean validation(StringBuilder errMsg) {
        String queueName = this.getQueueName();
        String bizClazzName = this.getContext().getBizClazzName();
        if (StringUtils.isEmpty(queueName)) {
            errMsg.append(ResManager.loadKDString("queueName为空。", "BatchTaskImpl_0", "mmc-mds-common", new Object[0]));
        }

        if (StringUtils.isEmpty(bizClazzName)) {
            errMsg.append(ResManager.loadKDString("bizClazzName为空。", "BatchTaskImpl_1", "mmc-mds-common", new Object[0]));
        }

        return errMsg.length() == 0;
    }

    @Override
    public void terminate() {
        // Null checks let terminate run even when startTask failed validation before the timer and
        // cache manager were created.
        if (this.timer != null) {
            this.timer.cancel();
        }

        if (this.cacheManager != null) {
            this.cacheManager.removeAll();
        }

        if (this.ctx != null) {
            MQManager.deleteControlQueue(this.ctx);
            // After this, BatchTasks.getBatchTask no longer finds the task by its calc id.
            batchTaskCache.remove(this.ctx.getCalcId());
            logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务结束清除缓存", this.ctx.getCalcName(), this.ctx.getCalcId()));
        }
    }
}
