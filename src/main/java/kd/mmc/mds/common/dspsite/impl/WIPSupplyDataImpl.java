/*
 * Turns a material's manufacturing-order quantities into supply records of type WIP. getData first
 * collects the transaction types listed on the site base data, from the snapshot cache or, when
 * that returns null, a live query. It then loads pom_mftorder entry rows for the material with
 * bill status C and a transaction type in that set, again snapshot first and live second. Each row
 * becomes a JSONObject holding its remaining quantity and planned end date. The list is sorted
 * with SliceUtil.sortComposeColl on date and quantity before it is returned.
 */
package kd.mmc.mds.common.dspsite.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.ISupplyDataByMaterialID;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.SliceUtil;

public class WIPSupplyDataImpl implements ISupplyDataByMaterialID {
		
	@Override
	public List<JSONObject> getData(DPSSiteMaterialBO bo, Long materialid, Long basedataid,Integer priority) {
		// Of this field list, only transactproduct.fbasedataid is read.
		String sitebasedata = "transactproduct.fbasedataid,stocksetup,entryentity.supplytype,entryentity.isselected,stockstypeentity.stocktype,stockstypeentity.ismrp,stockstatusentity.stocktype1,stockstatusentity.ismrp1,stocksetupentry.stockorg,stocksetupentry.stocknumber,stocksetupentry.stockindex,billstatuscheckbox";
		List<JSONObject> resultList = new ArrayList<>();
		bo.getLogger().createStepLog(false,
				ResManager.loadKDString("正在查询工单数据，请稍候。", "WIPSupplyDataImpl_0", "mmc-mds-common", new Object[0]),
				"", "");
		List<QFilter> qFilters = new ArrayList<>(10);		
		QFilter basedataFilter = new QFilter("id", "=", basedataid);		
		DataSet dataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(),"mds_sitebasedata",sitebasedata,new QFilter[] {basedataFilter});
		if (dataSet != null) {
			Iterator<Row> iter = dataSet.iterator();
			// Each flattened row carries one transaction type. The set collects them without
			// duplicates.
			Set<Long> transpks = new HashSet<Long>(100);
			while(iter.hasNext()) {
				Row row = iter.next();
				transpks.add(row.getLong("transactproduct.fbasedataid"));
			}
			dataSet.close();
			// The snapshot branch always adds this filter. The live branch adds it only when the
			// query result is not null.
			qFilters.add(new QFilter("transactiontype", "in", transpks));
		} else {
			DynamicObjectCollection transactproducts = QueryServiceHelper.query("mds_sitebasedata",sitebasedata,new QFilter[] {basedataFilter});
			if (transactproducts != null) {
				Set<Long> transpks = new HashSet<Long>(100);
				for (int n = 0; n < transactproducts.size(); n++) {
					transpks.add(transactproducts.get(n).getLong("transactproduct.fbasedataid"));
				}
				qFilters.add(new QFilter("transactiontype", "in", transpks));
			}
		}
		// Orders are matched on the material's masterid, combined with bill status C.
		qFilters.add(new QFilter("treeentryentity.material.masterid", "=", materialid));
		qFilters.add(new QFilter("billstatus", "=", "C"));
		DataSet mftdataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(),"pom_mftorder",getMftoderSelections(),qFilters.toArray(new QFilter[0]));
		if(mftdataSet != null) {
			Iterator<Row> iter = mftdataSet.iterator();
			while (iter.hasNext()) {  		
				Row row = iter.next();
				String billno = row.getString("billno");
				Integer seq = row.getInteger("treeentryentity.seq");
				BigDecimal qty = row.getBigDecimal("treeentryentity.qty");
				BigDecimal quainwaqty = row.getBigDecimal("treeentryentity.quainwaqty");
				BigDecimal unquainwaqty = row.getBigDecimal("treeentryentity.unquainwaqty");
				BigDecimal scrinwaqty = row.getBigDecimal("treeentryentity.scrinwaqty");
				// The remaining quantity is the ordered qty minus the qualified, unqualified and
				// scrap quantities already put in. For example, 100 - 60 - 5 - 5 gives 30.
				BigDecimal makeqty = qty.subtract(quainwaqty).subtract(unquainwaqty).subtract(scrinwaqty);
				// Unlike stock records, WIP records are dated by the entry's planned end time.
				Long planendtime = SliceUtil.getDateLong(row.getDate("treeentryentity.planendtime"));
				Long org = row.getLong("org.id");
				JSONObject wipobj = new JSONObject();
				wipobj.put("BASEQTY", makeqty);  
				wipobj.put("treeentryentity.planendtime", planendtime);
				wipobj.put("ORG", org);
				wipobj.put("billno", billno);
				wipobj.put("seq", seq);
				wipobj.put("TYPE", "WIP");
				wipobj.put("PRIORITY", priority);
				resultList.add(wipobj);
			}
			mftdataSet.close();
		}else {
			// The live query also orders by planendtime, but the list is sorted again below after
			// either path.
			DynamicObjectCollection queryList = QueryServiceHelper.query("pom_mftorder", getMftoderSelections(),qFilters.toArray(new QFilter[0]),"treeentryentity.planendtime");
			for (DynamicObject mftorder : queryList) {  		
					String billno = mftorder.getString("billno");
					Integer seq = mftorder.getInt("treeentryentity.seq");
					BigDecimal qty = mftorder.getBigDecimal("treeentryentity.qty");
					BigDecimal quainwaqty = mftorder.getBigDecimal("treeentryentity.quainwaqty");
					BigDecimal unquainwaqty = mftorder.getBigDecimal("treeentryentity.unquainwaqty");
					BigDecimal scrinwaqty = mftorder.getBigDecimal("treeentryentity.scrinwaqty");
					BigDecimal makeqty = qty.subtract(quainwaqty).subtract(unquainwaqty).subtract(scrinwaqty);  
					Long planendtime = SliceUtil.getDateLong(mftorder.getDate("treeentryentity.planendtime"));
					Long org = mftorder.getLong("org.id");
					JSONObject wipobj = new JSONObject();
					wipobj.put("BASEQTY", makeqty);  
					wipobj.put("treeentryentity.planendtime", planendtime);
					wipobj.put("ORG", org);
					wipobj.put("billno", billno);
					wipobj.put("seq", seq);
					wipobj.put("TYPE", "WIP");
					wipobj.put("PRIORITY", priority);  
					resultList.add(wipobj);		
			}
		}		
		// Sorting on date then quantity gives the same order whichever source filled the list.
		SliceUtil.sortComposeColl(resultList, "treeentryentity.planendtime", "BASEQTY");
		bo.getLogger().createStepLog(false,
				ResManager.loadKDString("查询工单数据已结束。", "WIPSupplyDataImpl_1", "mmc-mds-common", new Object[0]),
				"", "");
		return resultList;

	}
	
	/**
	 * Both paths use this one selection list, so every field the loops read must be named here.
	 */
	private String getMftoderSelections() {		 
		String  selectedfile = "billno,org.id,treeentryentity.planendtime,treeentryentity.seq,treeentryentity.qty,treeentryentity.quainwaqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty";
		return selectedfile;
	}

}
