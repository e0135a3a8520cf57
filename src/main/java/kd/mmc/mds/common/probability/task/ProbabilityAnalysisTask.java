/*
 * Computes probability results for a calculation definition as a scheduled task, running the
 * configured algorithm once for each combination of analysis dimension and count dimension and
 * writing each result to the algorithm's destination entity. The definition is either passed in
 * params or built from the log named by probabilitylog.id. Its id then serves as the log id that
 * filters input rows and tags output rows. All combinations run in one transaction, and
 * clearProbability decides whether rows already stored under the log are deleted before the first
 * save.
 */
package kd.mmc.mds.common.probability.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.algorithm.Algorithm;
import kd.mmc.mds.common.probability.model.ProbabilityCalDef;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.common.probability.util.ProbabilityDefBuilder;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

public class ProbabilityAnalysisTask extends AbstractTask {

	private static final Log	logger		= LogFactory.getLog(ProbabilityAnalysisTask.class);

	/**
	 * Set in doExecute and read by calcDimType for the algorithm definition and the backup
	 * project.
	 */
	private ProbabilityCalDef	schemeDef;

	private long				logId		= 0;
	Object						orgId		= 0L;
	/**
	 * Taken from clearProbability. Only a Boolean true causes deletion, so for example the string
	 * "true" does not.
	 */
	Object						clear		= 0L;

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		try (AlgoContext ac = Algo.newContext();) {
			this.doExecute(ctx, params);
		} catch (Exception e) {
			Map<String, Object> messages = new HashMap<>(16);
			messages.put("failed", ResManager.loadKDString("操作失败，详情请联系管理员查看日志。", "ProbabilityTask_0", "mmc-mds-common"));
			this.feedbackCustomdata(messages);
			String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
			ProbabilityAnalysisTask.logger.error(msg);
			String errorinfo = msg;
			// Traces of 2000 characters or more are cut to their first 1999 before they are stored
			// on the log.
			if (errorinfo != null && errorinfo.length() >= 2000) {
				errorinfo = errorinfo.substring(0, 1999);
			}
			if (logId != 0) {
				// This uses the overload without an entity name and with a null status; logId is
				// non-zero only once a log or definition was found.
				ProbabilityUtil.updateProbabilityLogCalStatus(logId, null, errorinfo);
			}
		}

	}

	private void doExecute(RequestContext ctx, Map<String, Object> params) throws Exception {
		{

			this.feedbackProgress(0, ResManager.loadKDString("获取计算方案", "ProbabilityFetchRecordTask_1", "mmc-mds-common"),
					null);
			Object idObj = params.get("probabilitylog.id");
			orgId = params.get("curorg.id");
			clear = params.get("clearProbability");
			Object schemeDefObj = params.get("ProbabilityCalDef");
			DynamicObject log = ProbabilityUtil.ProbabilityLog(idObj);
			// A definition passed in params wins, the loaded log is not used, and logId comes from
			// the definition's id below.
			if (schemeDefObj instanceof ProbabilityCalDef) {
				schemeDef = (ProbabilityCalDef) schemeDefObj;
			} else if (log == null) {
				this.feedbackProgress(100,
						ResManager.loadKDString("计算日志不存在。", "ProbabilityFetchRecordTask_7", "mmc-mds-common"), null);
				return;
			} else {
				// Without a passed definition, one is built with the log id as its scheme id.
				logId = log.getLong("id");
				if (logId == 0L) {
					this.feedbackProgress(100,
							ResManager.loadKDString("计算日志不存在。", "ProbabilityFetchRecordTask_7", "mmc-mds-common"),
							null);
					return;
				}
				ProbabilityDefBuilder builder = new ProbabilityDefBuilder();
				builder.setSchemeId(logId);
				schemeDef = builder.build();
			}
			if (null == schemeDef) {
				this.feedbackProgress(100,
						ResManager.loadKDString("用量概率计算方案定义不存在。", "ProbabilityFetchRecordTask_0", "mmc-mds-common"),
						null);
				return;
			}
			// From here on, logId is the definition id, whichever path produced it.
			logId = schemeDef.getId();
			this.feedbackProgress(10,
					ResManager.loadKDString("计算方案定义加载完毕。", "ProbabilityFetchRecordTask_2", "mmc-mds-common"), null);

			final List<String> countDim = schemeDef.getCountDim(); // 计算维度。
			final List<String> analysisDim = schemeDef.getAnalysisDim(); // 分析维度。
			// One transaction covers all pairs, including the one-time delete, so a failure while
			// saving any pair undoes every pair. Algorithm failures in calcDimType are rethrown
			// and also undo every pair.
			try (TXHandle txHandle = TX.required();) {
				try {
					// With 2 analysis dimensions and 3 count dimensions, calcDimType runs 6 times,
					// each reporting progress 50 again, before the final 100.
					for (final String analysisDimType : analysisDim) {
						for (final String countDimType : countDim) {
							// 根据当前的规则维度重新计算。
							this.calcDimType(analysisDimType, countDimType);
						}
					}
				} catch (Throwable e) {
					txHandle.markRollback();
					throw e;
				}
			}

			feedbackProgress(100, ResManager.loadKDString("样本历史使用数据生成成功。", "ProbabilityFetchRecordTask_5", "mmc-mds-common"),
					null);
		}

	}

	private void calcDimType(String analysisDimType, String countDimType) {
		// 需要根据维度获取。
		String[] group =
				{"backupproject"};
		// Count dimension 2 also groups by card; any other value groups by backupproject only.
		if ("2".equals(countDimType)) {
			group =
					new String[]
					{"backupproject", "card"};
		}
		final	long algorithmDefId = this.schemeDef.getAlgorithmDefId();
		Algorithm algorithm = new Algorithm(algorithmDefId, group);
		DataSet dataSet = null;
		try {
			// Input is limited to rows of this log with use = 1 and the current analysis
			// dimension; the count dimension changes only the grouping.
			final QFilter qFilter = new QFilter("logid", "=", logId);
			qFilter.and("use", "=", "1");
			qFilter.and("analysisdim", "=", analysisDimType);
			dataSet = algorithm.process(new QFilter[]
					{qFilter }, null, -1);
		} catch (final Exception ex) {
			// Reports and logs the failure, then rethrows so the run is rolled back and execute
			// reports it and records the error on the log.
			this.feedbackProgress(100,
					ResManager.loadKDString("计算失败，详情请查看日志。", "ProbabilityAnalysisTask_0", "mmc-mds-common"), null);
			ProbabilityAnalysisTask.logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}

		this.feedbackProgress(50, ResManager.loadKDString("数据加载完成，开始生成数据。", "ProbabilityFetchRecordTask_4", "mmc-mds-common"),
				null);
		dataSet = ProbabilityDBHelper.addToDBFieldByProbabilityResult(dataSet, logId);
		final Field rowMetaField = dataSet.getRowMeta().getField("org",false);
		if(rowMetaField==null){
			dataSet = dataSet.addField(String.valueOf(this.orgId), "org");
		}
		// The dimension codes are quoted so that each added field is a string constant; for
		// example, count dimension 2 becomes the expression '2', tagging each row with the pair it
		// came from.
		dataSet = dataSet.addField("'" + countDimType + "'", "countdim");
		dataSet = dataSet.addField("'" + analysisDimType + "'", "analysisdim");
		dataSet = dataSet.addField(String.valueOf(this.schemeDef.getBackupProjectId()), "backupproject");
		// 生成数据前清空之前的数据。
		// 清除数据只需要清除一次。
		if (clear instanceof Boolean && (Boolean) clear) {
			// The flag is reset so later pairs in this run do not delete rows written by earlier
			// pairs.
			clear = false;
			// This runs after the first pair's algorithm has finished but inside the shared
			// transaction, removing this log's old rows from the destination entity before any new
			// row is written.
			DeleteServiceHelper.delete(algorithm.getDestBillNumber(), new QFilter[]
					{new QFilter("logid", "=", Long.valueOf(logId))});    
		}
		// Each pair adds its rows, and none of them is committed until all pairs succeed.
		algorithm.toDB(dataSet);

	}


}
