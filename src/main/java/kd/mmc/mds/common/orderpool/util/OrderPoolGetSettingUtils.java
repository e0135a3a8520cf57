/*
 * Schedules and dispatches order-pool data-retrieval jobs on the platform scheduler, driven by
 * records of the mds_orderpoolsetdata settings entity. runImediatly takes the first record with
 * status C, checks that its data source exists and is enabled, and dispatches a one-off realtime
 * job. runSgl removes any job, plan and task rows recorded in the setting's jobid and planid. It
 * then builds a new job with initJobInfo and a plan with initPlanInfo, which draws on setLostdate
 * and getStarttime. Next it either dispatches the job or enables the schedule, and saves the new
 * ids back. unrelease removes the stored job and plan, while comp and beforeNow supply the
 * day-level and time-of-day comparisons.
 */
package kd.mmc.mds.common.orderpool.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;

/**
 * 订单池获取设置帮助类
 */
public class OrderPoolGetSettingUtils {

    private static final Logger logger = Logger.getLogger(OrderPoolGetSettingUtils.class.getName());

    public static final String BTNSAVE = "bar_save";
    public static final String C_END = "end";
    public static final String C_START = "start";
    public static final int CANCEL = 2;

    /**
     * Field names of the settings record, used when building the select list and when reading or
     * writing jobid, planid and the scheduling options.
     */
    public static final String CO_BASENUMBER = "number";


    public static final String MDS_ORDERPOOLSETDATA = "mds_orderpoolsetdata";

    public static final String CO_STATUS = "status";
    public static final String CO_CYCLETYPED = "cycletyped";

    public static final String CO_DAYSOFMON = "daysofmon";

    public static final String CO_DAYSOFWEEK = "daysofweek";

    public static final String CO_EXE = "tasktype";
    public static final String CO_JOBID = "jobid";

    public static final String CO_LOSEDATE = "losedate";


    public static final String CO_PLANID = "planid";

    public static final String CO_PREDTIME = "predtime";

    public static final String CO_REPEAT = "repeat";

    public static final String CO_REPEATTYPE = "repeattype";

    public static final String CO_RUNNINGTYPE = "runningtype";

    public static final String CO_RUNSTATUS = "runstatus";

    public static final String CO_PLAN = "plan";
    //时分秒
    public static final int HMS = 60;
    public static final String LOCALIP = "127.0.0.1";
    public static final String OP = "op";

    /**
     * runningtype value meaning run once now: runSgl dispatches the job at once, and getStarttime
     * starts the plan 60 seconds from now.
     */
    public static final String RTIMD = "0";

    /**
     * repeattype value selecting weekly repetition in initPlanInfo; it shares the text "0" with
     * RTIMD but is compared against a different field.
     */
    public static final String RWEEK = "0";

    public static final int SAVE = 0;

    /**
     * 拼接,属性
     *
     * @return 格式化字符串
     */
    public static String getSelectProperties() {
        // Joins the settings field names and dataconf with commas into one select string, in the
        // order appended below.
        StringBuilder selectProperties = new StringBuilder();
        selectProperties.append(CO_RUNNINGTYPE);
        selectProperties.append(',').append(CO_PREDTIME);
        selectProperties.append(',').append(CO_LOSEDATE);
        selectProperties.append(',').append(CO_REPEATTYPE);
        selectProperties.append(',').append(CO_REPEAT);
        selectProperties.append(',').append("dataconf");
        selectProperties.append(',').append(CO_DAYSOFWEEK);
        selectProperties.append(',').append(CO_DAYSOFMON);
        selectProperties.append(',').append(CO_DAYSOFMON);
        selectProperties.append(',').append(CO_DAYSOFWEEK);
        selectProperties.append(',').append(CO_PLANID);
        selectProperties.append(',').append(CO_JOBID);
        selectProperties.append(',').append(CO_STATUS);

        return selectProperties.toString();
    }


    public static void runImediatly(IFormView fv) {
        // Only the first record returned by the status filter is used; any further matches are
        // ignored.
        DynamicObject[] datas = BusinessDataServiceHelper.load(MDS_ORDERPOOLSETDATA, "id,dataconf,enable",
                new QFilter[]{new QFilter(CO_STATUS, "=", "C")});
        // The yyyyMMddHHmmss timestamp gives 14 digits appended to GetOrderPool, so two runs
        // started within the same second get the same job id.
        SimpleDateFormat systemDataSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = systemDataSdf.format(new Date());
        DynamicObject data;
        if (datas != null && datas.length != 0) {
            data = datas[0];
            // Reads the data-source id through the dataconf reference and looks it up in
            // mrp_resource_dataconf_rgt, so a missing or disabled source stops here with an error
            // notice before any job is built.
            Long dataSouceid = data.getLong("dataconf" + ".id");
            QFilter qfiltersor = new QFilter("id", "=", dataSouceid);
            DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "id,enable",
                    new QFilter[]{qfiltersor});

            if (sourfield == null) {

                fv.showErrorNotification(ResManager.loadKDString("请先在“获取设置”中设置数据源。",
                        "OrderPoolGetSettingUtils_2", "mmc-mds-common", new Object[0]));

                return;

            } else {
                boolean enable = sourfield.getBoolean("enable");

                if (!enable) {
                    fv.showErrorNotification(ResManager.loadKDString("数据源已禁用，请先在“获取设置”中启用数据源。",
                            "OrderPoolGetSettingUtils_3", "mmc-mds-common", new Object[0]));

                    return;
                }
            }

            Map<String, Object> params = new HashMap<String, Object>();
            JobInfo jobInfo = new JobInfo();
            jobInfo.setId("GetOrderPool" + now);
            jobInfo.setName(String.format(ResManager.loadKDString("订单池获取设置%1$s。",
                    "OrderPoolGetSettingUtils_0", "mmc-mds-common", new Object[0]), now));
            // REALTIME type here, whereas initJobInfo uses BIZ for plan-driven jobs; this job goes
            // straight to JobClient.dispatch with no plan.
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("mds");

            boolean connc = true;

            jobInfo.setRunConcurrently(connc);
            jobInfo.setTaskClassname("kd.mmc.mds.common.orderpool.task.OrderPoolDataTask");
            jobInfo.setTaskClassname("kd.mmc.mds.common.orderpool.task.OrderPoolDataTask");
            // Looks up the sch_taskdefine record numbered OrderPoolDataTask; when none exists the
            // task definition id stays unset and only the class name identifies the task.
            String className = getTaskId("OrderPoolDataTask");
            if (className != null) {
                jobInfo.setTaskDefineId(className);
            }
            // The task receives a single parameter, the data-configuration id under the key
            // dataconf.
            Long dataConfId = data.getDynamicObject("dataconf").getLong("id");
            params.put("dataconf", dataConfId);
            jobInfo.setParams(params);
            JobClient.dispatch(jobInfo);
            // On success the view shows a notice and runs its refresh operation so the list
            // reflects the dispatched job.
            if (fv != null) {

                fv.showMessage(
                        ResManager.loadKDString("获取任务分发成功，请到列表界面查看。",
                                "OrderPoolGetSettingUtils_4", "mmc-mds-common", new Object[0]));
                fv.invokeOperation("refresh");

            }

        } else {
            // Reached when no settings record matches the status filter.
            fv.showErrorNotification(ResManager.loadKDString("请先在“获取设置”中设置数据源。",
                    "OrderPoolGetSettingUtils_2", "mmc-mds-common", new Object[0]));

        }


    }



    /**
     * 根据任务编码获取任务定义id
     *
     * @param className 任务类型
     * @return 任务id
     */
    public static String getTaskId(String className) {
        // Only the number field is loaded; the primary key is returned as text, or null when no
        // task definition has that number.
        DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", CO_BASENUMBER,
                new QFilter[]{new QFilter(CO_BASENUMBER, "=", className)});
        if (taskname == null) {
            return null;
        }
        return String.valueOf(taskname.getPkValue());
    }

    /**
     * 设置执行计划的结束时间
     *
     * @param planInfo 定时任务参数
     * @param lostdate 失效时间
     */
    public static void setLostdate(PlanInfo planInfo, Date lostdate) {
        Calendar lc = Calendar.getInstance();
        if (lostdate == null) {
            // With no lose date the plan ends on 31 December 2099, keeping the current time of
            // day.
            lc.set(Calendar.YEAR, 2099);
            lc.set(Calendar.MONTH, Calendar.DECEMBER);
            lc.set(Calendar.DAY_OF_MONTH, 31);

        } else {
            // A given lose date is moved one day later with its time kept, so the plan still
            // covers the whole lose date; a lose date at 00:00 on day 10 ends the plan at 00:00 on
            // day 11.
            lc.setTime(lostdate);
            lc.add(Calendar.DAY_OF_MONTH, 1);
        }
        planInfo.setEndTime(lc);
    }



    /**
     * 保存、启用或禁用时重设定时任务或手工执行一次
     *
     * @param task 定时任务实体
     * @return 错误信息
     */
    public static String runSgl(DynamicObject task) {
        // Returns an error message when the setting has expired, otherwise an empty string after
        // the job and plan are rebuilt and saved.
        String rt = task.getString(CO_RUNNINGTYPE);
        Date losedate = task.getDate(CO_LOSEDATE);
        // Yesterday is passed to comp together with the lose date, and comp is true when its first
        // date falls on or after the second by day. So the setting counts as expired once
        // yesterday reaches the lose date. A lose date of today still runs, one of yesterday
        // fails.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DAY_OF_MONTH, -1);
        if (losedate != null && comp(c.getTime(), losedate)) {
            return ResManager.loadKDString("获取数据请求任务执行失败，任务已失效。",
                    "OrderPoolGetSettingUtils_5", "mmc-mds-common", new Object[0]);
        }
        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();

        // isEmpty is called on both values, so the record must hold non-null strings for planid
        // and jobid here.
        String planId = task.getString(CO_PLANID);
        String jobId = task.getString(CO_JOBID);
        // An earlier plan is torn down before the new one is made, so re-saving a setting replaces
        // its schedule instead of adding another; the old job is deleted only when a plan id is
        // present.
        if (!planId.isEmpty()) {
            // 禁用定时任务
            sdao.disableSchedule(planId);
            // 删除任务
            jdp.deleteJob(jobId);
            // 删除执行计划
            jdp.deletePlan(planId);
            // 根据定时任务id将定时任务表中相关任务删除,防止有的任务执行完了状态没有重置,造成任务执行时报错
            tdao.deleteTaskByScheduleId(planId);
        }
        // The new job id is written to the record; the plan built next links to the job through
        // jobInfo.getId().
        JobInfo jobInfo = initJobInfo(task);
        jobId = jdp.createJob(jobInfo);
        // 保存任务id
        task.set(CO_JOBID, jobId);

        PlanInfo planInfo = initPlanInfo(jobInfo, task);

        // 放入到调度器执行
        planId = jdp.createPlan(planInfo);
        // 根据定时任务id查看定时任务是否存在
        boolean isSuccess = sdao.existed(planId);
        // Creation is retried while the schedule table does not report the plan. count runs from 0
        // up to 4 before the break, so there are at most four retries and five createPlan calls in
        // all. The last planId is kept even if it never appears.
        int count = 0;
        while (!isSuccess) {
            if (count > 3) {
                break;
            }
            planId = jdp.createPlan(planInfo);
            isSuccess = sdao.existed(planId);
            count++;
        }
        // For repeat type 2 the stored sch_schedule record has its repeatmode overwritten with
        // def; initPlanInfo sets no weekly or monthly mode for that type.
        if (!planId.isEmpty()
                && StringUtils.equals("2", task.getString(CO_REPEATTYPE))) {
            String str = "def";
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(planId, "sch_schedule");
            obj.set("repeatmode", str);
            SaveServiceHelper.update(obj);
        }
        task.set(CO_PLANID, planId);
        // 存储定时器及定时执行计划的id、number
        if (RTIMD.equals(rt)) {
            JobClient.dispatch(jobInfo);
        } else {
            // 启用定时任务
            scheduleManager.enableSchedule(planId);
            scheduleManager.enableJob(jobId);
        }
        // Persists the jobid and planid set above together with the rest of the record.
        SaveServiceHelper.update(new DynamicObject[]{task});
        return "";
    }

    /**
     * 初始化计划任务
     *
     * @param task 设置数据
     * @return 计划任务
     */
    public static JobInfo initJobInfo(DynamicObject task) {
        // Number and id both take GetOrderPool plus a 14-digit second timestamp, so jobs built
        // within the same second share an id.
        SimpleDateFormat systemDataSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // 1、初始化JobInfo
        String now = systemDataSdf.format(new Date());
        JobInfo jobInfo = new JobInfo();
        Map<String, Object> params = new HashMap<String, Object>();
        jobInfo.setNumber("GetOrderPool" + now);
        jobInfo.setId("GetOrderPool" + now);
        jobInfo.setAppId("mds");
        jobInfo.setName(String.format(ResManager.loadKDString("订单池获取设置%1$s。",
                "OrderPoolGetSettingUtils_0", "mmc-mds-common", new Object[0]), now));
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setRunConcurrently(true);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.mmc.mds.common.orderpool.task.OrderPoolDataTask");
        String className = getTaskId("OrderPoolDataTask");
        if (className != null) {
            jobInfo.setTaskDefineId(className);
        }
        // dataconf is read directly with getLong on the record, not through the reference's id as
        // in runImediatly.
        Long dataConfId = task.getLong("dataconf");
        params.put("dataconf", dataConfId);
        jobInfo.setParams(params);
        return jobInfo;
    }

    /**
     * 初始化执行计划
     *
     * @param jobInfo jobInfo
     * @param task    请求数据设置
     * @return 初始化后的计划信息
     */
    public static PlanInfo initPlanInfo(JobInfo jobInfo, DynamicObject task) {
        // 2、设置PlanInfo
        PlanInfo planInfo = new PlanInfo();

        // The plan number takes its own timestamp, which differs from the job's if the second
        // changes between the two calls.
        SimpleDateFormat systemDataSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = systemDataSdf.format(new Date());
        String rt = task.getString(CO_RUNNINGTYPE);
        Date losd = task.getDate(CO_LOSEDATE);
        planInfo.setJobId(jobInfo.getId());
        planInfo.setNumber("GetOrderPool" + now);

        // The end time comes from setLostdate: the lose date plus one day, or 31 December 2099
        // when no lose date is set.
        setLostdate(planInfo, losd);
        // 时分秒,从基础数据中的零开始的秒数
        Integer pred = task.getInt(CO_PREDTIME);
        // predtime holds seconds since midnight; 30600 gives 30600/60 = 510 minutes, so 8 hours,
        // 30 minutes and 0 seconds.
        Calendar starttime = getStarttime(pred, rt);

        planInfo.setStartTime(starttime);
        planInfo.setName(jobInfo.getName());

        String repeattype = task.getString(CO_REPEATTYPE);
        // 执行周期设置
        if (!task.getBoolean(CO_REPEAT)) {
            planInfo.setRepeatMode(RepeatModeEnum.NONE);

            return planInfo;
        }
        // 按周周期执行
        if (RWEEK.equals(repeattype)) {
            // Weekly and monthly modes both use period 1, meaning every week or every month on the
            // days listed in the record's day expression; any other repeat type sets no repeat
            // mode here.
            planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
            String daysExp = task.getString(CO_DAYSOFWEEK);
            planInfo.setWeekdaysExp(daysExp);
            planInfo.setPeriod(1);
        } else if ("1".equals(repeattype)) {
            planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
            String daysExp = task.getString(CO_DAYSOFMON);
            planInfo.setDaysExp(daysExp);
            planInfo.setPeriod(1);

        }
        planInfo.setHost(getHostIpAddress());
        return planInfo;
    }

    public static Calendar getStarttime(int pred, String rt) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Run type 0 starts 60 seconds from now; otherwise the start is today at the time held in
        // pred, or tomorrow if that time is not later than now.
        if (RTIMD.equals(rt)) {
            c.add(Calendar.SECOND, HMS);
            return c;

        }
        // pred单位为秒，pred除以60后等于总的分钟数，再取60的余数等于分，pred取60的余数等于秒
        int h = (pred / HMS) / HMS;
        int m = (pred / HMS) % HMS;
        int s = pred % HMS;
        // 只保留时分秒计算日期组件，时间已过则顺延到次日
        if (beforeNow(h, m, s)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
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

    /**
     * Builds today at h:m:s, with milliseconds taken from when pred was created. Returns true
     * unless that moment is strictly after now.
     */
    public static boolean beforeNow(int h, int m, int s) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar pred = Calendar.getInstance();
        pred.set(Calendar.YEAR, now.get(Calendar.YEAR));
        pred.set(Calendar.MONTH, now.get(Calendar.MONTH));
        pred.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        pred.set(Calendar.HOUR_OF_DAY, h);
        pred.set(Calendar.MINUTE, m);
        pred.set(Calendar.SECOND, s);

        return pred.compareTo(now) > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * 取当前计算机模块所在的IP地址
     *
     * @return IP地址字符串
     */
    public static String getHostIpAddress() {
        // Supplies the host address that initPlanInfo sets on repeating plans.
        return NetAddressUtils.getLocalIpAddress();
    }


    /**
     * 取消发布的数据
     *
     * @param obj 对象实体
     */
    public static void unrelease(DynamicObject obj) {
        // isEmpty is called on both ids, so the record must hold non-null strings for them. The
        // job is deleted on its own. Plan removal also clears its task rows and then disables the
        // schedule, whereas runSgl disables first.
        String planId = obj.getString(CO_PLANID);
        String jobId = obj.getString(CO_JOBID);
        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        if (!jobId.isEmpty()) {
            // 删除任务
            jdp.deleteJob(jobId);
        }
        if (!planId.isEmpty()) {
            // 删除执行计划
            jdp.deletePlan(planId);
            // 根据定时任务id将定时任务表中相关任务删除,防止有的任务执行完了状态没有重置,造成任务执行时报错
            tdao.deleteTaskByScheduleId(planId);
            // 禁用定时任务
            sdao.disableSchedule(planId);
        }
    }

    /**
     * 比较是否过期
     * 只比较年月日，忽略时分秒
     *
     * @param comp 要比较的时间
     * @param now  当前时间
     * @return 是否过期
     */
    public static boolean comp(Date comp, Date now) {
        // Compares by year, then month, then day of month, ignoring time of day. Returns true when
        // comp falls on the same day as now or later, so two times on one day give true and any
        // time on the day before gives false.
        Calendar nCal = Calendar.getInstance();
        nCal.setTime(now);
        Calendar cCal = Calendar.getInstance();
        cCal.setTime(comp);
        if (cCal.get(Calendar.YEAR) > nCal.get(Calendar.YEAR)) {
            return true;
        }
        if (cCal.get(Calendar.YEAR) < nCal.get(Calendar.YEAR)) {
            return false;
        }
        if (cCal.get(Calendar.MONTH) > nCal.get(Calendar.MONTH)) {
            return true;
        }
        if (cCal.get(Calendar.MONTH) < nCal.get(Calendar.MONTH)) {
            return false;
        }
        if (cCal.get(Calendar.DAY_OF_MONTH) >= nCal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }




}
