/*
 * Builds usage-probability sample rows for one calculation log. It loads the log and the scheme
 * definition, then fetches source data through the scheme's data-fetch set. It left-joins each
 * project's maximum cabin configuration and polaris status from the stockup records. Then, inside
 * one transaction, it filters, extends and saves the data into mds_sample once per analysis
 * dimension. doExecute fills the fields logId, orgId, clear and schemeDef, which
 * calcAnalysisDimType and filterData read afterwards. execute turns any exception into failure
 * feedback and an "E" status on the log.
 */
package kd.mmc.mds.common.probability.task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.datafetch.DataFetchUtil;
import kd.mmc.mds.common.probability.model.ProbabilityCalDef;
import kd.mmc.mds.common.probability.model.SelectDataConfig;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.common.probability.util.ProbabilityDefBuilder;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;
import kd.mmc.mds.common.stockup.util.StockUpStatusHelper;

public class ProbabilityFetchSampleTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(ProbabilityFetchSampleTask.class);

	private ProbabilityCalDef schemeDef;
	/**
	 * Stays 0 until a log record is found, so execute can tell whether a status update is possible
	 * on failure.
	 */
	private long logId = 0l;
	private Object orgId;
	private Object clear;
	private String targetEntityName;

	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		// The algo context covers all DataSet work in doExecute and is closed whether it returns
		// or throws.
		try (AlgoContext algoContext = Algo.newContext()) {
			doExecute(context, params);
		} catch (Exception e) {
			Map<String, Object> result = new HashMap<>(16);
			result.put("failed",
					ResManager.loadKDString("操作失败，详情请联系管理员查看日志。", "ProbabilityTask_0", "mmc-mds-common", new Object[] {}));
			feedbackCustomdata(result);
			// 将堆栈打印在日志文件中
			String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error(msg);
			String errorinfo = msg;
			// A trace of 2000 or more characters is cut to its first 1999, e.g. 2500 characters
			// become 1999, before it is stored on the log.
			if (errorinfo != null && errorinfo.length() >= 2000) {
				errorinfo = errorinfo.substring(0, 1999);
			}
			// A failure before the log was loaded only gives feedback, since there is no record to
			// mark.
			if (logId != 0l) {
				ProbabilityUtil.updateProbabilityLogCalStatus(logId, "E", errorinfo);
			}
		}
	}

	private void doExecute(RequestContext context, Map<String, Object> params) throws Exception {

		feedbackProgress(0, ResManager.loadKDString("获取计算方案", "ProbabilityFetchSampleTask_1", "mmc-mds-common", new Object[] {}),
				null);

		Object idObj = params.get("probabilitylog.id");
		this.orgId = params.get("curorg.id");
		this.clear = params.get("clearProbability");
		DynamicObject log = ProbabilityUtil.ProbabilityLog(idObj);
		// A missing record and a record with id 0 are both reported as a missing log and end
		// without setting an error status.
		if (log == null) {
			feedbackProgress(100,
					ResManager.loadKDString("计算日志不存在。", "ProbabilityFetchSampleTask_7", "mmc-mds-common", new Object[] {}),
					null);
			return;
		}
		logId = log.getLong("id");
		if (logId == 0l) {
			feedbackProgress(100,
					ResManager.loadKDString("计算日志不存在。", "ProbabilityFetchSampleTask_7", "mmc-mds-common", new Object[] {}),
					null);
			return;
		}
		// Status "A" marks that calculation has started; calcAnalysisDimType later moves it to
		// "B".
		ProbabilityUtil.updateProbabilityLogCalStatus(logId, "A");

		ProbabilityDefBuilder builder = new ProbabilityDefBuilder();
		// The definition is looked up by the log id.
		builder.setSchemeId(logId);
		schemeDef = builder.build();
		if (schemeDef == null) {
			feedbackProgress(100,
					ResManager.loadKDString("用量概率计算方案定义不存在。", "ProbabilityFetchSampleTask_0", "mmc-mds-common", new Object[] {}),
					null);
			return;
		}
		feedbackProgress(10, ResManager.loadKDString("计算方案定义加载完毕。", "ProbabilityFetchSampleTask_2", "mmc-mds-common", new Object[] {}),
				null);

		long datafetchsetId = schemeDef.getSampleFetchId();

		targetEntityName = DataFetchUtil.getTargetEntityName(datafetchsetId);
		// Only mds_sample, mds_mroplan and mds_generalplan are accepted as target entities of the
		// fetch set.
		if (!supportEntity(targetEntityName)) {
			feedbackProgress(100,
					ResManager.loadKDString("样本数据实体有误。", "ProbabilityFetchSampleTask_6", "mmc-mds-common", new Object[] {}),
					null);
			return;
		}

		feedbackProgress(15,
				ResManager.loadKDString("根据取数方案加载数据", "ProbabilityFetchSampleTask_3", "mmc-mds-common", new Object[] {}),
				null);
		DataSet dataSet = DataFetchUtil.fetchDataBySetId(datafetchsetId);
		feedbackProgress(50, ResManager.loadKDString("数据加载完成，开始生成数据。", "ProbabilityFetchSampleTask_4", "mmc-mds-common",
				new Object[] {}), null);

		// 按项目分组关联备料记录，获取舱位配置和极星状态
		DataSet stockupRecord = QueryServiceHelper.queryDataSet(StockUpStatusHelper.class.getName(), "mds_stockuprecord",
				"projectid,cabinconfig,polarisstatus", new QFilter[] {
						new QFilter("projectid", ">", 0l) }, null);
		// Grouping by project with max gives at most one stockup row per project, so the join
		// below cannot multiply sample rows.
		stockupRecord = stockupRecord.groupBy(new String[] { "projectid" }).max("cabinconfig").max("polarisstatus")
				.finish();

		// The left join keeps source rows with no stockup record; their cabinconfig and
		// polarisstatus stay empty and may then be dropped by the filters in filterData.
		dataSet = dataSet
				.leftJoin(stockupRecord).on("project", "projectid").select(MdsAlgoUtils.getAllField(dataSet.getRowMeta()),
						new String[] { "cabinconfig", "polarisstatus" })
				.finish();

		try (TXHandle txHandle = TX.required();) {
			try {
				// 重复执行时需要覆盖之前的结果，先删除之前的结果
				if (clear instanceof Boolean && (boolean) clear) {
					DeleteServiceHelper.delete("mds_sample",
							new QFilter[] { new QFilter("logid", "=", logId) });
				}

				List<String> analysisDim = schemeDef.getAnalysisDim();

				// Every dimension but the last works on a copy, and the last one uses the
				// original, so the same DataSet is never read by two passes.
				Iterator<String> iterator = analysisDim.iterator();
				while (iterator.hasNext()) {
					String analysisDimType = iterator.next();
					if (iterator.hasNext()) {
						calcAnalysisDimType(analysisDimType, dataSet.copy());
					} else {
						calcAnalysisDimType(analysisDimType, dataSet);
					}
				}
			} catch (Throwable e) {
				// Rolling back here also undoes the deletion above and the saves of earlier
				// dimensions, then the error reaches execute.
				txHandle.markRollback();
				throw e;
			}
		}
		feedbackProgress(100, ResManager.loadKDString("样本数据已成功生成。", "ProbabilityFetchSampleTask_5", "mmc-mds-common", new Object[] {}),
				null);
	}

	private void calcAnalysisDimType(String analysisDimType, DataSet dataSet) {

		dataSet = filterData(dataSet, analysisDimType);

		dataSet = ProbabilityDBHelper.addToDBFieldBySample(dataSet, logId);

		Field orgField = dataSet.getRowMeta().getField("org", false);
		if (orgField == null) {
			// The current organisation id is added only when the fetched data has no org column of
			// its own.
			dataSet = dataSet.addField(orgId + "", "org");
		}

		List<SelectDataConfig> sampleSelect = schemeDef.getSampleSelect();
		// With no selection rules every row is saved with sysuse and use set to 1; with rules,
		// updateSelectField marks the chosen rows after saving.
		if (sampleSelect == null || sampleSelect.size() == 0) {
			dataSet = dataSet.addField("1", "sysuse");
			dataSet = dataSet.addField("1", "use");
		}

		// The quotes make the dimension code a string constant, while the backup project id is
		// added as a bare number.
		dataSet = dataSet.addField("'" + analysisDimType + "'", "analysisdim");
		dataSet = dataSet.addField(schemeDef.getBackupProjectId() + "", "backupproject");

		DataSetSaver saver = new DataSetSaver("mds_sample");
		saver.init();
		saver.save(dataSet);
		// 用量筛选规则
		if (sampleSelect != null && sampleSelect.size() > 0) {
			// Selection runs after the save because it looks up rows already stored in mds_sample
			// for this log and dimension.
			Set<Long> selectIds = ProbabilityDBHelper.getSelectDataId(logId, "mds_sample", sampleSelect,
					analysisDimType);
			ProbabilityDBHelper.updateSelectField(selectIds, "t_mds_sample");
		}
		// 样本生成进度阶段化到B
		ProbabilityUtil.updateProbabilityLogCalStatus(logId, "B");
	}

	private DataSet filterData(DataSet dataSet, String analysisDimType) {
		// Dimension "A" filters by customer, aircraft type and check type, "B" by the first two,
		// "C" by aircraft type only, and any other code gets no dimension-specific filter; the
		// filters below apply to every dimension.
		if ("A".equals(analysisDimType)) {
			List<Long> customerIds = schemeDef.getCustomerIds();
			dataSet = ProbabilityUtil.doFilterData(dataSet, "customer", customerIds);
			List<Long> actypeIds = schemeDef.getActypeIds();
			dataSet = ProbabilityUtil.doFilterData(dataSet, "actype", actypeIds);
			List<Long> checktypeIds = schemeDef.getChecktypeIds();
			dataSet = ProbabilityUtil.doFilterData(dataSet, "checktype", checktypeIds);
		} else if ("B".equals(analysisDimType)) {
			List<Long> customerIds = schemeDef.getCustomerIds();
			dataSet = ProbabilityUtil.doFilterData(dataSet, "customer", customerIds);
			List<Long> actypeIds = schemeDef.getActypeIds();
			dataSet = ProbabilityUtil.doFilterData(dataSet, "actype", actypeIds);
		} else if ("C".equals(analysisDimType)) {
			List<Long> actypeIds = schemeDef.getActypeIds();
			dataSet = ProbabilityUtil.doFilterData(dataSet, "actype", actypeIds);
		}

		List<Long> projectstateIds = schemeDef.getProjectstateIds();
		dataSet = ProbabilityUtil.doFilterData(dataSet, "projectstate", projectstateIds);

		List<Long> cardtypeIds = schemeDef.getCardtypeIds();
		dataSet = ProbabilityUtil.doFilterData(dataSet, "cardtype", cardtypeIds);

		List<Long> cabinconfigIds = schemeDef.getCabinconfigIds();
		dataSet = ProbabilityUtil.doFilterData(dataSet, "cabinconfig", cabinconfigIds);

		List<Long> polarisstatusIds = schemeDef.getPolarisstatusIds();
		dataSet = ProbabilityUtil.doFilterData(dataSet, "polarisstatus", polarisstatusIds);

		List<Long> cardIds = schemeDef.getCardIds();
		if (cardIds != null && cardIds.size() > 0) {
		}

		return dataSet;
	}

	private boolean supportEntity(String targetEntityName) {
		// Decides whether the fetch set's target entity can serve as a sample source.
		boolean result = false;
		if ("mds_sample".equals(targetEntityName) || "mds_mroplan".equals(targetEntityName)
				|| "mds_generalplan".equals(targetEntityName)) {
			result = true;
		}
		return result;
	}

}
