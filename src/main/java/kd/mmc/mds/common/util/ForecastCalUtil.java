/*
 * Holds the helpers for scheduling and running forecast calculations: field-name constants, mutex
 * locks, date and time arithmetic, building scheduler job and plan objects, immediate dispatch,
 * and result notifications. initJobInfo builds a BIZ job whose params carry the calc plan id,
 * repeat flag, calc type and scheme id. initPlanInfo links a plan to that job id, derives its
 * start time with getStarttime/beforeNow and its end time with setLostdate, and stamps status
 * codes from the nested enums onto the task. runImediatly instead sends a REALTIME job straight to
 * JobClient. Both job paths resolve the task definition through getTaskId.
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
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ForecastCalUtil {

    public static final String CO_BILLNO = "billno";
    public static final String CO_NUMBER = "number";
    public static final String CO_NAME = "name";
    public static final String CO_SCHEMEID = "schemeid";
    public static final String CO_REPEAT = "repeat";
    public static final String SCH_TASKDEFINE = "sch_taskdefine";
    public static final String CO_TASK_DEFINE = "number";

    public static final String BTNSAVE = "bar_save";
    public static final String MDS_FORECASTCAL = "mds_forecastcal";
    public static final String CO_FCALPLAN = "fcalplan";
    public static final String MDS_FORECASTCALPLAN = "mds_forecastcalplan";

    public static final String CO_OUTLOOKPERIOD = "outlookperiod";
    public static final String CO_CHANGEMOD = "mod";
    public static final String CO_CHANGEWAY = "changeway";
    public static final String CO_SOURCETYPE = "sourcetype";
    public static final String CO_CALPLANID = "calplanid";
    public static final String CO_PREDVERSION = "predversion";
    public static final String FORECAST = "forecast";
    public static final String MDS_VRDS = "mds_vrds";
    public static final String MDS_CORL = "mds_corl";

    public static final String CO_LOSEDATE = "losedate";
    public static final String CO_CYTYPE = "cytype";
    public static final String CO_ENABLE = "enable";

    public static final String CO_CALSTATUS = "calstatus";
    public static final String CO_STATUS = "status";

    public static final String MDS_DATA = "mds_data";

    public static final String CO_ENABLESTATUS = "enablestatus";
    public static final String CO_FCVRNNUM = "fcvrnnum";
    public static final String CO_INVALDATE = "invaldate";
    public static final String CO_BILLSTATUS = "billstatus";
    public static final String CO_FCVRNNUM_NUMBER = "fcvrnnum.number";
    public static final String CO_SRCVRNNUM = "srcvrnnum";

    public static final String CO_DAYSOFMON = "daysofmon";
    public static final String CO_DAYSOFWEEK = "daysofweek";
    public static final String CO_REPEATTYPE = "repeattype";
    public static final String CO_RUNNINGTYPE = "runningtype";
    public static final String CO_PREDTIME = "predtime";
    public static final String CO_JOBID = "jobid";
    public static final String CO_PLANID = "planid";
    public static final String CO_EXE = "tasktype";

    /**
     * The repeat-type value "0" selects weekly repetition, as isWeek tests.
     */
    public static final String RWEEK = "0";
    /**
     * Used both as seconds per minute and minutes per hour when splitting a seconds-since-midnight
     * value.
     */
    public static final int HMS = 60;
    /**
     * A running-type value of "0" means run right away. getStarttime then starts a minute from
     * now, and initPlanInfo marks the task RUNNING rather than WAIT.
     */
    public static final String RTIMD = "0";

    public static final String LOCALIP = "127.0.0.1";

    /**
     * Both job builders put this class name on the job, and getTaskId looks up its task definition
     * by it.
     */
    public static final String TASK_CLASS_NAME = "kd.mmc.mds.formplugin.basedata.task.ForecastCalRunningTask";

    /**
     * Takes an exclusive mutex on one record for one operation and returns whether it was granted.
     * The StringBuilder carries the localized "locked" message. Pair each success with releaseLock
     * using the same three values.
     */
    public static boolean createLock(String ent, String oprKey, String id) {
        return MutexHelper.require(ent, id, oprKey, true,
            new StringBuilder(ResManager.loadKDString("数据被锁定。", "ForecastCalUtil_0", "mmc-mds-common")));
    }

    public static void releaseLock(String ent, String oprKey, String id) {
        MutexHelper.release(ent, oprKey, id);
    }

    /**
     * True for null or zero-length arrays.
     */
    public static boolean isEmpty(Object[] obj) {
        return obj == null || obj.length < 1;
    }

    /**
     * Reads the repeattype entry of a settings map, such as the one getSetParamsByScheme builds. A
     * missing entry gives null, which does not equal "0", so it counts as monthly.
     */
    public static boolean isWeek(Map<String, Object> csetting) {
        String week = (String)csetting.get(CO_REPEATTYPE);
        return StringUtils.equals(RWEEK, week) ? Boolean.TRUE : Boolean.FALSE;
    }

    public static boolean isWeek(String rweek) {
        return StringUtils.equals(RWEEK, rweek) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Compares calendar days only, ignoring time of day, by testing year, then month, then day of
     * month and returning at the first difference. For example, 23:00 and 01:00 on the same day
     * give 0, and any time on an earlier day gives -1.
     */
    public static int compare(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        if (ForecastCalUtil.bigger(c1, c2, Calendar.YEAR))
            return 1;
        if (ForecastCalUtil.lower(c1, c2, Calendar.YEAR))
            return -1;
        if (ForecastCalUtil.bigger(c1, c2, Calendar.MONTH))
            return 1;
        if (ForecastCalUtil.lower(c1, c2, Calendar.MONTH))
            return -1;
        if (ForecastCalUtil.bigger(c1, c2, Calendar.DAY_OF_MONTH))
            return 1;
        if (ForecastCalUtil.lower(c1, c2, Calendar.DAY_OF_MONTH))
            return -1;

        return 0;
    }

    private static boolean bigger(Calendar c1, Calendar c2, int c) {
        return c1.get(c) > c2.get(c);
    }

    private static boolean lower(Calendar c1, Calendar c2, int c) {
        return c1.get(c) < c2.get(c);
    }

    /**
     * Sets the plan end time. A null lose date means an open end on 31 December 2099, keeping the
     * current time of day. Otherwise the end is one day after the lose date, so runs on the lose
     * date itself still fall inside the plan; a lose date at month end rolls into the next month.
     */
    public static void setLostdate(PlanInfo planInfo, Date lostdate) {
        Calendar lc = Calendar.getInstance();
        if (lostdate == null) {
            lc.set(Calendar.YEAR, 2099);
            lc.set(Calendar.MONTH, Calendar.DECEMBER);
            lc.set(Calendar.DAY_OF_MONTH, 31);
        } else {
            lc.setTime(lostdate);
            lc.add(Calendar.DAY_OF_MONTH, 1);
        }
        planInfo.setEndTime(lc);
    }

    @SuppressWarnings("unchecked")
    public static String createExp(String key, Map<String, Object> m) {
        List<String> days = (List<String>)m.get(key);
        String[] array = days.toArray(new String[days.size()]);
        return String.join(",", array);
    }

    /**
     * Builds a concurrent BIZ job for a scheme record. Its id and number are "JOB-" plus the
     * record's uniquekey field, so one scheme maps to one job id. Run-as org, user and language
     * come from the current request context. The job is only built here, not dispatched.
     */
    public static JobInfo initJobInfo(DynamicObject task, int calsType, final String uniquekey) {
        String reqId = task.getString(uniquekey);
        Boolean repeat = task.getBoolean(CO_REPEAT);
        String jobNum = "JOB-" + reqId;
        JobInfo jobInfo = new JobInfo();
        Map<String, Object> params = new HashMap<String, Object>();

        // The scheme must reference a calc plan; a null fcalplan makes getPkValue throw.
        DynamicObject obj = task.getDynamicObject(CO_FCALPLAN);
        params.put(CO_CALPLANID, obj.getPkValue());

        // A null repeat flag is treated as non-repeating.
        if (repeat != null && repeat) {
            params.put(CO_REPEAT, Boolean.TRUE);
        } else {
            params.put(CO_REPEAT, Boolean.FALSE);
        }
        params.put(CO_EXE, calsType);
        params.put(CO_SCHEMEID, task.getPkValue());
        jobInfo.setId(jobNum);
        jobInfo.setNumber(jobNum);
        jobInfo.setName(String.format(ResManager.loadKDString("预测运算作业：%s", "ForecastCalUtil_1", "mmc-mds-common"), reqId));
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setRunConcurrently(true);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        // If no task definition is registered, the job keeps no task define id and relies on the
        // class name alone.
        String className = ForecastCalUtil.getTaskId();
        if (className != null) {
            jobInfo.setTaskDefineId(className);
        }
        jobInfo.setTaskClassname(TASK_CLASS_NAME);
        jobInfo.setAppId("mds");
        jobInfo.setParams(params);
        return jobInfo;
    }

    /**
     * Builds the scheduler plan for a scheme and also writes jobid, calstatus and status onto the
     * passed task object. It does not save that object. The plan number is "FORECAST-" plus the
     * scheme number.
     */
    public static PlanInfo initPlanInfo(String jobId, DynamicObject task) {
        PlanInfo planInfo = new PlanInfo();
        String reqId = task.getString(CO_NUMBER);
        String rt = task.getString(CO_RUNNINGTYPE);
        Date losd = task.getDate(CO_LOSEDATE);
        String planNum = "FORECAST-" + reqId;
        planInfo.setNumber(planNum);
        planInfo.setJobId(jobId);

        setLostdate(planInfo, losd);

        // predtime is seconds since midnight; see getStarttime.
        Integer pred = task.getInt(CO_PREDTIME);
        Calendar starttime = getStarttime(pred, rt);
        planInfo.setStartTime(starttime);
        planInfo.setName(String.format(ResManager.loadKDString("预测运算计划：%s", "ForecastCalUtil_2", "mmc-mds-common"), reqId));

        task.set(CO_JOBID, jobId);
        String repeattype = task.getString(CO_REPEATTYPE);
        // runningtype must not be null, or equals throws here. Immediate runs are marked RUNNING
        // and scheduled ones WAIT.
        if (rt.equals(ForecastCalUtil.RTIMD)) {
            task.set(CO_CALSTATUS, CalcStatus.RUNNING.getCode());
        } else {
            task.set(CO_CALSTATUS, CalcStatus.WAIT.getCode());
        }
        task.set(CO_STATUS, Billstatus.PLAN.getCode());

        // Non-repeating plans return early with repeat mode NONE. Repeating plans recur every
        // period of 1 week or 1 month, on the days named by daysofweek or daysofmon.
        if (!task.getBoolean(CO_REPEAT)) {
            planInfo.setRepeatMode(RepeatModeEnum.NONE);
            return planInfo;
        } else if (isWeek(repeattype)) {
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

    /**
     * Dispatches a one-off REALTIME job at once, keyed by the billno of dynamicObject, whose
     * primary key goes into params as the calc plan id. When a scheme id is given and the scheme
     * loads, it is saved as PLAN/RUNNING before dispatch. An unknown scheme id is silently
     * skipped, but the job is still sent.
     */
    public static void runImediatly(DynamicObject dynamicObject, IFormView fv, Object schemeid, int calctype) {
        if (dynamicObject == null)
            return;
        String billNo = dynamicObject.getString(CO_BILLNO);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(billNo);
        jobInfo.setName(ResManager.loadKDString("预测运算作业", "ForecastCalUtil_3", "mmc-mds-common"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunConcurrently(true);
        String className = ForecastCalUtil.getTaskId();
        if (className != null) {
            jobInfo.setTaskDefineId(className);
        }
        jobInfo.setTaskClassname(TASK_CLASS_NAME);
        jobInfo.setAppId("mds");
        if (schemeid != null) {
            DynamicObject schemebill =
                BusinessDataServiceHelper.loadSingle(schemeid, ForecastCalUtil.MDS_FORECASTCAL);
            if (schemebill != null) {

                schemebill.set(CO_STATUS, Billstatus.PLAN.getCode());
                schemebill.set(CO_CALSTATUS, CalcStatus.RUNNING.getCode());
                SaveServiceHelper.save(new DynamicObject[] {schemebill});
            }
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(CO_REPEAT, Boolean.FALSE);
        params.put(CO_CALPLANID, dynamicObject.getPkValue());
        params.put(CO_SCHEMEID, schemeid);
        params.put(CO_EXE, calctype);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
        // The form is optional. When present, its save button is disabled after dispatch and a
        // localized notice is shown.
        if (fv != null) {
            fv.setEnable(Boolean.FALSE, new String[] {BTNSAVE});
            fv.showMessage(
                ResManager.loadKDString("计算任务已分发成功，请前往列表界面查看。", "ForecastCalUtil_4", "mmc-mds-common"));
        }
    }

    /**
     * Loads the sch_taskdefine record whose classname is TASK_CLASS_NAME, reading only its number
     * field. Returns its primary key as a string, or null when none exists.
     */
    public static String getTaskId() {
        QFilter filter = new QFilter("classname", "=", ForecastCalUtil.TASK_CLASS_NAME);
        DynamicObject taskname =
            BusinessDataServiceHelper.loadSingle(SCH_TASKDEFINE, CO_TASK_DEFINE, new QFilter[] {filter});
        if (taskname == null) {
            return null;
        }
        return String.valueOf(taskname.getPkValue());
    }

    /**
     * Immediate running type: now plus 60 seconds. Otherwise pred is split into hour, minute and
     * second of day, and the run is today at that time or tomorrow if that time has already
     * passed. Seconds and milliseconds below the field set keep the value of "now".
     */
    public static Calendar getStarttime(int pred, String rt) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        if (StringUtils.equals(RTIMD, rt)) {

            c.add(Calendar.SECOND, HMS);
            return c;
        } else {

            // Example: pred 30600 gives h = 30600/60/60 = 8, m = (30600/60)%60 = 510%60 = 30, s =
            // 0, so 08:30:00.
            int h = pred / HMS / HMS;
            int m = (pred / HMS) % HMS;
            int s = pred % HMS;
            // Adding the day before setting the fields keeps month and year rollover to Calendar.
            if (ForecastCalUtil.beforeNow(h, m, s)) {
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
    }

    /**
     * Builds today's date at h:m:s and returns true when that moment is not later than now, so an
     * equal time counts as already passed.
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
     * Copies a scheme's scheduling fields into a flat map under the same field names, plus
     * "hidden" and the record id under "id". A null predtime becomes -1 so readers get a number.
     */
    public static Map<String, Object> getSetParamsByScheme(DynamicObject scheme, String hidden) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("hidden", hidden);
        params.put("id", scheme.getPkValue());
        params.put(CO_DAYSOFWEEK, scheme.get(CO_DAYSOFWEEK));
        params.put(CO_DAYSOFMON, scheme.get(CO_DAYSOFMON));
        params.put(CO_RUNNINGTYPE, scheme.get(CO_RUNNINGTYPE));
        params.put(CO_REPEATTYPE, scheme.get(CO_REPEATTYPE));
        params.put(CO_REPEAT, scheme.get(CO_REPEAT));
        params.put(CO_PREDTIME, scheme.get(CO_PREDTIME) == null ? -1 : scheme.get(CO_PREDTIME));
        params.put(CO_LOSEDATE, scheme.get(CO_LOSEDATE));
        params.put(CO_STATUS, scheme.get(CO_STATUS));
        return params;
    }

    /**
     * One bill: a success notice when ops is empty, otherwise tips taken from the first failure
     * map. Several bills: each map in ops counts as one failed bill, so 5 bills with 2 maps report
     * 3 stopped and 2 failed. Every entry of every map goes on its own "key：value" line in one
     * dialog.
     */
    public static void showStopTip(IFormView view, List<Map<String, String>> ops, DynamicObject[] bill) {
        if (bill.length == 1) {
            if (ops.isEmpty()) {
                view.showSuccessNotification(
                    ResManager.loadKDString("终止成功。", "ForecastCalUtil_5", "mmc-mds-common"));
            } else {
                // Only the first failure is shown, one notification per entry.
                for (Map.Entry<String, String> en : ops.get(0).entrySet()) {
                    StringBuilder title = new StringBuilder();
                    title.append(en.getKey()).append("：").append(en.getValue());
                    view.showTipNotification(title.toString());
                }
            }
        } else {
            String title = String.format(
                ResManager.loadKDString("共%1$s张单据，成功终止%2$s张，失败%3$s张。", "ForecastCalUtil_12", "mmc-mds-common"),
                bill.length, bill.length - ops.size(), ops.size());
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
     * Same pattern as showStopTip, but ops is one flat map and each entry counts as one failure.
     * size is supplied by the caller, so with size 4 and 1 entry the summary reads 4 total, 3
     * succeeded, 1 failed.
     */
    public static void showCalcErr(IFormView view, Map<String, String> ops, int size) {
        if (size == 1) {
            if (ops.isEmpty()) {
                view.showSuccessNotification(
                    ResManager.loadKDString("运算任务分发成功，请到列表界面查看。", "ForecastCalUtil_10", "mmc-mds-common"));
            } else {
                for (Map.Entry<String, String> en : ops.entrySet()) {
                    view.showTipNotification(en.getKey() + "：" + en.getValue() + "。");
                }
            }
        } else {
            String title =
                String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", "ForecastCalUtil_13", "mmc-mds-common"),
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
     * Single-letter codes written into calstatus by initPlanInfo and runImediatly. Only the code
     * is stored, so changing a letter changes what is persisted.
     */
    public enum CalcStatus {
        ERROR("D"), FINISH("C"), RUNNING("B"), STOP("E"), WAIT("A");
        private String code;

        CalcStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Codes written into the status field; PLAN is set whenever a job is planned or dispatched.
     */
    public enum Billstatus {
        CLOSE("C"), PLAN("B"), SAVE("A");
        private String code;

        Billstatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
