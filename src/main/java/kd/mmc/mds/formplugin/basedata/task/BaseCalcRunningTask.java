/*
 * Runs one demand plan calculation as a scheduled job. It loads the plan bill named in the params
 * and, only when a scheme id is given, loads the plan scheme and starts its run log. It then calls
 * CalculateDataSetHandler.calculate with the bill's change way. On success or failure it writes
 * the calculation status on the bill and saves it. With a scheme it also sets the scheme's status
 * and writes one step log carrying the start time and the outcome. A RuntimeException from the
 * calculation is logged, recorded and then rethrown.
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
import kd.mmc.mds.common.impl.KDCloudMdsLogRecorder;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.PlanExecCommonUtil;

/**
 * 需求计划计算任务：参数billno为需求计划(mds_rplancal)主键，schemeid为计划方案(mds_planexec)主键（可空）
 */
public class BaseCalcRunningTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(BaseCalcRunningTask.class);

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		Object billId = params.get(CalcuColumns.CO_NUMBER);
		Object schemeid = params.get(CalcuColumns.CO_SCHEMEID);
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, CalcuColumns.ENTXQJH);
		DynamicObject scheme = null;
		IMDSExecuteLogRecorder recorder = null;
		// Without a scheme id there is no recorder, so every scheme and step-log action below is
		// skipped.
		if (schemeid != null) {
			scheme = BusinessDataServiceHelper.loadSingle(schemeid, PlanExecCommonUtil.CO_MDS_PLANEXEC);
			recorder = new KDCloudMdsLogRecorder(ORM.create(), scheme);
			recorder.initMDSRunLog();
		}
		// The start time is taken after the run log is set up, so the step log measures the
		// calculation alone.
		long start = System.currentTimeMillis();
		String step = ResManager.loadKDString("展望计算", "BaseCalcRunningTask_0", "mmc-mds-common");
		try {
			CalculateDataSetHandler.calculate(billId, CalcuColumns.ENTXQJH, bill.getString(CalcuColumns.CO_CHANGEWAY), false);
		} catch (RuntimeException e) {
			log.error(e);
			// 运行状态置为错误，错误信息记入单据日志和方案步骤日志
			bill.set(CalcuColumns.CO_CALSTATUS, CalcuColumns.CalcStatus.ERROR.getCode());
			// Some exceptions have a null message; toString then still gives the log some text.
			bill.set(CalcuColumns.CO_RUNNINGLOG_TAG, e.getMessage() == null ? e.toString() : e.getMessage());
			// The bill is saved before the exception is rethrown, so the ERROR status stays on it.
			SaveServiceHelper.save(new DynamicObject[] { bill });
			if (recorder != null) {
				scheme.set(CalcuColumns.CO_ENABLE, CalcuColumns.CalcStatus.ERROR.getCode());
				recorder.createStepLog(1, step, start, bill, false);
			}
			// The exception is rethrown so the scheduler sees the job as failed.
			throw e;
		}
		bill.set(CalcuColumns.CO_CALSTATUS, CalcuColumns.CalcStatus.FINISH.getCode());
		SaveServiceHelper.save(new DynamicObject[] { bill });
		if (recorder != null) {
			scheme.set(CalcuColumns.CO_ENABLE, CalcuColumns.CalcStatus.FINISH.getCode());
			recorder.createStepLog(1, step, start, bill, true);
		}
	}
}
