/*
 * Runs one forecast calculation plan as a scheduled job. It loads the plan bill and, only when a
 * scheme id is given, loads the scheme and starts its run log. It then calls
 * CalculateDataSetHandler.calculate with the bill's change way. On failure it puts the error text
 * in the bill's runninglog, and with a scheme it also sets the scheme's status and writes a failed
 * step log. It saves the bill and rethrows. On success the scheme status and a successful step log
 * are written, and the bill is saved only when a scheme exists.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.impl.ExecuteForecastCalLogRecorder;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.ForecastCalUtil;

/**
 * 预测运算任务：参数calplanid为预测运算计划(mds_forecastcalplan)主键，schemeid为预测运算方案(mds_forecastcal)主键（可空）
 */
public class ForecastCalRunningTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ForecastCalRunningTask.class);

    private static final String CO_RUNNINGLOG = "runninglog";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        Object calplanid = params.get(ForecastCalUtil.CO_CALPLANID);
        Object schemeid = params.get(ForecastCalUtil.CO_SCHEMEID);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(calplanid, ForecastCalUtil.MDS_FORECASTCALPLAN);
        DynamicObject scheme = null;
        IMDSExecuteLogRecorder recorder = null;
        if (schemeid != null) {
            scheme = BusinessDataServiceHelper.loadSingle(schemeid, ForecastCalUtil.MDS_FORECASTCAL);
            recorder = new ExecuteForecastCalLogRecorder(ORM.create(), scheme);
            recorder.initMDSRunLog();
        }
        // The start time is taken after the run log is set up, so the step log measures the
        // calculation alone.
        long start = System.currentTimeMillis();
        String step = ResManager.loadKDString("预测运算", "ForecastCalRunningTask_0", "mmc-mds-common");
        try {
            CalculateDataSetHandler.calculate(calplanid, ForecastCalUtil.MDS_FORECASTCALPLAN,
                bill.getString(ForecastCalUtil.CO_CHANGEWAY), false);
        } catch (RuntimeException e) {
            log.error(e);
            // 运行状态置为错误，错误信息记入单据日志；有方案时移入方案步骤日志
            bill.set(CO_RUNNINGLOG, e.getMessage() == null ? e.toString() : e.getMessage());
            if (recorder != null) {
                scheme.set(ForecastCalUtil.CO_CALSTATUS, ForecastCalUtil.CalcStatus.ERROR.getCode());
                recorder.createStepLog(1, step, start, bill, false);
            }
            // The save comes after createStepLog, so any change the step log makes on the bill is
            // saved together with the error text.
            SaveServiceHelper.save(new DynamicObject[] {bill});
            // The exception is rethrown so the scheduler sees the job as failed.
            throw e;
        }
        // Without a scheme, success writes nothing back to the bill.
        if (recorder != null) {
            scheme.set(ForecastCalUtil.CO_CALSTATUS, ForecastCalUtil.CalcStatus.FINISH.getCode());
            recorder.createStepLog(1, step, start, bill, true);
            // the step took the bill's runninglog and cleared it there
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }
}
