/*
 * Moves quantities between forecast data (mds_data, tables t_mds_fcdata and t_mds_fcdatadtlent)
 * and plan data (mds_plandata, entry table t_mds_fcdatatsentry) for one version number, along with
 * header status, date columns and grid column settings. tranFcDataToPlanDataByDim runs a fixed
 * order: copy the forecast header onto the plan bill, rebuild the plan's date entity so each
 * period date owns one quantity field, then run an AlgoX pipeline that sums forecast rows per key
 * and period and rewrites the plan entry table through that date-to-field map.
 * updatePlanDataByTask does the same mapping in memory, grouping rows into JSON arrays and reading
 * base units from a per-thread material cache that buildCacheMaterial fills and the method removes
 * when done. Weekly versions (cycle type "1") fold dates to a week start and monthly ones ("3") to
 * a month start before any date is matched to a column.
 */
package kd.mmc.mds.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.impl.FcDataToPlanDataTask;
import kd.mmc.mds.common.impl.PlanDataToFcDataTask;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.mservice.algox.MonthTransformMapFunction;
import kd.mmc.mds.mservice.algox.PlanDataConvergeReduceGroupFunction;
import kd.mmc.mds.mservice.algox.PlanDataSeqReduceGroupFunction;
import kd.mmc.mds.mservice.algox.WeekTransformMapFunction;

import org.apache.commons.collections4.MapUtils;

/**
 * 计划数据和预测数据转换
 */
public class PlanDataToFcDataTranUtil {
	
	 private static Log log = LogFactory.getLog(PlanDataToFcDataTranUtil.class);

	 /**
	  * Route used by every direct SQL call here (DB.queryDataSet, DB.execute, DB.executeBatch), so
	  * the forecast, plan and version tables are all read and written through "pur".
	  */
	 private static DBRoute pur = new DBRoute("pur");
	 
	 /**
	  * Entity number of the plan bill; it is also the entity whose metadata getMetaCategoryField
	  * reads to find the quantity fields.
	  */
	 private static String CO_MDS_PLANDATA = "mds_plandata";
	 
	 private static String CO_QTY = "qty"; 
	 
	 /**
	  * Name of the plan bill's date entity, whose rows pair a period date (targetdate) with the
	  * quantity field (fieldkey) that holds that period's amount.
	  */
	 private static String CO_DATEENTITY = "dateentity";
	
	 private static String CO_FIELDKEY = "fieldkey";
	
	 private static String CO_TARGETDATE = "targetdate";
	 
	 private static String CO_SEQ = "seq";
	
	 private static String CO_DELIVERYCOLUMN = "deliverycolumn";
	
	 private static String CO_ENTRYENTITY = "entryentity";
	 
	 private static ORM neworm = ORM.create();
	 	
	/**
	 * 检查版本下的同步日志，存在同步结果为C的记录时返回false
	 * @param version
	 * @return
	 */
	public static boolean checkSyncStatusPlanData(String version) {
		
		// Starts true, so a version with no sync log rows counts as successful.
		boolean isSuccess = true;
		
		String selectField = "syncresult";
		
		QFilter filter = new QFilter("version.number","=",version);
		
		QFilter[] filters = new QFilter[] {filter};
		
		DynamicObjectCollection plandatas =  QueryServiceHelper.query("mds_syncplanlog", selectField, filters);
		
		// Every row is checked rather than stopping early; a single "C" result anywhere makes the
		// method return false.
		for(DynamicObject plandata : plandatas) {
			String syncresult = plandata.getString("syncresult");
			if("C".equals(syncresult)) {
				isSuccess = false;
			}
		}
		
		return isSuccess;
	}
	
    /***********************
     * 按计划信息更新预测数据  （按任务同步逻辑）
     **********************/
	public static void tranPlanDataToFcDataByTask(String version,Object logid) {
    	//记录用户上下文信息
    	RequestContext recon = RequestContext.get();
    	// The caller's RequestContext is captured here and handed to the task together with the
    	// version and log id; a false result from process() becomes a KDBizException.
    	PlanDataToFcDataTask planDataToFcDataTask = new PlanDataToFcDataTask(version,logid,recon);
    	boolean result = planDataToFcDataTask.process();
    	if(!result) {
    		throw new KDBizException(ResManager.loadKDString("计划数据同步失败。", "PlanDataToFcDataTranUtil_0", "mmc-mds-common"));
    	}
	} 
	
	
	 /*****************************
     *  计划信息同步状态更新到预测数据
     * @param version 预测版本
     ******************************/
    public static void tranPlanDataToFcDataStatus(String version) {
    	log.info("开始更新版本:" + version + "的状态");
    	String selectField = "billstatus,enablestatus";
    	QFilter filter = new QFilter("fcvrnnum.number","=",version);
    	QFilter[] filters = new QFilter[] {filter};
    	// Expects a plan bill to exist for the version, since its status fields are read below
    	// whenever a forecast bill is found.
    	DynamicObject plandata = BusinessDataServiceHelper.loadSingle(CO_MDS_PLANDATA, selectField, filters);
    	
        selectField = "billstatus,enablestatus";
    	filter = new QFilter("fcvrnnum.number","=",version);
    	filters = new QFilter[] {filter};
    	DynamicObject fcdata = BusinessDataServiceHelper.loadSingle("mds_data", selectField, filters);
    	
    	// Only an existing forecast bill is updated; when none exists for the version nothing is
    	// saved and no end log line is written.
    	if(fcdata != null) {
    		fcdata.set("billstatus",plandata.get("billstatus"));
    		fcdata.set("enablestatus",plandata.getString("enablestatus"));
    		SaveServiceHelper.save(new DynamicObject[] {fcdata});
    		log.info("结束更新版本:" + version + "的状态，单据状态为：" + plandata.get("billstatus"));
    	}

    }
    
    
    /**
     * 查询所有物料信息，包括计划数据和预测数据的物料
     * @param version
     * @return
     */
    public static Set<Long> queryAllMaterialInfo(String version) {
        // Material ids from forecast detail rows of every forecast bill whose version number
        // matches.
        String sqlfc = "select fmaterialid from t_mds_fcdatadtlent where fid in (select fid from t_mds_fcdata where ffcvrnnum in (select fid from t_mds_vrds where fnumber = ? ))";
        DataSet fcdatasetData = DB.queryDataSet("queryFcData", pur, sqlfc, new Object[]{version});
        
        // Material ids from plan entry rows of the plan bills for the same version; both queries
        // bind the version number as their only parameter.
        String sqlplan = "select fmaterialid from t_mds_fcdatatsentry where fid in (select fid from t_mds_fcdatats where ffcvrnnum in (select fid from t_mds_vrds where fnumber = ? ))";
        DataSet plandatasetData = DB.queryDataSet("queryPlanData", pur, sqlplan, new Object[]{version});
        
        // The set merges both sources, so a material present in forecast and plan data is returned
        // once.
        Set<Long> materialSet = new HashSet<Long>();
        try {
            Iterator<Row> iteratorfc = fcdatasetData.iterator();
            while (iteratorfc.hasNext()) {
                Row row = iteratorfc.next();
                Long materialid = row.getLong("fmaterialid");
                materialSet.add(materialid);
            }
        } finally {
            // Each DataSet is closed in its own finally block so a failure while reading one still
            // releases it.
            fcdatasetData.close();
        }
        
        try {
            Iterator<Row> iteratorplandata = plandatasetData.iterator();
            while (iteratorplandata.hasNext()) {
                Row row = iteratorplandata.next();
                Long materialid = row.getLong("fmaterialid");
                materialSet.add(materialid);
            }
        } finally {
            plandatasetData.close();
        }
        return materialSet;
    }
     
    /***********************
     * 按预测信息更新计划数据 --（按任务同步逻辑）
     **********************/
    public static void tranFcDataToPlanDataByTask(String version,Object logid) {
    	RequestContext recon = RequestContext.get();
    	// Mirror of tranPlanDataToFcDataByTask in the other direction: the captured context goes
    	// to the task and a false result raises the same sync failure message.
    	FcDataToPlanDataTask fcDataToPlanDataTask = new FcDataToPlanDataTask(version,logid,recon);
    	boolean result = fcDataToPlanDataTask.process();
    	if(!result) {
    		 throw new KDBizException(ResManager.loadKDString("计划数据同步失败。", "PlanDataToFcDataTranUtil_0", "mmc-mds-common"));
    	}
    } 
    
    /***********************
     * 按预测信息更新计划数据 --自动按算法引擎
     **********************/
    public static void tranFcDataToPlanDataByAlgoX(String version,Map<Long,String> dateMap) {
    	
        log.info("版本:" + version + ",开始初始化物料缓存");
        
        // Version settings come from the cache: cytype chooses the period folding, dayofweek is
        // passed to the folding functions, and vertype selects which field sets
        // PlanDataFieldsSetter returns.
        QFilter vrdsFilter = new QFilter("number","=",version);
        DynamicObject mds_vrds = BusinessDataServiceHelper.loadSingleFromCache("mds_vrds", new QFilter[] {vrdsFilter});
        String cycletype = mds_vrds.getString("cytype");
        String dayofweek = mds_vrds.getString("dayofweek");
        String vertype = mds_vrds.getString("vertype");
        
        QFilter filter = new QFilter("fcvrnnum.number","=",version);
    	// Both bills are loaded with id only; the plan id is written into every output row by the
    	// converge function and also scopes the delete before insert.
    	DynamicObject plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[] {filter});
    	DynamicObject mds_data = BusinessDataServiceHelper.loadSingle("mds_data", "id", new QFilter[] {filter});
    	
        long plandataId = plandata.getLong("id");
        
        //查询需要插入到计划表中的数据
        
        Map<String,String> backFieldRelAlias = PlanDataFieldsSetter.getBackFieldRelAlias(vertype);
        // Adds the date and forecast quantity to the alias map so the select list always carries
        // fdatenode and ffcqty, which the grouping and summing steps below rely on.
        backFieldRelAlias.put("datenode","fdatenode");
        backFieldRelAlias.put("fcqty","ffcqty");
        
        // Builds the select list from the alias map, e.g. entries datenode->fdatenode and
        // fcqty->ffcqty give " detailentity.datenode as fdatenode  ,  detailentity.fcqty as ffcqty
        // ".
        String queryField = backFieldRelAlias.entrySet().stream().map(o1 -> 
															   		   " detailentity." + o1.getKey() + " as " + o1.getValue() + " "
															   		 ).collect(Collectors.joining(" , "));        
        
		 // Only detail rows of this forecast bill are read, and rows with material id 0 or a null
		 // date node are left out, so every row reaching the pipeline has a material and a date.
		 DataSet queryMainData = QueryServiceHelper.queryDataSet("queryFcData", "mds_data", 
		             queryField, new QFilter[]{new QFilter("id", "=", mds_data.getPkValue()).and("detailentity.materialid","!=",0L)
		 																						.and("detailentity.datenode","is not null",null)}, null);

        /**
         * 初始化计算引擎
         */
	    JobSession session = AlgoX.createSession("PlanDataToFcDataTranUtil","tranFcDataToPlanDataByAlgoX");
	    // The query result becomes the AlgoX input; nothing runs until session.commit.
	    DataSetInput dataSetInput = new DataSetInput(queryMainData);
	    DataSetX dataSetX = session.fromInput(dataSetInput);
        // Weekly versions move each fdatenode to its week start and monthly versions to the month
        // start (both using dayofweek), so rows of the same period share one date before grouping.
        if ("1".equals(cycletype)) {
	        dataSetX = dataSetX.map(new WeekTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));//将时间处理为每周周一
        } else if ("3".equals(cycletype)) {
 	        dataSetX = dataSetX.map(new MonthTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));//将时间处理为每月第一天
        }
	    // Sync field aliases form the unique key; fdatenode is added only for the first grouping
	    // so that quantities are summed per key and period.
	    List<String> uniqueKeyAlias = PlanDataFieldsSetter.getSyncFieldsAlias(vertype);
	    List<String> groupAlias = new ArrayList<>(uniqueKeyAlias);
	    groupAlias.add("fdatenode");
	    
	    Grouper grouper = dataSetX.groupBy(groupAlias.toArray(new String[0]));
	    
	    // Example: two rows for the same key and the folded date, with quantities 3 and 4, become
	    // one row with ffcqty 7.
	    dataSetX = grouper.sum("ffcqty");//先汇总当天的数量
	    
	    // The row layout after summing is captured here because the converge function is built
	    // with it while reading the grouped rows.
	    RowMeta rowMeta = dataSetX.getRowMeta();
	    
	    Grouper grouper2 = dataSetX.groupBy(uniqueKeyAlias.toArray(new String[0])); //按唯一键字段分组
	    
	    // Second grouping by the unique key alone, so each group holds all periods of one key; the
	    // converge function receives dateMap (period millis to quantity field) and the plan id to
	    // build the plan entry rows.
	    dataSetX = grouper2.reduceGroup(new PlanDataConvergeReduceGroupFunction(rowMeta, dateMap, uniqueKeyAlias.toArray(new String[0]),plandataId));
	    
	    // Rows are ordered by the unique key so the sequence function below numbers them in a
	    // stable key order.
	    dataSetX = dataSetX.orderBy(uniqueKeyAlias.toArray(new String[0])); //汇总后按唯一键字段排序
	
	    // Adds a running fseq value to the rows in their current order.
	    dataSetX = dataSetX.reduceGroup(new PlanDataSeqReduceGroupFunction(dataSetX.getRowMeta(),"fseq"));//按顺序增加序号
	    
	    // The output id is kept so the committed result can be read back with session.readDataSet.
	    DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
	    String outputId = output.getId();
	    dataSetX.output(output);//计算结果输出到output
	   
	    try {
	         // Runs the whole pipeline and waits at most 30 minutes for it to finish.
	         session.commit(30, TimeUnit.MINUTES);
	    } catch (Exception e) {
	    	 throw e;
	    }
	    DataSet dataSet = session.readDataSet(outputId);
	    
        //清理原有数据；
        String insertSql = buildInsertSql(dataSet.getRowMeta());
        // Delete and insert share one required transaction, so the plan's old entry rows are only
        // replaced if the inserts succeed too.
        TXHandle txHandle = TX.required();
        try {
            // Removes all existing entry rows of this plan bill before the new ones are inserted.
            String clearSql = "delete from t_mds_fcdatatsentry where fid=?";
            DB.execute(pur, clearSql, new Object[]{plandata.getPkValue()});
            // 批量插入数据，每次处理一万行数据
            insertToFcdatatsentry(dataSet, insertSql);
        } catch(Throwable err) {
            // Any error, including an Error, marks the transaction for rollback before it is
            // rethrown, so a partial insert leaves the old rows in place.
            txHandle.markRollback();
            throw err;
        } finally {
            if(txHandle != null) {
                txHandle.close();
            }
            // Both the pipeline result and the source query are closed whether or not the write
            // succeeded.
            dataSet.close();
            queryMainData.close();
        }	    
	}
    
    /**
     * Writes the rows of the given DataSet with the given insert statement, in batches of at most
     * 10,000 rows.
     */
    private static void insertToFcdatatsentry(DataSet dataSet, String insertSql) {
    	RowMeta meta = dataSet.getRowMeta();
    	Field[] fields = meta.getFields();
    	// Each parameter array holds the row's values in RowMeta field order, which is the same
    	// order buildInsertSql uses for its column list and placeholders.
    	List<Object[]> paramsList = new ArrayList<>(16);
    	for (Row row : dataSet) {
    		List<Object> params = new ArrayList<>(16);
    		for (Field field : fields) {
    			params.add(row.get(field.getAlias()));
    		}
    		paramsList.add(params.toArray(new Object[0]));
    		// Example: 25,000 rows are sent as two batches of 10,000 and, after the loop, a final
    		// batch of 5,000.
    		if (paramsList.size() >= 10000) {
    			dBexecuteBatch(pur, insertSql, paramsList);
    			paramsList.clear();
    		}
    	}
    	// Sends whatever is left after the last full batch; an empty DataSet sends nothing.
    	if (paramsList.size() > 0) {
    		DB.executeBatch(pur, insertSql, paramsList);
    	}
    }
    
    /**
     * Passes the route, statement and parameter list straight to DB.executeBatch.
     */
    private static void dBexecuteBatch(DBRoute pur, String insertSql, List<Object[]> paramsList) {
    	DB.executeBatch(pur, insertSql, paramsList);
    }
    
    
    /**
     * Builds a parameterised insert with one column and one placeholder per field of the row
     * layout, using field names as column names.
     */
    private static String buildInsertSql(RowMeta rowMeta) {
    	String sql = "insert into t_mds_fcdatatsentry (%s) values (%s)";
    	StringBuilder fieldSql = new StringBuilder();
    	StringBuilder paramsSql = new StringBuilder();
    	Field[] fields = rowMeta.getFields();
    	for (Field field : fields) {
    		if (fieldSql.length() > 0) {
    			fieldSql.append(",");
        		paramsSql.append(",");
    		}
    		fieldSql.append(field.getName());
    		paramsSql.append("?");
    	}
    	// Example: fields fid, fseq, fqty give "insert into t_mds_fcdatatsentry (fid,fseq,fqty)
    	// values (?,?,?)".
    	return String.format(sql, fieldSql.toString(), paramsSql.toString());
    }
    /**
     * 按预测数据更新计划数据
     * @param version
     * 
     */
	public static void tranFcDataToPlanDataByDim(String version){

        /**
         * 1.更新计划表表头
         * 2.更新计划表日期和分布列的对应
         * 3.更新计划表中的数量
         * 
         */    
        
        getUniqueKeyByVersionInfo(version);
        
        // The header must be created or updated first, since the next two steps load the plan bill
        // by version and expect it to exist.
        updatePlanDataHeadInfo(version);
        
        // Rebuilds the plan's date entity and returns period millis mapped to quantity field keys;
        // the AlgoX step needs this map to place each period's quantity.
        Map<Long,String> dateMap = updatePlanDateEntryInfo(version);
        
        // Runs last so that the rewritten entry rows use the date columns just saved.
        tranFcDataToPlanDataByAlgoX(version,dateMap); 
               
	}

    
    /**
     * Rebuilds the plan bill's entry rows for the version in memory from forecast detail rows, one
     * entry per unique key, then saves the bill.
     */
    public static void updatePlanDataByTask(String version,String[] uniquekey) {
        
    	log.info("版本:" + version + ",开始初始化物料缓存");
    	
    	// Fills the per-thread material to base unit cache that buildPlanDataEntryEntity reads; it
    	// is only loaded when the thread has no cache yet.
    	buildCacheMaterial(version);
    	try {
    	
        /**
         * 1.获取预测数据的全部明细；
         *
         */
        QFilter filter = new QFilter("fcvrnnum.number","=",version);
        QFilter[] filters = new QFilter[] {filter};
        DynamicObject mdsdata = BusinessDataServiceHelper.loadSingle("mds_data", getHeadSelectField(), filters);

        // Reads every detail row of the version's forecast bill with the columns copied into the
        // JSON records below.
        String queryMainSql = "select fmaterialid,fdatenode,ffcqty,fprodorg,fplangp,fremark from T_MDS_FCDATADTLENT where fid in (?) ";
        
        DataSet queryMainData = DB.queryDataSet("queryFcData", pur, queryMainSql, new Object[] {mdsdata.getPkValue()});
        
        Iterator<Row> iteratorMain = queryMainData.iterator();
        // The builder is reset for each row and reused to build that row's grouping key.
        StringBuilder newuniquekey = new StringBuilder();
        Map<String,JSONArray> newUniqueMap = new HashMap<String,JSONArray>();
        
        try {
            while (iteratorMain.hasNext()) {
            	newuniquekey.setLength(0);
                Row row = iteratorMain.next();
                // All key names but the last are joined with '#'; the last one (the date, as
                // getUniqueKeyByVersionInfo builds it) is left out so every date of the same key
                // lands in one group. Example: fmaterialid 101 and fprodorg 202 give "101#202".
                for(int n = 0; n < uniquekey.length - 1; n ++) {
                	newuniquekey.append(row.getLong(uniquekey[n])); //得到唯一键
                	if(n != uniquekey.length -2) {
                		newuniquekey.append('#');//加个#隔开                		
                	}
                }
                
                // Each detail row becomes a JSON record whose upper-case keys are read later by
                // the week, month and entry builders.
                JSONObject obj = new JSONObject();
                obj.put("MATERIALID", row.get("fmaterialid"));
                obj.put("PRODORG", row.get("fprodorg"));
                obj.put("REMARK", row.get("fremark"));
                obj.put("DATENODE", row.getDate("fdatenode"));
                obj.put("QTY", row.get("ffcqty"));
                obj.put("PLANGP", row.get("fplangp"));
                
                // Records with the same key are appended to one array, keeping the order of the
                // query.
                if (newUniqueMap.get(newuniquekey.toString()) == null) {
                	JSONArray addList = new JSONArray();
                	addList.add(obj);
                	newUniqueMap.put(newuniquekey.toString(), addList);
                }else {
                	newUniqueMap.get(newuniquekey.toString()).add(obj);
                }
            }
        } finally {
            queryMainData.close();
        }
      
       /**
        * 02.将预测返回对象中的信息更新到计划表中；
        *  1.先查出计划表单信息；
        */
        log.info("版本:" + version + ",开始准备更新新表单据体"); 
        // Loads the date entity first so its field keys are known before the entry fields are
        // selected.
        String selectField = "entryentity,dateentity.seq,dateentity.fieldkey,dateentity.targetdate,dateentity.deliverycolumn,fcvrnnum.cytype,fcvrnnum.dayofweek";
        
        String editField = "entryentity.edituser,entryentity.editcreatedate,entryentity.entrymodifier,entryentity.editdate";
             
        filter = new QFilter("fcvrnnum.number","=",version);
        filters = new QFilter[] {filter};
        DynamicObject dateplandata = BusinessDataServiceHelper.loadSingle("mds_plandata", selectField, filters);
        // Field key to target date, used only to list the quantity columns the second load must
        // include.
        Map<String,Date> fieldKey = new HashMap<String,Date>();
        
 
        for(DynamicObject obj : dateplandata.getDynamicObjectCollection(CO_DATEENTITY)) {
        	fieldKey.put(obj.getString("fieldkey"),obj.getDate("targetdate"));
        }

        // Second load adds the fixed entry columns, one column per date field key and the edit
        // fields, so the entry rows can be filled and saved.
        DynamicObject plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", 
        																selectField + "," + getDetailSelectField(fieldKey) + "," + editField, 
        																filters);
        
        String cycletype = plandata.getString("fcvrnnum.cytype");
        
        String dayofweek = plandata.getString("fcvrnnum.dayofweek");
        
        // Existing entry rows are dropped so the bill holds only the rows rebuilt from the current
        // forecast data.
        DynamicObjectCollection entrys = plandata.getDynamicObjectCollection(CO_ENTRYENTITY);//更新前先删除分录
        
        entrys.clear();
        
        int index = 0;

        DynamicObject entry;
        
        DynamicObjectCollection dateentry = plandata.getDynamicObjectCollection(CO_DATEENTITY);

        // Period millis to field key, taken from the saved date entity; a record's folded DATENODE
        // must match one of these dates to find its column.
        Map<Long,String> dateMap = new HashMap<Long, String>();

        //准备表头日期分组信息      
        for(DynamicObject obj : dateentry ) {
            Date entrydate = obj.getDate("targetdate");
            dateMap.put(entrydate.getTime(), obj.getString("fieldkey"));
        }
        
        // Each group becomes at most one entry row; seq counts only the groups that produce a row,
        // starting at 1.
        for (JSONArray list : newUniqueMap.values()) {
        	
        	if("1".equals(cycletype)) {
        		// Weekly versions merge records of the same material, organisation and shifted
        		// week start into one record each, summing QTY.
        		list = convergeWeekData(list,dayofweek);
        	} else if("3".equals(cycletype) && list != null) {
        		// Monthly versions move each record's date in place to the month start shifted by
        		// dayofweek.
        		shiftToMonthFirst(list, dayofweek);
        	}
        	
        	// A null group produces no entry row.
        	if(list == null) {
        		continue;
        	}
        	
        	entry = entrys.addNew();
        	
            index = index + 1;
            entry.set("seq", index);
            
            //构建分录数据
            buildPlanDataEntryEntity(dateMap, entry, list);
        }
        
    	// The cache is cleared before saving and again in the finally block, so it is gone after
    	// success or failure and the next call on this thread reloads it.
    	nodeSpanListThreadLocal.remove();
    	log.info("版本:" + version + ",调用系统方法保存数据开始");  
        SaveServiceHelper.save(new DynamicObject[] {plandata});
        log.info("版本:" + version + ",调用系统方法保存数据结束"); 
    	} finally {
    		nodeSpanListThreadLocal.remove();
    	}

	}
    
	/**
	 * 建立分户账体信息
	 * @param dateMap
	 * @param entry
	 * @param list
	 */
	public static void buildPlanDataEntryEntity(Map<Long,String> dateMap ,DynamicObject entry, JSONArray list) {
		
        // The first record supplies material, organisation, remark and planning group for the
        // whole entry row.
        Map<String,Object> value = list.getJSONObject(0);
        
        entry.set("material", value.get("MATERIALID"));
        
        // Base unit comes from the per-thread cache, so buildCacheMaterial must have run on the
        // same thread before this method is called.
        Object baseunit = ((Map<Object, Object>) nodeSpanListThreadLocal.get().get("material")).get(value.get("MATERIALID"));
        
        entry.set("baseunit",baseunit);
        entry.set("prodorg",value.get("PRODORG"));
        entry.set("remark",value.get("REMARK"));
        entry.set("plangp",value.get("PLANGP"));
        
        // Quantities are summed per date because several records of one group can share a date
        // after week or month folding.
        Map<Long,BigDecimal> qtyMap = new HashMap<Long,BigDecimal>();//按日期汇总物料数量

        // Example: records dated the same day with QTY 2 and 5 give 7 for that day's millis.
        for(int n = 0; n < list.size(); n++) {
        	JSONObject jsonobj = list.getJSONObject(n);
            Date date = jsonobj.getDate("DATENODE");
            BigDecimal qty = jsonobj.getBigDecimal("QTY");
            if(qtyMap.get(date.getTime()) != null) {
            	qty = qtyMap.get(date.getTime()).add(qty);
            	qtyMap.put(date.getTime(), qty);
            }else {
            	qtyMap.put(date.getTime(), qty);
            }
        }
        
        Iterator iter = qtyMap.entrySet().iterator();

        while (iter.hasNext()) {
        	Map.Entry<Long, BigDecimal> obj = (Map.Entry<Long, BigDecimal>) iter.next();
            Long date  = obj.getKey();
            
            // A null sum is written as zero rather than left empty.
            BigDecimal qty = obj.getValue() == null ? BigDecimal.ZERO : obj.getValue();//为空也要处理

            // The field key comes from dateMap by period millis, so each period's total goes into
            // the quantity column the date entity assigned to that date.
            entry.set(dateMap.get(date), qty);
        }
        
        // Edit user and modifier are set to the current user and both edit dates to now on every
        // rebuilt row.
        entry.set("edituser",RequestContext.get().getCurrUserId());
        entry.set("editcreatedate",new Date());
        entry.set("entrymodifier",RequestContext.get().getCurrUserId());
        entry.set("editdate",new Date());
        
	}
	
	
    /**
     * Collects the distinct date nodes of the version's forecast rows, folds them to periods and
     * rebuilds the plan's date entity; returns period millis mapped to the quantity field key
     * given to each period.
     */
    public static Map<Long,String> updatePlanDateEntryInfo(String version) {
        /**
         * 1.获取预测数据的全部日期；
         */       
        QFilter filter = new QFilter("fcvrnnum.number","=",version);
        QFilter[] filters = new QFilter[] {filter};
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("mds_data", getHeadSelectField() , filters);
    
        // Only the date column is read; the set drops repeated dates.
        String queryMainSql = "select fdatenode from T_MDS_FCDATADTLENT where fid = ? ";
        
        DataSet queryMainData = DB.queryDataSet("queryFcData", pur, queryMainSql, new Object[] {obj.getPkValue()});
        
        Iterator<Row> iteratorMain = queryMainData.iterator();
        
        // Distinct raw dates; after folding below several dates can collapse into one period.
        Set<Date> dateSet = new HashSet<Date>();
        
        try {
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                Date targetdate = row.getDate("fdatenode");
                dateSet.add(targetdate);
                
            }
        } finally {
            queryMainData.close();
        }
        
       /**
        * 2.如果是周表则取日期中的周一；
        * 3.如果是月表则取日期中的传入的日期或每月1号（有传值时）；
        *
        */
        String selectField = "entryentity,dateentity.seq,dateentity.fieldkey,dateentity.targetdate,dateentity.deliverycolumn,fcvrnnum.cytype,fcvrnnum.dayofweek";

        filter = new QFilter("fcvrnnum.number","=",version);
        filters = new QFilter[] {filter};
        DynamicObject plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", selectField, filters);
        
        String cycletype = plandata.getString("fcvrnnum.cytype");
        String dayofweek = plandata.getString("fcvrnnum.dayofweek");
        
        // Weekly: each date is moved to its Monday, then DateUtil.getMondaysOffset shifts the list
        // by dayofweek.
        if ("1".equals(cycletype)) {
            dateSet = getAllMonday(dateSet);
            
            List<Date> dateList = new ArrayList<Date>(16);
            dateList.addAll(dateSet);
            dateList = DateUtil.getMondaysOffset(dateList,dayofweek);
            dateSet.clear();
            dateSet.addAll(dateList);
            
        } else if ("3".equals(cycletype)) {
            // Monthly: each date is moved to the first of its month, then DateUtil.getMonthOffset
            // shifts the list by dayofweek.
            dateSet = getAllMonthFirst(dateSet);
            List<Date> dateList = new ArrayList<Date>(16);
            dateList.addAll(dateSet);
            dateList = DateUtil.getMonthOffset(dateList,dayofweek);
            dateSet.clear();
            dateSet.addAll(dateList);
        }
        
        // Other cycle types keep the raw dates, so each distinct date gets its own column.
        log.info("版本:" + version + ",开始同步日期对照关系"); 
        /**
         * 更新日期分录与分布列的对应关系
         */
        return updateDistributionLocation(dateSet,plandata);      
    }
    
    /**
     * Maps each date to its week start with Monday as first day; dates in the same week collapse
     * to one entry, e.g. a Tuesday and a Thursday give one Monday.
     */
    private static Set<Date> getAllMonday(Set<Date> dateList) {
        Set<Date> mondaySet = new HashSet<Date>(100);
        for (Date date : dateList) {
            Date monday = DateUtil.getTheWeekStart(date, Calendar.MONDAY);
            mondaySet.add(monday);
        }
        return mondaySet;
    }
 
    /**
     * Maps each date to the first day of its month; every date of a month collapses to one entry.
     */
    private static Set<Date> getAllMonthFirst(Set<Date> dateList) {
        Set<Date> monthFirstSet = new HashSet<Date>(100);
        for (Date date : dateList) {
            Date firstCurrentMonth = DateUtil.findFirstCurrentMonth(date);
            monthFirstSet.add(firstCurrentMonth);
        }
        return monthFirstSet;
    }
    
    /**
     * Changes the records in place: each non-null DATENODE becomes the month start shifted by
     * dayofweek, the same rule updatePlanDateEntryInfo uses for the date entity, so the records
     * match its columns.
     */
    private static void shiftToMonthFirst(JSONArray list, String dayofweek) {
    	for (int i = 0; i < list.size(); i++) {
    		JSONObject obj = list.getJSONObject(i);
    		Date date = obj.getDate("DATENODE");
    		if (date != null) {
    			List<Date> dateList = new ArrayList<Date>(1);
    			dateList.add(DateUtil.findFirstCurrentMonth(date));
    			// getMonthOffset works on a list, so the single date is wrapped and the first
    			// result is taken.
    			obj.put("DATENODE", DateUtil.getMonthOffset(dateList, dayofweek).get(0));
    		}
    	}
    }
    
    /**
     * Returns a new array with one record per material, organisation and shifted week start,
     * summing QTY of records that share them; a null input is returned as is.
     */
    private static JSONArray convergeWeekData(JSONArray list,String dayofweek) {
    	
    	if(list == null) {
    		return list;
    	}
    	
    	// Keyed by material#prodorg#yyyy-MM-dd of the shifted week start; the first record seen
    	// for a key becomes the merged record.
    	Map<String, Map<String,Object>> resultMap = new HashMap<String, Map<String,Object>>();
    	
    	JSONArray resultList = new JSONArray();
    	
    	// The date part of the key is formatted to the day so records whose shifted start falls on
    	// the same day merge.
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	
        for(int i = 0; i < list.size(); i++) {
        	JSONObject oldDate = list.getJSONObject(i);
        	
    		Object dateObj = oldDate.get("DATENODE"); //转换成周一后保存，再统一给周表赋值
    		
    		// Missing material or organisation values become empty strings in the key rather than
    		// failing.
    		String materialid = MapUtils.getString(oldDate, "MATERIALID", "");
    	    String prodorg = MapUtils.getString(oldDate, "PRODORG", "");
    	    
    		// Records whose DATENODE is not a Date get no key and are left out of the result.
    		if(dateObj instanceof Date) {
    			//转换成当周周一
    			
    			Date monday = DateUtil.getTheWeekStart((Date) dateObj, 2);
    			// Same week start and dayofweek offset as the weekly date entity, so the merged
    			// date matches one of its columns.
    			monday = DateUtil.getMondayOffset(monday, dayofweek);//这个日期加上偏移量
    			String dateStr = dateFormat.format(monday);
                String key = materialid + "#" + prodorg + "#" +  dateStr;
    			
                Map<String,Object> newData = resultMap.get(key);

                // The first record of a key keeps its fields and gets the shifted week start as
                // its date.
                if(newData == null ) {
                	oldDate.put("DATENODE", monday);
                	resultMap.put(key, oldDate);
                } else {
                	// Later records only add to QTY: a BigDecimal quantity is added to the stored
                	// one, or replaces it when the stored one is null; other quantity types are
                	// ignored.
                	Object qtyObj = oldDate.get("QTY");
                	Object newQtyObj = newData.get("QTY");
                	if(qtyObj instanceof java.math.BigDecimal) {
                		if(newQtyObj != null) {
                			newData.put("QTY", ((java.math.BigDecimal) qtyObj).add((java.math.BigDecimal) newQtyObj));
                		}else {
                			newData.put("QTY",qtyObj);
                		}
                	}
                }
    		}   		
        }
        // Result order follows the HashMap, not the input order.
        resultList.addAll(resultMap.values());
    	return resultList;
    }
    
    /**
     * Per-thread cache: key "material" holds a map from material id to base unit id. Set by
     * buildCacheMaterial, read by buildPlanDataEntryEntity and removed at the end of
     * updatePlanDataByTask.
     */
    private static ThreadLocal<Map<String, Object>> nodeSpanListThreadLocal = new ThreadLocal<>();
    
	/**
	 * Loads id and base unit of every material used by the version's forecast rows into the
	 * thread-local cache, only when the thread holds none.
	 */
	private static void buildCacheMaterial(String version) {
		if (nodeSpanListThreadLocal.get() == null) {
			QFilter[] qfilters = buildCacheMaterialFilter(version);
			// Uses the filter from buildCacheMaterialFilter, so only materials in this version's
			// forecast rows are read.
			DataSet colls = QueryServiceHelper.queryDataSet(PlanDataToFcDataTranUtil.class.getSimpleName(),
					"bd_material", "id,number,baseunit.id", qfilters, null);
			Map<String, Object> valueMap = new HashMap<>();
			Map<Long, Object> materialMap = new HashMap<>();
			try {
				for(Row obj : colls) {
					Long materialid = obj.getLong("id");
					Long baseunitid = obj.getLong("baseunit.id");
					materialMap.put(materialid, baseunitid);
				}
			} finally {
				colls.close();
			}
			valueMap.put("material", materialMap);
			// The cache stays on the thread until removed, so a second call before removal reuses
			// it without querying.
			nodeSpanListThreadLocal.set(valueMap);

		}
	}
	
	/**
	 * Builds an "id in" filter from the material ids in the forecast detail rows of the given
	 * version number.
	 */
	private static QFilter[] buildCacheMaterialFilter(String version) {
		/**
		 * 1.批量传入计算表中的物料信息；
		 */
        
        // 构造过滤条件
        Set<Object> idSet = new HashSet<Object>();
		// Same version subquery chain as queryAllMaterialInfo, limited to forecast detail rows.
		String datasql = "select fmaterialid from t_mds_fcdatadtlent where fid in (select fid from t_mds_fcdata where ffcvrnnum in  (select fid from t_mds_vrds where fnumber = ?))";
		DataSet fcds = DB.queryDataSet("queryFcPlanData", pur, datasql, new Object[] {version});

		Iterator<Row> iterator = fcds.iterator();
		
        try {
	        while (iterator.hasNext()) {
	            Row row = iterator.next();
	            Long materialid = row.getLong("fmaterialid");
	            idSet.add(materialid);
	        }
        } finally {
	        fcds.close();
        }
		
		
		// The set holds each material once, however many rows use it.
		QFilter filter = new QFilter("id", "in", idSet);
		QFilter[] qfilters = new QFilter[] { filter };
	
		return qfilters;
	}
	
	/**
	 * Copies header fields from the plan bill to the forecast bill of the same version, creating
	 * the forecast bill if none exists; the plan bill must exist because its fields are always
	 * read.
	 */
	public static void updateFCDataHeadInfo(String version) {
		/**
		 * 1.如果有了预测单据，则更新预测单据
		 * 2.如果没有预测单据，则新建预测单据
		 */
		
		QFilter filter = new QFilter("fcvrnnum.number","=",version);
        QFilter[] filters = new QFilter[] {filter};
        
        DynamicObject mdsdata = BusinessDataServiceHelper.loadSingle("mds_data", getHeadSelectField(), filters);
        
        DynamicObject headInfo = BusinessDataServiceHelper.loadSingle("mds_plandata", getHeadSelectField() , filters);
        
        // An existing forecast bill gets expiry date, organisation, bill status and enable status
        // from the plan header.
        if(mdsdata != null) {
        	mdsdata.set("invaldate", headInfo.getDate("invaldate"));
        	mdsdata.set("org", headInfo.getLong("org.id"));
        	mdsdata.set("billstatus", headInfo.getString("billstatus"));
        	mdsdata.set("enablestatus", headInfo.getString("enablestatus"));
        	SaveServiceHelper.update(mdsdata);
        } else {
        	// A new forecast bill also takes the version id, uses the version number as its bill
        	// number and records the current user and time as creator and creation time.
        	DynamicObject newobj = ORM.create().newDynamicObject("mds_data");
        	newobj.set("fcvrnnum", headInfo.getLong("fcvrnnum.id"));
        	newobj.set("invaldate", headInfo.getDate("invaldate"));
        	newobj.set("org", headInfo.getLong("org.id"));
        	newobj.set("billstatus", headInfo.getString("billstatus"));
        	newobj.set("enablestatus", headInfo.getString("enablestatus"));
        	newobj.set("billno", headInfo.getString("fcvrnnum.number"));
        	newobj.set("creator", RequestContext.get().getUserId());
        	newobj.set("createtime", Calendar.getInstance().getTime());
        	SaveServiceHelper.save(new DynamicObject[]{newobj});  	
        }
	 }	
	
	/**
	 * 更新计划表表头
	 * @param version
	 */
	public static void updatePlanDataHeadInfo(String version) {
		
		/**
		 * 1.如果有了计划单据，则更新计划单据
		 * 2.如果没有计划单据，则新建计划单据
		 */
		
		QFilter filter = new QFilter("fcvrnnum.number","=",version);
        QFilter[] filters = new QFilter[] {filter};
        
        // Forecast header is the source here; it must exist because its fields are read in both
        // branches below.
        DynamicObject sourcedata = BusinessDataServiceHelper.loadSingle("mds_data", getHeadSelectField(), filters);
        
        DynamicObject targetdata = BusinessDataServiceHelper.loadSingle("mds_plandata", getHeadSelectField() , filters);
        
        // An existing plan bill gets the forecast header's expiry date, organisation, bill status
        // and enable status, plus the current user and time as modifier.
        if(targetdata != null) {
        	targetdata.set("invaldate", sourcedata.getDate("invaldate"));
        	targetdata.set("org", sourcedata.getLong("org.id"));
        	targetdata.set("billstatus", sourcedata.getString("billstatus"));
        	targetdata.set("enablestatus", sourcedata.getString("enablestatus"));
        	targetdata.set("modifier", RequestContext.get().getCurrUserId());
        	targetdata.set("modifytime", Calendar.getInstance().getTime());
        	SaveServiceHelper.update(targetdata);
        } else {
        	// A new plan bill is bound to the version, uses the version number as bill number and
        	// gets the current user and time as both creator and modifier.
        	DynamicObject newobj = ORM.create().newDynamicObject("mds_plandata");
        	newobj.set("fcvrnnum", sourcedata.getLong("fcvrnnum.id"));
        	newobj.set("invaldate", sourcedata.getDate("invaldate"));
        	newobj.set("org", sourcedata.getLong("org.id"));
        	newobj.set("billstatus", sourcedata.getString("billstatus"));
        	newobj.set("enablestatus", sourcedata.getString("enablestatus"));
        	newobj.set("billno", sourcedata.getString("fcvrnnum.number"));
        	newobj.set("creator", RequestContext.get().getCurrUserId());
        	newobj.set("createtime", Calendar.getInstance().getTime());
        	newobj.set("modifier", RequestContext.get().getCurrUserId());
        	newobj.set("modifytime", Calendar.getInstance().getTime());
        	SaveServiceHelper.save(new DynamicObject[]{newobj});  	
        }
	 }
	
	/**
	 * Returns the key column aliases for the version's vertype, with the date alias last; vertype
	 * values other than "0", "1", "2" and "mds_data" give null.
	 */
	public static String[] getUniqueKeyByVersionInfo(String version) {
		
		String[] resultArrays = null;
		
		String selectField = "vertype";
		
		QFilter filter = new QFilter("number","=",version);
		
		QFilter[] filters = new QFilter[] {filter};
		
		DynamicObject plandata =  BusinessDataServiceHelper.loadSingle("mds_vrds", selectField, filters);
		
		String metadatakey = plandata.getString("vertype");
		
        // For vertypes "0", "1" and "2" the aliases come from PlanDataFieldsSetter and fdatenode
        // is appended, so the date is always the last element.
        if ("1".equals(metadatakey) || "0".equals(metadatakey) || "2".equals(metadatakey)) {
            List<String> uniqueKeyList =  PlanDataFieldsSetter.getUniqueKeyAlias(metadatakey);
            uniqueKeyList.add("fdatenode");
            resultArrays = uniqueKeyList.toArray(new String[0]);
            

        } else if ("mds_data".equals(metadatakey)) {
        	// Fixed key: material, organisation and date.
        	resultArrays = new String[3];
        	resultArrays[0] = "materialid_id";
        	resultArrays[1] = "prodorg_id";
        	resultArrays[2] = "fdatenode";
        }
        
        return resultArrays;
		
	}
	
	
	/**
	 * Chooses key field names by the entity name of the given object; entities not listed give
	 * null.
	 */
	public static String[] getUniqueKey(DynamicObject obj) {
		
		String[] resultArrays = null;
		
		String metadatakey = obj.getDataEntityType().getName();
 
        // Example: an mds_mdsplandata object gives materialid, prodorg, datenode; the forecast and
        // DPS plan entities key on material and date only.
        if ("mds_mdsplandata".equals(metadatakey)) {
        	resultArrays = new String[3];
        	resultArrays[0] = "materialid";
        	resultArrays[1] = "prodorg";
        	resultArrays[2] = "datenode";

        } else if ("mds_forecastplandata".equals(metadatakey)) {
        	resultArrays = new String[2];
        	resultArrays[0] = "materialid";
        	resultArrays[1] = "datenode";
        } else if ("mds_dpsplandata".equals(metadatakey)) {
        	resultArrays = new String[2];
        	resultArrays[0] = "materialid";
        	resultArrays[1] = "datenode";
        } else if ("mds_data".equals(metadatakey)) {
        	resultArrays = new String[3];
        	resultArrays[0] = "materialid_id";
        	resultArrays[1] = "prodorg_id";
        	resultArrays[2] = "datenode";
        }
        
        return resultArrays;
		
	}
	
	/**
	 * Joins the object's key values into one string: each non-date key adds its long value and
	 * '@', and "datenode" adds its epoch millis with no separator.
	 */
	public static String getUniqueValue(DynamicObject obj,String[] keys) {

		StringBuilder sbStr = new StringBuilder();
		
		for(String key : keys) {
			// Example: keys materialid, prodorg, datenode with values 5, 7 and a date of 1000
			// millis give "5@7@1000".
			if(key.equals("datenode")) {
				Date date = obj.getDate(key);
				String datekey = String.valueOf(date.getTime());
				sbStr.append(datekey);		
			}else {
				sbStr.append(obj.getLong(key)).append('@');
			}
		}	
		
		return sbStr.toString();
		
	}

	/**
	 * Select list for the plan entry rows: the fixed columns followed by one column per date field
	 * key.
	 */
	public static String getDetailSelectField(Map<String,Date> fieldKey) {
		
		String selectField = getFixColumnField();
		
		selectField = selectField + "," + getFlexColumnField(fieldKey);
		
		return selectField ;
	}
	
	
	/**
	 * Header fields read from both the forecast and plan bills, including the version's id, number
	 * and cycle type.
	 */
	public static String getHeadSelectField() {
		
		String selectField = "fcvrnnum.id,fcvrnnum.number,fcvrnnum.cytype,org.id,billstatus,invaldate,enablestatus,modifier,modifytime";
		
		return selectField ;
	}


	/**
	 * Joins "entryentity.<key>" for every field key with commas and no trailing comma; an empty
	 * map gives an empty string.
	 */
	public static String getFlexColumnField(Map<String,Date> fieldKey) {
		Set<String> keys = fieldKey.keySet();
		
		StringBuilder sbStr = new StringBuilder();
		
		int index = 0;
		
		// The index counts keys already written so the last key gets no comma.
		for(String key : keys) {
			if(index < keys.size() - 1) {
				sbStr.append("entryentity.").append(key).append(',');
			}else {
				sbStr.append("entryentity.").append(key);
			}
			index = index + 1;
		}
		
		return sbStr.toString();
	}
	
	/**
	 * Fixed entry columns that updatePlanDataByTask needs to rebuild rows: seq, material, unit,
	 * organisation, planning group, remark and summary.
	 */
	public static String getFixColumnField() {
		
		String selectField = "entryentity.seq,entryentity.material,entryentity.baseunit,entryentity.prodorg,"
								+ "entryentity.plangp,entryentity.remark,entryentity.summary";
		
		return selectField;
	}

	/**
	 * Default grid column layout: one row per listed field key in list order.
	 */
	public static List<GridConfigurationRow> getFixColumn(){
    	List<GridConfigurationRow> rows = new ArrayList<GridConfigurationRow>(100);
    	
    	String[] fixcolumns = new String [] {"material","materialname","baseunit","prodorg","offering","level0","level1","level2","level3","level4","plangp","cycletyped",
    			"remark","level1edit","offeringedit","mdsuser","spdt","edituser","editcreatedate","entrymodifier","editdate","remark","summary","hisqty1","hisqty2","hisqty3","hisqty4",
    			"hisqty5","hisqty6","hisqty7","hisqty8","hisqty9"};
        
    	List<String> list = new ArrayList<String>(16);
    	
    	list.addAll(Arrays.asList(fixcolumns));
    	
    	fixcolumns = list.toArray(new String[0]);
    	
    	// Only material, material name, base unit, production organisation and summary are frozen;
    	// the rest scroll.
    	for(String fixcolumn : fixcolumns) {
    		GridConfigurationRow gridrow = new GridConfigurationRow();
    		gridrow.setFieldKey(fixcolumn);
    		//仅冻结物料、物料名称、基本单位、生产组织和汇总列
    		if("prodorg".equals(fixcolumn) || "material".equals(fixcolumn) || "materialname".equals(fixcolumn) || "baseunit".equals(fixcolumn) || "summary".equals(fixcolumn)) {
    			gridrow.setFreeze(true);
    		}
    		rows.add(gridrow);    
    	}
    	
        return rows;
    }    

    /**
     * 获取同步字段信息
     * @param formId 源单id 
     * @return  源单的同步字段信息
     */
    public static List<GridConfigurationRow> getFixColumn(String formId){
    	
    	// An empty form id falls back to the default layout.
    	if(StringUtils.isEmpty(formId)) {
    		return getFixColumn();
    	}
    	
    	List<GridConfigurationRow> rows = new ArrayList<GridConfigurationRow>(128);
    	
    	// Columns and frozen columns come from PlanDataFieldsSetter for the given source form.
    	List<String> fixColumns = PlanDataFieldsSetter.getAllFields(formId);
    	
    	List<String> freezeFixColumns = PlanDataFieldsSetter.getFreezeFields(formId);

    	// A form with no configured fields also falls back to the default layout.
    	if(fixColumns.size() == 0) {
    		return getFixColumn();
    	}
    	
    	for(String fixColumn : fixColumns) {
    		
    		GridConfigurationRow gridRow = new GridConfigurationRow();
    		
    		gridRow.setFieldKey(fixColumn);

    		// A column is frozen only when it is also in the form's freeze list.
    		if(freezeFixColumns.contains(fixColumn)) {
    			gridRow.setFreeze(true);
    		}
    		
    		rows.add(gridRow);    
    	}	
    	
    	return rows;
    }

	
	
	/**
	 * Rewrites the plan's date entity from the given dates, giving each date in ascending order
	 * the next unused quantity field, saves the bill and returns date millis mapped to field key.
	 */
	public static Map<Long,String> updateDistributionLocation(Set<Date> dates,DynamicObject plandata) {
		
		Map<Long,String> dateMap = new HashMap<Long, String>(16);
		
        List<EntityItem<?>> items = PlanDataToFcDataTranUtil.getMetaCategoryField();
 
        List<String> metaQtyField = new ArrayList<String>();
        
        Map<Date,Object[]> dateEntityMap = new HashMap<Date,Object[]>();
 
        List<Date> resultDate = new ArrayList<Date>();
        
        // Candidate columns are the plan entity's metadata items whose key contains "qty", taken
        // in metadata order.
        for(EntityItem<?> item : items) {
        	
        	String key = item.getKey();
        	
        	// The number of distinct dates must not exceed the number of these fields, or get(0)
        	// below throws IndexOutOfBoundsException.
        	if(key.contains(CO_QTY)) {
        		metaQtyField.add(key);
        	}
        }
        
        // Old date rows are cleared so the entity holds only the dates passed in.
        DynamicObjectCollection colls = plandata.getDynamicObjectCollection(CO_DATEENTITY);
        colls.clear();
        
        //日期升序排序
        
        List<Date> listDate = new ArrayList<Date>();
        
        listDate.addAll(dates);
        
        // Ascending sort gives earlier periods the earlier quantity fields and lower seq numbers.
        Collections.sort(listDate, new Comparator<Date>() {

			@Override
			public int compare(Date o1, Date o2) {
				return o1.compareTo(o2);
			}
		});
                
        for(Date date : listDate) {
        	if(!dateEntityMap.containsKey(date)) {
        		resultDate.add(date);
        	}	
        }
        
        int index = 0;
        
        // Example: dates 3 and 10 of a month with fields qty1, qty2 in metadata order give seq 1
        // with qty1 for the 3rd and seq 2 with qty2 for the 10th.
        for(Date date : resultDate) {
        	String fieldkey = metaQtyField.get(0);
        	DynamicObject newObj = colls.addNew();
            String seqField = CO_SEQ;
            index = index + 1;
            newObj.set(seqField, index);
            newObj.set(CO_FIELDKEY, fieldkey);
            newObj.set(CO_TARGETDATE,date);
            newObj.set(CO_DELIVERYCOLUMN,Boolean.FALSE);
            // Removing the used field makes the next date take the following one, so no two dates
            // share a column.
            metaQtyField.remove(fieldkey);
            dateMap.put(date.getTime(),fieldkey);
        }
        
        // Saves the bill so the new date rows are stored before callers use the returned map.
        SaveServiceHelper.save(new DynamicObject[] {plandata});    
        
        return dateMap;
	}
	
    /**
     * 查询计划数据实体对象的元数据字段；
     */
    public static List<EntityItem<?>> getMetaCategoryField() {
        // Reads the runtime metadata of the plan entity by its number and returns its items.
        try {
            //获取实体id
            String entityId = MetadataDao.getIdByNumber(CO_MDS_PLANDATA, MetaCategory.Entity);
            // 获取当前实体对象元数据信息
            EntityMetadata xEntityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

            // 实体属性
            List<EntityItem<?>> items = xEntityMetadata.getItems();
            
            return items;
            
        } catch (Exception e) {
            // Any failure while finding or reading the metadata is reported as a KDBizException
            // saying the metadata cannot be read.
            throw new KDBizException(ResManager.loadKDString("该实体对象的元数据已失效或弃用，系统无法读取该元数据。", "PlanDataToFcDataTranUtil_1", "mmc-mds-common"));
        }
    }
    
}
