/*
 * Runs supply-organization allocation for one scheme execution, whose ids come from the
 * DPSSiteExecID and DPSSiteSchemeID arguments. execute picks one of two paths from a system config
 * flag: slices are handled in this thread, or queued as events on a BatchTask. Both paths log the
 * start and start SiteRecordDataOp. They then collect the distinct material ids in mds_siterecord
 * for the scheme and delete the scheme's earlier mds_dpsallocresult and mds_dpsfnresult rows. Next
 * they write the start time, progress total and job id to the mds_dpsplanexec record and dispatch
 * material slices. Finally they set that record's enable status, end date and elapsed seconds, and
 * release the scheme's modify lock.
 */
package kd.mmc.mds.common.dspsite;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.dspsite.mqmodel.DPSSiteEvent;
import kd.mmc.mds.common.impl.KDCloudMdsNewLogRecorder;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.SliceUtil;
import kd.mmc.mds.common.batchtask.BatchTask;

public class DPSSiteHandlerTask extends AbstractTask {
	
	 private static final Log logger = LogFactory.getLog(DPSSiteHandlerTask.class);
	 
	 private static final String SM_SALORDER = "sm_salorder";
	 /**
	  * Added to the material count to form the processcount written by startLog; for example, 40
	  * materials give 43.
	  */
	 private static final int presetSetp = 3;

    @Override
    public void execute(RequestContext ctx, Map<String, Object> arg) throws KDException {
    	// Read before the try so the KDException handler below can release the lock for this
    	// scheme.
    	Long dpssiteschemeid = (Long) arg.get("DPSSiteSchemeID");
    	try {
    		// Only the exact string "true" selects the in-thread path, and a missing key defaults
    		// to it; any other value runs the BatchTask path.
    		String iscomponentinstalled = MDSUtils.getMdsSysConfig("dpssiteworklocalmodel", "true");
    		if("true".equals(iscomponentinstalled)) {
    			executeXTask(ctx, arg);
    		}else {
    			executeBatchTask(ctx,arg);
    		}
    	}catch(KDException ex) {
    		CalcuColumns.releaseLock("mds_siteschemedef", "modify", String.valueOf(dpssiteschemeid));
    		logger.error("XTask分布式计算出错：" + ex.getMessage(), ex);
    	}catch(Exception e) {
    		logger.error("XTask分布式计算出错：" + e.getMessage(), e);
    	} 
    	
    }
	
	public void executeXTask(RequestContext ctx, Map<String, Object> arg) throws KDException {
		
        Long dpssiteexecid = (Long) arg.get("DPSSiteExecID");
        Long dpssiteschemeid = (Long)arg.get("DPSSiteSchemeID");
        
        //运行日志 
        boolean successful = true;
        String errorinfo = null;
        // One recorder per run, keyed by the exec id and its creation time; every status message
        // below goes through it.
        KDCloudMdsNewLogRecorder allrecorder = new KDCloudMdsNewLogRecorder(dpssiteexecid, System.currentTimeMillis());
        allrecorder.initMDSRunLog(ResManager.loadKDString("供应组织分配计算开始。", "DPSSiteHandlerTask_0", "mmc-mds-common", new Object[0]), 1);
        QFilter filter = new QFilter("id", "=", dpssiteschemeid);
		// def supplies setoffsetting.id for the mds_dpsfnresult delete, and in the in-thread path
		// it is passed whole to each slice handler.
		String selectFields = "dataversion.id,salorderst.id,sitebasedata.id,isquota,dummysite.id,materialgroup,setoffsetting.id";
		QFilter[] filters = new QFilter[] {filter};
		DynamicObject def = BusinessDataServiceHelper.loadSingle("mds_siteschemedef",selectFields , filters);
		Set<Long> materialkeys = new HashSet<Long>();
		try {
			
			//记录分配的需求数据
			SiteRecordDataOp ss =  new SiteRecordDataOp(dpssiteschemeid);
			// Started before the material query below, which reads mds_siterecord rows for this
			// scheme.
			ss.start();
			
			//分配的物料Key
			materialkeys = genMaterialBySchemeid(dpssiteschemeid);
			
		    //清理分配结果
		    QFilter delfilter = new QFilter("siteschemedef.id", "=", dpssiteschemeid);
		    DeleteServiceHelper.delete("mds_dpsallocresult", new QFilter[] {delfilter});
		    QFilter delfilter2 = new QFilter("dpsscheme.id", "=", dpssiteschemeid);
		    // Only mds_dpsfnresult rows tied both to this scheme and to its setoff setting are
		    // deleted.
		    delfilter2.and(new QFilter("fndefineid.id", "=", def.getLong("setoffsetting.id")));
		    DeleteServiceHelper.delete("mds_dpsfnresult", new QFilter[] {delfilter2});
		    
			
		} catch (Exception ex ) {
			// Any failure in preparation ends the run: the finally block below still marks the
			// record and unlocks, and no slices are dispatched.
			logger.error("DPS Site计算获取销售订单出错：" + ex.getMessage(), ex);
            successful = false;
            errorinfo = ExceptionUtils.getExceptionStackTraceMessage(ex);
            // A stack trace of 1500 characters keeps its first 999.
            if(errorinfo != null && errorinfo.length()>=1000) {
            	errorinfo = errorinfo.substring(0, 999);
            }
            // A trace that mentions salorder_field_error is replaced by a localized hint, and the
            // return skips the KDException check, so the hint wins even for a KDException.
            if(errorinfo != null && errorinfo.contains("salorder_field_error")) {
            	errorinfo = ResManager.loadKDString("待分配数据字段设置错误，请检查方案定义。", "DPSSiteHandlerTask_1", "mmc-mds-common", new Object[0]);
            	return;
            }
            // For a KDException, the stored text becomes its message alone instead of the
            // truncated trace.
            if(ex instanceof KDException) {
            	errorinfo = ((KDException) ex).getMessage();
            }
            return;
		} finally {
			//更新计划运行结果
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(dpssiteexecid, "mds_dpsplanexec",
					"enable");
			// On success nothing is changed here, but the record is still saved, and the lock is
			// released even though slice dispatch has not started yet.
			if (successful == false) {
				allrecorder.initMDSRunLogWithErrorInfo(
						ResManager.loadKDString("供应组织分配计算任务异常结束。", "DPSSiteHandlerTask_2", "mmc-mds-common", new Object[0]), 2, errorinfo);
				obj.set("enable", "D");
			}
			SaveServiceHelper.save(new DynamicObject[] { obj });
		    
		    //解锁
		    CalcuColumns.releaseLock("mds_siteschemedef", "modify", String.valueOf(dpssiteschemeid));
		}
		//并行计算
		Long starttime = startLog(dpssiteexecid, SetOffCommonUtil.getDateString(), materialkeys.size() + presetSetp);
		
		// One handler is reused for every slice, and slices run one after another in this thread.
		DPSSiteCalcTaskEventHandler taskHandler = new DPSSiteCalcTaskEventHandler();
		int taskSlice = SliceUtil.getSliceCount();
        logger.info("XTask分布式计算物料数量为：" + materialkeys.size());
        allrecorder.initMDSRunLog(String.format(ResManager.loadKDString("供应组织分配计算开始启动总任务，物料数量为：%s。", "DPSSiteHandlerTask_5", "mmc-mds-common", new Object[0]), materialkeys.size()), 2);
        
        List<List<Long>> slices = SliceUtil.slice(new ArrayList<Long>(materialkeys), taskSlice);
        try {
        	logger.info("XTask分布式计算调度开始...");
	        for(List<Long> slice: slices) {
	        	// The first exception from a slice stops the remaining slices and goes to the
	        	// catch below.
	        	taskHandler.handle(dpssiteexecid, starttime, def, slice);
	        }
	        logger.info("XTask分布式计算调度结束...");
		}catch(Exception e) {
			logger.error("XTask分布式计算出错：" + e.getMessage(), e);
            successful = false;
            // The return still runs the finally block, which records the D status.
            return;
		}finally {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(dpssiteexecid, "mds_dpsplanexec");
			if (successful == true) {
				// The level argument is 3 when no materials were found and 4 otherwise; the same
				// rule applies on the failure branch.
				allrecorder.initMDSRunLog(ResManager.loadKDString("供应组织分配计算任务正常结束。", "DPSSiteHandlerTask_4", "mmc-mds-common", new Object[0]), (materialkeys.size() == 0) ? 3 : 4);
	            // A record already at "E" keeps that status; otherwise it becomes "C", and an end
	            // date is filled in only if none is set yet.
	            if ("E".equals(obj.getString("enable")) == false) {
	                obj.set("enable", "C");
	                Date startdate = (Date) obj.get("startdate");
	                Date enddate = (Date) obj.get("enddate");
	                if (enddate == null) {
	                    enddate = Calendar.getInstance().getTime();
	                    // Elapsed seconds: startdate 1,000,000 ms and enddate 1,090,500 ms give
	                    // 90.5.
	                    double summin = (enddate.getTime() - startdate.getTime()) / 1000.0;
	                    obj.set("summin", summin);
	                    obj.set("enddate", enddate);
	                }
	            }
			}else {
				allrecorder.initMDSRunLog(ResManager.loadKDString("供应组织分配计算任务异常结束。", "DPSSiteHandlerTask_2", "mmc-mds-common", new Object[0]), (materialkeys.size() == 0) ? 3 : 4);
	            obj.set("enable", "D");
			}
			SaveServiceHelper.save(new DynamicObject[] { obj });
			
			CalcuColumns.releaseLock("mds_siteschemedef", "modify", String.valueOf(dpssiteschemeid));
		}
	}
	
	/**
	 * Same preparation and final bookkeeping as executeXTask, but slices become events on a
	 * BatchTask queue rather than direct handler calls.
	 */
	public void executeBatchTask(RequestContext ctx, Map<String, Object> arg) throws KDException {
		
        Long dpssiteexecid = (Long) arg.get("DPSSiteExecID");
        Long dpssiteschemeid = (Long)arg.get("DPSSiteSchemeID");
        
        //运行日志 
        boolean successful = true;
        String errorinfo = null;
        KDCloudMdsNewLogRecorder allrecorder = new KDCloudMdsNewLogRecorder(dpssiteexecid, System.currentTimeMillis());
        allrecorder.initMDSRunLog(ResManager.loadKDString("供应组织分配计算开始。", "DPSSiteHandlerTask_0", "mmc-mds-common", new Object[0]), 1);
        QFilter filter = new QFilter("id", "=", dpssiteschemeid);
		String selectFields = "dataversion.id,salorderst.id,sitebasedata.id,isquota,dummysite.id,materialgroup,setoffsetting.id";
		QFilter[] filters = new QFilter[] {filter};
		DynamicObject def = BusinessDataServiceHelper.loadSingle("mds_siteschemedef",selectFields , filters);
		Set<Long> materialkeys = new HashSet<Long>();
		try {
			
			//记录分配的需求数据
			SiteRecordDataOp ss =  new SiteRecordDataOp(dpssiteschemeid);
			ss.start();
			
			//分配的物料Key
			materialkeys = genMaterialBySchemeid(dpssiteschemeid);
			
		    //清理分配结果
		    QFilter delfilter = new QFilter("siteschemedef.id", "=", dpssiteschemeid);
		    DeleteServiceHelper.delete("mds_dpsallocresult", new QFilter[] {delfilter});
		    QFilter delfilter2 = new QFilter("dpsscheme.id", "=", dpssiteschemeid);
		    delfilter2.and(new QFilter("fndefineid.id", "=", def.getLong("setoffsetting.id")));
		    DeleteServiceHelper.delete("mds_dpsfnresult", new QFilter[] {delfilter2});
		    
			
		} catch (Exception ex ) {
			logger.error("DPS Site计算获取销售订单出错：" + ex.getMessage(), ex);
            successful = false;
            errorinfo = ExceptionUtils.getExceptionStackTraceMessage(ex);
            if(errorinfo != null && errorinfo.length()>=1000) {
            	errorinfo = errorinfo.substring(0, 999);
            }
            if(errorinfo != null && errorinfo.contains("salorder_field_error")) {
            	errorinfo = ResManager.loadKDString("待分配数据字段设置错误，请检查方案定义。", "DPSSiteHandlerTask_1", "mmc-mds-common", new Object[0]);
            	return;
            }
            if(ex instanceof KDException) {
            	errorinfo = ((KDException) ex).getMessage();
            }
            return;
		} finally {
			//更新计划运行结果
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(dpssiteexecid, "mds_dpsplanexec",
					"enable");
			if (successful == false) {
				allrecorder.initMDSRunLogWithErrorInfo(
						ResManager.loadKDString("供应组织分配计算任务异常结束。", "DPSSiteHandlerTask_2", "mmc-mds-common", new Object[0]), 2, errorinfo);
				obj.set("enable", "D");
			}
			SaveServiceHelper.save(new DynamicObject[] { obj });
		    
		    //解锁
		    CalcuColumns.releaseLock("mds_siteschemedef", "modify", String.valueOf(dpssiteschemeid));
		}
		
		//并发任务启动
		BatchTask task = BatchTask.create("dps site");
		taskId = task.getCalcId();
		// Events go to this named queue and are handled by DPSSiteEvent.
		task.setQueueName("kd.mmc.mds.framework.safestock.mds_queue");
		task.registBizClass(DPSSiteEvent.class);
		Long starttime = startLog(dpssiteexecid, taskId, materialkeys.size() + presetSetp);
		logger.info("BatchTask分布式计算物料数量为：" + materialkeys.size());
        allrecorder.initMDSRunLog(String.format(ResManager.loadKDString("供应组织分配计算开始启动总任务，物料数量为：%s。", "DPSSiteHandlerTask_5", "mmc-mds-common", new Object[0]), materialkeys.size()), 2);
        // A non-numeric config value makes parseInt throw before the try below, so the exec record
        // is not updated; execute only logs the exception.
        int slicesSize = Integer.parseInt(MDSUtils.getMdsSysConfig("dpssite_slices_size", "100"));
        List<List<Long>> slices = SliceUtil.slice(new ArrayList<Long>(materialkeys), slicesSize);
        for(List<Long> slice: slices) {	
        	// Empty slices are skipped so that no event is queued without materials.
        	if (slice.isEmpty()) {
        		continue;
        	}
        	// Each event carries its material id slice plus the exec id, the start time from
        	// startLog and the scheme id.
        	Map params = new HashMap();
    		params.put("materialIdSlices", slice);
    		params.put("dpssiteexecid", dpssiteexecid);
    		params.put("starttime", starttime);
    		params.put("dpssiteschemeid", dpssiteschemeid);
    		task.addEvent(params);
        }

        try {
        	logger.info("BatchTask分布式计算调度开始...");
        	task.startTask();
        	logger.info("BatchTask分布式计算调度结束...");
		}catch(Exception e) {
			logger.error("BatchTask分布式计算出错：" + e.getMessage(), e);
            successful = false;
            return;
		}finally {
			//清理BatchTask
			task.terminate();
			//无论如何，都得更新进度.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(dpssiteexecid, "mds_dpsplanexec");
			if (successful == true) {
				allrecorder.initMDSRunLog(ResManager.loadKDString("供应组织分配计算任务正常结束。", "DPSSiteHandlerTask_4", "mmc-mds-common", new Object[0]), (materialkeys.size() == 0) ? 3 : 4);
	            if ("E".equals(obj.getString("enable")) == false) {
	                obj.set("enable", "C");
	                Date startdate = (Date) obj.get("startdate");
	                Date enddate = (Date) obj.get("enddate");
	                if (enddate == null) {
	                    enddate = Calendar.getInstance().getTime();
	                    double summin = (enddate.getTime() - startdate.getTime()) / 1000.0;
	                    obj.set("summin", summin);
	                    obj.set("enddate", enddate);
	                }
	            }
			}else {
				allrecorder.initMDSRunLog(ResManager.loadKDString("供应组织分配计算任务异常结束。", "DPSSiteHandlerTask_2", "mmc-mds-common", new Object[0]), (materialkeys.size() == 0) ? 3 : 4);
	            obj.set("enable", "D");
			}
			SaveServiceHelper.save(new DynamicObject[] { obj });
			//解锁
			CalcuColumns.releaseLock("mds_siteschemedef", "modify", String.valueOf(dpssiteschemeid));
		}
        
	}
	
	/**
	 * 记录运行开始时间、进度总数和任务标识
	 */
	private Long startLog(Long dpssiteexecid, String taskid, Integer processcount) {
		// Overwrites startdate with the current time in milliseconds; that value is later
		// subtracted from enddate to compute summin, and the returned copy goes to each slice.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(dpssiteexecid, "mds_dpsplanexec");
		long beginTime = System.currentTimeMillis();
		obj.set("startdate", beginTime);
		obj.set("processcount", processcount);
		obj.set("jobid", taskid);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return beginTime;
	}
	
	/**
	 * 按方案获取需要分配的物料
	 * @param siteschemeid
	 * @return
	 */
	public Set<Long> genMaterialBySchemeid(Long siteschemeid) {
		// Returns an empty set when the scheme has no mds_siterecord rows, so no slices or events
		// are created.
		Set<Long> materialkeys = new HashSet<Long>();
		
		// data set filter
		QFilter billfieldFilter = new QFilter("siteschemeid.id", "=", siteschemeid);
		
		// data set select fields
		String selectStr = "materialid";
		
		// data set
		DataSet dataSet = QueryServiceHelper.queryDataSet(DPSSiteHandlerTask.class.getName(),
				"mds_siterecord", selectStr, new QFilter[] { billfieldFilter }, null);
		
		// Grouping on materialid without aggregates yields one row per distinct material.
		DataSet groupbyDataSet = dataSet.groupBy(new String[] { "materialid" }).finish();
		dataSet = groupbyDataSet;
		Row row;
		Iterator<Row> iter = dataSet.iterator();
		while (iter.hasNext()) {
			row = iter.next();
			materialkeys.add(row.getLong("materialid"));
		}
		dataSet.close();
		
		return materialkeys;
	}
}
