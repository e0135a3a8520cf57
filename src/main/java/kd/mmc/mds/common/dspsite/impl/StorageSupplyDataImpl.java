/*
 * Gathers a material's stock on hand as supply records for a site calculation. getData asks two
 * private helpers for filters on the inventory balance entity. It reads the matching balances from
 * the snapshot cache through MDSUtils.loadCacheDatas or, when that returns null, from a live
 * query, and turns each balance into a JSONObject of type IMV. contructQFilterTypeAndStatus keeps
 * positive balances of the stock types and statuses flagged for MRP on the site base data.
 * contructQFilterStorage narrows them by the site's warehouse entries and its stocksetup value.
 * Every lookup tries the snapshot first and falls back to live data.
 */
package kd.mmc.mds.common.dspsite.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.dspsite.DPSSiteCalcTaskV2;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.ISupplyDataByMaterialID;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.SliceUtil;

public class StorageSupplyDataImpl implements ISupplyDataByMaterialID {
	
	// 站点未配置仓库行时用于构造占位条件的id
	private Long nocanuselong = new Long(99999);
	
	/**
	 * Messages are written under the DPSSiteCalcTaskV2 log category, not under this class.
	 */
	private static final Log logger = LogFactory.getLog(DPSSiteCalcTaskV2.class);

	/**
	 * The two filter arrays go into one list, so a balance row must meet both the type/status
	 * condition and the warehouse condition. Only id, org and baseqty are selected, so the balance
	 * id fills both billno and seq.
	 */
	@Override
	public List<JSONObject> getData(DPSSiteMaterialBO bo, Long materialid, Long basedataid,Integer priority) {
		List<JSONObject> resultList = new ArrayList<JSONObject>();
		bo.getLogger().createStepLog(false,
				ResManager.loadKDString("查询库存数据中，请稍候。", "StorageSupplyDataImpl_0", "mmc-mds-common", new Object[0]), "",
				"");		
		List<QFilter> filterList = new ArrayList<QFilter>();
		QFilter[] filterstype = contructQFilterTypeAndStatus(bo.getSnapshotschemeid(),basedataid,materialid);		
		QFilter[] filterStorage = contructQFilterStorage(bo.getSnapshotschemeid(),basedataid,materialid);
		filterList.addAll(Arrays.asList(filterstype));
		filterList.addAll(Arrays.asList(filterStorage));
		DataSet dataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(),"im_inv_realbalance","id,org,baseqty",filterList.toArray(new QFilter[0]));
		if(dataSet != null) {
			Iterator<Row> iter = dataSet.iterator();
			while(iter.hasNext()) {
				Row row = iter.next();
				JSONObject jsonobj = new JSONObject();
				jsonobj.put("BASEQTY", row.getBigDecimal("BASEQTY"));
				// Stock is dated now: each row's date key is the current time passed through
				// SliceUtil.getDateLong, computed again for every row.
				jsonobj.put("treeentryentity.planendtime", SliceUtil.getDateLong(Calendar.getInstance().getTime()));
				jsonobj.put("ORG", row.get("org"));
				jsonobj.put("billno", row.get("id"));
				jsonobj.put("seq", row.get("id"));
				jsonobj.put("TYPE", "IMV");
				jsonobj.put("PRIORITY", priority);			
				resultList.add(jsonobj);
			}
			// The cached DataSet is closed only after it has been fully read.
			dataSet.close();
		}else {
			// The live fallback uses the same entity, fields and filters as the cached read, so
			// both paths build identical records.
			DynamicObjectCollection coll = QueryServiceHelper.query("im_inv_realbalance","id,org,baseqty",filterList.toArray(new QFilter[0]));
			for(DynamicObject obj:coll) {
				JSONObject jsonobj = new JSONObject();
				jsonobj.put("BASEQTY", obj.getBigDecimal("BASEQTY"));
				jsonobj.put("treeentryentity.planendtime", SliceUtil.getDateLong(Calendar.getInstance().getTime()));
				jsonobj.put("ORG", obj.get("org"));
				jsonobj.put("billno", obj.get("id"));
				jsonobj.put("seq", obj.get("id"));
				jsonobj.put("TYPE", "IMV");
				jsonobj.put("PRIORITY", priority);			
				resultList.add(jsonobj);
			}
		}		
		// Sorting runs after either path, so callers get the same order whichever source filled
		// the list.
		SliceUtil.sortComposeColl(resultList, "treeentryentity.planendtime", "BASEQTY");
		bo.getLogger().createStepLog(false,
				ResManager.loadKDString("查询库存数据已结束。", "StorageSupplyDataImpl_1", "mmc-mds-common",
						new Object[0]), "", "");
		return resultList;
	}
	
	/**
	 * Returns a single filter: material id, positive baseqty, and optional invtype/invstatus
	 * restrictions taken from the site's stock type and status entries.
	 */
	private QFilter[] contructQFilterTypeAndStatus(Long snapshotschemeid,Long basedataid, Long materialid) {
		QFilter filter = new QFilter("material.id", "=", materialid);
		//库存状态和类型条件
		String sitebasedata = "stocksetup,entryentity.supplytype,entryentity.isselected,stockstypeentity.stocktype,stockstypeentity.stocktype.id,stockstypeentity.ismrp,stockstatusentity.stocktype1,stockstatusentity.stocktype1.id,stockstatusentity.ismrp1";
		// sitefilter, which also needs a selected supply-type entry, is used only by the live
		// loadSingle. The snapshot lookup filters on id alone.
		QFilter sitefilter = new QFilter("entryentity.isselected", "=", Boolean.TRUE);
		sitefilter.and(new QFilter("id", "=", basedataid));
		QFilter[] filters = new QFilter[] { sitefilter };

		//判断快照中有没有站点数据
		QFilter basedataFilter = new QFilter("id", "=", basedataid);		
		DataSet dataSet = MDSUtils.loadCacheDatas(snapshotschemeid,"mds_sitebasedata",sitebasedata,new QFilter[] {basedataFilter});
		if(dataSet != null) {
			Iterator<Row> iter = dataSet.iterator();			
			// Zero and negative balances are excluded in both branches.
			filter.and(new QFilter("baseqty", ">", BigDecimal.ZERO));
			Set<Long> stocktypeSet = new HashSet<Long>();
			Set<Long> stockstatusentitySet = new HashSet<Long>();
			while(iter.hasNext()) {
				Row row = iter.next();				
				// Boolean.TRUE.equals turns a null flag into false, so a row with no type or
				// status entry adds no id.
				Boolean ismrp =  Boolean.TRUE.equals(row.getBoolean("stockstypeentity.ismrp"));
				Boolean ismrp1 =  Boolean.TRUE.equals(row.getBoolean("stockstatusentity.ismrp1"));
				if (ismrp) {					
					// The same entry can appear on several flattened rows. The HashSets keep each
					// id once.
					stocktypeSet.add(row.getLong("stockstypeentity.stocktype.id"));					
				}
				if (ismrp1) {										
					stockstatusentitySet.add(row.getLong("stockstatusentity.stocktype1.id"));
				}
			}
			dataSet.close();
			// 没有在明细从去除 需求为 N的类型 状态
			if (stocktypeSet.size() > 0)
				filter.and(new QFilter("invtype.id", "in", stocktypeSet));
			// An empty set adds no condition, so balances of every type or status pass. For
			// example, MRP flags on types 11 and 12 give invtype.id in {11, 12}.
			if (stockstatusentitySet.size() > 0)
				filter.and(new QFilter("invstatus.id", "in", stockstatusentitySet));
		}else {
			// The live path loads the whole base data object and walks each entry collection,
			// skipping entries whose type reference is null.
			DynamicObject basedataInfo = BusinessDataServiceHelper.loadSingle("mds_sitebasedata", sitebasedata, filters);			
			filter.and(new QFilter("baseqty", ">", BigDecimal.ZERO));
			Set<Long> stocktypeSet = new HashSet<Long>();
			DynamicObjectCollection stockstypeentity = basedataInfo
					.getDynamicObjectCollection("stockstypeentity");
			for (DynamicObject obj : stockstypeentity) {
				DynamicObject stocktype = obj.getDynamicObject("stocktype");
				Boolean ismrp = obj.getBoolean("ismrp");
				if (ismrp) {
					if (stocktype != null)
						stocktypeSet.add(stocktype.getLong("id"));
				}
			}
			// 没有在明细从去除 需求为 N的类型 状态
			if (stocktypeSet.size() > 0)
				filter.and(new QFilter("invtype.id", "in", stocktypeSet));
			DynamicObjectCollection stockstatusentity = basedataInfo
					.getDynamicObjectCollection("stockstatusentity");
			Set<Long> stockstatusentitySet = new HashSet<Long>();
			for (DynamicObject obj : stockstatusentity) {
				DynamicObject stocktype = obj.getDynamicObject("stocktype1");
				Boolean ismrp = obj.getBoolean("ismrp1");
				if (ismrp) {
					if (stocktype != null)
						stockstatusentitySet.add(stocktype.getLong("id"));					
				}
			}
			if(stockstatusentitySet.size() >0)
				filter.and(new QFilter("invstatus.id", "in", stockstatusentitySet));
		}
		// The final filter is logged at warn level for each material.
		logger.warn("物料："+materialid +"查询到的库存类型和状态条件为："+filter.toString());
		return new QFilter[] { filter };

	}

	/**
	 * Builds the warehouse condition from the site's stocksetup entries and the stocksetup header
	 * value. rowcount records how many entries exist and chooses the branch at the end.
	 */
	private QFilter[]  contructQFilterStorage(Long snapshotschemeid,Long basedataid,Long materialid) {
		QFilter stocksetupentryMain = null;		
		String stocksetup = null;
		int rowcount = 0;

		String sitebasedata = "stocksetupentry,stocksetupentry.stockorg,stocksetupentry.stockorg.id,stocksetupentry.stocknumber,stocksetupentry.stocknumber.id,stocksetupentry.stockindex,stocksetupentry.stockindex.id";
		QFilter sitefilter = new QFilter("entryentity.isselected", "=", Boolean.TRUE);
		sitefilter.and(new QFilter("id", "=", basedataid));
		QFilter[] filters = new QFilter[] { sitefilter };

		// 判断快照中有没有站点基础数据
		QFilter basedataFilter = new QFilter("id", "=", basedataid);
		// stocksetup comes only from the first header row. If the snapshot returns null, it stays
		// null until the live branch sets it.
		DataSet dataSetHead = MDSUtils.loadCacheDatas(snapshotschemeid,"mds_sitebasedata","stocksetup",new QFilter[] {basedataFilter});
		if(dataSetHead != null) {			
			Iterator<Row> iter = dataSetHead.iterator();
			// 实际计算的时候只取第一行
			if(iter.hasNext()) {
				Row row = iter.next();				
				stocksetup = row.getString("stocksetup");
			}			
		}
		if (dataSetHead != null)
			dataSetHead.close();
		DataSet dataSet = MDSUtils.loadCacheDatas(snapshotschemeid,"mds_sitebasedata",sitebasedata,new QFilter[] {basedataFilter});
		if(dataSet != null) {			
			Iterator<Row> iter = dataSet.iterator();
			int n = 0;
			while(iter.hasNext()) {
				Row row = iter.next();
				// Each entry starts from org.id is not null, so an entry with no org, warehouse or
				// location still yields a condition. A zero id counts as unset, just like null.
				QFilter tmpfilter = new QFilter("org.id", "is not null", "1=1");				
				Long  stockorgid =  row.getLong("stocksetupentry.stockorg.id");
				if (stockorgid != null && stockorgid != 0) {
					tmpfilter.and(new QFilter("org.id", "=", stockorgid));
				}					
				Long  stocknumberid = row.getLong("stocksetupentry.stocknumber.id");
				if (stocknumberid != null && stocknumberid != 0) {
					tmpfilter.and(new QFilter("warehouse.id", "=", stocknumberid));
				}					
				Long  stockindexid = row.getLong("stocksetupentry.stockindex.id");
				if (stockindexid != null && stockindexid != 0) {
					tmpfilter.and(new QFilter("location.id", "=", stockindexid));
				}				
				// Entry conditions are joined with OR, so a balance matching any one entry passes.
				if (stocksetupentryMain != null)
					stocksetupentryMain.or(tmpfilter);
				else
					stocksetupentryMain = tmpfilter;
				// A site without warehouse entries still gives one row, whose entry id is empty.
				if (row.getLong("stocksetupentry") != null)
					n++;
			}
			dataSet.close();
			// rowcount drives the no-entries branch below, so it counts every entry row, as the live path does.
			rowcount = n;
		}else {			
			sitebasedata = "stocksetup,entryentity.supplytype,entryentity.isselected,stockstypeentity.stocktype,stockstypeentity.ismrp,stockstatusentity.stocktype1,stockstatusentity.ismrp1,stocksetupentry,stocksetupentry.stockorg,stocksetupentry.stockorg.id,stocksetupentry.stocknumber,stocksetupentry.stocknumber.id,stocksetupentry.stockindex,stocksetupentry.stockindex.id";			
			DynamicObject basedataInfo = BusinessDataServiceHelper.loadSingle("mds_sitebasedata", sitebasedata, filters);			
			DynamicObjectCollection stocksetupentry = basedataInfo.getDynamicObjectCollection("stocksetupentry");
			// In the live path, rowcount is the size of the entry collection.
			rowcount = stocksetupentry.size();
			stocksetup = basedataInfo.getString("stocksetup");
			for (int n = 0; n < stocksetupentry.size(); n++) {
				QFilter tmpfilter = new QFilter("org.id", "is not null", "1=1");				
				DynamicObject obj = stocksetupentry.get(n);
				DynamicObject stockorg = obj.getDynamicObject("stockorg");
				if (stockorg != null)
					tmpfilter.and(new QFilter("org.id", "=", stockorg.getPkValue()));
				DynamicObject stocknumber = obj.getDynamicObject("stocknumber");
				if (stocknumber != null)
					tmpfilter.and(new QFilter("warehouse.id", "=", stocknumber.getPkValue()));
				DynamicObject stockindex = obj.getDynamicObject("stockindex");
				if (stockindex != null)
					tmpfilter.and(new QFilter("location.id", "=", stockindex.getPkValue()));
				if (stocksetupentryMain != null)
					stocksetupentryMain.or(tmpfilter);
				else
					stocksetupentryMain = tmpfilter;
			}
		}
		// The material condition is added once the entry loop ends. For example, entries (org 10,
		// warehouse 20) and (org 10) give the OR of both entry conditions plus material.id =
		// materialid.
		if (stocksetupentryMain != null)
			stocksetupentryMain.and(new QFilter("material.id", "=", materialid));
		else
			stocksetupentryMain = new QFilter("material.id", "=", materialid);
		// 排除外其他仓库
		if (!"1".equals(stocksetup)) {			
			// When stocksetup is "1", the filter above is returned unchanged. Any other value,
			// including null, first resolves that filter to a set of balance ids.
			Set<Object> balanceId = new HashSet<Object>();			
			DataSet balancedataSet = MDSUtils.loadCacheDatas(snapshotschemeid,"im_inv_realbalance","id",new QFilter[] {stocksetupentryMain});
			if(balancedataSet != null) {
				Iterator<Row> iter = balancedataSet.iterator();
				while(iter.hasNext()) {
					Row row = iter.next();
					balanceId.add(row.getLong("id"));
				}
				balancedataSet.close();				
			}else {				
				DynamicObjectCollection coll = QueryServiceHelper.query("im_inv_realbalance", "id", new QFilter[] { stocksetupentryMain }); 
				for (DynamicObject obj : coll) 
					balanceId.add(obj.getLong("id")); 
			}

			// The warehouse filter is then replaced with a condition on balance id.
			stocksetupentryMain = new QFilter("org.id", "is not null", "1=1");
			// When entries exist, "2" keeps only the collected ids and "3" drops them. For
			// example, ids {5, 7} under "3" give id not in {5, 7}. Any other value leaves only
			// org.id is not null.
			if (rowcount > 0) {
				if ("2".equals(stocksetup)) {// 只可选仓库
					stocksetupentryMain.and(new QFilter("id", "in", balanceId));
				} else if ("3".equals(stocksetup)) {
					stocksetupentryMain.and(new QFilter("id", "not in", balanceId));
				}
			} else {// 字段里填写的仓库不存在
				// With no entries, the condition falls back to material id plus an equality ("2")
				// or inequality ("3") on the placeholder id.
				stocksetupentryMain.and(new QFilter("material.id", "=", materialid));
				if ("2".equals(stocksetup)) {
					stocksetupentryMain.and(new QFilter("id", "=", nocanuselong));
				} else if ("3".equals(stocksetup)) {
					stocksetupentryMain.and(new QFilter("id", "!=", nocanuselong));
				}
			}
		}
		// The final warehouse condition is logged at warn level for each material.
		logger.warn("物料："+materialid +"查询到的库存仓库条件为："+(stocksetupentryMain == null ? "" : stocksetupentryMain.toString()));
		return new QFilter[] { stocksetupentryMain };

	}

}
