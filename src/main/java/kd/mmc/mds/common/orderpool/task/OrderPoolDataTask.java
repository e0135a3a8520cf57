/*
 * Scheduled task that rebuilds order-pool data for one data-source configuration. execute reads
 * the "dataconf" parameter and runs OrderPoolDataOp with a null source ID list inside a new
 * transaction. Any failure is logged and not rethrown.
 */
package kd.mmc.mds.common.orderpool.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.ExceptionUtils;

public class OrderPoolDataTask extends AbstractTask{
    private static final Log log = LogFactory.getLog(OrderPoolDataTask.class);

    @Override
    public synchronized void execute(RequestContext context, Map<String, Object> params) {
        Long dataconf = (Long)params.get("dataconf");
        String errorinfo = null;
        try(TXHandle txHandle = TX.requiresNew()){
            OrderPoolDataOp orderPoolDataOp = new OrderPoolDataOp();
            Set<Long> successIds = new HashSet<>();
            Map<Long, String> errors = new HashMap<>();
            orderPoolDataOp.start(dataconf,null,successIds,errors);
        } catch (Exception ex) {
            errorinfo = ExceptionUtils.getExceptionStackTraceMessage(ex);
            // Stack traces are cut to their first 999 characters, while business exceptions log
            // only their message.
            if (errorinfo != null && errorinfo.length() >= 1000) {
                errorinfo = errorinfo.substring(0, 999);
            }
            if (ex instanceof KDException){
                errorinfo = ex.getMessage();
            }
            log.error("订单池定时任务失败："+errorinfo);
        }
    }
}
