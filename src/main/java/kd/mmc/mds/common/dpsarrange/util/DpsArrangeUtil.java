/*
 * Builds and saves plan-table records from a business object, deletes table rows tied to a layout
 * record, and totals available stock and in-process production quantity. The two quantity methods
 * load the layout from cache, read its settings and append filters to the caller's list, then
 * query and sum one quantity column, closing the DataSet in a finally block. Because the caller's
 * list is changed in place, passing one list to both quantity methods would carry the stock
 * filters into the order query. Other helpers find MBOM items for a main material and work out
 * week and month date ranges from the two-element start/end arrays returned by DateUtil.
 */
package kd.mmc.mds.common.dpsarrange.util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.dpsarrange.pojo.CalcDatePOJO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeEntityPO;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * Stateless static helpers; the four constants are entity keys used by the loads, queries and
 * saves below.
 */
public class DpsArrangeUtil {

	/**
	 * 计划表BillView
	 */
	private static final String MDS_DPSTABLE = "mds_dpstable";

	/**
	 * 布局设置BillView
	 */
	private static final String MDS_DPSARRANGESET = "mds_dpsarrangeset";

	/**
	 * 生产订单BillView
	 */
	private static final String POM_MFTORDER = "pom_mftorder";

	/**
	 * 产品族BillView
	 */
	private static final String MDS_PRODUCTFAMILY = "mds_productfamily";

	/**
	 * 计划表POJO转换成动态对象
	 * 
	 * @param dpsArrangeBo POJO对象
	 */
	public static void DpsArrangeToDynamicObject(DpsArrangeBO dpsArrangeBo) {
		// A null object returns without saving anything.
		if (dpsArrangeBo == null) {
			return;
		}
		// A new object is created and not loaded, so each call saves a new record rather than
		// updating an existing one.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(MDS_DPSTABLE);
		dynamicObject.set("dpsarrangeset", dpsArrangeBo.getDpsarrangeset());
		dynamicObject.set("lastupdatetime", dpsArrangeBo.getLastupdatetime());
		dynamicObject.set("user", dpsArrangeBo.getUser());
		dynamicObject.set("mitem", dpsArrangeBo.getMitem());
		dynamicObject.set("pbom", dpsArrangeBo.getPbom());
		dynamicObject.set("openproductfamily", dpsArrangeBo.getOpenProductFamily());
		dynamicObject.set("baseunit", dpsArrangeBo.getBaseunit());
		dynamicObject.set("weekdelivery", dpsArrangeBo.getWeekdelivery());
		dynamicObject.set("avastock", dpsArrangeBo.getAvastock());
		dynamicObject.set("process", dpsArrangeBo.getProcess());
		dynamicObject.set("baremargin", dpsArrangeBo.getBaremargin());
		dynamicObject.set("weekdelivered", dpsArrangeBo.getWeekdelivered());
		dynamicObject.set("demandsend", dpsArrangeBo.getDemandsend());
		dynamicObject.set("displacement", dpsArrangeBo.getDisplacement());
		dynamicObject.set("waitdisplace", dpsArrangeBo.getWaitdisplace());
		dynamicObject.set("predisplace", dpsArrangeBo.getPredisplace());
		dynamicObject.set("monegap", dpsArrangeBo.getMonegap());
		dynamicObject.set("mtwodemand", dpsArrangeBo.getMtwodemand());
		dynamicObject.set("mtwopredisplace", dpsArrangeBo.getMtwopredisplace());
		dynamicObject.set("mtwogap", dpsArrangeBo.getMtwogap());

		// 数据扩展
		// mbom
		Set<Long> mbomSet = dpsArrangeBo.getMbomSet();
		// Each id becomes one row of the multi-select collection, stored in its fbasedataid field;
		// a null or empty set leaves the field empty.
		if (mbomSet != null && !mbomSet.isEmpty()) {
			DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("mbom");
			// If the entity has no such collection, the ids are dropped without error.
			if (collection != null) {
				for (Long id : mbomSet) {
					DynamicObject dynamic = collection.addNew();
					dynamic.set("fbasedataid", id);
				}
			}
		}
		// dpsplanMaterial
		Set<Long> dpsPlanMaterialSet = dpsArrangeBo.getDpsPlanMaterialSet();
		if (dpsPlanMaterialSet != null && !dpsPlanMaterialSet.isEmpty()) {
			DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("dpsplanmaterial");
			if (collection != null) {
				for (Long id : dpsPlanMaterialSet) {
					DynamicObject dynamic = collection.addNew();
					dynamic.set("fbasedataid", id);
				}
			}
		}
		// dpsplanmaterialorg
		Set<Long> dpsPlanMaterialOrgSet = dpsArrangeBo.getDpsPlanMaterialOrgSet();
		if (dpsPlanMaterialOrgSet != null && !dpsPlanMaterialOrgSet.isEmpty()) {
			DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("dpsplanmaterialorg");
			if (collection != null) {
				for (Long id : dpsPlanMaterialOrgSet) {
					DynamicObject dynamic = collection.addNew();
					dynamic.set("fbasedataid", id);
				}
			}
		}

		// 拼装分录数据
		List<DpsArrangeEntityPO> dpsArrangeEntityList = dpsArrangeBo.getEntity();
		if (dpsArrangeEntityList != null && !dpsArrangeEntityList.isEmpty()) {
			DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DpsArrangeEntityPO dpsArrangeEntity : dpsArrangeEntityList) {
				DynamicObject entity = collection.addNew();
				// The parent link ties each entry row to the header so that both are written by
				// the single save below.
				entity.setParent(dynamicObject);
				entity.set("weekdate", dpsArrangeEntity.getWeekdate());
				entity.set("weekplan", dpsArrangeEntity.getWeekplan());
			}
		}

		// The header and all its entry rows are saved in one call.
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	/**
	 * 通过布局设置，删除表数据
	 */
	public static void deleteTableData(String entityName, Long id) {
		// A null or empty entity name deletes nothing.
		if (MDSUtils.isNotEmpty(entityName)) {
			// The "id is not null" condition matches every row, so with a null or zero id the
			// delete removes all rows of the entity, not only those of one layout.
			QFilter qFilter = new QFilter("id", "is not null", null);
			if (id != null && id != 0L) {
				qFilter.and(new QFilter("dpsarrangeset", "=", id));
			}
			DeleteServiceHelper.delete(entityName, new QFilter[] { qFilter });
		}
	}

	/**
	 * 查询可用库存
	 * 
	 * @param dpsarrangeset 布局设置id
	 * @param filterList    查询条件集合
	 * @param logger        写日志
	 * @return 可用库存数量
	 */
	public static BigDecimal getStockData(Long dpsarrangeset, List<QFilter> filterList, Log logger) {
		DynamicObject dynamicObject =
			BusinessDataServiceHelper.loadSingleFromCache(dpsarrangeset, MDS_DPSARRANGESET);
		// 库存类型
		DynamicObjectCollection stocktypeentity =
			dynamicObject.getDynamicObjectCollection("stocktypeentity");
		if (!dynamicObjectCollectionIsEmpty(stocktypeentity)) {
			// 所勾选的库存类型id集合
			Set<Long> stocktypeSet =
				stocktypeentity.stream().filter(f -> f.getBoolean("stocktypeflag"))
					.map(m -> m.getLong("stocktype.id")).collect(Collectors.toSet());
			QFilter stocktypeQFilter = new QFilter("invtype", "in", stocktypeSet);
			filterList.add(stocktypeQFilter);
		}
		// 库存状态
		DynamicObjectCollection stockstatusentity =
			dynamicObject.getDynamicObjectCollection("stockstatusentity");
		if (!dynamicObjectCollectionIsEmpty(stockstatusentity)) {
			// 所勾选的库存状态id集合
			Set<Long> stockstatusSet =
				stockstatusentity.stream().filter(f -> f.getBoolean("stockstatusflag"))
					.map(m -> m.getLong("stockstatus.id")).collect(Collectors.toSet());
			QFilter stockstatusQFilter = new QFilter("invstatus", "in", stockstatusSet);
			filterList.add(stockstatusQFilter);
		}
		// 组织仓库选择
		String stockradiogroup = dynamicObject.getString("stockradiogroup");
		// Any other radio value adds no warehouse filter, so balances from every organisation and
		// warehouse count.
		if ("5".equals(stockradiogroup) || "6".equals(stockradiogroup)) {
			QFilter stockQFilter = null;
			DynamicObjectCollection stockentity =
				dynamicObject.getDynamicObjectCollection("stockentity");
			if (!dynamicObjectCollectionIsEmpty(stockentity)) {
				for (DynamicObject dynamicObj : stockentity) {
					// The always-true seed is narrowed by each field the row sets, e.g. org A and
					// warehouse W give org=A AND warehouse=W; a row with none of the three set
					// matches every balance.
					QFilter filter = new QFilter("1", "=", 1);
					DynamicObject stockorg = dynamicObj.getDynamicObject("stockorg");
					DynamicObject stocknumber = dynamicObj.getDynamicObject("stocknumber");
					DynamicObject stockindex = dynamicObj.getDynamicObject("stockindex");
					if ("5".equals(stockradiogroup)) {
						if (stockorg != null) {
							filter.and(new QFilter("org.id", "=", stockorg.getPkValue()));
						}
						if (stocknumber != null) {
							filter.and(new QFilter("warehouse.id", "=", stocknumber.getPkValue()));
						}
						if (stockindex != null) {
							filter.and(new QFilter("location.id", "=", stockindex.getPkValue()));
						}
					} else if ("6".equals(stockradiogroup)) {
						// 非
						filter = new QFilter("1", "!=", 1);
						if (stockorg != null) {
							filter.or(new QFilter("org.id", "!=", stockorg.getPkValue()));
						}
						if (stocknumber != null) {
							filter.or(new QFilter("warehouse.id", "!=", stocknumber.getPkValue()));
						}
						if (stockindex != null) {
							filter.or(new QFilter("location.id", "!=", stockindex.getPkValue()));
						}
					}
					if (stockQFilter == null) {
						stockQFilter = filter;
					} else {
						// Include rows are ORed together, so a balance passes if it satisfies any
						// single entry row; exclude rows are ANDed, so it must differ from each.
						if ("6".equals(stockradiogroup)) {
							stockQFilter.and(filter);
						} else {
							stockQFilter.or(filter);
						}
					}
				}
			}
			// Stays null when the entry is empty, and then no warehouse filter is added.
			if (stockQFilter != null) {
				filterList.add(stockQFilter);
			}
		}

		BigDecimal avastock = BigDecimal.ZERO; // 可用库存
		// Every balance row that passes the caller's filters and the layout filters is summed,
		// with no grouping by material.
		DataSet querySqlData = QueryServiceHelper.queryDataSet("queryRealbalance", // 查询库存数量
			"im_inv_realbalance", "id,material,baseqty",
			filterList.toArray(new QFilter[filterList.size()]), "id");
		try {
			for (Row row : querySqlData) {
				BigDecimal baseqty = row.getBigDecimal("baseqty");
				// Rows with a null quantity are skipped instead of failing the addition.
				if (baseqty != null) {
					avastock = avastock.add(baseqty);
				}
			}
		} finally {
			// The DataSet is closed and the total logged even when iteration throws; in that case
			// the log shows the partial sum.
			querySqlData.close();
			logger.info("余额模型库存数据查询结束，可用库存数量为：" + avastock);
		}
		return avastock;
	}

	/**
	 * dynamicObjectCollection是null或者空
	 */
	public static boolean dynamicObjectCollectionIsEmpty(
			DynamicObjectCollection dynamicObjectCollection) {
		if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * 查询在制数量
	 * 
	 * @return 在制数量
	 */
	public static BigDecimal getWorkOrderData(Long dpsarrangeset, List<QFilter> filterList, Log logger) {
		// As with stock, filterList is extended in place. Radio "8" keeps orders matching any row,
		// and "9" keeps orders that differ from every row in org or transaction type.
		DynamicObject dynamicObject =
			BusinessDataServiceHelper.loadSingleFromCache(dpsarrangeset, MDS_DPSARRANGESET);
		// 在制订单
		String workorderradiogroup = dynamicObject.getString("workorderradiogroup");
		// Other radio values add no order filter, so orders from every organisation and
		// transaction type count.
		if ("8".equals(workorderradiogroup) || "9".equals(workorderradiogroup)) {
			QFilter orderQFilter = null;
			// 在制类型
			DynamicObjectCollection workorderentity =
				dynamicObject.getDynamicObjectCollection("workorderentity");
			if (!dynamicObjectCollectionIsEmpty(workorderentity)) {
				for (DynamicObject dynamicObj : workorderentity) {
					// 订单使用组织
					DynamicObject orderuseorg = dynamicObj.getDynamicObject("orderuseorg");
					// 具体事务类型
					DynamicObject transactproduct = dynamicObj.getDynamicObject("transactproduct");
					// Same seeding as for stock: a row with neither field set matches every order
					// in mode "8" and no order in mode "9".
					QFilter filter = new QFilter("1", "=", 1);
					if ("8".equals(workorderradiogroup)) {
						if (orderuseorg != null) {
							filter.and(new QFilter("org.id", "=", orderuseorg.getPkValue()));
						}
						if (transactproduct != null) {
							filter.and(new QFilter("transactiontype.id", "=", transactproduct.getPkValue()));
						}
					} else if ("9".equals(workorderradiogroup)) {
						// 非
						filter = new QFilter("1", "!=", 1);
						if (orderuseorg != null) {
							filter.or(new QFilter("org.id", "!=", orderuseorg.getPkValue()));
						}
						if (transactproduct != null) {
							filter.or(new QFilter("transactiontype.id", "!=", transactproduct.getPkValue()));
						}
					}
					// The first row's filter becomes the accumulator, and later rows are joined
					// onto that same object.
					if (orderQFilter == null) {
						orderQFilter = filter;
					} else if ("9".equals(workorderradiogroup)) {
						orderQFilter.and(filter);
					} else {
						orderQFilter.or(filter);
					}
				}
			}
			if (orderQFilter != null) {
				filterList.add(orderQFilter);
			}
		}

		// 过滤条件（单据状态，分录下的行状态）
		filterList.add(new QFilter("billstatus", "=", "C"));
		// The status filters are added on every call, after any layout filter, so they apply
		// whatever the radio setting.
		filterList.add(new QFilter("treeentryentity.taskstatus", "in", new Object[] {// 任务状态
				"A", "B", "D" }));
		BigDecimal process = BigDecimal.ZERO; // 在制数量
		// The query selects entry-level fields, so each returned row carries the quantities of one
		// entry row of an order.
		DataSet mftorderDataSet = QueryServiceHelper.queryDataSet("queryPomMftorder", // 查询分录的数量和入库数量
			"pom_mftorder",
			"id,billno,treeentryentity.baseqty,treeentryentity.stockqty",
			filterList.toArray(new QFilter[filterList.size()]), "id");
		try {
			for (Row mftorder : mftorderDataSet) {
				BigDecimal baseqty = mftorder.getBigDecimal("treeentryentity.baseqty");
				// Missing quantities count as zero so that the subtraction below cannot fail on
				// null.
				if (baseqty == null) {
					baseqty = BigDecimal.ZERO;
				}

				BigDecimal stockqty = mftorder.getBigDecimal("treeentryentity.stockqty");
				if (stockqty == null) {
					stockqty = BigDecimal.ZERO;
				}
				// For example, base quantity 100 with 30 already stocked adds 70; an entry stocked
				// beyond its quantity adds a negative amount, which is not clamped.
				process = process.add(baseqty.subtract(stockqty)); // 分录数量-入库数量
			}
		} finally {
			mftorderDataSet.close();
			logger.info("在制数量运算结束，在制数量为：" + process);
		}
		return process;
	}

	/**
	 * 通过主物料找到mbom
	 */
	public static Set<Long> getMbomByPbom(Long mitemId) {
		// Returns an empty set, never null, when no product family matches.
		Set<Long> result = new HashSet<Long>(16);
		// Selects product-family records whose materielpbom equals the given id and whose bomtype
		// is MBOM, then collects each record's materielitem id.
		QFilter qFilter = new QFilter("materielpbom", "=", mitemId);
		qFilter.and("bomtype", "=", "MBOM");
		Map<Object, DynamicObject> valueMap =
			BusinessDataServiceHelper.loadFromCache(MDS_PRODUCTFAMILY, new QFilter[] { qFilter });
		if (valueMap != null) {
			Collection<DynamicObject> collection = valueMap.values();
			for (DynamicObject dynamicObject : collection) {
				result.add(dynamicObject.getLong("materielitem.id"));
			}
		}
		return result;
	}

	/**
	 * 计算日期
	 */
	public static CalcDatePOJO getCalcDate(Date d) {
		// Both calls are read as two-element arrays, index 0 being the period start and index 1
		// its end.
		Date[] dates = DateUtil.curWeek(d);
		Date[] dates1 = DateUtil.curMonth(d);
		Calendar c = Calendar.getInstance();
		// Next month is found from the next month's first Wednesday, three days past the end of the
		// current month; curMonth of that day yields the next month's bounds. This works across
		// year end as well.
		c.setTime(dates1[1]);
		// Any month has at least 28 days, so three days past month end is always the third day of
		// the following month, e.g. 31 January gives 3 February and 31 December gives 3 January.
		c.add(Calendar.DATE, 3);
		Date[] dates2 = DateUtil.curMonth(c.getTime());

		CalcDatePOJO calcDate = new CalcDatePOJO();
		calcDate.setCurWeekStart(dates[0]);
		calcDate.setCurWeekEnd(dates[1]);
		calcDate.setCurMonthStart(dates1[0]);
		calcDate.setCurMonthEnd(dates1[1]);
		calcDate.setNextMonthStart(dates2[0]);
		calcDate.setNextMonthEnd(dates2[1]);
		return calcDate;
	}

	/**
	 * 根据本周日期数，计算出以后几周的日期
	 */
	public static List<Date> getDPSPlanCalcDateList(Date curWeekStart, int weeknum) {
		// A weeknum of zero or less gives an empty list.
		List<Date> dates = new LinkedList<Date>();
		Calendar c = Calendar.getInstance();
		c.setTime(curWeekStart);
		// Each step adds seven days, so a weeknum of 3 yields the start date and the dates 7 and
		// 14 days after it.
		for (int i = 0; i < weeknum; i++) {
			// Calendar.getTime returns a new Date each time, so later shifts of the calendar leave
			// the dates already added unchanged.
			dates.add(c.getTime());
			c.add(Calendar.DATE, 7);
		}
		return dates;
	}
}
