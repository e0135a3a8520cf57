/*
 * Submits snapshot work to the platform scheduler in two ways: an immediate REALTIME JobInfo sent
 * through JobClient.dispatch, or a stored BIZ job plus a plan created by invoking JobDispatcher
 * through the bos DispatchService. Every entry point reads its node ids from a Set and uses the
 * first id the iterator yields as the job id or inside a generated number, so that set must be
 * non-empty. getTaskId resolves the scheduler's task definition for a task class, and setLostdate
 * supplies a plan's end time. createPlan attaches its plan to a given job id, such as the string
 * createJob returns.
 */
package kd.mmc.mds.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 快照调度任务的工具类
 */
public class FastPhotoUtils {
	/**
	 * Task class names serve both as the class the scheduler runs and as the classname that
	 * getTaskId looks up in sch_taskdefine; this one is used by runFastPhotoImediatly and
	 * createJob.
	 */
	public static final String FASTPHOTOSET_TASK = "kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask";
	/**
	 * Used by runImediatly.
	 */
	public static final String FASTPHOTO_TASK = "kd.mmc.mds.formplugin.basedata.task.FastPhotoTask";
	public static final String CO_BASENUMBER = "number";
	public static final String CO_JOBID = "jobid";
	public static final String CO_PLANID = "planid";
	public static final String CO_RUNNINGTYPE = "runningtype";
	public static final String CO_FASTPHOTOTYPE = "fastphototype";
	public static final String CO_REQTYPE = "reqtype";
	public static final String CO_REPEAT = "repeat";
	public static final String CO_REPEATTYPE = "repeattype";
	/**
	 * Key under which every job carries the whole id set, not only the first id.
	 */
	public static final String CO_NUMBER = "billno";
	public static final String CO_LOSEDATE = "losedate";
	public static final String CO_PREDTIME = "predtime";
	public static final String RMONTH = "1";
	public static final String RTDELAY = "1";
	public static final String RTIMD = "0";
	public static final int RUNNING = 1;
	public static final String RWEEK = "0";

	/**
	 * Sent as the string "0" for both the snapshot type and the cover flag in runImediatly.
	 */
	public static final int SAVE = 0;
	public static final String CO_CYCLETYPED = "cycletyped";
	public static final String CO_DAYSOFMON = "daysofmon";
	public static final String CO_DAYSOFWEEK = "daysofweek";

	/**
	 * 获取调度任务的id
	 * 
	 * @param className
	 * @return
	 */
	public static String getTaskId(String className) {
		// Selects only the number field of the sch_taskdefine record whose classname equals the
		// argument, and the result is that record's primary key as a string.
		DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", CO_BASENUMBER,
				new QFilter[] { new QFilter("classname", "=", className) });
		// With no matching record the result is null, and callers then leave the job's task define
		// id unset.
		if (taskname == null) {
			return null;
		}
		return String.valueOf(taskname.getPkValue());
	}
	
	/**
	 * 点击立即执行的接口
	 * @param pkValueList 选中行对应的节点编号
	 */
	public static void runImediatly(Set<String> pkValueList) {
		Iterator<String> iterator = pkValueList.iterator();
		Map<String, Object> pages = new HashMap<>(16);
		// 添加快照类型
		pages.put(CO_FASTPHOTOTYPE, SAVE + "");
		// 添加立即执行的标记
		pages.put("coverflag", SAVE + "");
		JobInfo jobInfo = new JobInfo();
		// The first id the iterator yields becomes the job id, so an empty set throws
		// NoSuchElementException here.
		jobInfo.setId(iterator.next());
		jobInfo.setName(ResManager.loadKDString("快照任务", "FastPhotoUtils_0", "mmc-mds-common"));
		jobInfo.setJobType(JobType.REALTIME);
		// Org, user and language come from the current request context, so the job runs as the
		// calling user.
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunConcurrently(true);
		String className = getTaskId(FASTPHOTO_TASK);
		if (className != null) {
			jobInfo.setTaskDefineId(className);
		}
		jobInfo.setTaskClassname(FASTPHOTO_TASK);
		jobInfo.setAppId("mds");
		// The whole selected set is passed under billno, so the task sees every node even though
		// the job id reflects only one.
		pages.put(CO_NUMBER, pkValueList);
		jobInfo.setParams(pages);
		JobClient.dispatch(jobInfo);
	}
	
	/**
	 * 配置快照的立即执行的接口
	 * @param csetting 立即执行的形参
	 */
	public static void runFastPhotoImediatly(Map<String, Object> csetting) {
		// The ids must be a Set stored under reqtype; a missing entry or an empty set fails at the
		// iterator below.
		Set<String> idList = (Set<String>) csetting.get(CO_REQTYPE);
		Map<String, Object> pages = new HashMap<>(16);
		// Marks the run as non-repeating; unlike runImediatly, no task define id is looked up for
		// this job.
		pages.put(CO_REPEAT, false);
		JobInfo jobInfo = new JobInfo();
		Iterator<String> iterator = idList.iterator();
		jobInfo.setId(iterator.next());
		jobInfo.setName(ResManager.loadKDString("快照任务", "FastPhotoUtils_0", "mmc-mds-common"));
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunConcurrently(true);
		// 快照配置的任务类
		jobInfo.setTaskClassname(FASTPHOTOSET_TASK);
		jobInfo.setAppId("mds");
		jobInfo.setRunByLang(Lang.get());

		Object fastphototype = csetting.get(CO_FASTPHOTOTYPE);
		Object coverflag = csetting.get("coverflag");
		// fastphototype must be present because toString is called on it, while coverflag is
		// copied as is and may be null.
		pages.put(CO_FASTPHOTOTYPE, fastphototype.toString());
		pages.put(CO_NUMBER, idList);
		pages.put("coverflag", coverflag);
		jobInfo.setParams(pages);

		JobClient.dispatch(jobInfo);
	}
	
	/**
	 * 创建任务
	 * @param csetting 创建任务的形参
	 * @return String
	 */
	public static String createJob(Map<String, Object> csetting) {
		JobInfo jobInfo = new JobInfo();
		// The timestamp suffix separates jobs for one id made in different seconds: reqId 42 gives
		// JOB42 followed by the 14-digit yyyyMMddHHmmss stamp.
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		jobInfo.setTaskClassname(FASTPHOTOSET_TASK);
		// BIZ type, unlike the REALTIME jobs above; the job is created here, not dispatched.
		jobInfo.setJobType(JobType.BIZ);
		Map<String, Object> scheduleParams = new HashMap<>(16);
		Set<String> idList = (Set<String>) csetting.get(CO_REQTYPE);
		Iterator<String> iterator = idList.iterator();
		String reqId = iterator.next();
		String jobNum = "JOB" + reqId;
		Calendar scal = Calendar.getInstance();
		String format = df.format(scal.getTime());

		jobInfo.setName(ResManager.loadKDString("快照任务", "FastPhotoUtils_0", "mmc-mds-common"));
		jobInfo.setNumber(jobNum + format);
		Object fastphototype = csetting.get(CO_FASTPHOTOTYPE);
		scheduleParams.put(CO_FASTPHOTOTYPE, fastphototype.toString());
		scheduleParams.put(CO_NUMBER, idList);
		Object coverflag = csetting.get("coverflag");
		scheduleParams.put("coverflag", coverflag);
		jobInfo.setParams(scheduleParams);
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunConcurrently(true);
		String className = getTaskId(FASTPHOTOSET_TASK);
		if (className != null) {
			jobInfo.setTaskDefineId(className);
		}
		jobInfo.setAppId("mds");

		DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
		// The job is created by invoking createJob on JobDispatcher through the bos
		// DispatchService, and String.valueOf turns a null reply into the text "null".
		Object obj =service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createJob", jobInfo);
		return String.valueOf(obj);
	}
	
	/**
	 * 创建计划
	 * @param jobId 任务Id
	 * @param csetting 创建计划的形参
	 * @return String
	 */
	public static String createPlan(String jobId, Map<String, Object> csetting) {
		PlanInfo planInfo = new PlanInfo();
		Set<String> idList = (Set<String>) csetting.get(CO_REQTYPE);
		Iterator<String> iterator = idList.iterator();
		String reqId = iterator.next();
		// Here fastphototype is cast to String, so the map must hold a String, whereas createJob
		// accepts any object.
		String fastphototype = (String) csetting.get(CO_FASTPHOTOTYPE);
		String rt = (String) csetting.get(CO_RUNNINGTYPE);
		Object losd = csetting.get(CO_LOSEDATE);
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar scal = Calendar.getInstance();
		String format = df.format(scal.getTime());
		// For type "1" and id 42 the plan number is PLAN-142 followed by the 14-digit stamp.
		String planNum = "PLAN-" + fastphototype + reqId + format;
		planInfo.setNumber(planNum);
		planInfo.setJobId(jobId);
		setLostdate(planInfo, (Date) losd);
		// 根据预处理时间和执行类型计算开始时间
		Integer pred = (Integer) csetting.get(CO_PREDTIME);
		Calendar starttime = CalcuColumns.getStarttime(pred, rt);
		planInfo.setStartTime(starttime);
		// The localized template takes type, id and stamp as its three positional arguments.
		planInfo.setName(
				String.format(ResManager.loadKDString("快照%1$s%2$s%3$s。", "FastPhotoUtils_3", "mmc-mds-common"), fastphototype, reqId, format));
		String repeattype = (String) csetting.get(CO_REPEATTYPE);
		// repeat must be a non-null Boolean, since unboxing null in the test below throws.
		Boolean isrept = (Boolean) csetting.get(CO_REPEAT);
		if (!isrept) {
			planInfo.setRepeatMode(RepeatModeEnum.NONE);
		} else if (CalcuColumns.isWeek(repeattype)) {
			planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
			Object daysExp = csetting.get(CO_DAYSOFWEEK);
			String join = String.join(",", (List) daysExp);
			planInfo.setWeekdaysExp(join);
			planInfo.setPeriod(1);
		} else {
			planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
			Object monthExp = csetting.get(CO_DAYSOFMON);
			String joinm = String.join(",", (List)monthExp);
			planInfo.setDaysExp(joinm);
			planInfo.setPeriod(1);
		}
		DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
		Object obj =service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createPlan", planInfo);
		return String.valueOf(obj);
	}
	
	/**
	 * 设置计划结束时间
	 * @param planInfo 计划信息
	 * @param lostdate 失效时间
	 */
	public static void setLostdate(PlanInfo planInfo, Date lostdate) {
		// Starts from the current moment, so only the fields set below change.
		Calendar lc = Calendar.getInstance();
		if (lostdate == null) {
			// With no lose date the end is 31 December 2099. The time of day stays that of the
			// current moment.
			lc.set(Calendar.YEAR,2099);
			lc.set(Calendar.MONTH,Calendar.DECEMBER);
			lc.set(Calendar.DATE,31);
		}
		else {
			lc.setTime(lostdate);
			// The end is one day after the lose date, at that date's time of day, so the whole
			// lose date stays inside the plan.
			lc.add(Calendar.DATE, 1);
		}
		planInfo.setEndTime(lc);
	}
	
}
