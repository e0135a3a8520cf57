/*
 * Takes the target-material detail rows cached in the context and collapses them per customer,
 * actype, checktype, material, materialtype and unit inside one AlgoX job session. Each group is
 * then enriched with usage counts from the history-use detail, billno counts from the general plan
 * (overall and for three future windows), and average quantity and use probability per material
 * type. The result is cached back into the context and stored in mds_targetmaterial_eq, replacing
 * rows of the same log id in one transaction. Finally the general log's target start, end and
 * elapsed-time fields are set and saved.
 */
package kd.mmc.mds.common.probability.generalbackup.handler;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.probability.model.GeneralBackupContext;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;
import kd.mmc.mds.mservice.algox.Target4EqHandlerCoGroupFunction;
import kd.mmc.mds.mservice.algox.Target4EqHandlerReduceGroupFunction;

public class Target4EqHandler extends AbstractGeneralBackupCalcHandler {

	@Override
	public void handlerRequest(GeneralBackupContext ctx) {
		// Taken before any work so it can serve as the target start time when the general log does
		// not hold one yet.
		Date curStartTime=new Date();
		long logId = ctx.getLogId();
		GeneralBackupDef def = ctx.getDef();
		DataSet materialDetailDataSet = ctx.getTargetMaterialDetailDataSet();

		// 获取之前按明细存储的目标件数据
		if (materialDetailDataSet == null) {
			return;
		}
		// Works on a copy so the dataset held by the context can still be read by later steps.
		materialDetailDataSet = materialDetailDataSet.copy();
		// 自定义分组
		// 获取数据
		JobSession session = AlgoX.createSession(Target4EqHandler.class.getName(),
				Target4EqHandler.class.getName() + "_handlerRequest");
		DataSetInput dataSetInput = new DataSetInput(materialDetailDataSet);
		DataSetX targetMaterialDetailDataSetX = session.fromInput(dataSetInput);

		Grouper grouper = targetMaterialDetailDataSetX
				.groupBy(new String[] { "customer", "actype", "checktype", "material", "materialtype", "unit" });

		// The reduce function gets the input row layout and the current time and turns each key
		// group into the result rows.
		DataSetX dataSetX = grouper.reduceGroup(new Target4EqHandlerReduceGroupFunction(
				targetMaterialDetailDataSetX.getRowMeta(), new Date()));
		// Fixes the column set that the joins below extend; getAllField reads this layout to carry
		// every column forward.
		dataSetX = dataSetX.select(new String[] { "customer", "actype", "checktype", "material", "materialtype", "unit",
				"qty", "isgeneral", "islongcyclemater", "materialchange", "shelflife", "actualintime", "reqtime",
				"actualleavetime", "atachapterno" });
		// 获取通用计划数据集
		DataSet generalPlanDataSet = ProbabilityUtil.loadGeneralPlan(logId);
		// Without a general plan the handler returns before committing the session, so nothing is
		// saved and the log times stay untouched.
		if (generalPlanDataSet == null) {
			return;
		}
		DataSetInput generalPlanDataSetInput = new DataSetInput(generalPlanDataSet);
		DataSetX generalPlanDataSetX = session.fromInput(generalPlanDataSetInput);

		DynamicObject generallog = ctx.getGeneralLog();
		Long hisUseLogId = generallog.getLong("hisusecalclog");
		QFilter filter = new QFilter("logid", "=", hisUseLogId);
		String select = ProbabilityUtil.getDetailSelectField();
		DataSet hisusedetailDataSet = QueryServiceHelper.queryDataSet("Target4EqHandler", "mds_hisusedetail", select,
				new QFilter[] { filter }, null);
		DataSetInput hisusedetailDataSetInput = new DataSetInput(hisusedetailDataSet);
		DataSetX hisusedetailDataSetX = session.fromInput(hisusedetailDataSetInput);
		// Counts distinct plannos per material: the first grouping collapses repeated rows of one
		// planno, the second counts those groups. For example, material A in P1 twice and in P2
		// once gives useaccount 2.
		DataSetX useaccount = hisusedetailDataSetX
				.groupBy(new String[] { "customer", "actype", "checktype", "material", "planno" })
				.count("unit", "count").groupBy(new String[] { "customer", "actype", "checktype", "material" })
				.count("planno", "useaccount");
		// Same two-step count without material, giving the number of distinct plannos per
		// customer, actype and checktype.
		DataSetX account = hisusedetailDataSetX
				.groupBy(new String[] { "customer", "actype", "checktype", "planno" })
				.count("unit", "count")
				.groupBy(new String[] { "customer", "actype", "checktype" })
				.count("planno", "account");
		// Inner join, so target rows whose material has no history usage under the same customer,
		// actype and checktype are dropped.
		dataSetX = dataSetX.join(useaccount).on("customer", "customer").on("actype", "actype")
				.on("checktype", "checktype").on("material", "material")
				.select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()), new String[] { "useaccount" });
		dataSetX = dataSetX.join(account).on("customer", "customer").on("actype", "actype").on("checktype", "checktype")
				.select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()), new String[] { "account" });
		// 计算通用件总台账数 eqcount：取表头批号非空的行，按批号分组后计数
		// 按分机种统计总数
		DataSetX eqcountDataSetX = generalPlanDataSetX.filter(" billno is not null and billno <> ' ' ")
				.groupBy(new String[] { "customer", "actype", "checktype", "billno" })
				.count("acreg", "count")
				.groupBy(new String[] { "customer", "actype", "checktype" })
				.count("billno", "eqcount");
		// Left joins from here on keep rows that have no matching plan count.
		dataSetX = dataSetX.leftJoin(eqcountDataSetX).on("customer", "customer").on("actype", "actype")
				.on("checktype", "checktype")
				.select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()), new String[] { "eqcount" });

		// The returned map supplies startDate and endDate to the filter, and the window is
		// half-open: actualintime equal to endDate is excluded.
		Map<String, Object> params1 = ProbabilityUtil.getFutureMonth(1);
		DataSetX eqcountm1DataSetX = generalPlanDataSetX.filter(
				" billno is not null and billno <> ' ' and actualintime >=startDate and actualintime< endDate ", params1)
				.groupBy(new String[] { "customer", "actype", "checktype", "billno" })
				.count("acreg", "count")
				.groupBy(new String[] { "customer", "actype", "checktype" })
				.count("billno", "eqcountm1");
		dataSetX = dataSetX.leftJoin(eqcountm1DataSetX).on("customer", "customer").on("actype", "actype")
				.on("checktype", "checktype")
				.select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()), new String[] { "eqcountm1" });

		// Same count as eqcountm1 but for the window returned for 2.
		Map<String, Object> params2 = ProbabilityUtil.getFutureMonth(2);
		DataSetX eqcountm2DataSetX = generalPlanDataSetX.filter(
				" billno is not null and billno <> ' ' and actualintime >=startDate and actualintime< endDate ", params2)
				.groupBy(new String[] { "customer", "actype", "checktype", "billno" })
				.count("acreg", "count")
				.groupBy(new String[] { "customer", "actype", "checktype" })
				.count("billno", "eqcountm2");
		dataSetX = dataSetX.leftJoin(eqcountm2DataSetX).on("customer", "customer").on("actype", "actype")
				.on("checktype", "checktype")
				.select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()), new String[] { "eqcountm2" });

		// Same count for the window returned for 3.
		Map<String, Object> params3 = ProbabilityUtil.getFutureMonth(3);
		DataSetX eqcountm3DataSetX = generalPlanDataSetX.filter(
				" billno is not null and billno <> ' ' and actualintime >=startDate and actualintime< endDate ", params3)
				.groupBy(new String[] { "customer", "actype", "checktype", "billno" })
				.count("acreg", "count")
				.groupBy(new String[] { "customer", "actype", "checktype" })
				.count("billno", "eqcountm3");
		dataSetX = dataSetX.leftJoin(eqcountm3DataSetX).on("customer", "customer").on("actype", "actype")
				.on("checktype", "checktype")
				.select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()), new String[] { "eqcountm3" });

		// 处理使用概率参数
		DynamicObject defaultParams = ProbabilityUtil
				.loadDefaultMaterialParam("materialgroup,avgqty");

		// Aliases rename the columns so the coGroup key materialtype matches the target rows and
		// avgqty does not collide.
		DataSet materialparam = ProbabilityUtil
				.loadMaterialParam("materialgroup as materialtype,avgqty as avgqtytype", def.getMaterialGroupIdList());
		DataSetInput paramDataSetInput = new DataSetInput(materialparam);
		DataSetX paramDataSetDataSetX = session.fromInput(paramDataSetInput);

		// Both columns start at zero so the coGroup function can fill them in place within a fixed
		// row layout.
		dataSetX = dataSetX.addFields(
				new Field[] { new Field("averageqty", DataType.BigDecimalType),
						new Field("useprobability", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });

		// Pairs target rows with parameter rows of the same materialtype; the function receives
		// both row layouts to read fields by position.
		dataSetX = dataSetX
				.coGroup(paramDataSetDataSetX, new Target4EqHandlerCoGroupFunction(dataSetX.getRowMeta(),
						paramDataSetDataSetX.getRowMeta(), defaultParams))
				.on("materialtype", "materialtype");

		// The output must be attached before commit, and its id is kept to read the result after
		// the job finishes.
		DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());

		String outputId = output.getId();
		dataSetX.output(output);

		try {
			// Runs the whole job, waiting up to two hours; any failure is rethrown unchanged.
			session.commit(2, TimeUnit.HOURS);
		} catch (Exception e) {
			throw e;
		}
		DataSet dataSet = session.readDataSet(outputId);

		// 缓存
		ctx.setTargetMaterialEqDataSet(dataSet.copy());

		// 补充组织及入库所需字段
		if (!MdsAlgoUtils.existField(dataSet.getRowMeta(), "org")) {
			// The org column is appended only when missing, filled with the context's org id as a
			// string.
			dataSet = dataSet.addField(String.valueOf(ctx.getOrgId()), "org");
		}
		// Adds the columns storage needs, tied to this log id.
		dataSet = ProbabilityDBHelper.addToDBFieldByProbabilityResult(dataSet, logId);

		// 清理旧数据并保存目标件数据

		try (TXHandle h = TX.required();) {
			// Delete and save share one transaction, so rerunning the same log replaces its rows,
			// and any error rolls the delete back before it is rethrown.
			try {
				DeleteServiceHelper.delete("mds_targetmaterial_eq",
						new QFilter[] { new QFilter("logid", "=", Long.valueOf(ctx.getLogId())) });
				DataSetSaver saver = new DataSetSaver("mds_targetmaterial_eq");
				saver.init();
				saver.saveByDynamicObject(dataSet);
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}

		// An existing targetstarttime is kept, so the elapsed time covers all target steps since
		// it was first set.
		Date starttime=generallog.getDate("targetstarttime");
		if(starttime==null) {
			starttime=curStartTime;
			generallog.set("targetstarttime", starttime);
		}
		Date endDate=new Date();
		// Milliseconds to seconds with two decimals, rounding half up: 12345 ms gives 12.35.
		BigDecimal seconds = BigDecimal.valueOf(endDate.getTime() - starttime.getTime()).divide(BigDecimal.valueOf(1000), 2, BigDecimal.ROUND_HALF_UP);
		generallog.set("targetendtime", endDate);
		generallog.set("targetsumtime", seconds);
		SaveServiceHelper.save(new DynamicObject[] { generallog });
	}

	@Override
	public String getHandlerName() {
		// Localized display name looked up by the key Target4EqHandler_0.
		String handlerName = ResManager.loadKDString("按设备统计目标件清单明细。", "Target4EqHandler_0", "mmc-mds-common", new Object[0]);
		return handlerName;
	}

}
