/*
 * Collects supply records for one material from daily production plan data, so that a site
 * material planning run can use them as supply. getData first resolves the plan versions linked to
 * one site basedata record. It reads from the snapshot cache when that yields a DataSet and from
 * live business data when it does not. It then stops with an error if a version still has bills in
 * status A while the site requires confirmed bills. For each version it finds which entry columns
 * hold daily quantities, reads those columns for the material, and turns each positive quantity
 * into a JSON record, then sorts the list before returning it.
 */
package kd.mmc.mds.common.dspsite.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.ISupplyDataByMaterialID;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.SliceUtil;

/**
 * 
 * <pre>
 * 日生产计划(新)取供应数据
 * </pre>
 *
 */
public class DPSSupplyDataImpl implements ISupplyDataByMaterialID {

	/**
	 * Returns one JSON record for each positive daily quantity on plan entries for materialid,
	 * each tagged with the version number as billno, TYPE DPS and the given priority, and returns
	 * an empty list when nothing matches. Throws KDBizException before any record is built if
	 * billstatuscheckbox is set and a version has an unconfirmed bill.
	 */
	@Override
	public List<JSONObject> getData(DPSSiteMaterialBO bo, Long materialid,Long basedataid,Integer priority) {
		bo.getLogger().createStepLog(false, ResManager.loadKDString("正在查询日生产计划供应数据。", "DPSSupplyDataImpl_0", "mmc-mds-common", new Object[] {}), "", "");
		List<JSONObject> resultList = new ArrayList<JSONObject>();
		//取当前往下日生产计划数据
		String sitebasedatacache = "dpsversion.fbasedataid,billstatuscheckbox";
		// The same id filter serves both the cache lookup and the live loadSingle fallback.
		QFilter basedataFilter = new QFilter("id", "=", basedataid);
		// A null DataSet means no snapshot data is available for this scheme, so the record is
		// loaded directly instead.
		DataSet dataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(), "mds_sitebasedata", sitebasedatacache, new QFilter[] { basedataFilter });
		Boolean billstatuscheckbox = false;
		Map<Long,String> versionMap = new HashMap<>();
		if(dataSet != null){
			Iterator<Row> iter = dataSet.iterator();
			while(iter.hasNext()) {
				Row row = iter.next();
				// With several cache rows, the flag from the last row read is the one kept.
				billstatuscheckbox = row.getBoolean("billstatuscheckbox");
				QFilter versionFilter = new QFilter("id", "=", row.getLong("dpsversion.fbasedataid"));
				// Each version id is resolved to its number through mds_vrds, because the number
				// is needed for the error text and as billno on every record.
				DataSet versiondataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(), "mds_vrds", "id,number", new QFilter[] { versionFilter });
				if(versiondataSet != null){
					Iterator<Row> versiondataSetiter = versiondataSet.iterator();
					while(versiondataSetiter.hasNext()) {
						Row versionrow = versiondataSetiter.next();
						// Keyed by version id, so a version listed twice is processed only once in
						// the later passes.
						versionMap.put(versionrow.getLong("id"), versionrow.getString("number"));
					}
					versiondataSet.close();
				}
			}
			dataSet.close();
		}else{
			String sitebasedata = "dpsversion,billstatuscheckbox";
			DynamicObject basedataInfo = BusinessDataServiceHelper.loadSingle("mds_sitebasedata",sitebasedata,new QFilter[] { basedataFilter });	
			// dpsversion is a multi-select basedata field, and each element holds the chosen
			// version in fbasedataid.
			DynamicObjectCollection dpsversionList = basedataInfo.getDynamicObjectCollection("dpsversion");
			billstatuscheckbox = basedataInfo.getBoolean("billstatuscheckbox");	
			for(DynamicObject obj:dpsversionList){
				DynamicObject versionObj = obj.getDynamicObject("fbasedataid");
				versionMap.put(versionObj.getLong("id"), versionObj.getString("number"));
			}
		}
		// The first pass only validates: it reads no quantities and just checks each version for
		// bills still in status A.
		Iterator<Map.Entry<Long, String>> iter = versionMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<Long, String> obj = iter.next();
			String versionnumber = obj.getValue();
			QFilter filter = new QFilter("fcvrnnum.id", "=", obj.getKey());
			filter.and(new QFilter("billstatus", "=", "A"));
			DataSet dpsdataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(), "mds_dpsplandata", "billstatus", new QFilter[] { filter });
			if(dpsdataSet != null){
				Iterator<Row> dpsiter = dpsdataSet.iterator();	
				int i = 0;
				while(dpsiter.hasNext()) {
					Row  row = dpsiter.next();
					// The throw depends only on the flag, so rows in status A are fetched either
					// way but are tolerated when the flag is off.
					if(billstatuscheckbox){
						dpsdataSet.close();
						throw new KDBizException(
								String.format(ResManager.loadKDString("日生产计划：%s的状态为待确认，请先维护。", "DPSSupplyDataImpl_4",
										"mmc-mds-common", new Object[] {}), versionnumber));
					}
					// i is never incremented, so the loop ends after the first row, because one
					// status A row is enough to decide.
					if(i == 0){
						break;
					}
				}
				dpsdataSet.close();
			}else{
				//查询语句方式取数据。
				DynamicObjectCollection colls = QueryServiceHelper.query("mds_dpsplandata","billstatus", new QFilter[] { filter });
				// Same check as the cache branch: any status A bill for the version fails the
				// whole call when confirmation is required.
				if(billstatuscheckbox && colls.size() > 0){
					throw new KDBizException(
							String.format(ResManager.loadKDString("日生产计划：%s的状态为待确认，请先维护。", "DPSSupplyDataImpl_4",
									"mmc-mds-common", new Object[] {}), versionnumber));
				}
			}
		
		}
	 	// The second pass gathers the quantities, and by this point every version has passed the
	 	// status check.
	 	iter = versionMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<Long, String> obj = iter.next();
			QFilter filter = new QFilter("fcvrnnum.id", "=", obj.getKey());
			// Only date columns not marked as delivery columns are taken, so their quantities
			// count as production supply.
			filter.and(new QFilter("dateentity.deliverycolumn", "=", false));
			// When confirmation is required only status C bills count; otherwise bills of every
			// status are read.
			if(billstatuscheckbox){
				filter.and(new QFilter("billstatus", "=", "C"));				
			}
			filter.and(new QFilter("enablestatus", "=", "A"));		
			filter.and(new QFilter("entryentity.material.id", "=", materialid));	
			// This query reads only the plan's date layout: which entry field holds each day's
			// quantity and which date that field stands for.
			DataSet dpsdataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(), "mds_dpsplandata", "dateentity.fieldkey,dateentity.targetdate", new QFilter[] { filter });
			if(dpsdataSet != null){
				Iterator<Row> dpsiter = dpsdataSet.iterator();	
				// A version with no matching plan for this material adds nothing and is skipped.
				if(dpsdataSet.isEmpty()){
					dpsdataSet.close();
					continue;
				}
				// dateMap maps a full entry field path to its target date, and fieldList collects
				// the columns to select, always including org and seq. A repeated fieldkey keeps
				// the last date read and is selected once.
				Map<String, Date> dateMap = new HashMap<String, Date>();
				Set<String> fieldList = new HashSet<String>();
				fieldList.add("entryentity.prodorg.id");
				fieldList.add("entryentity.seq");
				while(dpsiter.hasNext()) {
					Row row = dpsiter.next();
					String fieldkey = row.getString("dateentity.fieldkey");
					Date targetdate = row.getDate("dateentity.targetdate");
					dateMap.put("entryentity."+fieldkey, targetdate);
					fieldList.add("entryentity."+fieldkey);
				}
				dpsdataSet.close();
				// Set.toString gives "[a, b]", so stripping the brackets leaves a comma-separated
				// field list such as "entryentity.prodorg.id, entryentity.seq, entryentity.qty1",
				// in HashSet order, which is not fixed.
				String selectField = fieldList.toString().replace("[", "").replace("]", "");
				// The filter is rebuilt without the delivery-column condition, because the fields
				// selected now are entry columns rather than date rows.
				filter = new QFilter("fcvrnnum.id", "=", obj.getKey());
				if(billstatuscheckbox){
					filter.and(new QFilter("billstatus", "=", "C"));				
				}
				filter.and(new QFilter("enablestatus", "=", "A"));		
				filter.and(new QFilter("entryentity.material.id", "=", materialid));
				dpsdataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(), "mds_dpsplandata", selectField, new QFilter[] { filter });
				if(dpsdataSet != null){
					Iterator<Row> tmpdpsiter = dpsdataSet.iterator();	
					while(tmpdpsiter.hasNext()) {
						// Each entry row is paired with every date column: a row with qty1 = 5 on
						// the first day and qty2 = 0 on the second yields one record, with BASEQTY
						// 5 and the first day's date.
						Iterator<Map.Entry<String, Date>> entryIts = dateMap.entrySet().iterator();
						Row row = tmpdpsiter.next();
						while(entryIts.hasNext()) {
							Map.Entry<String, Date> entry = entryIts.next();
							BigDecimal qty = row.getBigDecimal(entry.getKey());
							Date datetmp = entry.getValue();
							// The target date is stored as the long from SliceUtil, the value the
							// later sort uses for end time.
							Long date = SliceUtil.getDateLong(datetmp);
							Long prodorgid = row.getLong("entryentity.prodorg.id");
							Integer seq = row.getInteger("entryentity.seq");								
							JSONObject dpsobj = new JSONObject();
							// Zero and negative quantities are dropped, so only real supply
							// reaches the result.
							if (qty.compareTo(BigDecimal.ZERO) > 0) {
								dpsobj.put("BASEQTY", qty);
								dpsobj.put("treeentryentity.planendtime", date);
								dpsobj.put("ORG", prodorgid);
								// billno holds the version number rather than a bill number, which
								// ties each record to its plan version.
								dpsobj.put("billno", obj.getValue());
								dpsobj.put("seq", seq);
								dpsobj.put("TYPE", "DPS");
								dpsobj.put("PRIORITY", priority);
								resultList.add(dpsobj);
							}
						}
					}
					dpsdataSet.close();
				}else{
					//查询语句方式取数据。
					DynamicObjectCollection colls = QueryServiceHelper.query("mds_dpsplandata", selectField, new QFilter[] { filter });
					// Builds records the same way as the cache branch but from query results,
					// where seq is read with getInt.
					for(DynamicObject coll : colls){
						Iterator<Map.Entry<String, Date>> entryIts = dateMap.entrySet().iterator();
						while(entryIts.hasNext()) {
							Map.Entry<String, Date> entry = entryIts.next();
							BigDecimal qty = coll.getBigDecimal(entry.getKey());
							Date datetmp = entry.getValue();
							Long date = SliceUtil.getDateLong(datetmp);
							Long prodorgid = coll.getLong("entryentity.prodorg.id");
							Integer seq = coll.getInt("entryentity.seq");								
							JSONObject dpsobj = new JSONObject();
							if (qty.compareTo(BigDecimal.ZERO) > 0) {
								dpsobj.put("BASEQTY", qty);
								dpsobj.put("treeentryentity.planendtime", date);
								dpsobj.put("ORG", prodorgid);
								dpsobj.put("billno", obj.getValue());
								dpsobj.put("seq", seq);
								dpsobj.put("TYPE", "DPS");
								dpsobj.put("PRIORITY", priority);
								resultList.add(dpsobj);
							}
						}
					}	
				}
			}else{
				//查询语句方式取数据。
				DynamicObjectCollection colls = QueryServiceHelper.query("mds_dpsplandata","dateentity.fieldkey,dateentity.targetdate", new QFilter[] { filter });
				// No date rows from the direct query means there is nothing to read for this
				// version.
				if(colls.size() == 0){
					continue;
				}
				Map<String, Date> dateMap = new HashMap<String, Date>();
				Set<String> fieldList = new HashSet<String>();
				fieldList.add("entryentity.prodorg.id");
				fieldList.add("entryentity.seq");
				for(DynamicObject coll : colls){
					String fieldkey = coll.getString("dateentity.fieldkey");
					Date targetdate = coll.getDate("dateentity.targetdate");
					dateMap.put("entryentity."+fieldkey, targetdate);
					fieldList.add("entryentity."+fieldkey);
				}
				String selectField = fieldList.toString().replace("[", "").replace("]", "");
				//查询语句方式取数据。	
				filter = new QFilter("fcvrnnum.id", "=", obj.getKey());
				if(billstatuscheckbox){
					filter.and(new QFilter("billstatus", "=", "C"));				
				}
				filter.and(new QFilter("enablestatus", "=", "A"));		
				filter.and(new QFilter("entryentity.material.id", "=", materialid));
				// Quantities are also read by direct query here, since the cache was unavailable
				// for the date layout too.
				colls = QueryServiceHelper.query("mds_dpsplandata", selectField, new QFilter[] { filter });
				for(DynamicObject coll : colls){
					Iterator<Map.Entry<String, Date>> entryIts = dateMap.entrySet().iterator();
					while(entryIts.hasNext()) {
						Map.Entry<String, Date> entry = entryIts.next();
						BigDecimal qty = coll.getBigDecimal(entry.getKey());
						Date datetmp = entry.getValue();
						Long date = SliceUtil.getDateLong(datetmp);
						Long prodorgid = coll.getLong("entryentity.prodorg.id");
						Integer seq = coll.getInt("entryentity.seq");								
						JSONObject dpsobj = new JSONObject();
						if (qty.compareTo(BigDecimal.ZERO) > 0) {
							dpsobj.put("BASEQTY", qty);
							dpsobj.put("treeentryentity.planendtime", date);
							dpsobj.put("ORG", prodorgid);
							dpsobj.put("billno", obj.getValue());
							dpsobj.put("seq", seq);
							dpsobj.put("TYPE", "DPS");
							dpsobj.put("PRIORITY", priority);
							resultList.add(dpsobj);
						}
					}
				}	
			}
		}
		// 按计划完工时间和数量排序
        SliceUtil.sortComposeColl(resultList, "treeentryentity.planendtime", "BASEQTY");
		// The closing log is written after sorting, so it marks the point at which the sorted list
		// is ready.
		bo.getLogger().createStepLog(false, ResManager.loadKDString("结束查询日生产计划供应数据。", "DPSSupplyDataImpl_3", "mmc-mds-common", new Object[] {}), "", "");
		return resultList;
	}
		
}
