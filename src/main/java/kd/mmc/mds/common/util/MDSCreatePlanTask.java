/*
 * Registers a scheduled business job and a plan that runs it through the platform dispatch
 * service, then writes the plan's final end time onto the saved schedule. The constructor takes
 * the task class, numbers, names, a JSON settings object and the job parameters. CreatePlan
 * creates the job first, hands its id to plan creation and stores both ids on the instance. The
 * settings object supplies losedate, predtime, repeat, repeattype and the day flags that
 * createPlan reads. Looking up the task definition can also rewrite that definition's appid to
 * mds.
 */
package kd.mmc.mds.common.util;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

public class MDSCreatePlanTask {

	private static final Log logger = LogFactory.getLog(MDSCreatePlanTask.class);

	/**
	 * Flag keys for days of the month; a key's position plus one is the day number written to the
	 * days expression, so m1 gives 1 and m31 gives 31.
	 */
	private static final String[] MONTHDAY = { "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12",
			"m13", "m14", "m15", "m16", "m17", "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26", "m27",
			"m28", "m29", "m30", "m31" };
	/**
	 * Flag keys for weekdays; a key's position plus one is the number written to the weekdays
	 * expression, so day7 gives 1, day1 gives 2 and day6 gives 7.
	 */
	private static final String[] WEEKDAY = { "day7", "day1", "day2", "day3", "day4", "day5", "day6" };

	private String baseclass = "";
	private String jobnum = "";
	private String plannum = "";
	private String jobname = "";
	private String planname = "";
	private String jobid = "";
	private String planid = "";
	/**
	 * Settings read by createPlan, which dereferences it without a null check, so it must be set
	 * before CreatePlan runs.
	 */
	private JSONObject SetObject;
	/**
	 * 任务参数
	 */
	Map<String, Object> scheduleParams = new HashMap<>(10);

	public String getJobname() {
		return jobname;
	}

	public final void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public String getPlanname() {
		return planname;
	}

	public final void setPlanname(String planname) {
		this.planname = planname;
	}

	public String getJobid() {
		return jobid;
	}

	public void setJobid(String jobid) {
		this.jobid = jobid;
	}

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	public String getJobnum() {
		return jobnum;
	}

	public final void setJobnum(String jobnum) {
		this.jobnum = jobnum;
	}

	public String getPlannum() {
		return plannum;
	}

	public final void setPlannum(String plannum) {
		this.plannum = plannum;
	}

	public JSONObject getSetObject() {
		return SetObject;
	}

	public final void setSetObject(JSONObject setObject) {
		SetObject = setObject;
	}

	public Map<String, Object> getScheduleParams() {
		return scheduleParams;
	}

	public final void setScheduleParams(Map<String, Object> scheduleParams) {
		this.scheduleParams = scheduleParams;
	}

	public String getBaseclass() {
		return baseclass;
	}

	public final void setBaseclass(String baseclass) {
		this.baseclass = baseclass;
	}

	public MDSCreatePlanTask(String taskbaseclass, String taskjobnum, String taskjobname, String taskplannum,
			String taskplanname, JSONObject taskSetObject, Map<String, Object> taskParams) {
		this.setBaseclass(taskbaseclass);
		this.setJobnum(taskjobnum);
		this.setJobname(taskjobname);
		this.setPlannum(taskplannum);
		this.setPlanname(taskplanname);
		this.setSetObject(taskSetObject);
		this.setScheduleParams(taskParams);
	}

	/**
	 * The order of the calls matters: the plan is linked to the job by the id that createJob
	 * returns, so the job has to exist first.
	 */
	public void CreatePlan() {
		String createJobid = createJob();
		this.setJobid(createJobid);
		this.setPlanid(createPlan(createJobid));
	}

	/**
	 * Builds a BIZ job that runs as the current request's org, user and language and may run
	 * concurrently, and returns the dispatcher's result as text to serve as the job id.
	 */
	private String createJob() {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setTaskClassname(this.baseclass);
		jobInfo.setJobType(JobType.BIZ);
		jobInfo.setName(this.getJobname());
		jobInfo.setNumber(this.getJobnum());
		jobInfo.setParams(this.scheduleParams);
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunConcurrently(true);
		// When no task definition matches the class name, the task define id stays unset and the
		// job is still created.
		String className = getTaskId(this.baseclass);
		if (className != null)
			jobInfo.setTaskDefineId(className);

		jobInfo.setAppId("mds");

		DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
		Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createJob",
				new Object[] { jobInfo });
		return String.valueOf(obj);
	}

	/**
	 * Computes the plan's final end date. With no date it is a fixed far-future year end at the
	 * current time of day; otherwise it is one day after the given date, so a lose date on the
	 * 10th gives the 11th.
	 */
	private java.util.Date getLostdate(java.util.Date lostdate) {
		Calendar lc = Calendar.getInstance();
		if (lostdate == null) {
			lc.set(Calendar.YEAR, 2099); // 2099
			lc.set(Calendar.MONTH, Calendar.DECEMBER);
			lc.set(Calendar.DATE, 31); // 31号
		} else {
			lc.setTime(lostdate);
			lc.add(Calendar.DATE, 1);
		}
		return SetOffCommonUtil.formatDate(lc.getTime());

	}

	/**
	 * Creates the plan for the given job and returns the dispatcher's result as text to serve as
	 * the plan id.
	 */
	private String createPlan(String jobId) {
		PlanInfo planInfo = new PlanInfo();
		String losds = this.getSetObject().getString("losedate");
		// 必录参数
		planInfo.setNumber(this.getPlannum());
		planInfo.setName(this.getPlanname());
		planInfo.setJobId(jobId);

		Date lostdate = null;
		// The value -1 means there is no lose date and falls back to the far-future end. Any other
		// value must match yyyy-MM-dd HH:mm:ss; otherwise lostdate stays null and only a warning
		// is logged.
		if (!"-1".equals(losds)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				lostdate = getLostdate(format.parse(this.getSetObject().getString("losedate")));
			} catch (Exception e) {
				logger.warn(e);
			}
		} else {
			lostdate = getLostdate(null);
		}

		// 开始时间配置
		Integer pred = this.getSetObject().getInteger("predtime");
		// This end time is provisional. The day of the month is the start's day plus one and a
		// lenient Calendar rolls an overflow such as 32 into the next month. The real end date is
		// written onto the saved schedule afterwards when the lose date could be read.
		Calendar starttime = CalcuColumns.getStarttime(pred, "1");
		planInfo.setStartTime(starttime);
		Calendar endTime = Calendar.getInstance();
		endTime.set(Calendar.DATE, starttime.get(Calendar.DATE) + 1);
		planInfo.setEndTime(endTime);

		// 周期配置
		String repeattype = this.getSetObject().getString("repeattype");
		Boolean isrept = this.getSetObject().getBoolean("repeat");
		// Without repeat the plan has no repeat mode. Otherwise repeattype 0 selects weekly runs
		// and any other value selects monthly runs, each with a period of 1.
		if (!isrept) {
			planInfo.setRepeatMode(RepeatModeEnum.NONE);
		} else if ("0".equals(repeattype)) {
			// 按周执行
			planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
			int i = 0;
			// A set holds the selected day numbers, so the joined expression has no duplicates but
			// no fixed order; for example, day7 and day1 give 1 and 2 in either order.
			Set<String> daysExp = new HashSet<>(10);
			for (String ditem : WEEKDAY) {
				i++;
				if (this.getSetObject().getBooleanValue(ditem)) {
					daysExp.add(String.valueOf(i));
				}
			}
			String join = String.join(",", daysExp);
			planInfo.setWeekdaysExp(join);
			planInfo.setPeriod(1);
		} else {
			// 按月执行
			planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
			int i = 0;
			Set<String> monthExp = new HashSet<>(32);
			for (String ditem : MONTHDAY) {
				i++;
				if (this.getSetObject().getBooleanValue(ditem)) {
					monthExp.add(String.valueOf(i));
				}
			}
			String joinm = String.join(",", monthExp);
			planInfo.setDaysExp(joinm);
			planInfo.setPeriod(1);
		}
		DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
		Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createPlan",
				new Object[] { planInfo });
		// This overwrites endtime on the created sch_schedule with lostdate. After a parse failure
		// lostdate is null and the provisional end time is kept. A failure here is only logged, so
		// the plan is still returned.
		try {
			if (lostdate != null) {
				DynamicObject pobj = BusinessDataServiceHelper.loadSingle(obj, "sch_schedule", "endtime");
				pobj.set("endtime", lostdate);
				SaveServiceHelper.save(new DynamicObject[] { pobj });
			}
		} catch (Exception e2) {
			logger.warn(e2);
		}

		return String.valueOf(obj);
	}

	/**
	 * 根据任务类名查询任务定义ID
	 *
	 * @param className
	 *                  接口任务类名
	 * @return 任务定义ID
	 */
	private String getTaskId(String className) {
		// Returns null when no task definition has this class name. Otherwise a definition whose
		// appid is not mds is first saved with appid mds, and then its primary key is returned as
		// text.
		DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number,appid",
				new QFilter[] { new QFilter("classname", "=", className) });
		if (taskname == null) {
			return null;
		} else {
			// 若任务appid不是mds，则修改为mds
			if (!"mds".equals(taskname.getString("appid"))) {
				taskname.set("appid", "mds");
				SaveServiceHelper.save(new DynamicObject[] { taskname });
			}
			return String.valueOf(taskname.getPkValue());
		}
	}

}
