/*
 * Runs a historical-usage calculation for one scheme as a scheduled task. A log record is created
 * under a per-scheme distributed lock, rows from the scheme's data-fetch setting are turned into
 * detail rows, the detail rows of the same log are summarised into result rows, and the log is
 * then marked complete and latest. The log id ties the steps together: detail and result rows
 * carry it, each save first deletes rows already stored under it, and its calstatus is polled so
 * that a status other than A or B stops the run between steps. setId, orgId, datafetchsetId and
 * istransform are filled by execute and createLog and must be set before doExecute runs.
 */
package kd.mmc.mds.common.probability.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.datafetch.DataFetchUtil;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

import org.apache.commons.collections4.MapUtils;

public class HisUseTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(HisUseTask.class);

	/**
	 * Id of the log record written by createLog; it stays 0 when the scheme cannot be loaded,
	 * which is why execute writes the error status back only when it is non-zero.
	 */
	private long logId = 0;
	/**
	 * Read from the setid parameter with 0 as default; it is also the suffix of the lock key and
	 * is written into every detail row as hisuseset.
	 */
	private Object setId = 0L;
	private long datafetchsetId = 0L;
	private boolean istransform = false;
	private Object orgId = 0L;
	/**
	 * Set when the task object is created, so sumtime covers everything from construction to
	 * completion, including log creation.
	 */
	private Date starttime = new Date();
	/**
	 * Number of materials in the saved result rows, stored as the log's count.
	 */
	private int materialCount = 0;
	private boolean isGeneralBackup = false;

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("获取计算方案", "ProbabilityFetchRecordTask_1", "mmc-mds-common"), null);
		try (AlgoContext ac = Algo.newContext();) {
			setId = MapUtils.getLong(params, "setid", 0L);
			orgId = MapUtils.getLong(params, "curorg.id", 0L);
			// In generalBackup mode the outcome is also handed back to the caller through params:
			// generalBackup_err on refusal or failure, and generalBackup_logid after doExecute
			// returns.
			this.isGeneralBackup = MapUtils.getBoolean(params, "generalBackup", false);
			// 1.创建日志。
			String logMsg = createLog();
			// A non-empty message means the run was refused because the scheme is missing, busy or
			// not usable; it is reported as busy and nothing is computed.
			if (StringUtils.isNotEmpty(logMsg)) {
				if(this.isGeneralBackup){
					params.put("generalBackup_err", logMsg);
				}
				Map<String, Object> messages = new HashMap<>(16);
				messages.put("busy", logMsg);
				feedbackCustomdata(messages);
				return;
			}
			doExecute(ctx, params);
			// This is also put when doExecute returned early, for example on an unsupported target
			// entity or a stop.
			if(this.isGeneralBackup)
				params.put("generalBackup_logid", logId);
		} catch (Exception e) {
			Map<String, Object> messages = new HashMap<>(16);
			messages.put("failed", ResManager.loadKDString("操作失败，详情请联系管理员查看日志。", "ProbabilityTask_0", "mmc-mds-common"));
			this.feedbackCustomdata(messages);
			String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error(msg);
			String errorinfo = msg;
			// A 2500-character trace keeps only characters 0 to 1998 before it is written to the
			// log.
			if (errorinfo != null && errorinfo.length() >= 2000) {
				errorinfo = errorinfo.substring(0, 1999);
			}
			if (this.logId != 0) {
				ProbabilityUtil.updateProbabilityLogCalStatus(this.logId, "E", errorinfo, "mds_hisusecalclog");
			}
			if(this.isGeneralBackup)
				params.put("generalBackup_err", errorinfo);
		}

	}

	/**
	 *创建日志
	 * @return 错误信息，为空表示创建成功
	 */
	private String createLog() {
		// If the scheme cannot be loaded, no log is written and logId stays 0.
		DynamicObject hisuseset = BusinessDataServiceHelper.loadSingle(setId, "mds_hisuseset");
		String logMsg =null;            
		if(hisuseset==null){
			return ResManager.loadKDString("方案不存在。", "HisUseTask_1", "mmc-mds-common");
		}
		datafetchsetId = hisuseset.getLong("datafetchset.id");
		istransform = hisuseset.getBoolean("istransform");
		// The lock, keyed by scheme id, makes the busy check and the insert of the new log one
		// step for runs of the same scheme: a second run waits, then finds this run's log with
		// calstatus B.
		DLock lock = DLock.create("HisUseTask_"+setId, "HisUseTask");
		lock.lock();
		try{
			DynamicObject hisusecalclog = BusinessDataServiceHelper.newDynamicObject("mds_hisusecalclog");
			String entityNum = "mds_hisusecalclog";
			String newNum = CodeRuleServiceHelper.getNumber(entityNum, hisusecalclog, String.valueOf(RequestContext.get().getOrgId())); // 单据编号
			hisusecalclog.set("number", newNum);
			hisusecalclog.set("creator", RequestContext.get().getCurrUserId());
			hisusecalclog.set("starttime", starttime);
			hisusecalclog.set("status", 'C');
			hisusecalclog.set("enable", '1');
			hisusecalclog.set("hisuseset", hisuseset.getPkValue());
			hisusecalclog.set("datafetchset", hisuseset.get("datafetchset"));
			hisusecalclog.set("istransform", hisuseset.get("istransform"));
			hisusecalclog.set("calstatus", 'B');
			// Logs of this scheme in calstatus A or B count as running; the new log is not yet
			// saved, so this query cannot find it.
			QFilter filter = new QFilter("calstatus","=","B");
			filter.or("calstatus","=","A");
			QFilter setFilter= new QFilter("hisuseset","=",setId);
			DynamicObjectCollection logColl =
					QueryServiceHelper.query("mds_hisusecalclog", "id,calstatus", new QFilter[]{filter,setFilter});
			if (logColl != null && logColl.size() > 0) {
				logMsg = ResManager.loadKDString("方案正在运算，请等待运算结束。", "HisUseTask_0", "mmc-mds-common");
				hisusecalclog.set("endtime", new Date());
				hisusecalclog.set("calstatus", 'E');
				hisusecalclog.set("errmsg", ResManager.loadKDString("点击查看详情", "ProbabilityUtil_0", "mmc-mds-common"));
				hisusecalclog.set("errmsg_tag", logMsg);
			}
			String status = hisuseset.getString("status");
			String enable = hisuseset.getString("enable");
			// Only a scheme with status C and enable 1 may run; if the scheme is both busy and
			// unusable, this message replaces the busy one.
			if (!("C".equals(status) && "1".equals(enable))) {
				logMsg = ResManager.loadKDString("方案非审核且可用。", "HisUseTask_6", "mmc-mds-common");
				hisusecalclog.set("endtime", new Date());
				hisusecalclog.set("calstatus", 'E');
				hisusecalclog.set("errmsg", ResManager.loadKDString("点击查看详情", "ProbabilityUtil_0", "mmc-mds-common"));
				hisusecalclog.set("errmsg_tag", logMsg);
			}
			// The log is saved even when the run is refused, so each attempt on an existing scheme
			// leaves a record, with calstatus E for refusals.
			SaveServiceHelper.save(new DynamicObject[]
					{ hisusecalclog });
			logId = hisusecalclog.getLong("id");
		}finally{
			lock.unlock();
		}
		return logMsg;
	}

	private void doExecute(RequestContext ctx, Map<String, Object> params) throws Exception { {
		feedbackProgress(0, ResManager.loadKDString("获取计算方案", "ProbabilityFetchRecordTask_1", "mmc-mds-common"), null);
		String targetEntityName = DataFetchUtil.getTargetEntityName(datafetchsetId);

		// Only fetch settings targeting mds_samplerecord or mds_hisusedetail are accepted;
		// otherwise the log is set to E and the run ends.
		if (!this.supportEntity(targetEntityName)) {
			feedbackProgress(100, ResManager.loadKDString("历史使用数据实体有误。", "HisUseTask_2", "mmc-mds-common"), null);
			ProbabilityUtil.updateProbabilityLogCalStatus(this.logId, "E", ResManager.loadKDString("历史使用数据实体有误。", "HisUseTask_2", "mmc-mds-common"), "mds_hisusecalclog");
			return;
		}

		feedbackProgress(15, ResManager.loadKDString("根据取数方案加载数据", "ProbabilityFetchRecordTask_3", "mmc-mds-common"),
				null);

		feedbackProgress(20, ResManager.loadKDString("生成明细表已开始。", "HisUseTask_3", "mmc-mds-common"), null);
		// Detail must be saved before the result step, because that step reads the detail rows
		// back by logid.
		this.calcHisUseDetail();

		feedbackProgress(50, ResManager.loadKDString("明细表生成完毕，开始生成汇总表。", "HisUseTask_4", "mmc-mds-common"), null);
		this.calcHisUseResult();

		// A stop detected in either step skips the completion below and leaves the log in the
		// status that caused the stop.
		if (this.checkStop()) {
			return;
		}
		// 明细计算完成后，当前日志作为最新方案计算。
		clearLogLatest(setId);
		// Clearing latest on the scheme's other logs first leaves this log as the one marked
		// latest.
		DynamicObject probabilitylog = BusinessDataServiceHelper.loadSingle(logId, "mds_hisusecalclog");
		if (probabilitylog != null) {
			Date endDate = new Date();
			probabilitylog.set("endtime", endDate);
			// Elapsed milliseconds are divided by 1000 to two decimals, rounding half up: 12345 ms
			// gives 12.35 seconds.
			BigDecimal seconds = BigDecimal.valueOf(((endDate.getTime() - starttime.getTime())))
					.divide(BigDecimal.valueOf(1000L), 2, BigDecimal.ROUND_HALF_UP);// 时间间隔（秒）
			probabilitylog.set("sumtime", seconds);
			probabilitylog.set("count", this.materialCount);
			probabilitylog.set("calstatus", "C");
			probabilitylog.set("latest", true);
			SaveServiceHelper.save(new DynamicObject[]
					{ probabilitylog });
		}
		Map<String, Object> messages =new HashMap<>(16);
		messages.put("success", true);
		messages.put("logId", logId);
		this.feedbackCustomdata(messages);
		feedbackProgress(100, ResManager.loadKDString("计算完成。", "HisUseTask_5", "mmc-mds-common"), null);
	}

	}
	/**
	 *生成使用数据记录汇总表。
	 */
	private void calcHisUseResult() {
		// Without a log there are no detail rows to summarise.
		if (this.logId < 1) {
			return;
		}
		String select = ProbabilityUtil.getDetailSelectField();
		QFilter filter = new QFilter("logid", "=", this.logId);

		DataSet dataSet = QueryServiceHelper.queryDataSet("calcHisUseResult", "mds_hisusedetail", select, new QFilter[]
				{ filter }, null);

		// ProbabilityUtil aggregates the detail rows of this log; org is added from the task only
		// when the aggregation did not keep it.
		dataSet = ProbabilityUtil.calcRecordResultData(dataSet);
		if (!MdsAlgoUtils.existField(dataSet.getRowMeta(), "org")) {
			dataSet = dataSet.addField(String.valueOf(this.orgId), "org");
		}
		// 样本数据专用。
		dataSet = ProbabilityDBHelper.addToDBFieldBySampleRecord(dataSet, logId);

		// Counted on a copy, which leaves dataSet for the save below.
		this.materialCount = dataSet.copy().count("material", true);

		// If the run was stopped during the detail step, the result is still computed here but not
		// saved.
		if (this.checkStop()) {
			return;
		}
		// Delete and save share one transaction, so a failed save also undoes the delete and this
		// log's previous result rows stay.
		try (TXHandle txHandle = TX.required();) {
			try {
				// 生成数据前清空之前的数据。
				DeleteServiceHelper.delete("mds_hisuseresult", new QFilter[]
						{ new QFilter("logid", "=", Long.valueOf(this.logId)) });
				DataSetSaver saver = new DataSetSaver("mds_hisuseresult");
				saver.init();
				saver.saveByDynamicObject(dataSet);
			} catch (Throwable e) {
				txHandle.markRollback();
				throw e;
			}
		} 
	
	}

	/**
	 *生成使用数据记录明细
	 */
	private void calcHisUseDetail() {
		// Rows come from the scheme's data-fetch setting and are converted according to
		// istransform; each row is then tagged with the scheme id and, if missing, the org.
		DataSet dataSet = DataFetchUtil.fetchDataBySetId(datafetchsetId);
		dataSet = ProbabilityUtil.calcRecordData(dataSet, istransform);
		// 样本数据专用。
		dataSet = ProbabilityDBHelper.addToDBFieldBySampleRecord(dataSet, logId);
		dataSet = dataSet.addField(String.valueOf(setId), "hisuseset");
		if (!MdsAlgoUtils.existField(dataSet.getRowMeta(), "org")) {
			dataSet = dataSet.addField(String.valueOf(this.orgId), "org");
		}

		if (this.checkStop()) {
			return;
		}
		// As in calcHisUseResult, the delete of this log's old detail rows is undone if saving the
		// new ones fails.
		try (TXHandle txHandle = TX.required();) {
			try {
				// 生成数据前清空之前的数据。
				DeleteServiceHelper.delete("mds_hisusedetail", new QFilter[]
						{ new QFilter("logid", "=", Long.valueOf(this.logId)) });
				DataSetSaver saver = new DataSetSaver("mds_hisusedetail");
				saver.init();
				saver.save(dataSet);
			} catch (Throwable e) {
				txHandle.markRollback();
				throw e;
			}
		} 

	}

	/**
	 * Reads the stored log each time, so a status change made while the task runs is seen at the
	 * next check.
	 */
	private boolean checkStop() {
		String status = ProbabilityUtil.getProbabilityLogCalStatus(this.logId, "mds_hisusecalclog");
		// Any other status, including "" when the log cannot be read, stops the run.
		return !("A".equalsIgnoreCase(status)) && !("B".equalsIgnoreCase(status));
	}

	private boolean supportEntity(String targetEntityName) {
		return "mds_samplerecord".equals(targetEntityName) || "mds_hisusedetail".equals(targetEntityName);
	}

	/**
	 * 清除该方案下日志的最新标记。
	 * 
	 * @param hisusesetId
	 *            方案id
	 */
	private void clearLogLatest(Object hisusesetId) {
		// Loads only logs of this scheme that are currently flagged latest and saves them all in
		// one call; nothing is saved when none are found.
		DynamicObject[] probabilitylogArr = BusinessDataServiceHelper.load("mds_hisusecalclog", "id,latest,hisuseset",
				new QFilter[]
				{ new QFilter("hisuseset.id", "=", hisusesetId).and("latest", "=", true) });
		if (probabilitylogArr != null && probabilitylogArr.length > 0) {
			for (DynamicObject probabilitylog : probabilitylogArr) {
				probabilitylog.set("latest", false);
			}
			SaveServiceHelper.save(probabilitylogArr);
		}
	}
}
