/*
 * Applies material quotas to plan rows in a distributed job. loadMaterialQuotaDataSetX must run
 * first: it reads approved, enabled material quota entries into the session. calculateQuotaData
 * then resolves those entries against the outlook date and joins them to the source rows on
 * material and date. It next applies the quota rate per row through QuotaMapFunction and regroups
 * the result with QuotaReduceGroupFunction. The extra alias columns are carried through the
 * select, the grouping and the reducer, so they must exist in the source dataset.
 */
package kd.mmc.mds.common.plancalc.quota;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.mservice.algox.QuotaMapFunction;
import kd.mmc.mds.mservice.algox.QuotaReduceGroupFunction;
import kd.mmc.mds.mservice.algox.QuotaResolveMapFunction;

public class QuotaDataHandler {

	/**
	 * 会用到定额，先加载好定额的资料
	 */
	public static DataSetX loadMaterialQuotaDataSetX(JobSession session) {
		QFilter qFilter = new QFilter("quotatype", "=", "bd_material");//只获取物料的定额
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		// quotamod 分配率除100
		String quotaSql = "id as quotaId,quotatype,material,effectdate,losedate,status,enable,entryentity,entryentity.allocateorg,entryentity.quotamod/100 as quotamod";
		

		DataSet quotaDataSet = QueryServiceHelper.queryDataSet("quotaData", "mds_quotadata", quotaSql,
				new QFilter[] { qFilter }, null);
		DataSetInput dataSetInput = new DataSetInput(quotaDataSet, quotaDataSet.getRowMeta());
		// Wraps the query result as session input so it can join distributed datasets.
		return session.fromInput(dataSetInput);
	}

	/**
	 * 计算公式qty = ffcqty * (quotamod/100)
	 */
	public static DataSetX calculateQuotaData(DataSetX dataSetX, DataSetX quoDataSetX,
			DynamicObject dynamicObject,List<String> extAlias) {

		// 模拟地点
		DynamicObject dummysite = dynamicObject.getDynamicObject("dummysite");
		// 计划展望期天
		int outlookperiod = dynamicObject.getInt("outlookperiod");
		// 展望日期
		Date outlookDate = DateUtil.dateAddDays(new Date(), outlookperiod);

		// Stays 0 when dummysite is empty; otherwise it becomes that site's id and is passed to
		// QuotaMapFunction.
		long defaultOrg = 0L;
		// 没有物理表记录，解析数据，按照生效和失效日期
		quoDataSetX = quoDataSetX.flatMap(
				new QuotaResolveMapFunction(quoDataSetX.getRowMeta(), "effectdate", "losedate", outlookDate));
		
		JoinDataSetX joinDataSetX = null;
		// 如果模拟地点为空
		if (dummysite == null) {
			// Inner join: source rows with no quota for their material and date are dropped.
			joinDataSetX = dataSetX.join(quoDataSetX);
		} else {
			// 模拟地点关联
			joinDataSetX = dataSetX.leftJoin(quoDataSetX);
			// The left join keeps source rows without a quota; their fprodorg is then null.
			defaultOrg = dummysite.getLong("id");
		}

		if (joinDataSetX != null) {
			
			// 匹配物料 & 时间
			joinDataSetX = joinDataSetX.on("fmaterialid", "material");
			// Rows match only when the resolved quota's effectdate equals the source fdatenode
			// exactly.
			joinDataSetX = joinDataSetX.on("fdatenode", "effectdate");
			// 筛选字段
			List<String> fixedField = Arrays.asList("quotaId", "effectdate","losedate","id", "fmaterialid", "fbaseunitid",  "fdatenode", "ffcqty", "quotamod", "entryentity.allocateorg as fprodorg", "fprecision", "fprecisionaccount", "ffcqty as totalQty");
			List<String> listField = new ArrayList<String>(16);
			listField.addAll(fixedField);
			// 新增要处理明细字段
			listField.addAll(extAlias);
			// Every extAlias entry must name a column of the source dataset to be selectable here.
			dataSetX = joinDataSetX.select(listField.toArray(new String[0]));
			// 切割数据过滤定额为空与产地为空，不产出单据。
			dataSetX = dataSetX.filter(" ffcqty <> 0 or fprodorg <> null ");

			// The filter above keeps rows whose quantity is nonzero or whose org is set, and only
			// those reach this mapping.
			dataSetX = dataSetX.map(new QuotaMapFunction(dataSetX.getRowMeta(), "ffcqty", "quotamod", "fprodorg", "fprecision",
					"fprecisionaccount", defaultOrg));
			
			// 基本维度
			List<String> asList = new ArrayList<String>(16);
			asList.add("fmaterialid");
			asList.add("fdatenode");
			asList.add("fbaseunitid");
			// 新增要处理明细字段
			asList.addAll(extAlias);

			String[] groupBy = asList.toArray(new String[0]);
			// Groups by material, date node, base unit and the extra aliases, so the reducer sees
			// one group per key.
			dataSetX = dataSetX.groupBy(groupBy)
					.reduceGroup(new QuotaReduceGroupFunction(dataSetX.getRowMeta(),extAlias));
			
		}

		return dataSetX;
	}

}
