/*
 * Fetches historical usage data through a data-fetch scheme and saves it as sample history
 * records, once per analysis dimension of the probability scheme. `doExecute` reads the log id,
 * org and clear flag from the parameters and marks the log "C". It builds the definition, checks
 * the fetch scheme's target entity and loads the data. Inside one transaction it optionally
 * deletes the log's old records, then runs `calcAnalysisDimType` for each dimension. That method
 * filters the rows by the dimension's used sample projects, adds the missing fields, saves them
 * and marks the log "D". The fields `logId`, `orgId`, `clear` and `schemeDef` carry state from
 * `doExecute` into the helper methods. `execute` marks the log "F" on any failure.
 */
package kd.mmc.mds.common.probability.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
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
import kd.mmc.mds.common.datafetch.DataFetchUtil;
import kd.mmc.mds.common.probability.model.ProbabilityCalDef;
import kd.mmc.mds.common.probability.model.SelectDataConfig;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.common.probability.util.ProbabilityDefBuilder;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

public class ProbabilityFetchRecordTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(ProbabilityFetchRecordTask.class);
	
	/**
	 * Built in `doExecute` and read by `calcAnalysisDimType`, `filterData` and `getProjectIds`, so
	 * these helpers must only run after it is set.
	 */
	private ProbabilityCalDef schemeDef;

	
	//用量概率计算日志id
	private long logId =0;
	
	//表单参数OrgId信息
	private Object orgId;
	
	//表单参数是否清空概率计算结果信息
	private Object clear;
	
	/**
	 * 目标实体
	 */
	private String targetEntityName;
	
	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		// `logId` is still 0 when a failure happens before the log is loaded, so in that case the
		// catch below leaves the log status untouched.
		try (AlgoContext ctx = Algo.newContext()) {
			// 执行任务
			this.doExecute(context, params);
		} catch (Exception exception) {
			Map<String, Object> customData = new HashMap<String, Object>(16);
			customData.put("failed", ResManager.loadKDString("操作失败，详情请联系管理员查看日志。", "ProbabilityTask_0", "mmc-mds-common", new Object[0]));
			super.feedbackCustomdata(customData);
			String errorinfo = ExceptionUtils.getExceptionStackTraceMessage(exception);
			
			logger.error(errorinfo);
			
			//处理日志
			if (errorinfo != null && errorinfo.length() >= 2000) {
				errorinfo = errorinfo.substring(0, 1999);
			}
			if (logId != 0) {
				ProbabilityUtil.updateProbabilityLogCalStatus(logId,"F",errorinfo);
			}
		}
	}

	/**
	 * 执行任务
	 * 
	 * @param context
	 * @param params
	 * @throws Exception
	 */
	private void doExecute(RequestContext context, Map<String, Object> params) throws Exception {
		super.feedbackProgress(0, ResManager.loadKDString("获取计算方案", "ProbabilityFetchRecordTask_1", "mmc-mds-common", new Object[0]), null);
		Object logidObj = params.get("probabilitylog.id");
		orgId = params.get("curorg.id");
		clear = params.get("clearProbability");
		
		DynamicObject log = ProbabilityUtil.ProbabilityLog(logidObj);

		if (log == null) {
			super.feedbackProgress(100, ResManager.loadKDString("计算日志不存在。", "ProbabilityFetchRecordTask_7", "mmc-mds-common", new Object[0]), null);
			return;
		}
		// The same log id serves as the scheme id for the builder, as the filter for deleting old
		// records and as the logid of every saved record.
		logId = log.getLong("id");
		if (logId == 0) {
			super.feedbackProgress(100, ResManager.loadKDString("计算日志不存在。", "ProbabilityFetchRecordTask_7", "mmc-mds-common", new Object[0]), null);
			return;
		}
		//更新为取数状态
		ProbabilityUtil.updateProbabilityLogCalStatus(logId,"C");
		
		ProbabilityDefBuilder builder = new ProbabilityDefBuilder();
		builder.setSchemeId(logId);
		//加载用量概率计算方案
		schemeDef = builder.build();
		
		if (schemeDef == null) {
			super.feedbackProgress(100, ResManager.loadKDString("用量概率计算方案定义不存在。", "ProbabilityFetchRecordTask_0", "mmc-mds-common", new Object[0]), null);
			return;
		}
		super.feedbackProgress(10, ResManager.loadKDString("计算方案定义加载完毕。", "ProbabilityFetchRecordTask_2", "mmc-mds-common", new Object[0]), null);
		
		/**
		 * 1、先取取数方案Id，再加载详细信息
		 */
		long datafetchsetId = schemeDef.getRecordFetchId();
	    // Only the two entities accepted by `supportEntity` can receive the fetched rows, and an
	    // unknown or null name ends the run.
	    targetEntityName = DataFetchUtil.getTargetEntityName(datafetchsetId);
		if(!this.supportEntity(targetEntityName)) {
			super.feedbackProgress(100, ResManager.loadKDString("样本历史使用数据实体有误。", "ProbabilityFetchRecordTask_6", "mmc-mds-common", new Object[0]), null);
			return;
		}
		super.feedbackProgress(15, ResManager.loadKDString("根据取数方案加载数据", "ProbabilityFetchRecordTask_3", "mmc-mds-common", new Object[0]), null);
		
		/**
		 * 2、通过取数方案详细信息加载历史使用数据
		 */
		DataSet dataSet = DataFetchUtil.fetchDataBySetId(datafetchsetId);
		
		super.feedbackProgress(50, ResManager.loadKDString("数据加载完成，开始生成数据。", "ProbabilityFetchRecordTask_4", "mmc-mds-common", new Object[0]), null);
		// The delete and every per-dimension save share this transaction. Any Throwable marks it
		// for rollback before rethrowing to `execute`, so a failure in a later dimension also
		// undoes earlier dimensions and the delete.
		try (TXHandle requiredTX = TX.required()) {
			try {
				/**
				 * 需要清空时，先删除该日志下已有的样本历史使用数据。
				 */
				if(clear instanceof Boolean && (boolean) clear) {
					// The delete runs only when the parameter is a Boolean true; null or any other
					// type skips it.
					DeleteServiceHelper.delete("mds_samplerecord", new QFilter[] {new QFilter("logid", "=", logId) });
				}
				// A DataSet can only be consumed once, so every dimension except the last works on
				// a copy and the last one consumes the original. For dimensions [A, B, C], A and B
				// get copies and C gets the fetched set itself. An empty list saves nothing.
				List<String> analysisDim = schemeDef.getAnalysisDim();
				Iterator<String> iterator = analysisDim.iterator();
				while(iterator.hasNext()) {	
					String analysisDimType = iterator.next();
					if(iterator.hasNext())
						calcAnalysisDimType(analysisDimType,dataSet.copy());
					else {
						calcAnalysisDimType(analysisDimType,dataSet);
					}
					
				}

			} catch (Throwable ex) {
				requiredTX.markRollback();
				throw ex;
			}
		}
		super.feedbackProgress(100, ResManager.loadKDString("样本历史使用数据生成成功。", "ProbabilityFetchRecordTask_5", "mmc-mds-common", new Object[0]), null);
	}
	
	
	/**
	 * 根据AnalysisDimType计算记录
	 * @param analysisDimType
	 * @param dataSet
	 */
	private void calcAnalysisDimType(String analysisDimType,DataSet dataSet) {
		// Rows are first limited to this dimension's used sample projects, then to the scheme's
		// business types, then mapped to the record fields.
		dataSet = filterData(dataSet,analysisDimType);
		dataSet = ProbabilityUtil.doFilterData(dataSet,"biztype",schemeDef.getBiztypeIds());;
		// The biztype filter uses the scheme's business type ids. The rows are then mapped to
		// sample-record fields tagged with the log id.
		dataSet = ProbabilityDBHelper.addToDBFieldBySampleRecord(dataSet, logId);
		
		// The org is filled from the form's "curorg.id" parameter only when the mapped data has no
		// org column of its own.
		Field orgField = dataSet.getRowMeta().getField("org", false);
		if(orgField==null) {
			//补充组织
			dataSet = dataSet.addField(String.valueOf(orgId), "org");
		}
		
		List<SelectDataConfig> recordSelect = schemeDef.getRecordSelect();
		// With no record-select configuration, every row is saved with sysuse and use set to 1.
		// Otherwise, these flags are set after saving through `updateSelectField`.
		if(recordSelect == null || recordSelect.size()==0) {
			dataSet = dataSet.addField("1", "sysuse");
			dataSet = dataSet.addField("1", "use");
		}
	
		// The dimension code is wrapped in quotes so that the expression yields a string literal;
		// for example, A becomes 'A'.
		dataSet = dataSet.addField("'"+analysisDimType+"'", "analysisdim");
		
		dataSet = dataSet.addField(String.valueOf(schemeDef.getBackupProjectId()), "backupproject");
		
		// The saver must be initialized before `save` is called.
		DataSetSaver saver = new DataSetSaver("mds_samplerecord");
		saver.init();
		saver.save(dataSet);

		
		//更新样本历史使用数据的选择字段
		if(recordSelect != null && recordSelect.size()>0) {
			// Selection runs after the save because it picks ids of records already stored under
			// this log and dimension.
			Set<Long> selectIds = ProbabilityDBHelper.getSelectDataId(logId,"mds_samplerecord", recordSelect,analysisDimType);
			ProbabilityDBHelper.updateSelectField(selectIds, "t_mds_samplehisrecord");
		}
		//更新为保存完成
		ProbabilityUtil.updateProbabilityLogCalStatus(logId,"D");
	}

	
	private DataSet filterData(DataSet dataSet,String analysisDimType) {
		/**
		 * 需要过滤所有计算范围内样本为false的项目。
		 */
		Set<Long> projectIds = getProjectIds(analysisDimType);
		
		// With no used sample project for this dimension, "1=2" returns an empty set, so the
		// dimension saves no rows but still continues.
		if(projectIds.size()==0) 
			return dataSet.filter("1=2");
		else {
			return ProbabilityUtil.calcRecordData(dataSet,schemeDef.isMaterialChange(),projectIds);
		}
		
	}
	
	/**
	 * Collects the distinct positive project ids from samples marked use=1 for this scheme id and
	 * dimension. Null and non-positive ids are skipped.
	 */
	private Set<Long> getProjectIds(String analysisDimType){
		QFilter qFilter = new QFilter("logid", "=", schemeDef.getId());
		qFilter.and("use", "=", "1");
		qFilter.and("analysisdim", "=", analysisDimType);
		DataSet dataSet = QueryServiceHelper.queryDataSet(ProbabilityFetchRecordTask.class.getName(), "mds_sample", "project,use,logid",new QFilter[] {qFilter}, null);
		Set<Long> projectIds = new HashSet<Long>(16);
		for (Row row : dataSet) {
			Long projectId = row.getLong("project");
			if (projectId != null && projectId > 0) {
				projectIds.add(projectId);
			}
		}
		return projectIds;
	}
	
	/**
	 * 支持样本历史使用数据和历史使用明细两种目标实体
	 * @param targetEntityName
	 * @return
	 */
	private boolean supportEntity(String targetEntityName) {
		return "mds_samplerecord".equals(targetEntityName) 
				|| "mds_hisusedetail".equals(targetEntityName);
	}
}
