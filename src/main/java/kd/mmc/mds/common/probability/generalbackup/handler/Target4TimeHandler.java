/*
 * Takes the target-material detail rows cached in the context, collapses them per material,
 * materialtype and unit in an AlgoX job session, and keeps only groups whose usemonthcount lies
 * within the definition's minimum and maximum. The result is cached back into the context and
 * stored in mds_targetmaterial_time, replacing rows of the same log id in one transaction, after
 * which the general log's target timing fields are updated and saved.
 */
package kd.mmc.mds.common.probability.generalbackup.handler;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.probability.model.GeneralBackupContext;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.mservice.algox.Target4TimeHandlerReduceGroupFunction;

public class Target4TimeHandler extends AbstractGeneralBackupCalcHandler {

	/**
	 * Reassigned from the context at the start of every handlerRequest call; only that call reads
	 * it.
	 */
	GeneralBackupDef def;

	@Override
	public void handlerRequest(GeneralBackupContext ctx) {
		// Used as the target start time only when the general log has none yet.
		Date curStartTime=new Date();
		def = ctx.getDef();
		long logId = ctx.getLogId();
		DataSet materialDetailDataSet = ctx.getTargetMaterialDetailDataSet();

		// 获取之前按明细存储的目标件数据
		if (materialDetailDataSet == null) {
			return;
		}
		// A copy keeps the context's dataset readable by later steps.
		materialDetailDataSet = materialDetailDataSet.copy();
		// 自定义分组
		// 获取数据
		JobSession session = AlgoX.createSession(Target4TimeHandler.class.getName(),
				Target4TimeHandler.class.getName() + "_handlerRequest");
		DataSetInput dataSetInput = new DataSetInput(materialDetailDataSet);
		DataSetX dataSetX = session.fromInput(dataSetInput);

		Grouper grouper = dataSetX.groupBy(new String[] { "material", "materialtype", "unit" });

		// The reduce function gets the input row layout and the current time to build one result
		// per key group.
		dataSetX = grouper.reduceGroup(new Target4TimeHandlerReduceGroupFunction(dataSetX.getRowMeta(), new Date()));
		// Both bounds are inclusive: min 2 and max 6 keep usemonthcount 2 to 6 and drop 7; min
		// above max keeps nothing.
		int useCountMin = def.getUseCountMin();
		int useCountMax = def.getUseCountMax();
		Map<String, Object> params = new HashMap<>(16);
		params.put("min", useCountMin);
		params.put("max", useCountMax);
		// 过滤不在需用月数范围内的行
		dataSetX = dataSetX.filter("usemonthcount >= min and usemonthcount <=max", params);

		// The output is attached before commit and read back by its id afterwards.
		DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());

		String outputId = output.getId();
		dataSetX.output(output);
		try {
			// Waits up to two hours for the job; failures are rethrown unchanged.
			session.commit(2, TimeUnit.HOURS);
		} catch (Exception e) {
			throw e;
		}
		DataSet dataSet = session.readDataSet(outputId);

		// 缓存
		ctx.setTargetMaterialTimeDataSet(dataSet.copy());

		// 补充组织及入库所需字段
		if (!MdsAlgoUtils.existField(dataSet.getRowMeta(), "org")) {
			// The org column is added only when missing, from the context's org id as a string.
			dataSet = dataSet.addField(String.valueOf(ctx.getOrgId()), "org");
		}
		dataSet = ProbabilityDBHelper.addToDBFieldByProbabilityResult(dataSet, logId);
		// 清理旧数据并保存目标件数据

		try (TXHandle h = TX.required();) {
			// Delete and save run in one transaction, so a rerun for the same log replaces its
			// rows and an error rolls back the delete.
			try {
				DeleteServiceHelper.delete("mds_targetmaterial_time",
						new QFilter[] { new QFilter("logid", "=", Long.valueOf(ctx.getLogId())) });
				DataSetSaver saver = new DataSetSaver("mds_targetmaterial_time");
				saver.init();
				saver.saveByDynamicObject(dataSet);
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}

		DynamicObject generallog = ctx.getGeneralLog();
		// An existing targetstarttime is kept so elapsed time spans all target steps.
		Date starttime=generallog.getDate("targetstarttime");
		if(starttime==null) {
			starttime=curStartTime;
			generallog.set("targetstarttime", starttime);
		}
		Date endDate=new Date();
		// Elapsed milliseconds become seconds with two decimals, half up: 2004 ms gives 2.00.
		BigDecimal seconds = BigDecimal.valueOf(endDate.getTime() - starttime.getTime()).divide(BigDecimal.valueOf(1000), 2, BigDecimal.ROUND_HALF_UP);
		generallog.set("targetendtime", endDate);
		generallog.set("targetsumtime", seconds);
		SaveServiceHelper.save(new DynamicObject[] { generallog });
		
	}

	@Override
	public String getHandlerName() {
		// Localized display name looked up by the key Target4TimeHandler_0.
		String handlerName = ResManager.loadKDString("按时间统计目标件清单明细", "Target4TimeHandler_0", "mmc-mds-common",
				new Object[0]);
		return handlerName;
	}

}
