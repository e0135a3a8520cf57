/*
 * Exports one probability calculation's sample data, sample history records and analysis results
 * into a three-sheet xlsx workbook, then publishes it as a temporary file URL. `execute` opens an
 * algo context around `doExecute` and turns any failure into a "failed" custom-data entry plus a
 * log line, without rethrowing. `doExecute` resolves the scheme definition and queries each entity
 * by its id. It passes every DataSet through `transformEnum` before `ExportHelper` writes it to a
 * sheet. It then serializes the workbook, caches it and reports the URL. Progress is reported at
 * 0, 10, 50, 75 and 100 percent.
 */
package kd.mmc.mds.common.probability.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.export.ExportHelper;
import kd.mmc.mds.common.export.model.ExportField;
import kd.mmc.mds.common.probability.constant.ProbabilityConst;
import kd.mmc.mds.common.probability.model.ProbabilityCalDef;
import kd.mmc.mds.common.probability.util.ProbabilityDefBuilder;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ProbabilityExportTask extends AbstractTask {
	
	private static final Log logger = LogFactory.getLog(ProbabilityExportTask.class);
	
	/**
	 * Assigned on each run by `doExecute`; its id is the logid value that filters all three export
	 * queries.
	 */
	private ProbabilityCalDef schemeDef;

	/**
	 * 定义系统单据字段
	 */
	private static String sampleFields = ProbabilityConst.sampleFields;
	private static String recordFields = ProbabilityConst.recordFields;
	private static String resultFields = ProbabilityConst.resultFields;
	
	private static String sampleOrder = ProbabilityConst.sampleOrder;
	private static String recordOrder = ProbabilityConst.recordOrder;
	private static String resultOrder = ProbabilityConst.resultOrder;
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The algo context stays open for the whole run and is closed on both normal and failing
		// exit. An exception from `doExecute` is swallowed here, so the scheduler sees only the
		// "failed" custom data.
		try (AlgoContext ctx = Algo.newContext()) {
			// 执行任务
			this.doExecute(requestContext, map);
		} catch (Exception exception) {
			Map<String, Object> customData = new HashMap<String, Object>(16);
			customData.put("failed", ResManager.loadKDString("操作失败，详情请联系管理员查看日志。", "ProbabilityTask_0", "mmc-mds-common", new Object[0]));
			super.feedbackCustomdata(customData);
			String errorinfo = ExceptionUtils.getExceptionStackTraceMessage(exception);

			logger.error(errorinfo);
		}
	}

	/**
	 * 执行任务
	 * 
	 * @param requestContext
	 * @param map
	 * @throws Exception
	 */
	private void doExecute(RequestContext requestContext, Map<String, Object> map) throws Exception {
		super.feedbackProgress(0, ResManager.loadKDString("获取计算方案", "ProbabilityFetchRecordTask_1", "mmc-mds-common", new Object[0]), null);
		// The caller may pass a prebuilt definition under "ProbabilityCalDef". Otherwise the
		// definition is rebuilt from the log id.
		Object logid = map.get("probabilitylog.id");
		Object calDef = map.get("ProbabilityCalDef");
		
		// The log is looked up in every case but only consulted when no prebuilt definition was
		// passed.
		DynamicObject log = ProbabilityUtil.ProbabilityLog(logid);
		long id = 0;
		// A passed-in definition takes priority. Without one, the log must exist with a nonzero
		// id, and that id is handed to the builder as the scheme id.
		if(calDef instanceof ProbabilityCalDef){
			schemeDef = (ProbabilityCalDef) calDef;
		}else{
			if (log == null) {
				super.feedbackProgress(100, ResManager.loadKDString("计算日志不存在。", "ProbabilityFetchRecordTask_7",          "mmc-mds-common", new Object[0]), null);
				return;
			}
			id = log.getLong("id");
			if (id == 0) {
				super.feedbackProgress(100, ResManager.loadKDString("计算日志不存在。", "ProbabilityFetchRecordTask_7", "mmc-mds-common", new Object[0]), null);
				return;
			}

			ProbabilityDefBuilder builder = new ProbabilityDefBuilder();
			builder.setSchemeId(id);
			//加载计算方案
			schemeDef = builder.build();
		}
		// The builder can return null, and a prebuilt entry is never null past the instanceof
		// check. Either way, a missing definition ends the run at 100 percent without exporting
		// anything.
		if (schemeDef == null) {
			super.feedbackProgress(100, ResManager.loadKDString("用量概率计算方案定义不存在。", "ProbabilityFetchRecordTask_0", "mmc-mds-common", new Object[0]), null);
			return;
		}
		// The id is taken from the definition rather than the log, so both branches filter by the
		// same source.
		id = schemeDef.getId();
		super.feedbackProgress(10, ResManager.loadKDString("计算方案定义加载完毕。", "ProbabilityFetchRecordTask_2", "mmc-mds-common", new Object[0]), null);
		
		// The workbook must be closed on every path. The catch below closes it on a failure while
		// building sheets, and the finally after writing closes it on the success path.
		Workbook wb = new SXSSFWorkbook();
		try {
		
		QFilter qFilter = new QFilter("logid", "=", id); 
		
		//样本数据
		DataSet sampleDataSet= QueryServiceHelper.queryDataSet(ProbabilityExportTask.class.getName(), "mds_sample", 
				sampleFields, new QFilter[]{qFilter}, sampleOrder);
		Sheet sheet = wb.createSheet(ResManager.loadKDString("样本数据", "ProbabilityExportTask_4", "mmc-mds-common", new Object[0]));
		List<ExportField> sampleExportFields = ProbabilityConst.getSampleExportFields();
		// `transformEnum` returns a new DataSet, so the reassigned reference is the one that is
		// written and then closed.
		sampleDataSet = this.transformEnum(sampleDataSet);
		ExportHelper.writerSheet(wb, sheet, sampleDataSet, sampleExportFields);
		sampleDataSet.close();
		super.feedbackProgress(50, ResManager.loadKDString("样本数据导出完成。", "ProbabilityExportTask_1", "mmc-mds-common", new Object[0]), null);
		
		//样本历史使用数据
		DataSet recordDataSet= QueryServiceHelper.queryDataSet(ProbabilityExportTask.class.getName(), "mds_samplerecord", 
				recordFields, new QFilter[]{qFilter}, recordOrder);
		sheet = wb.createSheet(ResManager.loadKDString("样本历史使用数据。 ", "ProbabilityExportTask_5", "mmc-mds-common", new Object[0]));
		List<ExportField> recordExportFields = ProbabilityConst.getRecordExportFields();
		recordDataSet = this.transformEnum(recordDataSet);
 		ExportHelper.writerSheet(wb, sheet, recordDataSet, recordExportFields);
 		recordDataSet.close();
		super.feedbackProgress(75, ResManager.loadKDString("样本历史使用数据已完成导出。", "ProbabilityExportTask_2", "mmc-mds-common", new Object[0]), null);
		
		//用量概率分析结果
		DataSet resultDataSet = QueryServiceHelper.queryDataSet(ProbabilityExportTask.class.getName(), "mds_probabilityresult", 
				resultFields, new QFilter[]{qFilter}, resultOrder);
		
		// Queries the result entity a second time and reads its multi-value ATA chapter base-data
		// field, which yields one row per selected chapter.
		DataSet ataDataSet = QueryServiceHelper.queryDataSet("ProbabilityExportTask", "mds_probabilityresult","id,atachapterno.fbasedataid,atachapterno.fbasedataid.number as atachapterno", new QFilter[] {qFilter}, null);
		
		// Rows without a chapter are dropped first. Grouping by id then concatenates the chapter
		// numbers into atanumber. The left join therefore adds atanumber without multiplying
		// result rows, and results with no chapter get a null atanumber.
		ataDataSet = ataDataSet.filter("atachapterno.fbasedataid > 0");
		// 根据id-分录明细粒度，从而能确定出来到底是哪一行
		ataDataSet = ataDataSet.groupBy(new String[] { "id" }).groupConcat("atachapterno", "atanumber").finish();
		// 上述数据无重复的id

		resultDataSet = resultDataSet.leftJoin(ataDataSet).on("id", "id").select(MdsAlgoUtils.getAllField(resultDataSet.getRowMeta()), new String[] { "atanumber" }).finish();
		sheet = wb.createSheet(ResManager.loadKDString("用量概率分析结果", "ProbabilityExportTask_6", "mmc-mds-common", new Object[0]));
		List<ExportField> resultExportFields = ProbabilityConst.getResultExportFields();
		resultDataSet = this.transformEnum(resultDataSet);
		ExportHelper.writerSheet(wb, sheet, resultDataSet, resultExportFields);
		resultDataSet.close();
		} catch (Exception e) {
			// On a failure while building a sheet, the workbook is closed before rethrowing so
			// `execute` can log the original exception. A failure during close is only logged so
			// that it does not replace the original.
			try {
				wb.close();
			} catch (IOException closeException) {
				logger.error(closeException);
			}
			throw e;
		}
		
		ByteArrayOutputStream outputStream = null;
		ByteArrayInputStream inputStream = null;
		String tempUrl = "";
		try {
			outputStream = new ByteArrayOutputStream();
			// The whole workbook is written into a byte array in memory, and the input stream then
			// rereads those same bytes for the cache.
			wb.write(outputStream);
			inputStream = new ByteArrayInputStream(outputStream.toByteArray());
			
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			int timeout = 7200; // 缓存两个小时
			// The timestamp holds month, day, hour, minute and second with no year or
			// milliseconds, so two exports in the same second get the same file name.
			SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
			StringBuilder fileName = new StringBuilder();
			fileName.append(ResManager.loadKDString("导出数据_用量概率计算_", "ProbabilityExportTask_7", "mmc-mds-common", new Object[0]));	
			fileName.append(sdf.format(new Date()));
			fileName.append(".xlsx");
			
			DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
					"", new DistributeCacheHAPolicy(true, true));
			// `saveAsUrl` stores the stream under the given name for `timeout` seconds and returns
			// a URL whose "id" query parameter identifies the cached file.
			tempUrl = cache.saveAsUrl(fileName.toString(), inputStream, timeout);
			
			String tempFileId = UrlUtil.getParam(tempUrl, "id");
			// A JSON record of entity number, app and permission item is stored under
			// "TempFileCheckId:" plus the file id. It uses the same 7200-second lifetime as the
			// file, so the two expire together.
			Map<String, Object> refEntitiyMap = new HashMap<>(2);
			refEntitiyMap.put("entityNum", "mds_probabilitycalc");
			refEntitiyMap.put("appId", "mds");
			refEntitiyMap.put("permissionItemId", "4730fc9f000004ae");
			redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
		} catch (IOException e) {
			// Only the message of an IOException from writing or caching survives in the
			// KDBizException. `execute` then catches it and reports "failed".
			throw new KDBizException(e.getMessage());
		} finally {
			// Both streams and the workbook are closed even when writing fails. Close errors are
			// logged rather than thrown, so they cannot mask the exception in flight.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			
			try {
				wb.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		
		// Reached only after a successful save, so exportUrl always carries the URL returned by
		// the cache.
		Map<String, Object> customData = new HashMap<String, Object>(16);
		customData.put("exportUrl", tempUrl);
		super.feedbackCustomdata(customData);
        super.feedbackProgress(100, ResManager.loadKDString("导出完成。", "ProbabilityExportTask_0", "mmc-mds-common", new Object[0]), null);
	}
	
	/**
	 * Rewrites the field list so that `analysisdim` and `countdim` become case expressions that
	 * output localized labels under the same column names. All other columns are selected
	 * unchanged. For example, analysisdim 'B' becomes the customer-plus-device-type label, while
	 * any value other than 'A' or 'B', including null, falls to the device-type label. countdim
	 * '1' maps to the project label and anything else maps to the work-card label. When neither
	 * field is present, the select returns the same columns.
	 */
	private DataSet transformEnum(DataSet dataSet) {
		String [] fieldNames = dataSet.getRowMeta().getFieldNames();
		for(int i=0;i<fieldNames.length;i++) {
			String fieldName = fieldNames[i];
			if("analysisdim".equals(fieldName)) {
				String labelAll = ResManager.loadKDString("客户+检修设备类型+检修级别", "ProbabilityExportTask_8", "mmc-mds-common", new Object[0]);
				String labelClientDevice = ResManager.loadKDString("客户+检修设备类型", "ProbabilityExportTask_9", "mmc-mds-common", new Object[0]);
				String labelDeviceType = ResManager.loadKDString("检修设备类型", "ProbabilityExportTask_10", "mmc-mds-common", new Object[0]);
				fieldNames[i] = String.format("case when analysisdim='A' then '%1$s' when analysisdim='B' then '%2$s' else '%3$s' end as analysisdim", labelAll, labelClientDevice, labelDeviceType);
			}else if("countdim".equals(fieldName)) {
				String labelProject = ResManager.loadKDString("项目", "ProbabilityExportTask_11", "mmc-mds-common", new Object[0]);
				String labelCard = ResManager.loadKDString("工卡", "ProbabilityExportTask_12", "mmc-mds-common", new Object[0]);
				fieldNames[i] = String.format("case when countdim='1' then '%1$s' else '%2$s' end as countdim", labelProject,labelCard);
			}
		}
		return dataSet.select(fieldNames);
	}
}
