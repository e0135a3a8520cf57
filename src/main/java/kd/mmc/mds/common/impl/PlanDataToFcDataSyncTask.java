/*
 * Rebuilds the forecast detail rows of one version from its plan data, one batch of materials at a
 * time. handle reads the version type. queryPlanData then sums plan quantities per date column
 * into a map keyed by a dimension string, and queryFcData loads the existing detail rows into
 * lists under the same kind of key. updateFcData compares the two key sets to delete, insert and
 * update rows through batched SQL. verType is instance state set in handle and read by the three
 * later steps, so they must run after it on the same instance; both maps also carry a SOURCEHEAD
 * entry holding header values.
 */
package kd.mmc.mds.common.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.tranplan.PlanDataToFcDataSyncResult;

public class PlanDataToFcDataSyncTask {

	private static final Log log = LogFactory.getLog(PlanDataToFcDataSyncTask.class);
	
	private static final DBRoute pur = new DBRoute("pur");
	
	/**
	 * Replaces a null dimension value when key strings are built, so a missing value appears as 0
	 * in the key.
	 */
	private Long zeroL = 0L;
	
	/**
	 * 版本类型
	 */
	private  String verType = "0";

	/**
	 *
	 * 计划同步任务执行
	 * @param materialList 需要处理的物料集合
	 */
	public PlanDataToFcDataSyncResult handle(String version,String[] uniquekey,Set<Long> materialList) {
		log.info("同步版本："+version+"物料："+materialList);
		QFilter filter = new QFilter("fcvrnnum.number", "=", version);
		QFilter[] filters = new QFilter[] { filter };
		// The plan header of the version decides verType, which selects the sync field list in
		// every later step; when no header is found the default "0" remains.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle("mds_plandata", getHeadSelectField(), filters);
		if(obj!=null){
			verType = obj.getString("fcvrnnum.vertype");
		}
		
	
		// Returns before any query when the batch is empty, but only after verType has been set.
		if(materialList==null || materialList.isEmpty()) {
			return PlanDataToFcDataSyncResult.ok;
		}
	 
	
		//查询计划数据
		log.info("同步版本："+version+"queryPlanData：开始");
		Map<String, Map<String, Object>> sourceObject = queryPlanData(version,uniquekey,materialList);
		log.info("同步版本："+version+"queryPlanData：结束");
		//查询功能数据
		log.info("同步版本："+version+"queryFcData：开始");
		Map<String, List<Map<String, Object>>> targetObject  = queryFcData(version,uniquekey,materialList);
		log.info("同步版本："+version+"queryFcData：结束");

		// 更新功能数据

		log.info("同步版本："+version+"updateFcData：开始");
		// Runs after both queries because it works on the key sets they produced.
		updateFcData(sourceObject, targetObject);
		log.info("同步版本："+version+"updateFcData：结束");
		return PlanDataToFcDataSyncResult.ok;
	}

	/**
	 * The same header fields are loaded from both mds_plandata and mds_data; the vertype, cytype
	 * and group paths are read by handle, queryPlanData and queryFcData.
	 */
	public String getHeadSelectField(){
		return "fcvrnnum.id,fcvrnnum.number,fcvrnnum.cytype,fcvrnnum.vertype,fcvrnnum.group,org.id,billstatus,invaldate,enablestatus";
	};

	/**
	 * 查询计划源数据
	 * @return kv
	 */
	public Map<String, Map<String, Object>> queryPlanData(String version,String[] uniquekey,Set<Long> materialList) {

		Map<String, Map<String, Object>> resultMap = new HashMap<>();
		QFilter filter = new QFilter("fcvrnnum.number", "=", version);
		QFilter[] filters = new QFilter[] { filter };
		// Unlike in handle, the header is used without a null check, so the version must have plan
		// data when this runs.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle("mds_plandata", getHeadSelectField(), filters);
		
		Map<String, Object> sourcehead = new HashMap<>();
		sourcehead.put("CYTYPE", obj.getString("fcvrnnum.cytype"));
		sourcehead.put("ID", obj.getPkValue());
		resultMap.put("SOURCEHEAD", sourcehead);
		// Each row names a quantity column of the plan table and its target date; only rows with
		// fdeliverycolumn '0' are read.
		String queryDataSql = "select ffieldkey,ftargetdate from t_mds_dateentry where fid = ? and fdeliverycolumn = '0' ";
		DataSet datasetData = DB.queryDataSet("queryPlanDateTab",pur, queryDataSql,new Object[]{obj.getPkValue()});
		Iterator<Row> iterator = datasetData.iterator();
		Map<String, Date> fieldMap = new HashMap<>();
		
		List<String> deskFieldsAlias = PlanDataFieldsSetter.getSyncFieldsAlias(verType);
		List<String> allFieldsAlias = new ArrayList<>(deskFieldsAlias);
		try{
			while(iterator.hasNext()) {
				Row row = iterator.next();
				String fieldkey = row.getString("ffieldkey");
				Date targetdate = row.getDate("ftargetdate");
				// The stored key lacks the column prefix, so "f" is added to form the column name:
				// a key k becomes column fk, which is both selected and summed.
				fieldkey = "f" + fieldkey;
				allFieldsAlias.add(fieldkey);
				fieldMap.put(fieldkey, targetdate);
			}
		}finally{
			datasetData.close();
		}
		Set<String> materialStr = new HashSet<String>(100);
		Iterator<Long> iter = materialList.iterator();
		while(iter.hasNext()) {
			materialStr.add(String.valueOf(iter.next()));
		}
		StringBuilder queryMainSql = new StringBuilder();
		queryMainSql.append("select ").append(String.join(",",allFieldsAlias)).append(" from t_mds_fcdatatsentry where fid = '").append(obj.getPkValue()).append("' and fmaterialid in (").append(String.join(",", materialStr)).append(')');
		DataSet queryMainData = DB.queryDataSet("queryPlanData",pur, queryMainSql.toString());
		// 按同步字段分组，对每个日期列求和
		GroupbyDataSet groupbyDataSet = queryMainData.groupBy(deskFieldsAlias.toArray(new String[0]));
		Iterator<Entry<String, Date>> fieldkeyiter1 = fieldMap.entrySet().iterator();
		while(fieldkeyiter1.hasNext()){
			Entry<String, Date> fieldKeyObj = fieldkeyiter1.next();
			String fieldkey = fieldKeyObj.getKey();
			// Each date column is summed within its group, so the grouped result holds the sync
			// fields plus one total per date column.
			groupbyDataSet = groupbyDataSet.sum(fieldkey);
		}
		queryMainData = groupbyDataSet.finish();
		Iterator<Row> iteratorMain = queryMainData.iterator();
		StringBuilder dimkey = new StringBuilder();
		try {
		while(iteratorMain.hasNext()) {
			Row row = iteratorMain.next();
			Iterator<Entry<String, Date>> fieldkeyiter = fieldMap.entrySet().iterator();
			while(fieldkeyiter.hasNext()) {
				// The key is rebuilt for each date column of each grouped row: the uniquekey
				// values except fdatenode, each followed by '#', then the column's target date in
				// milliseconds. Example: uniquekey {fmaterialid, fdatenode}, material 1001 and a
				// date of 86400000 ms give "1001#86400000".
				dimkey.setLength(0);
				Map<String,Object> values = new HashMap<>(16);
				for(String key:uniquekey) {
					if(!key.equals("fdatenode")) {
						Object value = row.get(key)==null?zeroL:row.get(key);
						dimkey.append(value).append('#');
					}
				}
					Entry<String, Date> fieldKeyObj = fieldkeyiter.next();
					String fieldkey = fieldKeyObj.getKey();
					Long date = fieldKeyObj.getValue().getTime();
					dimkey.append(date);
					// A missing sum becomes zero, so every plan entry carries a non-null QTY.
					values.put("QTY", row.getBigDecimal(fieldkey)==null?BigDecimal.ZERO:row.getBigDecimal(fieldkey));
					values.put("DATENODE", fieldKeyObj.getValue());
					for(String fieldsAlias : deskFieldsAlias){
						values.put(fieldsAlias.toUpperCase(), row.get(fieldsAlias));
					}
					// A later row or column giving the same key replaces the earlier entry, so one
					// value map is kept per key.
					resultMap.put(dimkey.toString(), values);
			}
		}
		}finally{
			queryMainData.close();
		}
		return resultMap;

	}

	/**
	 * 查询功能数据
	 * @return kv
	 */
	public Map<String,List<Map<String, Object>>> queryFcData(String version,String[] uniquekey,Set<Long> materialList) {

		Map<String,List<Map<String, Object>>> resultMap = new HashMap< String,List<Map<String, Object>>>();
		QFilter filter = new QFilter("fcvrnnum.number", "=", version);
		QFilter[] filters = new QFilter[] { filter };
		// The detail header comes from mds_data rather than mds_plandata, also without a null
		// check; its group number is kept as GROUP.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle("mds_data", getHeadSelectField(), filters);
		DynamicObject group = obj.getDynamicObject("fcvrnnum.group");
		String metadatakey = group == null ? null : group.getString("number");
		
		Map<String, Object> sourcehead = new HashMap<>();
		sourcehead.put("ID", obj.getPkValue());
		sourcehead.put("GROUP", metadatakey);
		List<Map<String,Object>> tmpobjlst = new ArrayList<Map<String,Object>>(10);
		tmpobjlst.add(sourcehead);
		resultMap.put("SOURCEHEAD", tmpobjlst);
		List<String> backFieldsAlias = PlanDataFieldsSetter.getSyncFieldsAlias(verType);
		List<String> allFieldsAlias = new ArrayList<>(backFieldsAlias);
		// Besides the sync fields, the id, entry id, sequence, date and quantity columns are read
		// so that rows can later be matched and deleted or updated by fentryid.
		allFieldsAlias.add("fid");
		allFieldsAlias.add("fentryid");
		allFieldsAlias.add("fseq");
		allFieldsAlias.add("fdatenode");
		allFieldsAlias.add("ffcqty");
		
		Set<String> materialStr = new HashSet<String>(100);
		Iterator<Long> iter = materialList.iterator();
		while(iter.hasNext()) {
			materialStr.add(String.valueOf(iter.next()));
		}
		
		StringBuilder queryMainSql = new StringBuilder();
		queryMainSql.append("select ").append(String.join(",",allFieldsAlias)).append(" from T_MDS_FCDATADTLENT where fid = '").append(obj.getPkValue()).append("' and fmaterialid in (").append(String.join(",", materialStr)).append(')');
		DataSet queryMainData = DB.queryDataSet("queryFcData",pur, queryMainSql.toString());
		Iterator<Row> iteratorMain = queryMainData.iterator();
		StringBuilder dimkey = new StringBuilder();
		try {
			while(iteratorMain.hasNext()) {
				dimkey.setLength(0);
				Map<String,Object> valueMap = new HashMap<>(16);
				Row row = iteratorMain.next();
				// The key follows uniquekey order: fdatenode adds its time in milliseconds (0 when
				// null) with no '#', and other fields add their value then '#'. It equals the
				// plan-side key only when fdatenode is the last entry of uniquekey.
				for(String key : uniquekey) {
					Object value = null;
					if(key.equals("fdatenode")){
						value = row.getDate(key)==null?zeroL.longValue():(row.getDate(key).getTime());
						dimkey.append(value);
					}else{
						value = row.get(key)==null?zeroL:row.get(key);
						dimkey.append(value).append('#');
					}
				}
				for(String fieldsAlias : backFieldsAlias){
					valueMap.put(fieldsAlias.toUpperCase(), row.get(fieldsAlias));
				}
				valueMap.put("QTY", row.getBigDecimal("ffcqty"));
				valueMap.put("DATENODE", row.getDate("fdatenode"));
				valueMap.put("ENTRYID", row.getLong("fentryid"));
				// Detail rows sharing a key are collected in one list, so a key can map to several
				// entries.
				if(resultMap.get(dimkey.toString())!=null){
					resultMap.get(dimkey.toString()).add(valueMap);
				}else{
					List<Map<String,Object>> listValues = new ArrayList<>(2);
					listValues.add(valueMap);
					resultMap.put(dimkey.toString(), listValues);
				}
			}
		}finally{
			queryMainData.close();
		}
		return resultMap;

	}

	/**
	 * 计算过滤并保存
	 */
	public void updateFcData( Map<String, Map<String, Object>> sourceobj,Map<String, List<Map<String, Object>>> targetobj ) {
		ORM orm = ORM.create();
		// Keys in both maps go to the update set, plan-only keys are inserted and detail-only keys
		// deleted; SOURCEHEAD is in both maps, so it always lands in the update set.
		Set<String> addset = new HashSet<>();
		Set<String> updateset = new HashSet<>();
		Set<String> delset = new HashSet<>();
		Set<String> sourcepks = sourceobj.keySet();
		Set<String> targetpks = targetobj.keySet();
		for(String sourcepk : sourcepks) {
			if(targetpks.contains(sourcepk)) {
				updateset.add(sourcepk);
			}else {
				addset.add(sourcepk);
			}
		}
		for(String targetpk:targetpks) {
			if(!sourcepks.contains(targetpk)) {
				delset.add(targetpk);
			}
		}
		List<Object[]> delparamsList = new ArrayList<Object[]>();
		// All entries under a removed key are deleted by fentryid in one batch, before any insert
		// or update.
		for(String pk : delset) {
			List<Map<String, Object>> valueList = targetobj.get(pk);
			for(Map<String, Object> valueMap:valueList) {
				Object[] obj = new Object[] {valueMap.get("ENTRYID")};
				delparamsList.add(obj);
			}
		}
		if(delparamsList.size()>0) {
			try {
				String deletesql = "delete from T_MDS_FCDATADTLENT where fentryid = ? ";
				log.info("同步版本：deletesql "+deletesql+"delparamsList："+delparamsList);
				DB.executeBatch(pur, deletesql, delparamsList);
				log.info("同步版本：deletesql 结束");
			}catch(Exception ex) {
				throw ex;
			}
		}
		//插入
		
		List<Object[]> addParamsList = new ArrayList<Object[]>(1000);
		List<Map<String, Object>> targetHeadObj = targetobj.get("SOURCEHEAD");
		Map<String, Object> sourceHeadObj = sourceobj.get("SOURCEHEAD");
		// One new entry id per key to insert, consumed through index in the iteration order of
		// addset.
		long[] ids = orm.genLongIds("mds_data",addset.size());
		int index=0;
		List<String> backFieldsAlias = PlanDataFieldsSetter.getSyncFieldsAlias(verType);
		// 功能数据 单据ID、明细ID、序号、周期类型、日期、数量，之后为同步字段
		List<String> allFieldsAlias = new ArrayList<>(16);
		allFieldsAlias.add("fid");
		allFieldsAlias.add("fentryid");
		allFieldsAlias.add("fseq");
		allFieldsAlias.add("fcycletyped");
		allFieldsAlias.add("fdatenode");
		allFieldsAlias.add("ffcqty");
		// This column order must match the order in which parameters are added below, both for the
		// insert and for the update's SET list.
		allFieldsAlias.addAll(backFieldsAlias);
		for(String pk : addset) {
			Map<String, Object> addMap = sourceobj.get(pk);
			List<Object> paramList = new ArrayList<Object>(16);
			// fid comes from the detail header, fseq is 0 and the cycle type comes from the plan
			// header.
			paramList.add(targetHeadObj.get(0).get("ID"));
			paramList.add(ids[index]);
			paramList.add(0);
			paramList.add(sourceHeadObj.get("CYTYPE"));
			paramList.add(addMap.get("DATENODE"));
			paramList.add(addMap.get("QTY"));
			for(String fieldsAlias : backFieldsAlias){
				paramList.add(addMap.get(fieldsAlias.toUpperCase()));
			}
			Object[] param = paramList.toArray(new Object[0]);
			addParamsList.add(param);
			index++;
		}
		if(addParamsList.size()>0) {
			String addsql = buildAddSql(allFieldsAlias);
			log.info("同步版本：addsql "+addsql+"addParamsList："+addParamsList);
			DB.executeBatch(pur,addsql , addParamsList);
			log.info("同步版本：addsql 结束");
		}
		//修改：每个维度保留第一条明细并更新，其余明细删除
		List<Object[]> updateParamsList = new ArrayList<Object[]>(1000);
		for(String pk : updateset) {
			Map<String, Object> updateMap = sourceobj.get(pk);
			// Skips the SOURCEHEAD entry, whose map has no QTY; plan entries always have a QTY, so
			// no other key is skipped here.
			if(updateMap.get("QTY")==null){
				continue;
			}
			List<Object[]> delparamsList2 = new ArrayList<Object[]>();
			List<Map<String, Object>> targetobjList = targetobj.get(pk);
			if(targetobjList!=null && !targetobjList.isEmpty()){
				for(int i=0; i< targetobjList.size();i++){
					Map<String, Object> valuetarget = targetobj.get(pk).get(i);
					if(i==0){
						List<Object> paramList = new ArrayList<Object>(16);
								paramList.add(targetHeadObj.get(0).get("ID"));
								paramList.add(valuetarget.get("ENTRYID"));
								paramList.add(0);
								paramList.add(sourceHeadObj.get("CYTYPE"));
								paramList.add(updateMap.get("DATENODE"));
								paramList.add(updateMap.get("QTY"));
								for(String fieldsAlias : backFieldsAlias){
									paramList.add(updateMap.get(fieldsAlias.toUpperCase()));
								}
								// The entry id is added a second time as the WHERE parameter,
								// after the SET values.
								paramList.add(valuetarget.get("ENTRYID"));
						Object[] obj = paramList.toArray(new Object[0]);
						updateParamsList.add(obj);
					}else{
						Object[] obj = new Object[] {valuetarget.get("ENTRYID")};
						delparamsList2.add(obj);
					}
				}
			}
			// These deletes run per key inside the loop, before the single update batch below.
			if(delparamsList2.size()>0) {
				try {
					String deletesql = "delete from T_MDS_FCDATADTLENT where fentryid = ? ";
					log.info("同步版本：deletesql "+deletesql+"delparamsList2："+delparamsList2);
					executeBatch(pur, deletesql, delparamsList2);
					log.info("同步版本：deletesql 结束");
				}catch(Exception ex) {
					throw ex;
				}
			}
		}
		if(updateParamsList.size()>0) {
			String updatesql = buildUpdateSql(allFieldsAlias);
			log.info("同步版本：updatesql "+updatesql+"updateParamsList："+updateParamsList);
			DB.executeBatch(pur,updatesql, updateParamsList);
			log.info("同步版本：updatesql 结束");
		}

	}

	/**
	 * Every listed column is set, including fid and fentryid; e.g. [fid, ffcqty] gives "update
	 * T_MDS_FCDATADTLENT set fid=?, ffcqty=? where fentryid = ? ".
	 */
	private String buildUpdateSql(List<String> allFieldsAliasForUpdate) {
		String updatesql = "update T_MDS_FCDATADTLENT set %s where fentryid = ? ";
		String sql =  String.format(updatesql, allFieldsAliasForUpdate.stream().map(o -> o + "=?").collect(Collectors.joining(", ")));
		return sql;
	}
	
	/**
	 * One placeholder per column; e.g. [fid, fentryid] gives "insert into
	 * t_mds_fcdatadtlent(fid,fentryid)values(?,?)".
	 */
	private String buildAddSql(List<String> allFieldsAlias) {
		String addsql = "insert into t_mds_fcdatadtlent(%s)values(%s)";
		String sql =  String.format(addsql, String.join(",", allFieldsAlias), allFieldsAlias.stream().map(o -> "?").collect(Collectors.joining(",")));
		return sql;
	}
	
	/**
	 * Runs the delete batch through the same DB.executeBatch call used directly elsewhere.
	 */
	private void executeBatch(DBRoute pur, String deletesql, List<Object[]> delparamsList2) {
		DB.executeBatch(pur, deletesql, delparamsList2);
		
	}
	

}
