/*
 * Builds order-pool records from source document rows using a configured field mapping, then
 * reconciles them with the order-pool records already stored. start loads the data-source
 * configuration and its mapping entries, streams the source rows sorted by bill number, and turns
 * each row into a new record of the mapping's destination entity, keyed by its source entry ID.
 * Full batches and the final remainder go to insertData, which matches them to stored records by
 * source entry ID and deletes, updates or inserts accordingly. Results reach the caller through
 * the shared successIds set and errors map.
 */
package kd.mmc.mds.common.orderpool.task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.FormulaExec;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSGetBillFieldChangeData;

public class OrderPoolDataOp {
	/**
	 * Columns read from the mapping entity; each returned row is one mapping entry, with the
	 * header fields repeated on every row.
	 */
	private final String BILLFIELDTRANSFER = "id,filter_tag,destbill.id,srcbill.id,"
			+ "entryentity.destfieldflag,entryentity.sourcefieldflag,entryentity.converttype,entryentity.calculateexc,entryentity.calculatetext";
	/**
	 * Columns read from the data-source configuration; billfieldtransfer holds the ID of the
	 * mapping header.
	 */
	private final String SOURCEDATACONFIG = "id,billfieldtransfer,filter_tag";
	private static final Log logger = LogFactory.getLog(OrderPoolDataOp.class);

	/**
	 * successIds and errors are filled in place, so callers must pass mutable collections.
	 */
	public void start(Long dataConfId, List<Long> orderIds, Set<Long> successIds, Map<Long, String> errors) {
		convertDataToSiteRecord(dataConfId, orderIds, successIds, errors);
	}

	/*
	 * 获取指定数据源的单据与数据源中字段的映射关系，生成订单池数据
	 *
	 * @param dataConfId 数据源配置ID
	 * @param orderIds 源单ID
	 * @param successIds 成功的源单ID
	 * @param errors 源单ID与错误信息
	 */
	private void convertDataToSiteRecord(Long dataConfId, List<Long> orderIds, Set<Long> successIds, Map<Long, String> errors) {
		// 来源信息
		QFilter qfiltersor = new QFilter("id", "=", dataConfId);
		// A missing configuration aborts the whole run before any source data is read.
		DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", SOURCEDATACONFIG,
				new QFilter[] { qfiltersor });
		if (sourfield == null) {
			throw new KDBizException(ResManager.loadKDString("未找到对应的数据源配置。", "OrderPoolDataOp_1", "mmc-mds-common", new Object[0]));
		}
		// 查询该数据源对应单据的字段映射关系
		QFilter qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
		// Each mapping entry comes back as its own row, so the destination entity is taken from
		// the first row alone.
		DynamicObjectCollection billfieldentrys = QueryServiceHelper.query("mrp_billfieldtransfer", BILLFIELDTRANSFER,
				new QFilter[] { qfilter });
		if (billfieldentrys == null || billfieldentrys.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("未找到数据源配置对应的实体字段映射。", "OrderPoolDataOp_2", "mmc-mds-common", new Object[0]));
		}
		// 目标单据标识
		String destbill = billfieldentrys.get(0)
				.getString("destbill.id");
		boolean degbugerr = true;
		// 转换后单据数据
		Map<Long, DynamicObject> dynMap = new HashMap<>();
		MDSGetBillFieldChangeData billFieldChangeData = new MDSGetBillFieldChangeData();
		// Comma-joined destination field names, which insertData reuses as the column list when
		// loading stored records; for example, entries material and reqqty give "material,reqqty".
		StringBuilder selectfeild = new StringBuilder();
		for (DynamicObject billfieldentry : billfieldentrys) {
			if (StringUtils.isNotBlank(selectfeild)) {
				selectfeild.append(',');
			}
			selectfeild.append(
					billfieldentry.getString("entryentity.destfieldflag"));
		}
		// Both data sets are closed by try-with-resources; any exception inside, including one
		// from insertData, is rethrown as a KDBizException carrying only the message.
		try (DataSet ds = billFieldChangeData.getEntityFieldMappingData(sourfield, orderIds)) {
			if (ds != null) {
				try (DataSet sortedDs = ds.orderBy(new String[] { "billno" })) {
				String lastBillNo = null;
				while (sortedDs.hasNext()) {
					// 通过单据字段映射数据源来设置订单池数据的字段
					Row dataitem = sortedDs.next();
					String currentBillNo = dataitem.getString("billno");
					// Batch size is checked only when the bill number changes, so all rows of one
					// bill land in the same batch, and a batch can exceed 10000 by that bill's row
					// count.
					if (!currentBillNo.equals(lastBillNo)) {
						lastBillNo = currentBillNo;
						// For example, with 10001 records collected when a new bill starts, they
						// are flushed before that bill's first row is handled.
						if (dynMap.size() > 10000) {
							// 按单据分批写入（源单分录ID;订单池记录）
							insertData(dynMap, successIds, errors, selectfeild);
							dynMap = new HashMap<>(10005);
						}
					}
					// A later row with the same source entry ID replaces the earlier record in the
					// map.
					dealField(dataitem, destbill, billfieldentrys, dynMap, degbugerr, successIds, errors);
				}
				}
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		// Flushes the last partial batch; skipped when no row passed dealField's filter.
		if (!dynMap.isEmpty()) {
			insertData(dynMap, successIds, errors, selectfeild);
		}
	}

	/*
	 * 通过单据字段映射数据源来设置订单池数据的字段
	 *
	 * @param dataitem 单据字段数据
	 * @param destbill 目标单据标识
	 * @param billfieldentry 单据实体字段映射
	 * @param dynMap 订单池数据
	 * @param degbugerr 是否打印错误日志
	 */
	private void dealField(final Row dataitem, final String destbill,
			final DynamicObjectCollection billfieldentry, final Map<Long, DynamicObject> dynMap, final boolean degbugerr,
			final Set<Long> successIds, final Map<Long, String> errors) {
		final DynamicObject recordData = getNewDynamicObject(destbill);
		// Key for dynMap; insertData matches it against the stored salbillentryid.
		final Long orderEntyId = dataitem.getLong("billentry.id");
		recordData.set("billstatus", "A");
		SimpleDateFormat systemDataSdf = new SimpleDateFormat("yyyyMMdd");
		String now = systemDataSdf.format(new Date());
		// The record number is the source bill number followed by today's date as yyyyMMdd, so
		// rows of one bill built on the same day share a number.
		recordData.set("billno",
				dataitem.getString("billno") + now);
		DynamicObjectType recordDataType = recordData.getDynamicObjectType();
		// Mapping entries are applied in order, so a later entry for the same destination field
		// overwrites an earlier one.
		for (DynamicObject item : billfieldentry) {
			final String contype = item.getString("entryentity.converttype");
			final String exestr = item.getString("entryentity.calculateexc");
			try {
				// Type 0 copies the source column named by sourcefieldflag.
				if ("0".equals(contype)) {
					recordData.set(item.getString("entryentity.destfieldflag"),
							dataitem.get(item.getString("entryentity.sourcefieldflag").trim()));
				} else if ("4".equals(contype)) {
					recordData.set(item.getString("entryentity.destfieldflag"),
							dataitem.get(item.getString("entryentity.calculateexc").trim()));
				} else if ("3".equals(contype)) {
					// Type 3 sets a constant: it is parsed as a Long ID for basedata fields, taken
					// as text for text fields, and ignored for other property types or an unknown
					// field.
					DynamicProperty property = recordDataType
							.getProperty(item.getString("entryentity.destfieldflag"));
					if (property == null) {
						continue;
					}
					if (property instanceof BasedataProp) {
						recordData.set(item.getString("entryentity.destfieldflag"), Long.valueOf(exestr));
					} else if (property instanceof TextProp) {
						recordData.set(item.getString("entryentity.destfieldflag"), exestr);
					}

				} else {
					// The remaining types evaluate calculateexc as a formula over the row when it
					// is one; a null result leaves the field unset.
					if (FormulaExec.IsexecMode(exestr)) {
						Object execval = FormulaExec.exec(exestr, dataitem);
						if (execval != null) {
							recordData.set(item.getString("entryentity.destfieldflag"), execval);
						}
					} else {
						final String dstag = item.getString("entryentity.destfieldflag");
						// A blank expression is written as it is.
						if (StringUtils.isBlank(exestr)) {
							recordData.set(dstag, exestr);
						} else {
							// Otherwise the expression is resolved to a source column name and
							// that column's value is copied.
							final String execfiledName = SetOffCommonUtil.getExecfiledName(exestr, dstag);
							recordData.set(dstag, dataitem.get(execfiledName));
						}
					}
				}
			} catch (Exception e) {
				// A failure on one field is logged and skipped, so that field keeps its default
				// while the rest of the record is still built.
				if (degbugerr) {
					logger.warn("MDS Dps Site getdata:" + e);
				}
			}
		}
		// Only records with a positive material ID and a non-negative required quantity enter the
		// batch; others are dropped without an error entry.
		if (recordData.getLong("material") > 0
				&& recordData.getBigDecimal("reqqty").compareTo(new BigDecimal(0)) >= 0) {
			dynMap.put(orderEntyId, recordData);
		}
	}

	private DynamicObject getNewDynamicObject(final String entityNumber) {
		return ORM.create().newDynamicObject(entityNumber);
	}

	/**
	 * Writes run in the order delete, update, insert.
	 */
	private void insertData(final Map<Long, DynamicObject> dynMap, final Set<Long> successIds,
			final Map<Long, String> errors, final StringBuilder selectfeild) {
		// Source bill IDs in this batch, used to load every stored record for those bills.
		Set<Long> orderIds = new HashSet<>(dynMap.size());
		for (Map.Entry<Long, DynamicObject> orderEntry : dynMap.entrySet()) {
			DynamicObject value = orderEntry.getValue();
			orderIds.add(value.getLong("salbillid"));
			// Bills are marked successful up front; the null-quantity branch below removes them
			// again.
			successIds.add(value.getLong("salbillid"));
			BigDecimal scheduledproqty = value.getBigDecimal("scheduledproqty");
			BigDecimal reqqty = value.getBigDecimal("reqqty");
			// For example, reqqty 50 and scheduledproqty 30 give 20 unscheduled.
			value.set("unscheduledproqty", reqqty.subtract(scheduledproqty));
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("mds_orderpooldata");
		// Loads the mapped fields plus the three fields kept from stored records; because the
		// filter is by bill, stored entries the source no longer produces also appear here.
		DynamicObject[] orderpools = BusinessDataServiceHelper.load("mds_orderpooldata",
				selectfeild + ",scheduledproqty,expectedprodeliverydate,proorg", new QFilter[] { new QFilter("salbillid", "in", orderIds) });
		// 单据带出字段变化后需要更新的单据
		List<DynamicObject> updateOrderpools = new ArrayList<>(orderpools.length);
		// 单据带出字段变化后需要删除的单据ID
		List<Long> deleteOrderPoolIds = new ArrayList<>(orderpools.length);
		Long salbillentryid;
		Long salbillid;
		DynamicObject newOrderpool;
		Long orderpoolId;
		for (DynamicObject orderpool : orderpools) {
			salbillentryid = orderpool.getLong("salbillentryid");
			salbillid = orderpool.getLong("salbillid");
			newOrderpool = dynMap.get(salbillentryid);
			// 如果没找到需要删除老数据
			orderpoolId = orderpool.getLong("id");
			// A stored entry of a bill in this batch that no longer yields a record, whether gone
			// from the source or filtered out by dealField, is deleted.
			if (newOrderpool == null) {
				// 删除
				deleteOrderPoolIds.add(orderpoolId);
			} else {
				// 校验需求数量
				BigDecimal scheduledproqty = orderpool.getBigDecimal("scheduledproqty");
				BigDecimal reqqty = newOrderpool.getBigDecimal("reqqty");
				// When the required quantity is below what is already scheduled, the stored record
				// is updated with reqqty raised to the scheduled amount and nothing unscheduled,
				// and an error is recorded while the bill stays in successIds; for example,
				// scheduled 30 and reqqty 20 give reqqty 30 and unscheduled 0.
				if (scheduledproqty != null && reqqty != null && scheduledproqty.compareTo(reqqty) > 0) {
					dynMap.remove(salbillentryid);
					String error = ResManager.loadKDString("需求数量不能小于排产数量。", "OrderPoolDataOp_3",
							"mmc-mds-common", new Object[0]);
					errors.put(salbillid, error);
					newOrderpool.set("id", orderpoolId);
					newOrderpool.set("reqqty", scheduledproqty);
					newOrderpool.set("unscheduledproqty", BigDecimal.ZERO);
					updateOrderpools.add(newOrderpool);
				} else if (reqqty == null) {
					dynMap.remove(salbillentryid);
					String error = ResManager.loadKDString("需求数量为空。", "OrderPoolDataOp_4",
							"mmc-mds-common", new Object[0]);
					errors.put(salbillid, error);
					successIds.remove(salbillid);
				} else {
					// Setting the stored ID turns the new record into an update; the expected
					// delivery date and production organisation are kept from the stored record,
					// not taken from the source.
					newOrderpool.set("id", orderpoolId);
					newOrderpool.set("unscheduledproqty", reqqty.subtract(scheduledproqty));
					newOrderpool.set("expectedprodeliverydate", orderpool.get("expectedprodeliverydate"));
					newOrderpool.set("proorg", orderpool.get("proorg"));
					updateOrderpools.add(newOrderpool);
					dynMap.remove(salbillentryid);
				}
			}
		}
		// Whatever is left in dynMap had no stored match and is inserted as new with checkstatus
		// A.
		List<DynamicObject> insertOrderpools = new ArrayList<>(dynMap.size());
		insertOrderpools.addAll(dynMap.values());
		for (DynamicObject insertOrderpool : insertOrderpools) {
			insertOrderpool.set("checkstatus", "A");
		}
		if (!deleteOrderPoolIds.isEmpty()) {
			DeleteServiceHelper.delete(dataEntityType, deleteOrderPoolIds.toArray(new Long[0]));
		}
		if (!updateOrderpools.isEmpty()) {
			SaveServiceHelper.update(updateOrderpools.toArray(new DynamicObject[0]));
		}
		if (!insertOrderpools.isEmpty()) {
			SaveServiceHelper.save(insertOrderpools.toArray(new DynamicObject[0]));
		}
	}
}
