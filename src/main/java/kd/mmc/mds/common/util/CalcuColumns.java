/*
 * Holds the field keys, status codes and static helpers used by the demand-calculation forms, and
 * schedules calculation jobs that run BASE_TASK. run removes any job and plan ids stored on the
 * bill and creates a new job with initJobInfo. It then creates a plan with initPlanInfo, which
 * relies on getStarttime and setLostdate and also writes status fields onto the bill. run retries
 * plan creation if needed, then saves the bill with the new plan id. runImediatly instead
 * dispatches a one-off realtime job with no plan, and the remaining helpers open the settings
 * form, report per-bill results, take locks and close bills whose lose date has passed.
 */
package kd.mmc.mds.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Has only static members; the private constructor at the end prevents instances.
 */
public class CalcuColumns {

	// 计算任务执行类全名

	public static final String			BASE_TASK			= "kd.mmc.mds.formplugin.basedata.task.BaseCalcRunningTask";

	/**
	 * Toolbar item key that run and runImediatly disable after dispatching, and that saveBill
	 * clicks.
	 */
	public static final String			BTNSAVE				= "bar_save";
	/**
	 * Action id of the close callback attached to the modal settings form opened by showForm.
	 */
	public static final String			CLOSEDCALLBACK		= "RUNNINGCALLBACK";
	public static final String			ENTITY_FCCORL		= "mds_corl";
	// 主档
	public static final String			MDS_DATAIN			= "mds_data";
	// 物料对应的版本档分录(表体)
	public static final String			DETAIL_ENTRY		= "detailentity";
	// 质量和需求特性
	public static final String			ENTITY_VRDS			= "mds_vrds";
	// 需求日历类
	public static final String			ENTXQJH				= "mds_rplancal";
	/* 1、公共属性 */
	public static final String			USEORG				= "useorg";
	/** 单据状态 **/
	public static final String			CO_BILLSTATUS		= "billstatus";

	public static final String			CO_CHANGEMOD		= "mod";
	public static final String			CO_CHANGEWAY		= "changeway";
	public static final String			CO_OPENLEVEL		= "openlv";
	/** 主档bom基本数据id **/
	public static final String			MASTERID			= "masterid";

	public static final String			CO_CREATOR			= "creator";

	public static final String			CO_MODIFIER			= "modifier";

	/** 计算执行维度组织：计算范围里的需求组织 **/
	public static final String			CO_ORG				= "org";

	/** 运行状态 **/
	public static final String			CO_CALSTATUS		= "calstatus";

	/* 2、bom展开需求计划特有属性 */

	/** 需求计划：日均消耗 **/
	public static final String			CO_NOWQTY			= "nowqty";

	/* 主档存在的 */
	/**
	 * 运行类型：0立即运行，1定时计划
	 **/
	public static final String			CO_RUNNINGTYPE		= "runningtype";
	/** 运行类型：立即运行 **/
	public static final String			RTIMD				= "0";
	/** 运行类型：定时计划 **/
	public static final String			RTDELAY				= "1";
	/**
	 * 重复类型：0按周，1按月
	 **/
	public static final String			CO_REPEATTYPE		= "repeattype";
	/** 重复类型：按周 **/
	public static final String			RWEEK				= "0";
	/** 重复类型：按月 **/
	public static final String			RMONTH				= "1";
	/** 是否重复执行 **/
	public static final String			CO_REPEAT			= "repeat";
	/**
	 * 重复周期：0每年，1每月，2每周，3每天
	 **/
	public static final String			CO_CYCLETYPED		= "cycletyped";
	/**
	 * 周：1(周日)，2（周一），3（周二），4（周三），5（周四），6（周五），7（周六）
	 **/
	public static final String			CO_DAYSOFWEEK		= "daysofweek";
	/**
	 * 月：1-30
	 **/
	public static final String			CO_DAYSOFMON		= "daysofmon";
	/** 需求范围：（启用的数据的）需求组织 **/
	public static final String			CO_AMOUNTTYPE		= "amounttype";
	/** 计划范围：（启用的数据的）物料 **/
	public static final String			CO_MATERIAL			= "materialid";

	/**
	 * 物料的bom类型：物料版本档上bom树（哪个主bom）得分录数据
	 * type=001,2001,4001,5001,8001,9001,10001,11001,12001
	 **/
	public static final String			CO_BOMTYPE			= "type";

	/** 计划方案id **/
	public static final String			CO_SCHEMEID			= "schemeid";
	/** 是否允许逆跳：1是,0否 **/
	public static final String			CO_ISWRD			= "deduct";
	/** 浪费的年数或者月数 **/
	public static final String			CO_HEAD_REDUCE		= "deduct_h";
	/** 浪费的天数 **/
	public static final String			CO_TAIL_REDUCE		= "deduct_t";
	/** 单据开始时间 **/
	public static final String			CO_PLANSTART		= "start";

	/* 自定义项目 */
	public static final String			CO_PLANGP			= "plangp";

	/** 计划id **/
	public static final String			CO_PLANID			= "planid";
	/** 需求来源id **/
	public static final String			CO_SOURCENAME		= "sourcename";
	/** 需求来源类型 **/
	public static final String			CO_SOURCETYPE		= "sourcetype";
	/** 计划结束时间 **/
	public static final String			CO_PLANEND			= "end";
	/** 需求计算日志 **/
	public static final String			CO_RUNNINGLOG		= "runninglog";
	/** 需求计算日志tag **/
	public static final String			CO_RUNNINGLOG_TAG	= "runninglog_tag";
	/** 需求计划计算设置参数：需求时间来源 **/
	public static final String			CO_QTYSRC			= "qtysrc";

	/**
	 * Parameter key under which initJobInfo and runImediatly pass the calculation type to the
	 * running task.
	 */
	public static final String			CO_EXE				= "tasktype";

	/** 是否启用 **/
	public static final String			CO_ENABLE			= "enable";
	/** 失效日期 **/
	public static final String			CO_LOSEDATE			= "losedate";

	/** 计算状态:需求计划、子计划设置列表上的"状态"：停止计划 **/
	public static final String			OPTERMINATION		= "tblstop";

	public static final String			OP					= "op";

	public static final String			INPUT_ENTRY			= "inputentry";
	public static final String			CO_NUMBER			= "billno";
	public static final String			C_START				= "start";
	public static final String			C_END				= "end";
	/**
	 * Serves both as seconds per minute and as minutes per hour when getStarttime splits a
	 * seconds-of-day value, and as the 60-second delay for immediate runs.
	 */
	public static final int				HMS					= 60;
	public static final String			LOCALIP				= "127.0.0.1";
	public static final String			CO_FCVRNNUM_NUMBER	= "fcvrnnum.number";

	public static final String			CO_BASENUMBER		= "number";

	/** 主档dtype **/
	public static final String			CO_DTYPE			= "dtype";

	public static final String			CO_FCVRNNUM			= "fcvrnnum";

	// 定时任务次日处理
	public static final String			DATANODE			= "datenode";

	public static final String			CO_BKEDEDUCTS		= "bkdeducts";

	public static final String			CO_PREDEDUCTS		= "prededucts";

	public static final String			CO_DESTPREDVER		= "predversion";

	public static final String			ENTPDCC				= "mds_pdcc";

	/**
	 * Bill field where initPlanInfo stores the scheduler job id; run reads it back to delete that
	 * job before creating a new one.
	 */
	public static final String			CO_JOBID			= "jobid";

	/** 预计提前时间 **/
	public static final String			CO_PREDTIME			= "predtime";

	public static final String			CO_FCQTY			= "fcqty";

	/** 需求计划计算旧设置页面 **/
	public static final String			SETTINGPAGE			= "mds_ysset";

	/** 需求计划 设置弹出界面 需求取数的周期 **/
	public static final String			CO_XQJH_STYPE		= "stype";
	/** 需求计划 设置弹出界面 运行状态 **/
	public static final String			OPCALCULATESETTING	= "calculatesetting";
	/** 展开计算操作：点击【展开计算】按钮碰到有未审核的单据 **/
	public static final String			OPCALCULATING		= "calculating";

	public static final int				SAVE				= 0;

	public static final int				RUNNING				= 1;

	public static final int				CANCEL				= 2;

	public enum Caltype {
		XQJH_CAL, YC_CAL
	}

	/** 运行状态 **/

	public enum CalcStatus {

		/**
		 * Letter codes stored in calstatus: run and initPlanInfo set B for immediate runs and A
		 * for timed ones, and updateLost skips D and E and writes C.
		 */
		ERROR("D"), FINISH("C"), RUNNING("B"), STOP("E"), WAIT("A");
		private String code;

		private CalcStatus(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	// 单据状态
	public enum Billstatus {

		/**
		 * Codes stored in billstatus: isSaveStatus tests A, initPlanInfo sets B, and updateLost
		 * skips A and C and writes C on expired bills.
		 */
		CLOSE("C"), PLAN("B"), SAVE("A");
		private String code;

		private Billstatus(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * 重复周期：0每天、1每周、2自定义、3每月、4每年
	 **/
	public enum CalCycle {
		/** 情形2 **/
		CUSTOM("2"),
		/** 情形0 **/
		DAY("0"),
		/** 情形3 **/
		MON("3"),
		/** 情形1 **/
		WEEK("1"),
		/**
		 * Look values up by getCode, because the declaration order (CUSTOM first) does not follow
		 * the code values.
		 */
		YEAR("4");

		private String code;

		private CalCycle(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * 判断当天的预设时间是否已到（不晚于当前时间）
	 * 
	 * @param hour
	 * @param minute
	 * @param second
	 * @return boolean
	 */
	public static boolean beforeNow(int hour, int minute, int second) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		// pred starts from its own current instant, so its milliseconds are kept and only the date
		// and the hour, minute and second fields are overwritten.
		Calendar pred = Calendar.getInstance();
		pred.set(Calendar.YEAR, now.get(Calendar.YEAR));
		pred.set(Calendar.MONTH, now.get(Calendar.MONTH));
		pred.set(Calendar.DATE, now.get(Calendar.DATE));
		pred.set(Calendar.HOUR_OF_DAY, hour);
		pred.set(Calendar.MINUTE, minute);
		pred.set(Calendar.SECOND, second);
		// Equality counts as reached, so the result is true once the preset instant is not after
		// now; at 10:30, beforeNow(9,0,0) is true and beforeNow(11,0,0) is false.
		if (pred.compareTo(now) > 0) {
			return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
	}

	/**
	 * c1 > c2 in c
	 * 
	 * @param c1
	 * @param c2
	 * @param c
	 * @return
	 */
	private static boolean bigger(Calendar c1, Calendar c2, int c) {

		return c1.get(c) > c2.get(c);
	}

	/**
	 * 比较两个时间，大于返回1，小于返回-1，等于返回0.只比较年月日
	 * 
	 * @param d1
	 * @param d2
	 * @return 1,-1,0
	 */
	public static int compare(Date d1, Date d2) {
		// Both dates are read in the default time zone, and fields are compared from year down to
		// day, so the first field that differs decides. Two times on the same day give 0, and the
		// last day of one month against the first of the next gives -1 because the month decides.
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		// year
		if (bigger(c1, c2, Calendar.YEAR)) {
			return 1;
		}
		if (lower(c1, c2, Calendar.YEAR)) {
			return -1;
		}
		// month
		if (bigger(c1, c2, Calendar.MONTH)) {
			return 1;
		}
		if (lower(c1, c2, Calendar.MONTH)) {
			return -1;
		}
		// day
		if (bigger(c1, c2, Calendar.DAY_OF_MONTH)) {
			return 1;
		}
		if (lower(c1, c2, Calendar.DAY_OF_MONTH)) {
			return -1;
		}
		return 0;
	}

	/**
	 * Concat key of map,only string of list.
	 * 
	 * @param key
	 * @param m
	 * @return
	 */
	public static String createExp(String key, Map<String, Object> m) {
		// The value under key must be a List of String; a missing key leaves days null and throws
		// NullPointerException. For example, a list of "1" and "3" becomes "1,3".
		@SuppressWarnings("unchecked")
		List<String> days = (List<String>) m.get(key);
		String[] array = days.toArray(new String[days.size()]);
		return String.join(",", array);
	}

	/**
	 * 加锁
	 * 
	 * @param ent 实体
	 * @param oprKey 锁key
	 * @param id 单据id
	 * @return
	 */
	public static boolean createLock(String ent, String oprKey, String id) {
		// Returns whether MutexHelper granted the mutex for this record and operation; the builder
		// carries the localized locked-data text that is passed to require.
		return MutexHelper.require(ent, id, oprKey, true,
				new StringBuilder(ResManager.loadKDString("数据被锁定。", "CalcuColumns_0", "mmc-mds-common", new Object[0])));
	}

	/**
	 * 各种处理
	 * 
	 * @param op save保存后关闭界面,rn计划任务，rn1立即执行
	 */
	public static void exec(String op, DynamicObject bill, IFormView view, int calctype) {
		// A null or empty op, or an unknown one, does nothing and leaves the view open. For rn and
		// rn1 the view is closed afterwards even when run returned early because the plan could
		// not be created.
		if (op == null || "".equals(op)) {
			return;
		}
		switch (op) {
		case "save":
			view.close();
			break;
		case "rn":
			run(bill, view, calctype);
			view.close();
			break;
		case "rn1":
			runImediatly(bill, view, calctype, null);
			view.close();
			break;
		default:
			break;
		}
	}

	public static Map<String, Object> getSetParams(DynamicObject d, String hd) {
		// Builds the custom parameters for the settings form opened by showForm: hd goes under
		// hidden, the bill pk under id, and each scheduling field is copied under its own field
		// key.
		Map<String, Object> params = new HashMap<String, Object>();
		// 根据单据状态判显示隐藏
		params.put("hidden", hd);
		params.put("id", d.getPkValue());
		params.put(CO_DAYSOFWEEK, d.get(CO_DAYSOFWEEK));
		params.put(CO_DAYSOFMON, d.get(CO_DAYSOFMON));
		params.put(CO_RUNNINGTYPE, d.get(CO_RUNNINGTYPE));
		params.put(CO_REPEATTYPE, d.get(CO_REPEATTYPE));
		params.put(CO_REPEAT, d.get(CO_REPEAT));
		params.put(CO_PREDTIME, d.get(CO_PREDTIME));
		params.put(CO_LOSEDATE, d.get(CO_LOSEDATE));
		params.put(CO_BILLSTATUS, d.get(CO_BILLSTATUS));
		return params;
	}

	/**
	 * 计算任务开始执行时间
	 * 
	 * @param pred
	 * @param rt
	 * @return
	 */
	public static Calendar getStarttime(int pred, String rt) {
		// Immediate runs start 60 seconds from now; every other running type is treated as timed,
		// with pred as seconds after midnight.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// 立即计算
		if (StringUtils.equals(RTIMD, rt)) {
			c.add(Calendar.SECOND, HMS);
			return c;
		}
		// 定时任务
		int h = pred / HMS / HMS;
		int m = pred / HMS % HMS;
		int s = pred % HMS;
		// 当前时间已经超过定时时间
		if (beforeNow(h, m, s)) {
			c.add(Calendar.DATE, 1);
			c.set(Calendar.HOUR_OF_DAY, h);
			c.set(Calendar.MINUTE, m);
			c.set(Calendar.SECOND, s);
			return c;
		}
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, s);
		return c;
	}

	// 获取任务ID
	public static String getTaskId() {
		// Finds the scheduler task definition whose classname is BASE_TASK and returns its pk as a
		// string, or null when there is none; callers then leave the task define id unset.
		DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", CO_BASENUMBER,
				new QFilter[] { new QFilter("classname", "=", BASE_TASK) });
		if (taskname == null) {
			return null;
		}
		return String.valueOf(taskname.getPkValue());

	}

	/**
	 * 新建Job设置信息
	 * 
	 * @param task
	 * @param calsType
	 * @return
	 */
	public static JobInfo initJobInfo(DynamicObject task, int calsType) {
		// The job id and number are both JOB- plus the bill number, so each bill maps to one fixed
		// job id; run deletes the bill's previous job before creating this one.
		String reqId = task.getString(CO_NUMBER);
		Boolean repeat = task.getBoolean(CO_REPEAT);
		String jobNum = "JOB-" + reqId;
		JobInfo jobInfo = new JobInfo();
		// 任务参数params
		Map<String, Object> params = new HashMap<>();
		Object pkValue = task.getPkValue();
		// The task receives the bill's pk under the billno key, not the bill number.
		params.put(CO_NUMBER, pkValue);
		// A null repeat flag is treated as false.
		if (repeat != null && repeat) {
			params.put(CO_REPEAT, true);
		} else {
			params.put(CO_REPEAT, false);
		}
		params.put(CO_EXE, calsType);
		/* 任务主要设置 */
		jobInfo.setId(jobNum);
		jobInfo.setNumber(jobNum);
		jobInfo.setName(String.format(
				ResManager.loadKDString("预测计算作业%s", "CalcuColumns_13", "mmc-mds-common", new Object[0]), reqId));
		// 任务的类型
		jobInfo.setJobType(JobType.BIZ);
		// 任务是否并发执行
		jobInfo.setRunConcurrently(true);
		// 设置在哪个组织下执行
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		// 设置哪个用户执行
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		String className = getTaskId();
		// 任务接口定义ID
		if (className != null) {
			jobInfo.setTaskDefineId(className);
		}
		// 任务类名
		jobInfo.setTaskClassname(BASE_TASK);
		// 任务参数
		jobInfo.setParams(params);
		// 所属应用编号
		jobInfo.setAppId("mds");

		jobInfo.setRunByLang(Lang.get());
		return jobInfo;
	}

	/**
	 * 新建Plan设置信息,计划任务
	 * 
	 * @param jobId
	 * @param task
	 * @return
	 */
	public static PlanInfo initPlanInfo(String jobId, DynamicObject task) {
		// Besides building the plan, this changes the bill: it writes jobid, calstatus and
		// billstatus B, and run saves these later. It must be called after the job exists, because
		// jobId is stored on both the plan and the bill.
		PlanInfo planInfo = new PlanInfo();
		String reqId = task.getString(CO_NUMBER);
		String rt = task.getString(CO_RUNNINGTYPE);
		Date losd = task.getDate(CO_LOSEDATE);
		String planNum = "PLAN-" + reqId;
		planInfo.setNumber(planNum);
		planInfo.setJobId(jobId);
		setLostdate(planInfo, losd);
		// predtime holds seconds after midnight, as getStarttime expects.
		Integer pred = task.getInt(CO_PREDTIME);
		Calendar starttime = getStarttime(pred, rt);
		planInfo.setStartTime(starttime);
		planInfo.setName(
				String.format(ResManager.loadKDString("预测计算计划%s", "CalcuColumns_2", "mmc-mds-common", new Object[0]), reqId));

		task.set(CO_JOBID, jobId);
		String repeattype = task.getString(CO_REPEATTYPE);

		// 设置专业计算状态
		if (rt.equals(RTIMD)) {
			task.set(CO_CALSTATUS, CalcStatus.RUNNING.getCode());
		} else {
			task.set(CO_CALSTATUS, CalcStatus.WAIT.getCode());
		}
		// 设置专业单据计划状态
		task.set(CO_BILLSTATUS, Billstatus.PLAN.getCode());

		// A non-repeating plan fires once at its start time. A repeating plan recurs every week on
		// the daysofweek expression when repeattype is 0, and otherwise every month on the
		// daysofmon expression.
		if (!task.getBoolean(CO_REPEAT)) {
			planInfo.setRepeatMode(RepeatModeEnum.NONE);
		} else {
			if (isWeek(repeattype)) {
				// 按周
				planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
				String daysExp = task.getString(CO_DAYSOFWEEK);
				planInfo.setWeekdaysExp(daysExp);
				planInfo.setPeriod(1);
			} else {
				// 按月
				planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
				String daysExp = task.getString(CO_DAYSOFMON);
				planInfo.setDaysExp(daysExp);
				planInfo.setPeriod(1);
			}
		}
		return planInfo;
	}

	/**
	 * 加载组织的工作日历
	 * 
	 * @param dm 模型
	 * @param view 视图
	 * @return void
	 */
	public static void initWorkDates(IDataModel dm, IFormView view) {
		// An empty org only shows an error; otherwise the org's pk and the view are handed to
		// CalcCalendarUtil.loadWorkDates.
		if (dm.getValue(CO_ORG) == null) {
			view.showErrorNotification(ResManager.loadKDString("当前组织无可用的计划日历。", "CalcuColumns_3", "mmc-mds-common", new Object[0]));
		} else {
			CalcCalendarUtil.loadWorkDates(((DynamicObject) dm.getValue(CO_ORG)).getPkValue(), view);
		}
	}

	public static boolean isEmpty(Object[] obj) {
		// A null array and a zero-length array both count as empty.
		return obj == null || obj.length < 1;
	}

	public static boolean isSaveStatus(DynamicObject task) {
		// A null status gives false.
		return Billstatus.SAVE.getCode().equals(task.getString(CO_BILLSTATUS));
	}

	/**
	 * 是否为按周
	 * 
	 * @param csetting 属性map
	 * @return boolean
	 */
	public static boolean isWeek(Map<String, Object> csetting) {
		String week = (String) csetting.get(CO_REPEATTYPE);
		// The stored value must be a String or null; only "0" means weekly, and null gives false.
		return StringUtils.equals(RWEEK, week) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * 是否为按周
	 * 
	 * @param rweek 重复类型
	 * @return boolean
	 */
	public static boolean isWeek(String rweek) {
		return StringUtils.equals(RWEEK, rweek) ? Boolean.TRUE : Boolean.FALSE;
	}

	public static Object load(IDataModel dm, String key) {
		return dm.getValue(key);
	}

	/**
	 * c1 < c2 in c
	 * 
	 * @param c1
	 * @param c2
	 * @param c
	 * @return
	 */
	private static boolean lower(Calendar c1, Calendar c2, int c) {

		return c1.get(c) < c2.get(c);
	}

	/**
	 * 刷新页面
	 * 
	 * @param fv
	 */
	public static void refresh(IFormView fv) {
		// Fires the refresh item of the tbmain toolbar as if it were clicked, with an empty item
		// key.
		Toolbar toolbar = fv.getControl("tbmain");
		toolbar.itemClick("", "refresh");
	}

	/**
	 * 释放锁
	 * 
	 * @param ent 实体
	 * @param oprKey 锁key
	 * @param id 单据id
	 */
	public static void releaseLock(String ent, String oprKey, String id) {
		MutexHelper.release(ent, oprKey, id);
	}

	/**
	 * 需求计划计算，运算入口
	 * 
	 * @param bill 单据
	 * @see 单据保存则执行此操作
	 */
	public static void run(DynamicObject bill, IFormView view, int calctype) {
		// Reads the previous job and plan ids before they are replaced below.
		String jobId = bill.getString(CO_JOBID);
		String planId = bill.getString(CO_PLANID);
		String runningtype = bill.getString(CO_RUNNINGTYPE);
		JobDispatcherProxy jdp = new JobDispatcherProxy();
		TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
		ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
		ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);

		// Tasks tied to the old plan are removed before the plan itself, and the old job after
		// that; each step is skipped when its id is null or empty.
		if (planId != null && !planId.isEmpty()) {
			// 找到这个计划Id相关联Task一并删除
			tdao.deleteTaskByScheduleId(planId);
			jdp.deletePlan(planId);
		}
		if (jobId != null && !jobId.isEmpty()) {
			jdp.deleteJob(jobId);
		}

		// 创建Job
		JobInfo jobInfo = initJobInfo(bill, calctype);
		// The id returned here is the one initPlanInfo writes onto the bill.
		jobId = jdp.createJob(jobInfo);
		scheduleManager.enableJob(jobId);

		// 创建Plan
		PlanInfo planInfo = initPlanInfo(jobId, bill);
		planId = jdp.createPlan(planInfo);
		// existed checks whether the new plan id is in the schedule store; a miss starts the
		// retries below.
		boolean isSuccess = sdao.existed(planId);
		// 创建失败时重试
		int count = 0;
		// count runs from 0 to 3, giving up to four retries after the first attempt, or five
		// createPlan calls in all.
		while (!isSuccess && count <= 3) {
			planId = jdp.createPlan(planInfo);
			isSuccess = sdao.existed(planId);
			count++;
		}
		// On this path the new job stays enabled, and the bill changes made by initPlanInfo are
		// not saved.
		if (!isSuccess) {
			view.showErrorNotification(
					ResManager.loadKDString("生成调度计划失败。", "CalcuColumns_4", "mmc-mds-common", new Object[0]));
			return;
		}
		scheduleManager.enableSchedule(planId);
		bill.set(CO_PLANID, planId);
		// 设置运行状态
		if (RTIMD.equals(runningtype)) {
			bill.set(CO_CALSTATUS, CalcStatus.RUNNING.getCode());
		} else {
			bill.set(CO_CALSTATUS, CalcStatus.WAIT.getCode());
		}
		// This save is what persists jobid, planid and both statuses on the bill.
		SaveServiceHelper.save(new DynamicObject[] { bill });
		// 设置保存disable
		view.setEnable(Boolean.FALSE, new String[] { CalcuColumns.BTNSAVE });
		view.showMessage(ResManager.loadKDString("计算任务已分发成功，请前往列表界面查看。", "CalcuColumns_5", "mmc-mds-common", new Object[0]));
	}

	/**
	 * 新方式运行类入口
	 * 
	 * @param bill
	 */
	public static void runImediatlyNoView(DynamicObject bill, int calctype, Object schemeid) {
		// Passing a null view makes runImediatly skip disabling the button and showing the
		// message.
		runImediatly(bill, null, calctype, schemeid);
	}

	/**
	 * 需求计划 界面【展开计算】按钮
	 * 
	 * @param bill 单据
	 * @param fv 界面
	 */
	public static void runImediatly(DynamicObject bill, IFormView fv, int calctype, Object schemeid) {
		// The job id is the bill number itself, without the JOB- prefix used by initJobInfo. No
		// plan is created, because JobClient.dispatch hands the realtime job straight to the
		// executor.
		String id = bill.getString(CO_NUMBER);
		// Job配置信息
		Map<String, Object> pages = new HashMap<>();
		// 不重复执行
		pages.put(CO_REPEAT, false);
		// 创建任务信息类
		JobInfo jobInfo = new JobInfo();

		// 任务标示
		String jobId = id;

		// 任务标示
		jobInfo.setId(jobId);

		// 任务名称
		jobInfo.setName(ResManager.loadKDString("预测计算任务", "CalcuColumns_6", "mmc-mds-common", new Object[0]));

		// 任务的类型
		jobInfo.setJobType(JobType.REALTIME);
		// 设置在哪个组织下执行
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		// 设置哪个用户执行
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		// 切换出运行的语种与当前语种保持一致
		jobInfo.setRunByLang(Lang.get());
		boolean connc = true;
		// 任务是否并发执行
		jobInfo.setRunConcurrently(connc);
		// 任务接口定义ID
		String className = getTaskId();
		if (className != null) {
			jobInfo.setTaskDefineId(className);
		}
		jobInfo.setTaskClassname(BASE_TASK);
		// 所属应用编号
		jobInfo.setAppId("mds");

		// 需求计划计算方案：设置方案的状态
		if (schemeid != null) {
			// When a scheme id is given, that mds_planexec record is saved with status B and with
			// enable set to the running code before the job is dispatched.
			DynamicObject schemebill = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
			schemebill.set("status", Billstatus.PLAN.getCode());
			schemebill.set(CO_ENABLE, CalcStatus.RUNNING.getCode());
			// 设置单据状态、运行状态
			SaveServiceHelper.save(new DynamicObject[] { schemebill });
		}

		// 单据ID
		Object pkValue = bill.getPkValue();
		// As in initJobInfo, the bill's pk goes under billno; schemeid may be null and is passed
		// on as it is.
		pages.put(CO_NUMBER, pkValue);
		pages.put(CO_EXE, calctype);
		pages.put(CO_SCHEMEID, schemeid);
		// 任务参数
		jobInfo.setParams(pages);
		// 分发任务
		JobClient.dispatch(jobInfo);
		// A null view marks a call without a form, as from runImediatlyNoView.
		if (fv != null) {
			// 设置保存disable
			fv.setEnable(Boolean.FALSE, new String[] { CalcuColumns.BTNSAVE });
			fv.showMessage(ResManager.loadKDString("计算任务已分发成功，请前往列表界面查看。", "CalcuColumns_5", "mmc-mds-common", new Object[0]));
		}
	}

	/**
	 * 保存方案
	 * 
	 * @param fv
	 * @return void
	 */
	public static void saveBill(IFormView fv) {
		// Clicks bar_save on the tbmain toolbar with the save operation, as a user click would.
		Toolbar tbar = fv.getControl("tbmain");
		tbar.itemClick(CalcuColumns.BTNSAVE, "save");
	}

	/**
	 * 获取所有选中的行
	 * 
	 * @param view 视图
	 * @return dynamicobject[]
	 */
	public static DynamicObject[] selectedData(IFormView view) {
		// Each selected row is reloaded in full by its pk, with one query per row, in selection
		// order; no selection gives an empty array.
		BillList list = (BillList) view.getControl("billlistap");
		final ListSelectedRowCollection rows = list.getSelectedRows();
		String entityName = list.getEntityType().getName();
		if (!rows.isEmpty()) {
			DynamicObject[] cc = new DynamicObject[rows.size()];
			for (int i = 0; i < rows.size(); i++) {
				Object pk = rows.get(i).getPrimaryKeyValue();
				cc[i] = BusinessDataServiceHelper.loadSingle(pk, entityName);
			}
			return cc;
		}
		return new DynamicObject[0];
	}

	/**
	 * 失效时间键入为null(永远不失效)，job结束日期为最大年限 否则加1天
	 * 
	 * @param planInfo
	 * @param lostdate 失效时间
	 * @see #run(DynamicObject, IFormView, int)
	 */
	public static void setLostdate(PlanInfo planInfo, Date lostdate) {
		// With no lose date, the plan end is set to the far year-end below, keeping the current
		// time of day.
		Calendar lc = Calendar.getInstance();
		if (lostdate == null) {
			// job至2099年
			lc.set(Calendar.YEAR, 2099);
			lc.set(Calendar.MONTH, Calendar.DECEMBER);
			lc.set(Calendar.DAY_OF_MONTH, 31);
		} else {
			lc.setTime(lostdate);
			// Otherwise the end is one day after the lose date, so the lose date itself stays
			// inside the plan's run window.
			lc.add(Calendar.DAY_OF_MONTH, 1);
		}
		planInfo.setEndTime(lc);
	}

	/**
	 * 计算结果提示消息
	 * 
	 * @param view 视图
	 * @param ops 失败信息
	 * @param size 单据数
	 * @return void
	 */
	public static void showCalcErr(IFormView view, Map<String, String> ops, int size) {
		// ops maps a bill key to its failure text, and its size is the failure count. With one
		// bill, a success note or one tip per failure is shown. With several, size 5 and two
		// entries give the title counts 5, 3 and 2, followed by one line per failure.
		if (size == 1) {
			if (ops.isEmpty()) {
				view.showSuccessNotification(
						ResManager.loadKDString("计算任务已分发成功，请前往列表界面查看。", "CalcuColumns_5", "mmc-mds-common", new Object[0]));
			} else {
				for (Map.Entry<String, String> en : ops.entrySet()) {
					view.showTipNotification(en.getKey() + "：" + en.getValue());
				}
			}
		} else {
			String title = String.format(
					ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", "CalcuColumns_15", "mmc-mds-common", new Object[0]),
					size, size - ops.size(), ops.size());
			StringBuilder msg = new StringBuilder(500);
			for (Map.Entry<String, String> m : ops.entrySet()) {
				msg.append(m.getKey());
				msg.append('：');
				msg.append(m.getValue());
				msg.append('\n');
			}
			view.showMessage(title, msg.toString(), MessageTypes.Default);
		}
	}

	/**
	 * 弹出页面
	 * 
	 * @param plugin 插件
	 * @param view 视图
	 * @param params 参数
	 */
	public static void showForm(IFormPlugin plugin, IFormView view, Map<String, Object> params) {
		// Opens mds_ysset as a modal form; when it closes, the framework calls plugin back with
		// the action id RUNNINGCALLBACK.
		FormShowParameter form = new FormShowParameter();
		form.setFormId(SETTINGPAGE);
		form.getOpenStyle().setShowType(ShowType.Modal);
		form.setCloseCallBack(new CloseCallBack(plugin, CLOSEDCALLBACK));
		form.setCustomParams(params);
		view.showForm(form);
	}

	/**
	 * 计划结束结果提示
	 * 
	 * @param view 视图
	 * @param ops 结果集
	 * @param bill 单据集
	 */
	public static void showStopTip(IFormView view, List<Map<String, String>> ops, DynamicObject[] bill) {
		// ops holds one map per failed bill, and for a single bill only the first map's entries
		// are shown. With several bills, the success count is bill.length minus the number of
		// maps, so 4 bills and 1 map give 3 stopped.
		if (bill.length == 1) {
			if (ops.isEmpty()) {
				view.showSuccessNotification(
						ResManager.loadKDString("终止成功。", "CalcuColumns_11", "mmc-mds-common", new Object[0]));
			} else {
				for (Map.Entry<String, String> en : ops.get(0).entrySet()) {
					view.showTipNotification(en.getKey() + "：" + en.getValue());
				}
			}
		} else {
			String title = String.format(ResManager.loadKDString("共%1$s张单据，成功终止%2$s张，失败%3$s张。", "CalcuColumns_16",
					"mmc-mds-common", new Object[0]), bill.length, bill.length - ops.size(), ops.size());
			StringBuilder msg = new StringBuilder(500);
			for (Map<String, String> m : ops) {
				for (Map.Entry<String, String> e : m.entrySet()) {
					msg.append(e.getKey());
					msg.append('：');
					msg.append(e.getValue());
					msg.append('\n');
				}
			}
			view.showMessage(title, msg.toString(), MessageTypes.Default);
		}
	}

	/**
	 * 更新失效任务
	 * 
	 * @param entity 实体
	 */
	public static void updateLost(String entity) {
		// The cut-off is yesterday at the current time, so a bill is closed only once its lose
		// date lies more than a day in the past.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DATE, -1);

		String[] st = { CalcStatus.ERROR.getCode(), CalcStatus.STOP.getCode() };
		String[] bt = { Billstatus.SAVE.getCode(), Billstatus.CLOSE.getCode() };
		DynamicObject[] load = BusinessDataServiceHelper.load(entity, "number,calstatus,billstatus",
				new QFilter[] { new QFilter(CO_LOSEDATE, "<", c.getTime()),
						new QFilter(CO_CALSTATUS, "not in", st),
						new QFilter(CO_BILLSTATUS, "not in", bt) });
		// Each matching bill is set to finished and closed and updated on its own, one call per
		// record.
		if (load != null && load.length > 0) {
			for (DynamicObject d : load) {
				d.set(CO_CALSTATUS, CalcStatus.FINISH.getCode());
				d.set(CO_BILLSTATUS, Billstatus.CLOSE.getCode());
				SaveServiceHelper.update(new DynamicObject[] { d });
			}
		}
	}

	/**
	 * Prevents instances; every member is used statically.
	 */
	private CalcuColumns() {
	}
}
