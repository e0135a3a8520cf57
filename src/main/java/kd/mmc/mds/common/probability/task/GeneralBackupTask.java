/*
 * Runs one backup calculation for a scheme. execute reads the scheme id and org id from the task
 * parameters and builds the scheme definition. createLog then saves a log record under a
 * per-scheme distributed lock and refuses to start when the scheme is busy or not audited and
 * enabled. doExecute runs the handlers in order against one shared GeneralBackupContext and stops
 * at the first error message or at an outside status change. It then stamps the log with end time,
 * elapsed seconds and final status. The fields carry state between these calls, so createLog must
 * finish before doExecute.
 */
package kd.mmc.mds.common.probability.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.probability.generalbackup.builder.GeneralHandBuilder;
import kd.mmc.mds.common.probability.generalbackup.handler.AbstractGeneralBackupCalcHandler;
import kd.mmc.mds.common.probability.model.GeneralBackupContext;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;
import kd.mmc.mds.common.probability.util.GeneralBackupDefBuilder;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

import org.apache.commons.collections4.MapUtils;

public class GeneralBackupTask extends AbstractTask {
   
    private static final Log logger = LogFactory.getLog(GeneralBackupTask.class);
    /**
     * Set when the task object is built; used as the log start time and as the base for the
     * elapsed seconds.
     */
    private Date starttime = new Date();
    /**
     * Stays 0 until createLog saves the log, so the catch block in execute only updates a log that
     * really exists.
     */
    private long logId = 0;
    private long setId = 0;
    private long orgId = 0;
    private String logEntityNum = "mds_generallog";
    //备用方案定义，是产生新任务时建立的，它包含了备用方案单据上面的指标值，无其他逻辑处理
    private GeneralBackupDef schemeDef = null;
    
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

        feedbackProgress(0, ResManager.loadKDString("获取计算方案", "ProbabilityFetchRecordTask_1", "mmc-mds-common", new Object[0]), null);
        try (AlgoContext ctx = Algo.newContext()) {
            this.setId = MapUtils.getLong(param, "setid", 0L);
            this.orgId = MapUtils.getLong(param, "curorg.id", 0L);
            GeneralBackupDefBuilder builder = new GeneralBackupDefBuilder();
            builder.setSchemeId(setId);
            this.schemeDef  = builder.build();
            String logMsg = createLog();
            // A non-empty message means the scheme was not found or the start was refused; it is
            // sent back under "busy" and no handler runs.
            if (StringUtils.isNotEmpty(logMsg)) {
                Map<String, Object> result = new HashMap<>(16);
                result.put("busy", logMsg);
                feedbackCustomdata(result);
                return;
            }
            doExecute(requestContext, param);
        } catch (Exception e) {
            Map<String, Object> result = new HashMap<>(16);
            result.put("failed", ResManager.loadKDString("操作失败，详情请联系管理员查看日志。", "ProbabilityTask_0", "mmc-mds-common", new Object[0]));
            feedbackCustomdata(result);
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(msg);
            String errorinfo = msg;
            // Long stack traces are cut, e.g. a 5000-character trace keeps only its first 1999
            // characters before being written to the log.
            if (errorinfo != null && errorinfo.length() >= 2000) {
                errorinfo = errorinfo.substring(0, 1999);
            }
            // If the failure happened before the log was saved, there is no record to mark with E.
            if (this.logId != 0) {
                ProbabilityUtil.updateProbabilityLogCalStatus(Long.valueOf(this.logId), "E", errorinfo, this.logEntityNum);
            }
        }

    }

    private String createLog() {
        String logMsg = null;
        if (schemeDef == null) {
            logMsg = ResManager.loadKDString("方案不存在。", "HisUseTask_1", "mmc-mds-common", new Object[0]);
            return logMsg;
        }
        // The lock is keyed by scheme id, so two tasks for the same scheme cannot both pass the
        // running check below and save; tasks for different schemes do not wait on each other.
        DLock lock = DLock.create("HisUseTask_" + setId, "HisUseTask");
        lock.lock();
        try {
            DynamicObject generallog = BusinessDataServiceHelper.newDynamicObject(logEntityNum);
            String newNum = CodeRuleServiceHelper.getNumber(logEntityNum, generallog, String.valueOf(RequestContext.get().getOrgId()));
            generallog.set("number", newNum);
            generallog.set("creator", RequestContext.get().getCurrUserId());
            generallog.set("starttime", starttime);
            // A new log starts audited, enabled and with calstatus B, which checkStop and the
            // running check both treat as in progress.
            generallog.set("status", 'C');
            generallog.set("enable", '1');
            generallog.set("calstatus", 'B');
            // 指标
            generallog.set("specialcond", schemeDef.isSpecial());
            generallog.set("generalset", schemeDef.getId());
            generallog.set("generalplan", schemeDef.getGeneralplanId()); 
            generallog.set("repeatcal", schemeDef.isRepeat());
            generallog.set("hisuseset", schemeDef.getHisusesetId()); 
            generallog.set("usecountmin", schemeDef.getUseCountMin());
            generallog.set("usecountmax", schemeDef.getUseCountMax());
            generallog.set("specialreq", schemeDef.isSpecialReq());
            // 要求正在运算中的方案和正在运行的方案不启动新任务
            QFilter filter = new QFilter("calstatus", "=", "B");
            filter.or("calstatus", "=", "A");
            QFilter filter2 = new QFilter("generalset", "=", setId);
            DynamicObjectCollection logColl = QueryServiceHelper.query(logEntityNum, "id,calstatus", new QFilter[] { filter, filter2 });
            if (logColl != null && logColl.size() > 0) {
                logMsg = ResManager.loadKDString("方案正在运算，请等待运算结束。", "HisUseTask_0", "mmc-mds-common", new Object[0]);
                // 记录错误信息
                generallog.set("endtime", new Date());
                generallog.set("calstatus", 'E');
                generallog.set("errmsg", ResManager.loadKDString("点击查看详情", "ProbabilityUtil_0", "mmc-mds-common", new Object[0]));
                generallog.set("errmsg_tag", logMsg);
            }
            // If no scheme record is found, the audit check is skipped.
            DynamicObject generalset = BusinessDataServiceHelper.loadSingle(Long.valueOf(setId), "mds_generalset");
            if (generalset != null) {
                String status = generalset.getString("status");
                String enable = generalset.getString("enable");
                // When both the busy and the audit checks fail, this later message overwrites the
                // earlier one in logMsg and errmsg_tag.
                if (!"C".equals(status) || !"1".equals(enable)) {
                    logMsg = ResManager.loadKDString("方案非审核且可用。", "HisUseTask_6", "mmc-mds-common", new Object[0]);
                    generallog.set("endtime", new Date());
                    generallog.set("calstatus", 'E');
                    generallog.set("errmsg", ResManager.loadKDString("点击查看详情", "ProbabilityUtil_0", "mmc-mds-common", new Object[0]));
                    generallog.set("errmsg_tag", logMsg);
                }
            }

            // The log is saved even when the start is refused, so the refusal stays on record with
            // calstatus E.
            SaveServiceHelper.save(new DynamicObject[] { generallog });
            logId = generallog.getLong("id");
        } finally {
            lock.unlock();
        }
        return logMsg;
    }
    
    private void doExecute(RequestContext requestContext, Map<String, Object> param) throws Exception {
        feedbackProgress(0, ResManager.loadKDString("获取计算方案", "ProbabilityFetchRecordTask_1", "mmc-mds-common", new Object[0]), null);
        GeneralHandBuilder builder = new GeneralHandBuilder(schemeDef);
        List<AbstractGeneralBackupCalcHandler> handlers = builder.build();
        // A null handler list ends the run without updating the log, which keeps calstatus B.
        if(handlers == null) {
            return;
        }
        int size = handlers.size();
        int step = 0;
        String errMsg = null;
        DynamicObject generallog = BusinessDataServiceHelper.loadSingle(Long.valueOf(logId), logEntityNum);
        GeneralBackupContext ctx = new GeneralBackupContext();
        ctx.setDef(schemeDef);
        ctx.setLogId(logId);
        ctx.setOrgId(orgId);
        ctx.setGeneralLog(generallog);
        for(  AbstractGeneralBackupCalcHandler handler:handlers ) {
            step ++;
            // Another process can end the run by moving the log status out of A or B; the task
            // then returns without saving the log here.
            if(checkStop()) {
                return;
            }
            String stepMsg = getStepMsg(step, size, handler.getHandlerName());
            // Integer percentage of finished steps, e.g. step 1 of 3 gives 33 and step 3 of 3
            // gives 100.
            feedbackProgress((step * 100) / size, stepMsg, null);
            handler.handlerRequest(ctx);
            // Handlers report failure only through the context; the first non-empty message stops
            // the loop.
            errMsg = ctx.getErrMsg();
            if(StringUtils.isNotEmpty(errMsg)) {
                break;
            }
        }
            
       // The latest flag is cleared from the scheme's earlier logs only after a run with no error.
       if (StringUtils.isEmpty(errMsg)) {//成功了，则清除最新的计算注记
           clearLogLatest(setId);
       }
       // A handler may replace the log object in the context, so the context's copy is the one
       // saved.
       generallog = ctx.getGeneralLog();
       if (generallog != null) {
            Date endDate = new Date();
            generallog.set("endtime", endDate);
            // Milliseconds to seconds with two decimals, rounded half up, e.g. 12345 ms gives
            // 12.35.
            BigDecimal seconds = BigDecimal.valueOf(endDate.getTime() - starttime.getTime()).divide(BigDecimal.valueOf(1000), 2, BigDecimal.ROUND_HALF_UP);
            generallog.set("sumtime", seconds);
            // Completed status is set first and replaced by E below when a handler reported an
            // error.
            generallog.set("calstatus", "C");
            generallog.set("latest", true);
            if (StringUtils.isNotEmpty(errMsg)) {
                generallog.set("endtime", new Date());
                generallog.set("calstatus", 'E');
                generallog.set("errmsg", ResManager.loadKDString("点击查看详情", "ProbabilityUtil_0", "mmc-mds-common", new Object[0]));
                generallog.set("errmsg_tag", errMsg);
                Map<String, Object> result = new HashMap<>(16);
                result.put("failed", ResManager.loadKDString("操作失败，详情请联系管理员查看日志。", "ProbabilityTask_0", "mmc-mds-common", new Object[0]));
                feedbackCustomdata(result);
            } else {
                Map<String, Object> result = new HashMap<>(16);
                result.put("success", true);
                result.put("logId", logId);
                feedbackCustomdata(result);
                feedbackProgress(100, ResManager.loadKDString("计算完成。", "HisUseTask_5", "mmc-mds-common", new Object[0]), null);
            }
            SaveServiceHelper.save(new DynamicObject[] { generallog });
       }
    }
    
    /**
     * Fills the step and total into the localized template, then appends a line break and the
     * handler name, e.g. step 2 of 5 followed by that handler's name.
     */
    private String getStepMsg(int step,int size,String stepName) {
        String stepMsg = ResManager.loadKDString("正在进行第 %1$d 步，共 %2$d 个步骤。", "GeneralBackupTask_0", "mmc-mds-common", new Object[0]);
        stepMsg = String.format(stepMsg, step, size) + "\r\n" + stepName;
        return stepMsg;
    }
    
    /**
     * Any status other than A or B counts as stopped, including a null status.
     */
    private boolean checkStop() {
        String status = ProbabilityUtil.getProbabilityLogCalStatus(this.logId, this.logEntityNum);
        if(!"A".equalsIgnoreCase(status) && !"B".equalsIgnoreCase(status) ) {
            return true;
        }
        return false;
    }

    
    /**
     * Loads every log of the scheme still flagged latest and clears the flag. Since this runs
     * before the current log is saved with latest true, a successful run leaves the flag only on
     * its own log.
     */
    private void clearLogLatest(Object generalsetId) {
        DynamicObject[] logArr = BusinessDataServiceHelper.load(logEntityNum, "id,latest,generalset", new QFilter[] {new QFilter("generalset.id", "=", generalsetId).and("latest","=",true)});
        if(logArr != null && logArr.length>0) {
            for(DynamicObject log:logArr) {
                log.set("latest", false);
            }
            SaveServiceHelper.save(logArr);
        }
    }
}
