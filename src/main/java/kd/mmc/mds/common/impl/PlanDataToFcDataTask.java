/*
 * Runs one plan-to-forecast sync of a version as a Callable on another thread. process installs
 * the caller's request context and loads the sync log record. It then reads the version's unique
 * key fields, updates the detail header, and hands the version's materials to a new
 * PlanDataToFcDataSyncTask in slices, one after another. Any failure marks the log B with a
 * trimmed stack trace, success marks it A, and the log is saved in either case.
 */
package kd.mmc.mds.common.impl;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.common.util.SliceUtil;

/**
 * 计划数据同步
 */

public class PlanDataToFcDataTask implements Callable<String>{

	private static Log log = LogFactory.getLog(PlanDataToFcDataTranUtil.class);
	// 创建线程池
	private static ExecutorService exec = 
			ThreadPools.newCachedExecutorService("MDS_TRAN_"+UUID.randomUUID(),5, 10);

	private String version = null;

	private Object logid = null;

	/**
	 * Request context captured from the caller and set on the running thread by process, so
	 * service calls there run under the caller's context.
	 */
	private RequestContext recon = null;


	public PlanDataToFcDataTask(String _version,Object _logid, RequestContext _recon) {
		super();
		this.version = _version;
		this.logid = _logid;
		this.recon = _recon;
	}
	/*
	 * 线程入口
	 * */
	public String call() throws Exception {
		// The returned string is always empty; success or failure is recorded only in the log
		// record.
		this.process();
		return "";
	}
	/*
	 * 处理方法
	 * */
	public boolean process() {
		log.info("计划同步处理:PlanDataToFcDataTask  call");
		RequestContext.set(recon);
		log.info("计划同步处理:RequestContext.set(recon)");
		boolean isSuccessed = true;
		DynamicObject logobj = BusinessDataServiceHelper.loadSingle(this.logid,"mds_syncplanlog");
		try {
			//获取版本唯一性字段
			String[] uniquekey = PlanDataToFcDataTranUtil.getUniqueKeyByVersionInfo(this.version);
			//将版本信息保存到功能数据头
			PlanDataToFcDataTranUtil.updateFCDataHeadInfo(this.version);
			//查询版本所有的物料信息
			Set<Long> materialSet = PlanDataToFcDataTranUtil.queryAllMaterialInfo(this.version);
			// Materials are split by SliceUtil with size 100, and each slice is synced by a fresh
			// task, so verType and the queries are set up again per slice.
			List<Set<Long>> resultList = SliceUtil.slice(materialSet, 100);
			for(Set<Long> materialList : resultList) {
				PlanDataToFcDataSyncTask task = new PlanDataToFcDataSyncTask();
				task.handle(this.version,uniquekey,materialList);
			}
		} catch (Exception e1) {
			String errorMessge = ExceptionUtils.getExceptionStackTraceMessage(e1);
			// The message is cut to its first 999 characters once it reaches 1000; e.g. a
			// 1500-character trace is stored as 999.
			if(errorMessge!=null&&errorMessge.length()>=1000) {
				errorMessge = errorMessge.substring(0,999);
			}
			log.error("计划同步处理(63):"+errorMessge);
			logobj.set("errorinfo",errorMessge);
			logobj.set("syncresult","B");
			isSuccessed = false;
		}finally {
			//无论中途是否出现异常，都需要将日志保存
			try {
				log.info("计划同步处理(75):开始finally");
				log.info("计划同步处理(77):terminate完成");
				// Result A only when the try block finished without an exception; otherwise the
				// catch has already set B.
				if(isSuccessed) {
					logobj.set("syncresult","A");
				}
				log.info("计划同步处理(81):日志保存开始");
				SaveServiceHelper.save(new DynamicObject[] {logobj});
				log.info("计划同步处理(81):日志保存结束");
			}catch(Exception e1) {
				// If saving fails, the error is logged and set on the in-memory log object.
				String errorMessge = ExceptionUtils.getExceptionStackTraceMessage(e1);
				if(errorMessge!=null&&errorMessge.length()>=1000) {
					errorMessge = errorMessge.substring(0,999);
				}
				log.error("计划同步处理(82):"+e1.getMessage());
				logobj.set("errorinfo",errorMessge);
				logobj.set("syncresult","B");
			}
		}
		return isSuccessed;
	}

	private void updateFcDataSeq() {
		// Submits a sequence task for the version to the shared static pool without waiting for
		// its result.
		FutureTask<String> ft = new FutureTask<String>(new PlanDataToFcDataSeqTask(this.version,this.recon));
		exec.submit(ft);
	}



}
