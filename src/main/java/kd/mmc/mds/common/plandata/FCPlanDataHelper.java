/*
 * Keeps one parent plan bill (mds_plandata) per fcvrnnum version in step with per-creator child
 * bills (mds_mdsplandatamulti). Each bill's dateentity rows bind a qty column (fieldkey) to a
 * target date. createPlanData takes the "importdata" mutex on the version, then creates the parent
 * or merges the child's dates into it. The merge goes through isChangeParentDate,
 * overrideParentDateEntry and overrideChildEntryentity, and every path releases the mutex,
 * including the throw from validateParentDateEntity. The other helpers prune old date columns,
 * read bos_datalock rows, build per-row uniqueness keys from the version's inputcontrol, and load
 * plan-scope, configuration and product-change data.
 */
package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * Holds only static methods and no fields, so calls share no in-memory state; everything they
 * share is read or written through the platform service helpers.
 */
public class FCPlanDataHelper {
	
	/**
	 * @param multiData
	 *            子单据
	 * @param msg
	 *            创建失败原因
	 * @return 父单据
	 */
	public static Object createPlanData(DynamicObject multiData, StringBuilder msg) {
		// Nothing is locked yet, so this early return needs no release.
		if (multiData == null) {
			msg.append(ResManager.loadKDString("创建单据失败，子单据为空。", "FCPlanDataHelper_0", "mmc-mds-common", new Object[0]));
			return null;
		}
		DynamicObject version = multiData.getDynamicObject("fcvrnnum");
		if (version == null) {
			msg.append(ResManager.loadKDString("创建单据失败，版本为空。", "FCPlanDataHelper_1", "mmc-mds-common", new Object[0]));
			return null;
		}
		QFilter filter = new QFilter("fcvrnnum", "=", version.getPkValue());

		// version-lock
		boolean mutex = MutexHelper.require("mds_vrds", version.getPkValue(), "importdata", true, msg);
		if (!mutex) {
			StringBuilder sb2 = getCreateErrMsg(version);
			msg.setLength(0);
			msg.append(sb2);
			return null;
		}
		// Only id and billstatus are loaded; the methods called later reload the full bill by pk
		// before they read its date rows.
		DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", "id,billstatus", new QFilter[] { filter });

		// 当前版本未创建需求计划，进行创建
		if (mds_plandata == null) {
			mds_plandata = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
			// 从子单获取数据
			mds_plandata.set("fcvrnnum", version);
			mds_plandata.set("billno", version.get("number"));
			mds_plandata.set("invaldate", multiData.get("invaldate"));
			mds_plandata.set("org", multiData.get("org"));
			mds_plandata.set("billstatus", multiData.get("billstatus"));
			mds_plandata.set("enablestatus", multiData.get("enablestatus"));
			mds_plandata.set("creator", multiData.get("creator"));
			mds_plandata.set("createtime", multiData.get("createtime"));
			mds_plandata.set("modifier", multiData.get("modifier"));
			mds_plandata.set("modifytime", multiData.get("modifytime"));
			// This overwrites the billno taken from the version number two statements earlier, so
			// the child's billno is what gets saved.
			mds_plandata.set("billno", multiData.get("billno"));
			// Copies the child's date rows into the new parent and already checks them for
			// duplicate fieldkeys.
			addDateentity2Target(multiData.getDynamicObjectCollection("dateentity"), mds_plandata);

			// 判断是否时间轴构建成功
			validateParentDateEntity(mds_plandata);
			// A failed save releases the mutex before rethrowing, so the version is not left
			// locked for other importers.
			try {
				SaveServiceHelper.save(new DynamicObject[] { mds_plandata });
			} catch (RuntimeException e) {
				// unlock-version
				MutexHelper.release("mds_vrds", "importdata", String.valueOf(version.getPkValue()));
				throw e;
			}
		} else {
			// 当前版本已创建需求计划，判断状态是否为暂存
			// 是，判断是否需要覆盖更新
			// 否，提示不能保存
			String parentBillstatus = mds_plandata.getString("billstatus");
			// A parent in any status other than "A" rejects the child; the mutex is released on
			// this path because the common release below is skipped by the return.
			if (!"A".equals(parentBillstatus)) {
				msg.append(ResManager.loadKDString("需求计划已提交，无法保存。", "FCPlanDataHelper_2", "mmc-mds-common", new Object[0]));
				// unlock-version
				MutexHelper.release("mds_vrds", "importdata", String.valueOf(version.getPkValue()));
				return null;
			}
			// The merge runs only when the child has a date the parent lacks or binds a fieldkey
			// to another day; otherwise the existing parent pk is returned unchanged.
			if (isChangeParentDate(multiData, mds_plandata.getPkValue())) {
				try {
					overrideParentDateEntry(multiData, mds_plandata.getPkValue());
				} catch (RuntimeException e) {
					// unlock-version
					MutexHelper.release("mds_vrds", "importdata", String.valueOf(version.getPkValue()));
					throw e;
				}
			}
		}
		// unlock-version
		MutexHelper.release("mds_vrds", "importdata", String.valueOf(version.getPkValue()));
		return mds_plandata.getPkValue();
	}

	/**
	 * Builds a message naming the holder of the first "importdata" lock row on this mds_vrds
	 * record, or returns an empty builder when no row exists.
	 */
	public static StringBuilder getCreateErrMsg(DynamicObject vrds) {
		String fcvrnnum = vrds.getString("number");
		StringBuilder sb = new StringBuilder();
		DynamicObject[] locks = getDataLocks(vrds.get("id"), "mds_vrds", "importdata");
		if (locks != null && locks.length > 0) {
			DynamicObject lock = locks[0];
			String userName = lock.getString("user.name");
			// 用户x正在创建版本编码为‘xxx-xxx’的单据，请稍后再操作。
			sb.append(String.format(ResManager.loadKDString("用户%1$s正在创建版本编码为'%2$s'的单据，请稍后再操作。", "FCPlanDataHelper_15", "mmc-mds-common", new Object[0]), userName, fcvrnnum));
		}
		return sb;
	}

	/**
	 * 按版本和创建人获取子单，不存在时创建
	 */
	public static Object createChildPlanData(Object versionPk, Object creatorId) {
		return createChildPlanData(versionPk, creatorId, null);
	}

	/**
	 * Returns the child pk for this version and creator, creating the child from the parent's
	 * header fields when none exists. It returns null when versionPk is null or the version has no
	 * parent. A String creatorId must be numeric, because Long.valueOf throws before the lock is
	 * taken otherwise.
	 */
	public static Object createChildPlanData(Object versionPk, Object creatorId, DynamicObject parentPlandata) {
		if (versionPk == null) {
			return null;
		}
		if (creatorId instanceof String) {
			creatorId = Long.valueOf((String) creatorId);
		}
		QFilter filter = new QFilter("fcvrnnum", "=", versionPk);
		QFilter filter2 = new QFilter("creator", "=", creatorId);
		DLock dLock = DLock.create(versionPk + "_createChildPlanData");
		// The lock is keyed by version so that two callers cannot both miss the lookup below and
		// both create a child; the finally releases it on every return, including the null one.
		dLock.lock();
		try {
			if (parentPlandata == null) {
				DynamicObject parentPlandataId = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[] { filter });
				if (parentPlandataId == null) {
					return null;
				}

				// The lookup above fetched only the id, so the whole parent is loaded to copy
				// fcvrnnum, invaldate, org and billno.
				parentPlandata = BusinessDataServiceHelper.loadSingle(parentPlandataId.getPkValue(), "mds_plandata");
			}
			DynamicObject childPlandata = BusinessDataServiceHelper.loadSingle("mds_mdsplandatamulti", "id", new QFilter[] { filter, filter2 });
			if (childPlandata == null) { // 未创建子单
				DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mds_mdsplandatamulti");
				data.set("fcvrnnum", parentPlandata.get("fcvrnnum"));
				data.set("invaldate", parentPlandata.get("invaldate"));
				data.set("org", parentPlandata.get("org"));
				// New children start with billstatus and enablestatus "A" whatever the parent's
				// status is.
				data.set("billstatus", "A");
				data.set("enablestatus", "A");
				data.set("creator", creatorId);
				data.set("createtime", new Date());
				data.set("modifier", creatorId);
				data.set("modifytime", new Date());
				data.set("billno", parentPlandata.get("billno"));
				SaveServiceHelper.save(new DynamicObject[] { data });
				return data.getPkValue();
			} else {
				return childPlandata.getPkValue();
			}
		} finally {
			dLock.unlock();
		}
	}

	// 加载父单的时间轴实体
	public static DynamicObjectCollection loadParentDateentity(Object vrn) {
		if (vrn instanceof DynamicObject) {
			Object pk = ((DynamicObject) vrn).getPkValue();
			QFilter filter = new QFilter("fcvrnnum", "=", pk);
			// Rows with id 0 are excluded from the lookup.
			filter.and("id", "!=", 0);
			DynamicObject mds_plandataquery = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[] { filter });
			if (mds_plandataquery != null) {
				DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle(mds_plandataquery.getPkValue(), "mds_plandata");
				return mds_plandata.getDynamicObjectCollection("dateentity");
			}
		}
		return null;
	}

	/**
	 * 判断父单据的时间轴是否有需要修改
	 * 
	 * @param multiData
	 * @param plandataPk
	 * @return
	 */
	public static boolean isChangeParentDate(DynamicObject multiData, Object plandataPk) {
		DynamicObject mds_plandataObj = BusinessDataServiceHelper.loadSingle(plandataPk, "mds_plandata");
		// 判断父单据的时间轴是否构造失败
		validateParentDateEntity(mds_plandataObj);
		DynamicObjectCollection childDateentity = multiData.getDynamicObjectCollection("dateentity");
		DynamicObjectCollection parentDateentity = mds_plandataObj.getDynamicObjectCollection("dateentity");
		if (childDateentity == null || childDateentity.isEmpty()) {
			return false;
		}
		if (parentDateentity == null || parentDateentity.isEmpty()) {
			return true;
		}
		// With more child rows than parent rows, at least one child date or key cannot be matched,
		// so the map comparison is skipped.
		if (childDateentity.size() > parentDateentity.size()) {
			return true;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Parent rows keyed by fieldkey; the duplicate check above guarantees one day per key.
		Map<String, String> parentDateentityMap = new HashMap<>(32);
		for (DynamicObject entity : parentDateentity) {
			String field = entity.getString("fieldkey");
			Date date = entity.getDate("targetdate");
			parentDateentityMap.put(field, sdf.format(date));
		}

		for (DynamicObject entity : childDateentity) {
			String field = entity.getString("fieldkey");
			Date date = entity.getDate("targetdate");
			String dateStr = sdf.format(date);
			String parentDateStr = parentDateentityMap.get(field);
			if (!StringUtils.equals(dateStr, parentDateStr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 覆盖父单的时间轴方案
	 * 
	 * @param multiData
	 * @param parentPkValue
	 */
	private static void overrideParentDateEntry(DynamicObject multiData, Object parentPkValue) {
		DynamicObject mds_plandataObj = BusinessDataServiceHelper.loadSingle(parentPkValue, "mds_plandata");
		DynamicObjectCollection childDateentity = multiData.getDynamicObjectCollection("dateentity");
		DynamicObjectCollection parentDateentity = mds_plandataObj.getDynamicObjectCollection("dateentity");
		DynamicObjectCollection entryentity = mds_plandataObj.getDynamicObjectCollection("entryentity");
		if (parentDateentity == null || childDateentity == null) {
			return;
		}
		if (childDateentity.isEmpty()) {
			return;
		}
		// 父单为空
		if (parentDateentity.isEmpty()) {
			// With an empty parent timeline, the child's rows are copied as they are and no column
			// remapping is needed.
			addDateentity2Target(childDateentity, mds_plandataObj);
			SaveServiceHelper.save(new DynamicObject[] { mds_plandataObj });
			return;
		}
		Set<String> allQty = new HashSet<>(256);
		// 把所有可替代字段放在allQty
		DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : properties) {
			String field = property.getName();
			if (field.startsWith("qty")) {
				allQty.add(field);
			}
		}

		Set<String> allDataStr = new HashSet<>(256);

		// 父单处理
		Map<String, String> parentDateentityFieldRelDateMap = new HashMap<>(32);
		Map<String, String> parentDateentityDateRelFieldMap = new HashMap<>(32);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (DynamicObject entity : parentDateentity) {
			String field = entity.getString("fieldkey");
			Date date = entity.getDate("targetdate");
			String dateStr = sdf.format(date);

			parentDateentityFieldRelDateMap.put(field, dateStr);
			parentDateentityDateRelFieldMap.put(dateStr, field);
			allDataStr.add(dateStr);
			// 总数中减去父单占用的。
			allQty.remove(field);
		}
		// 子单处理
		Map<String, String> childDateentityDateRelFieldMap = new HashMap<>(32);
		Map<String, DynamicObject> childDateentityDateRelDynMap = new HashMap<>(32);
		for (DynamicObject entity : childDateentity) {
			String field = entity.getString("fieldkey");
			Date date = entity.getDate("targetdate");
			String dateStr = sdf.format(date);

			childDateentityDateRelFieldMap.put(dateStr, field);
			childDateentityDateRelDynMap.put(dateStr, entity);

			allDataStr.add(dateStr);
		}

		// New parent rows are collected separately and appended after the loop, so the parent maps
		// stay the only source of truth during the loop.
		DynamicObjectCollection addDateentity = new DynamicObjectCollection(parentDateentity.getDynamicObjectType(), mds_plandataObj);
		// 修改子单 entryentity 字段
		Map<String, String> childEntryentityChangeMap = new HashMap<>(32);

		// The union of distinct days from both bills may not exceed 150, the same count as the
		// qty1..qty150 keys in getEntryEntityFieldKeys.
		if (allDataStr.size() > 150) {
			throw new KDBizException(ResManager.loadKDString("时间轴超过150列。", "FCPlanDataHelper_6", "mmc-mds-common", new Object[0]));
		}
		// Example: parent {qty1:D1, qty2:D2}, child {qty1:D1, qty2:D3, qty3:D2}. D1 has the same
		// key in both, so it is skipped. D2 is qty2 in the parent and qty3 in the child, so the
		// child's qty3 is remapped to qty2. D3 is missing in the parent and the child's qty2 is
		// taken by D2, so a spare column gets D3 and the child's qty2 is remapped to it.
		for (String dateStr : allDataStr) {
			String parentField = parentDateentityDateRelFieldMap.get(dateStr);
			String childField = childDateentityDateRelFieldMap.get(dateStr);
			if (StringUtils.equals(parentField, childField)) {
				// 父子单字段一致，无需处理
			} else if (parentField == null) {
				// 父单没有该时间点
				// 转换成父单时间点
				DynamicObject oldDateentity = childDateentityDateRelDynMap.get(dateStr);
				DynamicObject newdate = createNewDate(oldDateentity, parentDateentity.getDynamicObjectType());
				String fieldkey = newdate.getString("fieldkey");
				String parentDate = parentDateentityFieldRelDateMap.get(fieldkey);
				// 看是否存在时间点
				if (parentDate != null) {
					Iterator<String> it = allQty.iterator();
					// 获取一个没有使用到的跟这个时间点绑定的Qty字段
					if (!it.hasNext()) {
						throw new KDBizException(ResManager.loadKDString("时间轴超过150列。", "FCPlanDataHelper_6", "mmc-mds-common", new Object[0]));
					} else {
						// The spare column is whichever the HashSet iterator yields first, which
						// need not be the lowest-numbered qty field.
						parentField = it.next();
						childEntryentityChangeMap.put(childField, parentField);
						newdate.set("fieldkey", parentField);
						// Removing the column from the pool stops a later date in this loop from
						// being given the same column.
						it.remove(); // 这个qty 已经使用，否则其他时间点会使用到这个qty字段。
						// Recording the new binding lets later dates see the column as taken when
						// they check parentDateentityFieldRelDateMap.
						parentDateentityFieldRelDateMap.put(parentField, dateStr);
						parentDateentityDateRelFieldMap.put(dateStr, parentField);
					}
				} else {
					// 不存在时间点，直接取用
					allQty.remove(childField);
					parentDateentityFieldRelDateMap.put(childField, dateStr);
					parentDateentityDateRelFieldMap.put(dateStr, childField);
				}
				addDateentity.add(newdate);
			} else if (childField == null) {
				// 子单没有该时间点
			} else {
				// Same day under different keys: the child's column is moved onto the parent's
				// existing column.
				childEntryentityChangeMap.put(childField, parentField);
			}
		}
		// Appending validates fieldkeys and throws before the save if the merge produced a
		// duplicate, so a broken timeline is never saved.
		addDateentity2Target(addDateentity, mds_plandataObj);
		overrideChildEntryentity(childEntryentityChangeMap, multiData);
		SaveServiceHelper.save(new DynamicObject[] { mds_plandataObj });
	}

	/**
	 * 修改子单 entryentity 字段
	 * 
	 * @param childEntryentityChangeMap
	 * @param multiData
	 */
	private static void overrideChildEntryentity(Map<String, String> childEntryentityChangeMap, DynamicObject multiData) {
		DynamicObjectCollection entryentity = multiData.getDynamicObjectCollection("entryentity");
		DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
		// 逐行修改
		for (DynamicObject entry : entryentity) {
			Map<String, Object> oldFieldRelVal = new HashMap<>(256);
			// 查询当前行对应的所有字段数据
			for (IDataEntityProperty property : properties) {
				String field = property.getName();
				Object val = entry.get(field);
				oldFieldRelVal.put(field, val);
			}
			Set<Map.Entry<String, String>> entrySet = childEntryentityChangeMap.entrySet();
			// 先把原数据置为零
			for (Map.Entry<String, String> e : entrySet) {
				String sourceField = e.getKey();
				entry.set(sourceField, 0);
			}
			// 把原数据写到修改后的数据上，防止父单时间点覆盖子单时间点导致的数据丢失
			for (Map.Entry<String, String> e : entrySet) {
				String sourceField = e.getKey();
				String targetField = e.getValue();
				Object val = oldFieldRelVal.get(sourceField);
				entry.set(targetField, val);
			}
		}
	}

	// 把时间点跟qty字段的映射数据增加到targetObj对应时间轴实体中
	public static void addDateentity2Target(DynamicObjectCollection addDateentity, DynamicObject targetObj) {
		DynamicObjectCollection targrtDateentity = targetObj.getDynamicObjectCollection("dateentity");
		for (DynamicObject date : addDateentity) {
			DynamicObject newdate = createNewDate(date, targrtDateentity.getDynamicObjectType());
			targrtDateentity.add(newdate);
		}
		targetObj.set("dateentity", targrtDateentity);

		// 判断是否时间轴构建成功
		validateParentDateEntity(targetObj);
	}

	/**
	 * 判断父单的时间轴构建是否成功
	 * 
	 * @param parentObj
	 */
	private static void validateParentDateEntity(DynamicObject parentObj) {
		DynamicObjectCollection parentDateentity = parentObj.getDynamicObjectCollection("dateentity");
		DynamicObject version = parentObj.getDynamicObject("fcvrnnum");
		Set<String> fieldSet = new HashSet<>(128);
		Set<String> failSet = new HashSet<>(128);
		for (DynamicObject date : parentDateentity) {
			String fieldkey = date.getString("fieldkey");
			if (!fieldSet.add(fieldkey)) {
				failSet.add(fieldkey);
			}
		}
		if (!failSet.isEmpty()) {
			// unlock-version
			MutexHelper.release("mds_vrds", "importdata", version.getPkValue() + "");
			// %s时间轴构建失败，请重新创建单据。
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s时间轴构建失败，请重新创建单据。", "FCPlanDataHelper_12", "mmc-mds-common", new Object[0]), failSet));
		}
	}

	/**
	 * Builds a row of the given type holding only id, fieldkey, targetdate and deliverycolumn from
	 * the source; the source row's id is kept as is and no other properties are copied.
	 */
	public static DynamicObject createNewDate(DynamicObject oldDateentity, DynamicObjectType dynamicObjectType) {
		DynamicObject newdate = new DynamicObject(dynamicObjectType);
		Object id = oldDateentity.getPkValue();
		String fieldkey = oldDateentity.getString("fieldkey");
		Date targetdate = oldDateentity.getDate("targetdate");
		Boolean deliverycolumn = oldDateentity.getBoolean("deliverycolumn");
		newdate.set("id", id);
		newdate.set("fieldkey", fieldkey);
		newdate.set("targetdate", targetdate);
		newdate.set("deliverycolumn", deliverycolumn);
		return newdate;
	}

	/**
	 * 清除历史单据的历史时间点
	 * 
	 * @param plandata
	 * @return
	 */
	public static DynamicObject clearHistoryDate(DynamicObject plandata) {
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		// 这里拿到的是用户界面上展示的周期信息
		DynamicObject fcvrnnum = plandata.getDynamicObject("fcvrnnum");
		// The version is reloaded by pk to read cytype from the full mds_vrds record.
		fcvrnnum = BusinessDataServiceHelper.loadSingle(fcvrnnum.getPkValue(), "mds_vrds");
		String cytype = fcvrnnum.getString("cytype");

		// cytype "1" moves the cutoff back 56 days, "3" moves it back eight months, and any other
		// value moves it back eight days.
		if ("1".equals(cytype)) {
			calendar.add(Calendar.DAY_OF_MONTH, -56);
		} else if ("3".equals(cytype)) {
			calendar.add(Calendar.MONTH, -8);
		} else {
			calendar.add(Calendar.DAY_OF_MONTH, -8);
		}

		Date before7days = calendar.getTime();
		if (plandata != null) {
			DynamicObjectCollection dateentity = plandata.getDynamicObjectCollection("dateentity");
			DynamicObjectCollection entryentity = plandata.getDynamicObjectCollection("entryentity");
			// 删除
			Iterator<DynamicObject> it = dateentity.iterator();
			while (it.hasNext()) {
				DynamicObject dateEntry = it.next();
				boolean deliverycolumn = dateEntry.getBoolean("deliverycolumn");
				if (!deliverycolumn) {
					Date date = dateEntry.getDate("targetdate");
					String fieldkey = dateEntry.getString("fieldkey");
					if (before7days.getTime() > date.getTime()) {
						boolean delete = true;
						for (DynamicObject entry : entryentity) {
							BigDecimal val = entry.getBigDecimal(fieldkey);
							// One positive value in any entry row keeps the column; zero and
							// negative values do not stop removal.
							if (val.compareTo(BigDecimal.ZERO) > 0) {
								delete = false;
							}
						}
						if (delete) {
							// Removing through the iterator keeps the loop over dateentity valid
							// while it shrinks.
							it.remove();
						}
					}
				}
			}
		}
		return plandata;
	}

	/**
	 * Uses the same parent lookup as loadParentDateentity, prunes old columns with
	 * clearHistoryDate and saves; it does nothing when vrn is not a DynamicObject or no parent
	 * exists.
	 */
	public static void clearHistoryDateAndSave(Object vrn) {
		if (vrn instanceof DynamicObject) {
			Object pk = ((DynamicObject) vrn).getPkValue();
			QFilter filter = new QFilter("fcvrnnum", "=", pk);
			filter.and("id", "!=", 0);
			DynamicObject mds_plandataquery = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[] { filter });
			if (mds_plandataquery != null) {
				DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle(mds_plandataquery.getPkValue(), "mds_plandata");
				clearHistoryDate(mds_plandata);
				SaveServiceHelper.save(new DynamicObject[] { mds_plandata });
			}
		}
	}

	/**
	 * True when a bos_datalock row matches all three values; unlike getDataLocks, dataId is
	 * compared without converting it to a string.
	 */
	public static boolean checkIsDataLock(Object dataId, String entityNumber, String operationKey) {

		List<QFilter> qFilters = new ArrayList<>(3);
		qFilters.add(new QFilter("objectid", "=", dataId));
		qFilters.add(new QFilter("entitykey", "=", entityNumber));
		qFilters.add(new QFilter("operationkey", "=", operationKey));
		boolean exists = QueryServiceHelper.exists("bos_datalock", qFilters.toArray(new QFilter[0]));
		return exists;
	}

	/**
	 * 根据单据Id查询bos操作锁
	 *
	 * @param dataId         单据Id
	 * @param entityNumber   单据entityNumber
	 * @param operationKey   BOS锁的操作Key
	 * @return 锁记录
	 */
	public static DynamicObject[] getDataLocks(Object dataId, String entityNumber, String operationKey) {
		List<QFilter> qFilters = new ArrayList<>(3);
		qFilters.add(new QFilter("objectid", "=", String.valueOf(dataId)));
		qFilters.add(new QFilter("entitykey", "=", entityNumber));
		qFilters.add(new QFilter("operationkey", "=", operationKey));
		return BusinessDataServiceHelper.load("bos_datalock", "user,entitykey,objectid", qFilters.toArray(new QFilter[0]));
	}

	/**
	 * 获取特殊的模板需要判重的维度
	 */
	public static List<String> getUniqueFieldList(Object fcvrnnumPk, boolean isParent) {
		List<String> list = new ArrayList<>(16);
		// An empty list is returned when the version cannot be loaded.
		DynamicObject mds_vrds = BusinessDataServiceHelper.loadSingleFromCache(fcvrnnumPk, "mds_vrds");
		if (mds_vrds != null) {
			String inputcontrol = mds_vrds.getString("inputcontrol");
			String vertype = mds_vrds.getString("vertype");
			List<String> uniqueKey = PlanDataFieldsSetter.getUniqueKey(mds_vrds.getString("vertype"));
			if (checkDefault(inputcontrol, vertype)) {
				list.addAll(uniqueKey);
				if (isParent) {
					list.add("edituser");
				}
			} else {
				// 如果为空、或者在有手工计划或者有统计计划的情况下为组织+物料都
				// 如果是no，则跳过
				if (StringUtils.isEmpty(inputcontrol)) {
					list.addAll(uniqueKey);
					if (isParent) {
						list.add("edituser");
					}
					return list;
				} else if ("no".equals(inputcontrol)) {

					return list;
				} else if ("material_org".equals(inputcontrol)) {

					list.addAll(uniqueKey);
					if (isParent) {
						list.add("edituser");
					}
					return list;
				} else if ("material".equals(inputcontrol)) {
					list.add("material");
					if (isParent) {
						list.add("edituser");
					}
					return list;
				}
			}
		}
		return list;
	}

	/**
	 * True when inputcontrol is empty, when vertype is "0" with "material", or when any other
	 * vertype has "material_org".
	 */
	private static boolean checkDefault(String inputcontrol, String vertype) {
		boolean flag = true;
		// 如果为空、或者为其他时
		if (StringUtils.isEmpty(inputcontrol)) {
			return flag;
		} else {
			if ("0".equals(vertype)) {
				if (!"material".equals(inputcontrol)) {
					flag = false;
				}
			} else {
				if (!"material_org".equals(inputcontrol)) {
					flag = false;
				}
			}
		}
		return flag;
	}

	/**
	 * 根据单据Id查询bos操作锁
	 *
	 * @param dataIds      单据Id
	 * @param entityNumber 单据entityNumber
	 * @param operationKey BOS锁的操作Key
	 * @return 锁记录
	 */
	public static DynamicObject[] getDatasLocks(List<Object> dataIds, String entityNumber, String operationKey) {
		List<QFilter> qFilters = new ArrayList<>(3);
		if (dataIds != null && !dataIds.isEmpty()) {
			List<Object> dataStrIds = new LinkedList<>();
			for (Object dataId : dataIds) {
				dataStrIds.add(dataId + "");
			}
			dataIds = dataStrIds;
		}
		qFilters.add(new QFilter("objectid", "in", dataIds));
		qFilters.add(new QFilter("entitykey", "=", entityNumber));
		qFilters.add(new QFilter("operationkey", "=", operationKey));
		return BusinessDataServiceHelper.load("bos_datalock", "user,entitykey,objectid", qFilters.toArray(new QFilter[0]));
	}

	/**
	 * Maps four field paths to localized column captions; any other path gives an empty string.
	 */
	public static String translateFiled(String field) {
		if ("material.number".equals(field)) {
			// 物料编码
			return ResManager.loadKDString("物料编码", "FCPlanDataHelper_8", "mmc-mds-common", new Object[0]);
		}
		if ("prodorg.number".equals(field)) {
			// 供应组织
			return ResManager.loadKDString("供应组织", "FCPlanDataHelper_9", "mmc-mds-common", new Object[0]);
		}
		if ("edituser.number".equals(field)) {
			// 录入人
			return ResManager.loadKDString("录入人", "FCPlanDataHelper_10", "mmc-mds-common", new Object[0]);
		}
		if ("configid.id".equals(field)) {
			// 配置号
			return ResManager.loadKDString("配置号", "FCPlanDataHelper_14", "mmc-mds-common", new Object[0]);
		}
		return "";
	}

	/**
	 * Each row's key joins every unique field's caption and value, for example "Material:'M1'
	 * Org:'O1' "; two rows with equal keys are reported. It returns "" when there are no unique
	 * fields or no repeats.
	 */
	public static String checkUnique(Object fcvrnnumPk, DynamicObjectCollection entryentity, boolean isParent) {
		List<String> uniqueFieldList = getUniqueFieldList(fcvrnnumPk, isParent);
		Set<String> uniqueSet = new HashSet<>();
		// 存放重复信息
		Set<String> repeatSet = new HashSet<>();
		if (uniqueFieldList.isEmpty()) {
			return "";
		}
		for (DynamicObject entry : entryentity) {
			// 一个唯一值
			StringBuilder keySb = new StringBuilder();
			for (String field : uniqueFieldList) {
				// 获取对应的字段
				DynamicProperty property = entry.getDynamicObjectType().getProperty(field);
				String filedVal = entry.getString(field);
				// Flex fields compare by their value; base-data fields compare by number, falling
				// back to id when the number is blank or cannot be read.
				if (property instanceof FlexProp) {
					filedVal = entry.getString(field + ".value");
				} else if (property instanceof BasedataProp) {
					try {
						filedVal = entry.getString(field + ".number");
						if (StringUtils.isBlank(filedVal)) {
							filedVal = entry.getString(field + ".id");
						}
					} catch (Exception e) {
						filedVal = entry.getString(field + ".id");
					}
				}
				String cName = property.getDisplayName().toString();

				keySb.append(cName).append(":").append("'").append(filedVal).append("'").append(" ");
			}
			String key = keySb.toString();
			// A key seen three times is still listed once, because repeatSet is a set.
			if (!uniqueSet.add(key)) {
				repeatSet.add(key);
			}
		}
		if (!repeatSet.isEmpty()) {
			// %s存在重复，请修改。
			return String.format(ResManager.loadKDString("%s存在重复，请修改。", "FCPlanDataHelper_13", "mmc-mds-common", new Object[0]), repeatSet.toString());
		}
		return "";
	}

	/**
	 * 已审核的需求计划改回暂存状态，并同步预测数据状态
	 * 
	 * @param id
	 * @param view
	 */
	public static void changeConfirmationStatus(Object id, IFormView view) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "mds_plandata");
		String billstatus = dynamicObject.getString("billstatus");
		if (StringUtils.equals(billstatus, BillStatus.C.name())) {
			dynamicObject.set("billstatus", BillStatus.A.name());
			SaveServiceHelper.update(new DynamicObject[] { dynamicObject });
			if (view instanceof IListView) {
				((IListView) view).refresh();
			}

		}

		PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(dynamicObject.getDynamicObject("fcvrnnum").getString("number"));
	}

	// 将分类汇总和历史数量字段标记为未修改
	public static void clearOtherData(DynamicObject dynamicObject) {
		if (dynamicObject != null) {
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			if (entryentity != null) {
				DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
				Set<String> fieldNameSet = new HashSet<>(16);
				// categorizedcover
				fieldNameSet.add("level0");
				fieldNameSet.add("level1");
				fieldNameSet.add("level2");
				fieldNameSet.add("level3");
				fieldNameSet.add("level4");
				fieldNameSet.add("summary");

				// historyqty
				fieldNameSet.add("hisqty1");
				fieldNameSet.add("hisqty2");
				fieldNameSet.add("hisqty3");
				fieldNameSet.add("hisqty4");
				fieldNameSet.add("hisqty5");
				fieldNameSet.add("hisqty6");
				fieldNameSet.add("hisqty7");
				fieldNameSet.add("hisqty8");
				fieldNameSet.add("hisqty9");

				List<IDataEntityProperty> proList = new LinkedList<>();
				// The matching properties are found once, then reused for every row.
				for (IDataEntityProperty pro : properties) {
					if (fieldNameSet.contains(pro.getName())) {
						proList.add(pro);
					}
				}

				for (DynamicObject entry : entryentity) {
					for (IDataEntityProperty pro : proList) {
						// Only simple properties are cleared, because setDirty takes an
						// ISimpleProperty.
						if (pro instanceof ISimpleProperty) {
							entry.getDataEntityState().setDirty((ISimpleProperty) pro, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns entry fields for a query: five attribute fields, then qty1 to qty150 in order, which
	 * matches the 150-column limit in overrideParentDateEntry.
	 */
	public static List<String> getEntryEntityFieldKeys() {
		List<String> entryEntityFieldKeys = new LinkedList<>();
		entryEntityFieldKeys.add("entryentity.material");
		entryEntityFieldKeys.add("entryentity.baseunit");
		entryEntityFieldKeys.add("entryentity.prodorg");
		entryEntityFieldKeys.add("entryentity.plangp");
		entryEntityFieldKeys.add("entryentity.remark");
		entryEntityFieldKeys.add("entryentity.qty1");
		entryEntityFieldKeys.add("entryentity.qty2");
		entryEntityFieldKeys.add("entryentity.qty3");
		entryEntityFieldKeys.add("entryentity.qty4");
		entryEntityFieldKeys.add("entryentity.qty5");
		entryEntityFieldKeys.add("entryentity.qty6");
		entryEntityFieldKeys.add("entryentity.qty7");
		entryEntityFieldKeys.add("entryentity.qty8");
		entryEntityFieldKeys.add("entryentity.qty9");
		entryEntityFieldKeys.add("entryentity.qty10");
		entryEntityFieldKeys.add("entryentity.qty11");
		entryEntityFieldKeys.add("entryentity.qty12");
		entryEntityFieldKeys.add("entryentity.qty13");
		entryEntityFieldKeys.add("entryentity.qty14");
		entryEntityFieldKeys.add("entryentity.qty15");
		entryEntityFieldKeys.add("entryentity.qty16");
		entryEntityFieldKeys.add("entryentity.qty17");
		entryEntityFieldKeys.add("entryentity.qty18");
		entryEntityFieldKeys.add("entryentity.qty19");
		entryEntityFieldKeys.add("entryentity.qty20");
		entryEntityFieldKeys.add("entryentity.qty21");
		entryEntityFieldKeys.add("entryentity.qty22");
		entryEntityFieldKeys.add("entryentity.qty23");
		entryEntityFieldKeys.add("entryentity.qty24");
		entryEntityFieldKeys.add("entryentity.qty25");
		entryEntityFieldKeys.add("entryentity.qty26");
		entryEntityFieldKeys.add("entryentity.qty27");
		entryEntityFieldKeys.add("entryentity.qty28");
		entryEntityFieldKeys.add("entryentity.qty29");
		entryEntityFieldKeys.add("entryentity.qty30");
		entryEntityFieldKeys.add("entryentity.qty31");
		entryEntityFieldKeys.add("entryentity.qty32");
		entryEntityFieldKeys.add("entryentity.qty33");
		entryEntityFieldKeys.add("entryentity.qty34");
		entryEntityFieldKeys.add("entryentity.qty35");
		entryEntityFieldKeys.add("entryentity.qty36");
		entryEntityFieldKeys.add("entryentity.qty37");
		entryEntityFieldKeys.add("entryentity.qty38");
		entryEntityFieldKeys.add("entryentity.qty39");
		entryEntityFieldKeys.add("entryentity.qty40");
		entryEntityFieldKeys.add("entryentity.qty41");
		entryEntityFieldKeys.add("entryentity.qty42");
		entryEntityFieldKeys.add("entryentity.qty43");
		entryEntityFieldKeys.add("entryentity.qty44");
		entryEntityFieldKeys.add("entryentity.qty45");
		entryEntityFieldKeys.add("entryentity.qty46");
		entryEntityFieldKeys.add("entryentity.qty47");
		entryEntityFieldKeys.add("entryentity.qty48");
		entryEntityFieldKeys.add("entryentity.qty49");
		entryEntityFieldKeys.add("entryentity.qty50");
		entryEntityFieldKeys.add("entryentity.qty51");
		entryEntityFieldKeys.add("entryentity.qty52");
		entryEntityFieldKeys.add("entryentity.qty53");
		entryEntityFieldKeys.add("entryentity.qty54");
		entryEntityFieldKeys.add("entryentity.qty55");
		entryEntityFieldKeys.add("entryentity.qty56");
		entryEntityFieldKeys.add("entryentity.qty57");
		entryEntityFieldKeys.add("entryentity.qty58");
		entryEntityFieldKeys.add("entryentity.qty59");
		entryEntityFieldKeys.add("entryentity.qty60");
		entryEntityFieldKeys.add("entryentity.qty61");
		entryEntityFieldKeys.add("entryentity.qty62");
		entryEntityFieldKeys.add("entryentity.qty63");
		entryEntityFieldKeys.add("entryentity.qty64");
		entryEntityFieldKeys.add("entryentity.qty65");
		entryEntityFieldKeys.add("entryentity.qty66");
		entryEntityFieldKeys.add("entryentity.qty67");
		entryEntityFieldKeys.add("entryentity.qty68");
		entryEntityFieldKeys.add("entryentity.qty69");
		entryEntityFieldKeys.add("entryentity.qty70");
		entryEntityFieldKeys.add("entryentity.qty71");
		entryEntityFieldKeys.add("entryentity.qty72");
		entryEntityFieldKeys.add("entryentity.qty73");
		entryEntityFieldKeys.add("entryentity.qty74");
		entryEntityFieldKeys.add("entryentity.qty75");
		entryEntityFieldKeys.add("entryentity.qty76");
		entryEntityFieldKeys.add("entryentity.qty77");
		entryEntityFieldKeys.add("entryentity.qty78");
		entryEntityFieldKeys.add("entryentity.qty79");
		entryEntityFieldKeys.add("entryentity.qty80");
		entryEntityFieldKeys.add("entryentity.qty81");
		entryEntityFieldKeys.add("entryentity.qty82");
		entryEntityFieldKeys.add("entryentity.qty83");
		entryEntityFieldKeys.add("entryentity.qty84");
		entryEntityFieldKeys.add("entryentity.qty85");
		entryEntityFieldKeys.add("entryentity.qty86");
		entryEntityFieldKeys.add("entryentity.qty87");
		entryEntityFieldKeys.add("entryentity.qty88");
		entryEntityFieldKeys.add("entryentity.qty89");
		entryEntityFieldKeys.add("entryentity.qty90");
		entryEntityFieldKeys.add("entryentity.qty91");
		entryEntityFieldKeys.add("entryentity.qty92");
		entryEntityFieldKeys.add("entryentity.qty93");
		entryEntityFieldKeys.add("entryentity.qty94");
		entryEntityFieldKeys.add("entryentity.qty95");
		entryEntityFieldKeys.add("entryentity.qty96");
		entryEntityFieldKeys.add("entryentity.qty97");
		entryEntityFieldKeys.add("entryentity.qty98");
		entryEntityFieldKeys.add("entryentity.qty99");
		entryEntityFieldKeys.add("entryentity.qty100");
		entryEntityFieldKeys.add("entryentity.qty101");
		entryEntityFieldKeys.add("entryentity.qty102");
		entryEntityFieldKeys.add("entryentity.qty103");
		entryEntityFieldKeys.add("entryentity.qty104");
		entryEntityFieldKeys.add("entryentity.qty105");
		entryEntityFieldKeys.add("entryentity.qty106");
		entryEntityFieldKeys.add("entryentity.qty107");
		entryEntityFieldKeys.add("entryentity.qty108");
		entryEntityFieldKeys.add("entryentity.qty109");
		entryEntityFieldKeys.add("entryentity.qty110");
		entryEntityFieldKeys.add("entryentity.qty111");
		entryEntityFieldKeys.add("entryentity.qty112");
		entryEntityFieldKeys.add("entryentity.qty113");
		entryEntityFieldKeys.add("entryentity.qty114");
		entryEntityFieldKeys.add("entryentity.qty115");
		entryEntityFieldKeys.add("entryentity.qty116");
		entryEntityFieldKeys.add("entryentity.qty117");
		entryEntityFieldKeys.add("entryentity.qty118");
		entryEntityFieldKeys.add("entryentity.qty119");
		entryEntityFieldKeys.add("entryentity.qty120");
		entryEntityFieldKeys.add("entryentity.qty121");
		entryEntityFieldKeys.add("entryentity.qty122");
		entryEntityFieldKeys.add("entryentity.qty123");
		entryEntityFieldKeys.add("entryentity.qty124");
		entryEntityFieldKeys.add("entryentity.qty125");
		entryEntityFieldKeys.add("entryentity.qty126");
		entryEntityFieldKeys.add("entryentity.qty127");
		entryEntityFieldKeys.add("entryentity.qty128");
		entryEntityFieldKeys.add("entryentity.qty129");
		entryEntityFieldKeys.add("entryentity.qty130");
		entryEntityFieldKeys.add("entryentity.qty131");
		entryEntityFieldKeys.add("entryentity.qty132");
		entryEntityFieldKeys.add("entryentity.qty133");
		entryEntityFieldKeys.add("entryentity.qty134");
		entryEntityFieldKeys.add("entryentity.qty135");
		entryEntityFieldKeys.add("entryentity.qty136");
		entryEntityFieldKeys.add("entryentity.qty137");
		entryEntityFieldKeys.add("entryentity.qty138");
		entryEntityFieldKeys.add("entryentity.qty139");
		entryEntityFieldKeys.add("entryentity.qty140");
		entryEntityFieldKeys.add("entryentity.qty141");
		entryEntityFieldKeys.add("entryentity.qty142");
		entryEntityFieldKeys.add("entryentity.qty143");
		entryEntityFieldKeys.add("entryentity.qty144");
		entryEntityFieldKeys.add("entryentity.qty145");
		entryEntityFieldKeys.add("entryentity.qty146");
		entryEntityFieldKeys.add("entryentity.qty147");
		entryEntityFieldKeys.add("entryentity.qty148");
		entryEntityFieldKeys.add("entryentity.qty149");
		entryEntityFieldKeys.add("entryentity.qty150");
		return entryEntityFieldKeys;
	}

	/**
	 * Returns the three date-row fields that createNewDate copies.
	 */
	public static List<String> getDateEntityFieldKeys() {
		List<String> dateEntityFieldKeys = new LinkedList<>();
		dateEntityFieldKeys.add("dateentity.fieldkey");
		dateEntityFieldKeys.add("dateentity.targetdate");
		dateEntityFieldKeys.add("dateentity.deliverycolumn");
		return dateEntityFieldKeys;
	}

	/**
	 * Returns the plan scopes from enabled, status "C" material plan-scope entries marked
	 * start_useing for this org and material, then appends the org's default scope. A scope can
	 * appear twice if the default was also matched, and the list is empty when neither query finds
	 * anything.
	 */
	public static List<Long> getPlanScopeIds(long orgid, long materialid) {

		List<Long> result = new LinkedList<>();

		QFilter filter = new QFilter("material", "=", materialid);

		filter.and("createorg", "=", orgid);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		filter.and("entrymatplanscop.start_useing", "=", "1");

		DataSet dataSet = QueryServiceHelper.queryDataSet("FCPlanDataHelper:getPlanScopeIds", "msplan_matplanscop", "entrymatplanscop.planscope", new QFilter[] { filter }, null);
		if (dataSet != null) {
			try {
				for (Row row : dataSet) {
					result.add(row.getLong("entrymatplanscop.planscope"));
				}
			} finally {
				// The DataSet is closed in finally even if reading a row fails.
				dataSet.close();
			}
		}

		// 获取默认的规划范围
		Long defaultPlanScopeId = getDefaultPlanScopeId(orgid);
		if (defaultPlanScopeId != null) {
			result.add(defaultPlanScopeId);
		}
		return result;

	}

	/**
	 * Returns the id of an enabled, status "C" scope of type "A" created by the org, or null when
	 * there is none.
	 */
	public static Long getDefaultPlanScopeId(long orgid) {
		QFilter filter2 = new QFilter("createorg", "=", orgid);
		filter2.and("enable", "=", "1");
		filter2.and("status", "=", "C");
		filter2.and("type", "=", "A");

		DynamicObject planscope = QueryServiceHelper.queryOne("msplan_planscope", "id", new QFilter[] { filter2 });
		if (planscope != null) {
			return planscope.getLong("id");
		}

		return null;
	}

	/**
	 * Returns the cached enabled, status "C" configured code marked default for the material, or
	 * null when none matches.
	 */
	public static DynamicObject loadDefaultConfigNo(long materialId) {

		QFilter matFilter = new QFilter("material", "=", materialId);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter isDefault = new QFilter("isdefault", "=", "1");
		DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bd_configuredcode", new QFilter[] { matFilter, status, enable, isDefault });
		return config;

	}

	public static void setMaterialDefaultConfig(IFormView view) {
	}

	/**
	 * Single-material form; returns four nulls when the material has no change records, so callers
	 * can index the array without checking.
	 */
	public static Object[] getMaterialChangeInfo(Long materialId) {
		List<Long> materialIds = new ArrayList<>(16);
		materialIds.add(materialId);
		Object[] values = getMaterialChangeInfo(materialIds).get(materialId);
		return values == null ? new Object[] { null, null, null, null } : values;
	}

	/**
	 * 结果数组：预计引入日期、原物料列表、预计删除日期、新物料列表
	 * 
	 * @param materialIds
	 * @return
	 */
	public static Map<Long, Object[]> getMaterialChangeInfo(List<Long> materialIds) {

		Map<Long, Object[]> result = new HashMap<>(16);
		QFilter isNewQFilter = new QFilter("newmaterial", "in", materialIds);

		QFilter commonQFilter = new QFilter("enable", "=", "1");
		commonQFilter.and("status", "=", "C");
		// 作为新的物料
		DynamicObject[] oldProductColl = BusinessDataServiceHelper.load("mds_productchange", "newmaterial,prereleasedate,oldmaterial,predelistdate",
				new QFilter[] { isNewQFilter, commonQFilter });
		if (oldProductColl != null) {
			for (DynamicObject oldProduct : oldProductColl) {
				Long newmaterial = oldProduct.getLong("newmaterial.id");
				Object[] item = result.computeIfAbsent(newmaterial, k -> new Object[4]);

				DynamicObject oldmaterial = oldProduct.getDynamicObject("oldmaterial");
				// 预计引入日期
				Date curprereleasedate = oldProduct.getDate("prereleasedate");
				// 预计删除日期
				Date curpredelistdate = oldProduct.getDate("predelistdate");
				Date prereleasedate = (Date) item[0];
				// Only an earlier date replaces the stored one, so slot 0 ends as the minimum over
				// all records for the material.
				if (prereleasedate == null || prereleasedate.compareTo(curprereleasedate) > 0) {
					item[0] = curprereleasedate;
				}

				@SuppressWarnings("unchecked")
				List<DynamicObject> oldMaterialList = (List<DynamicObject>) item[1];
				if (oldMaterialList == null) {
					oldMaterialList = new ArrayList<>();
					item[1] = oldMaterialList;
				}
				oldMaterialList.add(oldmaterial);

				// 事先预计的删除日期
				Date predelistdate = (Date) item[2];
				// The delisting date also keeps the earliest value across records.
				if (predelistdate == null || predelistdate.compareTo(curpredelistdate) > 0) {
					item[2] = curpredelistdate;
				}
			}
		}

		// 作为旧物料
		QFilter isOldQFilter = new QFilter("oldmaterial", "in", materialIds);
		DynamicObject[] newProductColl = BusinessDataServiceHelper.load("mds_productchange", "newmaterial,oldmaterial", new QFilter[] { isOldQFilter, commonQFilter });
		if (newProductColl != null) {
			for (DynamicObject newProduct : newProductColl) {
				Long thismaterial = newProduct.getLong("oldmaterial.id");
				// The same map entry is shared, so a material that is both new and old in
				// different records gets all four slots filled in one array.
				Object[] item = result.computeIfAbsent(thismaterial, k -> new Object[4]);

				// 新物料
				DynamicObject newmaterial = newProduct.getDynamicObject("newmaterial");
				@SuppressWarnings("unchecked")
				List<DynamicObject> newMaterialList = (List<DynamicObject>) item[3];
				if (newMaterialList == null) {
					newMaterialList = new ArrayList<>();
					item[3] = newMaterialList;
				}
				newMaterialList.add(newmaterial);
			}
		}
		return result;
	}

}
