/*
 * Builds scheduler jobs and plans from plan-execution records and dispatches the DPS site
 * calculation. getSetParamsByScheme copies a scheme's scheduling fields into a parameter map.
 * initJobInfo builds a job that runs BASE_TASK, and initPlanInfo builds the matching plan for an
 * existing job id while writing jobid, enable and status back onto the task without saving it.
 * runImediatly takes the scheme lock, marks the execution record, and dispatches a realtime job
 * for DPSSiteHandlerTask, whose task definition getTaskId looks up by class name. The string
 * constants are the field keys and entity names these methods share.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlanExecCommonUtil {
	private static final Logger logger = Logger.getLogger(PlanExecCommonUtil.class.getName());
	//字段属性
	public final static String CO_DAYSOFMON      = "daysofmon";
	public final static String CO_DAYSOFWEEK     = "daysofweek";
	public final static String CO_REPEATTYPE     = "repeattype";
	public final static String CO_REPEAT         = "repeat";
	public final static String CO_RUNNINGTYPE    = "runningtype";
	public final static String CO_PREDTIME       = "predtime";
	public final static String CO_LOSEDATE       = "losedate";

	//任务中需要保存字段

	public final static String CO_STATUS         = "status";
	public final static String CO_ENABLE         = "enable";
	public final static String CO_PLANID         = "planid";
	
	public final static String CO_TOOLBAR        = "toolbarap";
	public final static String CO_SUSPEND        = "suspend";
	public final static String CO_CALCULATESETTING = "calculatesetting";
	public final static String CO_HIDDEN		 = "hidden";
	public final static String CO_ID		 	 = "id";
	
	public final static String CO_MDS_PLANEXEC  = "mds_planexec";
	public final static String CO_DPS_PLANEXEC  = "mds_dpsplanexec";

	public final static String CO_NUMBER         = "number";
	public final static String CO_EXE          		 = "tasktype";
	
	public final static String BASE_TASK = "kd.mmc.mds.formplugin.basedata.task.BaseCalcRunningTask";
	/**
	 * Filled once in the static block below with four field keys.
	 */
	protected static final List<String> propList = new ArrayList<>();
	public final static String KEY_MATERIALID = "materialid";
	public static final String KEY_MATERIALNAME = "materialname";
	
	/**
	 * Scheduler task class that runImediatly runs and that getTaskId matches in sch_taskdefine.
	 */
	private static String classNameTask = "kd.mmc.mds.common.dspsite.DPSSiteHandlerTask";
	static {
		propList.add("number");
		propList.add("id");
		propList.add("pkid");
		propList.add("execlogeentry.id");
	}
	
	
	public static Map<String, Object> getSetParamsByScheme(DynamicObject scheme, String hd) {
		
		Map<String, Object> params = new HashMap<>();
		params.put(CO_HIDDEN, hd);
		params.put(CO_ID, scheme.getPkValue());
		params.put(CO_DAYSOFWEEK, scheme.get(CO_DAYSOFWEEK));
		params.put(CO_DAYSOFMON, scheme.get(CO_DAYSOFMON));
		params.put(CO_RUNNINGTYPE, scheme.get(CO_RUNNINGTYPE));
		params.put(CO_REPEATTYPE, scheme.get(CO_REPEATTYPE));	
		params.put(CO_REPEAT, scheme.get(CO_REPEAT));
		
		// A missing prediction time is stored as -1, so this key never holds null.
		params.put(CO_PREDTIME, (scheme.get(CO_PREDTIME)==null?-1:scheme.get(CO_PREDTIME)));
		params.put(CO_LOSEDATE, scheme.get(CO_LOSEDATE));
		params.put(CO_STATUS, scheme.get(CO_STATUS));
		return params;
	}

	public static JobInfo initJobInfo(DynamicObject task, int calsType,String uniquekey) {
		// 按需创建jobinfo，设置任务，运行参数
		String reqId = task.getString(uniquekey);
		Boolean repeat = task.getBoolean(CO_REPEAT);
		String jobNum = "JOB-" + reqId;

		JobInfo jobInfo = new JobInfo();
		Map<String, Object> params = new HashMap<>();
		// The task must have a non-null rplancal reference, whose primary key becomes the billno
		// parameter.
		DynamicObject obj = task.getDynamicObject("rplancal");

		params.put("billno", obj.getPkValue());
		
		// A null or false repeat flag is stored as Boolean.FALSE, so the running task gets a plain
		// true or false.
		if (repeat == null || !repeat) {
			params.put(CO_REPEAT, Boolean.FALSE);
		} else {
			params.put(CO_REPEAT, Boolean.TRUE);
		}
		params.put(CO_EXE, calsType);
		params.put("schemeid", task.getPkValue());
		jobInfo.setId(jobNum);
		jobInfo.setNumber(jobNum);
		jobInfo.setName(String.format(ResManager.loadKDString("预测计算作业%s", "PlanExecCommonUtil_0", "mmc-mds-common", new Object[0]), reqId));
		// 作业类型 BIZ
		jobInfo.setJobType(JobType.BIZ);
		// 支持并行运行
		jobInfo.setRunConcurrently(true);
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		
		// The task definition id is set only when CalcuColumns returns one; the task class name is
		// set either way.
		String className = CalcuColumns.getTaskId();
		if (null != className) {
			jobInfo.setTaskDefineId(className);
		}
		
		jobInfo.setTaskClassname(BASE_TASK);
		jobInfo.setAppId("mds");

		jobInfo.setParams(params);
		return jobInfo;
	}
	
	public static PlanInfo initPlanInfo(String jobId, DynamicObject task) {
		// 创建planinfo,设置计划属性
		PlanInfo planInfo = new PlanInfo();
		
		String reqId = task.getString(CO_NUMBER);
		String rt = task.getString(CO_RUNNINGTYPE);
		Date losd = task.getDate(CO_LOSEDATE);

		// The plan number is "PLAN-" plus the task's number field.
		String planNum = "PLAN-" + reqId;
		planInfo.setNumber(planNum);
		planInfo.setJobId(jobId);
		CalcuColumns.setLostdate(planInfo, losd);
		Integer pred = task.getInt(CO_PREDTIME);
		Calendar starttime = CalcuColumns.getStarttime(pred,rt);
		planInfo.setStartTime(starttime);
		
		planInfo.setName(String.format(ResManager.loadKDString("预测计算计划%s", "PlanExecCommonUtil_1", "mmc-mds-common", new Object[0]), reqId));
		
		// These writes change the task object in memory only; saving it is left to the caller.
		task.set("jobid", jobId);
		
		String repeattype = task.getString(CO_REPEATTYPE);
		
		// A running type of "0" sets enable to B and any other value sets it to A; rt must not be
		// null here.
		if (rt.equals("0")) {
			task.set(CO_ENABLE, "B");
		} else {
			task.set(CO_ENABLE, "A");
		}
		task.set(CO_STATUS, "B");
		//非重复是一次性执行
		if (!task.getBoolean(CO_REPEAT)) {
			planInfo.setRepeatMode(RepeatModeEnum.NONE);
			return planInfo;
		} 
		//指定天数
		if (CalcuColumns.isWeek(repeattype)) {
			planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
			String daysExp = task.getString(CO_DAYSOFWEEK);
			planInfo.setWeekdaysExp(daysExp);
			planInfo.setPeriod(1);
		} else {
			planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
			String daysExp = task.getString(CO_DAYSOFMON);
			planInfo.setDaysExp(daysExp);
			planInfo.setPeriod(1);
		}
		return planInfo;
	}
	
	public static void runImediatly(DynamicObject bill, Object schemeid) {
		JobInfo jobInfo = new JobInfo();
		
		// The bill number is used directly as the job id, with no prefix.
		String jobId = bill.getString(CO_NUMBER);
		jobInfo.setId(jobId);
		
		jobInfo.setName(ResManager.loadKDString("DPSSite运算", "PlanExecCommonUtil_2", "mmc-mds-common", new Object[0]));
		
		jobInfo.setJobType(JobType.REALTIME);
		
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());

		boolean connc = true;
		jobInfo.setRunConcurrently(connc);
		String className = getTaskId();
		if (null != className) {
			jobInfo.setTaskDefineId(className);
		}
		jobInfo.setTaskClassname(classNameTask);
		
		jobInfo.setAppId("mds");
		// Locks the scheme definition under "modify", keyed by bill id, the key DPSSiteHandlerTask releases, so a
		// second dispatch for the same scheme is refused while the lock is held. The lock is not released in this method.
		// A refused run returns before the exec record is marked planned and running.
		boolean isLock = CalcuColumns.createLock("mds_siteschemedef", "modify", String.valueOf(bill.getLong(CO_ID)));
		if(!isLock){
			return;
		}
		// With an execution record id, that record is loaded and saved as planned and running
		// before dispatch. Without one, only the job is dispatched.
		if (schemeid != null) {
			DynamicObject schemebill = BusinessDataServiceHelper.loadSingle(schemeid, CO_DPS_PLANEXEC);
			schemebill.set(CO_STATUS, CalcuColumns.Billstatus.PLAN.getCode());
			schemebill.set(CO_ENABLE, CalcuColumns.CalcStatus.RUNNING.getCode());
			SaveServiceHelper.save(new DynamicObject[] { schemebill });
		}

		// The handler task receives the scheme's id and the execution record id, which may be
		// null.
		Map<String, Object> params = new HashMap<>();
		params.put("DPSSiteSchemeID", bill.getLong(CO_ID));
		params.put("DPSSiteExecID", schemeid);
		jobInfo.setParams(params);
		JobClient.dispatch(jobInfo);
	}
	

	
	public static String getTaskId() {
				
		// Finds the sch_taskdefine row whose classname is DPSSiteHandlerTask and returns its
		// primary key as a string, or null when no such row exists.
		DynamicObject    taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", CO_NUMBER, new QFilter[]{new QFilter("classname", "=", classNameTask)});
				
		if(taskname == null){
			return null;
		}
		return String.valueOf(taskname.getPkValue());
				
	}
	
	
}
