/*
 * Starts a week-roll run either at once on a pooled thread or through the platform scheduler. For
 * scheduled runs, createJob registers a job that runs WeekrollTask with the week-roll id, and
 * createPlan attaches a plan to the id that createJob returned. The plan's start time, end time
 * and weekly or monthly repeat days come from the JSON settings. Both registrations go through the
 * bos DispatchService to JobDispatcher, and getExecfiledName is a separate helper mapping an
 * expression to a column name.
 */
package kd.mmc.mds.common.weekroll;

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
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.CalcuColumns;

public class WeekrollExecUtil {
	private static final String CO_PLANID = "planid";
	private static final String COL_JOBID = "jobid";
	/**
	 * Used both as the job's task class and as the classname key when looking up its
	 * sch_taskdefine record.
	 */
	public static final String BASE_TASK = "kd.mmc.mds.common.weekroll.WeekrollTask";
	public static final String CO_BASENUMBER="number";
	private static final Log logger = LogFactory.getLog(WeekrollExecUtil.class);
	/**
	 * Index plus one is the value sent, so selecting m5 adds "5" to the plan's day list.
	 */
	private static final String[] MONTHDAY= {"m1","m2","m3","m4","m5",
											   	"m6","m7","m8","m9","m10",
											   	"m11","m12","m13","m14","m15",
											   	"m16","m17","m18","m19","m20",
											   	"m21","m22","m23","m24","m25",
											   	"m26","m27","m28","m29","m30","m31"};	
			
	/**
	 * Index plus one is the value sent, so day7 maps to "1", day1 to "2" and day6 to "7".
	 */
	private static final String[] WEEKDAY= {"day7","day1","day2","day3","day4","day5","day6"};
			
	//运行类型 立刻执行 ，定时
	public static final String CO_RUNNINGTYPE="runningtype";

	public static void exec(final Long weekrollid, final Boolean runatonce) {
		 // Returns at once; the run happens on a pool thread that carries the caller's request
		 // context.
		 ThreadPools.executeOnceIncludeRequestContext("WeekrollExecUtil", ThreadLifeCycleManager.wrapRunnable(() -> {
			WeekrollMain romain=new WeekrollMain();
			romain.execWeekRoll(weekrollid, runatonce);
		        }));
	}
	
	public static String getTaskId(String className) {
		DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", CO_BASENUMBER, 
				new QFilter[] { new QFilter("classname", "=", className) });
		// Null when no task definition has this classname; otherwise its primary key as text.
		if(taskname == null)
			return null;
		return String.valueOf(taskname.getPkValue());		
	}
	
	/**
	   * @Description: 创建一个新的定时任务
	   * @param weekrollid
	   * @param parseObject 
	   * @return String
	 */
	public static String createJob(Long weekrollid, JSONObject parseObject) {
		// 创建jobinfo
		JobInfo jobInfo = new JobInfo();
		// 设置任务实现类路径
		jobInfo.setTaskClassname(BASE_TASK);
		jobInfo.setJobType(JobType.BIZ);
		Map<String, Object> scheduleParams = new HashMap<>();
		// 设置作业编号
		String jobNum="weekrollwork-"+SetOffCommonUtil.getDateString();
		// 设置作业名称
		jobInfo.setName(String.format(ResManager.loadKDString("周滚动作业%s", "WeekrollExecUtil_2", "mmc-mds-common", new Object[0]), weekrollid.toString()));
		jobInfo.setNumber(jobNum);
		scheduleParams.put("weekrollid", weekrollid);
		// Scheduled runs pass runatonce as false to execWeekRoll through WeekrollTask.
		scheduleParams.put("runatonce", false);
		jobInfo.setParams(scheduleParams);
		// 设置执行该任务的用户
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		// 设置执行该任务的语言
		jobInfo.setRunByLang(Lang.get());
		// 是否允许并发执行,如果任务执行的时候会操作共用的数据，则不建议
		jobInfo.setRunConcurrently(true);
		String className=getTaskId(BASE_TASK);
		// The task definition id is set only when getTaskId found one.
		if(className!=null) {
			jobInfo.setTaskDefineId(className);
		}
		jobInfo.setAppId("mds");
		DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
		Object obj=service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createJob", new Object[] { jobInfo });
		// A null reply becomes the text "null", not a null reference.
		return String.valueOf(obj);
	}
	
	/**
	 * Without a date, returns a fixed far-future day; with one, returns the day after it. Either
	 * way the result goes through SetOffCommonUtil.formatDate.
	 */
	public static Date getLostdate(Date lostdate) {
	    Calendar lc = Calendar.getInstance();
	    if(lostdate==null) {
	    	lc.set(Calendar.YEAR, 2099);
	    	// The time of day stays the current one until formatDate.
	    	lc.set(Calendar.MONTH,Calendar.DECEMBER);
	    	lc.set(Calendar.DATE,31);
		}else {
			lc.setTime(lostdate);
			lc.add(Calendar.DATE, 1);
		}
		
		return SetOffCommonUtil.formatDate(lc.getTime());
	}

	/**
	   * @Description: 创建计划
	   * @param jobId 作业ID
	   * @param parseObject 
	   * @return 作业schedule
	 */
	public static String createPlan(String jobId, JSONObject parseObject) {
		// 创建计划对象
		PlanInfo planInfo = new PlanInfo();
		Date lostdate=null;
		String losds=parseObject.getString("losedate");
		
		// 设置计划编号
		String planNum="weekrollplan-"+SetOffCommonUtil.getDateString();
		planInfo.setNumber(planNum);
		// 设置作业编号
		planInfo.setJobId(jobId);
		// "-1" means no end date. A missing or unparsable losedate is only logged and leaves
		// lostdate null, so the plan keeps the provisional end time set below.
		if(!"-1".equals(losds)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			try {
				lostdate=getLostdate(format.parse(parseObject.getString("losedate")));
			} catch (Exception e) {
				logger.warn(e);
			} 
		}else {
			lostdate=getLostdate(null);
		}
	    
		
		Integer pred=parseObject.getInteger("predtime");
		// The start time comes from CalcuColumns.getStarttime with predtime and the fixed mode
		// "1".
		Calendar starttime=CalcuColumns.getStarttime(pred,"1");
		planInfo.setStartTime(starttime);
		// 设置计划名称
		planInfo.setName(String.format(ResManager.loadKDString("周滚动计划%s", "WeekrollExecUtil_3", "mmc-mds-common", new Object[0]), SetOffCommonUtil.getDateString()));
		// 设置结束时间
		Calendar endTime = Calendar.getInstance();
		// End time is now with its day of month set to starttime's day plus one; Calendar is
		// lenient by default, so 30 + 1 in a 30-day month rolls over to the first of the next
		// month.
		endTime.set(Calendar.DATE, starttime.get(Calendar.DATE)+1);
		planInfo.setEndTime(endTime);
		// 启动方式 BySecond,按秒触发；ByMinutes,按分钟触发； ByHours,按小时触发；ByDays,按天触发；ByWeeks,按周触发；ByMonths,按月触发；ByYears,按年触发；
		// 该计划是否重复，如果不重复执行则选择NONE，否则选择以上任意一项，并填写设置的值
		String repeattype=parseObject.getString("repeattype");
		Boolean isrept=parseObject.getBoolean("repeat");
		// repeat is unboxed here, so the settings must contain it.
		if(!isrept){
			planInfo.setRepeatMode(RepeatModeEnum.NONE);
		}
		else if("0".equals(repeattype)) {
		    planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
			int i=0;
			Set<String> daysExp = new HashSet<>(10);
			for(String ditem:WEEKDAY){
				i++;
				// getBooleanValue treats a missing key as false, so unset days are left out.
				if(parseObject.getBooleanValue(ditem)) {
					daysExp.add(String.valueOf(i));
				}
			}
			// The joined order follows HashSet iteration, not the array order.
			String join = String.join(",", daysExp);
			planInfo.setWeekdaysExp(join);
			planInfo.setPeriod(1);
		}else {
			 planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
			 int i=0;
			 Set<String> monthExp = new HashSet<>(32);
			 for(String ditem:MONTHDAY){
				 i++;
				 if(parseObject.getBooleanValue(ditem)) {
					 monthExp.add(String.valueOf(i));
				  }
			 }
			 String joinm = String.join(",", monthExp);
			 planInfo.setDaysExp(joinm);
			 planInfo.setPeriod(1);
		}
		 
		DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
		Object obj=service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createPlan", new Object[] { planInfo });
		try {
			// Replaces the plan's end time with lostdate when it was read. A failure here is only
			// logged, and the plan id is still returned.
			if (lostdate != null) {
				// obj serves as the primary key of the new sch_schedule record, loaded with only
				// the endtime field.
				DynamicObject pobj=BusinessDataServiceHelper.loadSingle(obj, "sch_schedule", "endtime");
		    	pobj.set("endtime", lostdate);	    	
		    	SaveServiceHelper.save(new DynamicObject[] { pobj });
			}
		} catch (Exception e) {
			logger.warn(e);
		}
		return String.valueOf(obj);
	}
	
	public static String getExecfiledName(String exestr,String dfield) {
		// Returns exestr when it has none of + - * /; otherwise the name is tmpexe plus dfield, so
		// ("qty*2", "d1") gives "tmpexed1". A null exestr throws.
		if(exestr.indexOf('+')<0&&exestr.indexOf('-')<0
				&&exestr.indexOf('*')<0&&exestr.indexOf('/')<0) {
			return exestr;
		}
		StringBuilder sBuilder=new StringBuilder();
		sBuilder.append("tmpexe");
		sBuilder.append(dfield);		
		return sBuilder.toString();
	}

}
