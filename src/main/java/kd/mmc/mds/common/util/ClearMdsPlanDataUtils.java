/*
 * Schedules a platform task, named by class, for a set of plan records. Both job builders load the
 * records' fcvrnnum references, collect their ids and a few names for the job title, and pass the
 * entity number, running type, repeat flag and a time setting as parameters. runClearImediatly
 * dispatches a realtime job at once through JobClient. createJob registers a business job through
 * the bos dispatch service and returns it, so createPlan can attach a schedule with start, end and
 * weekly or monthly repeat from the same settings map.
 */
package kd.mmc.mds.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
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

public class ClearMdsPlanDataUtils {

    /**
     * Nothing is dispatched when none of the ids load; csetting is read for repeat, predtime and
     * runningtype.
     */
    public static void runClearImediatly(Map<String, Object> csetting, List<Object> ids, String entityNumber) {
        List<QFilter> qfFilters = new ArrayList<>(1);
        qfFilters.add(new QFilter("id", QCP.in, ids));
        Map<Object, DynamicObject> planDatas = BusinessDataServiceHelper.loadFromCache(entityNumber, "id,fcvrnnum", qfFilters.toArray(new QFilter[0]));

        if(planDatas==null || planDatas.size()==0) {
            return;
        }

        List<Object> fcvrnnumIds = new ArrayList<>(planDatas.size());
        StringBuilder nameStr = new StringBuilder();

        for (DynamicObject planData : planDatas.values()) {
            DynamicObject fcvrnnum = planData.getDynamicObject("fcvrnnum");
            // Every record's fcvrnnum id is collected, even when its name is left out of the
            // title.
            fcvrnnumIds.add(fcvrnnum.getPkValue());
            String name = fcvrnnum.getLocaleString("name").getLocaleValue();

            // Splitting on [ counts the names so far plus one: [a][b] gives 3, so a third name is
            // still appended, while [a][b][c] gives 4 and the rest are skipped. The title holds at
            // most three names unless a name itself contains [.
            if(!StringUtils.isBlank(nameStr.toString()) && nameStr.toString().split("\\[").length>3 ) {
                continue;
            }
            nameStr.append('[').append(name).append(']');
        }

        Map<String, Object> params = new HashMap<>(3);
        // repeat starts as false here and is later replaced by the setting's value.
        params.put("repeat", Boolean.FALSE);

        JobInfo jobInfo = new JobInfo();

        SimpleDateFormat systemDataSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Job id and number are Clear followed by the current time to the second in yyyyMMddHHmmss
        // form.
        String now = systemDataSdf.format(new Date());
        Boolean isrept = (Boolean)csetting.get("repeat");
        Integer pred = (Integer)csetting.get("predtime");
        String rt = (String)csetting.get("runningtype");

        // Unlike createJob, this path passes the computed start Calendar as predtime rather than
        // the raw integer setting.
        Calendar starttime = CalcuColumns.getStarttime(pred,rt);
        jobInfo.setNumber("Clear" + now);
        jobInfo.setId("Clear" + now);
        jobInfo.setName(String.format(ResManager.loadKDString("需求计划处理清空设置%1$s%2$s。", "ClearMdsPlanDataUtils_2", "mmc-mds-common"), now, nameStr.toString()));
        // 定时任务类型
        jobInfo.setJobType(JobType.REALTIME);
        //设置 orgId、userId、lang 等信息到 jobInfo
        // 获取当前组织
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        // 获取当前用户
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // 获取语言
        jobInfo.setRunByLang(Lang.get());
        // 是否允许并发
        boolean connc = true;
        jobInfo.setRunConcurrently(connc);
        //设置任务类、应用信息，应用编号必须正确
        jobInfo.setTaskClassname("kd.mmc.mds.formplugin.basedata.task.ClearMdsPlanDataTask");
        jobInfo.setAppId("mds");

        // The task definition id is set only when a sch_taskdefine with this number exists.
        String className = getTaskId("ClearMdsPlanDataTask");
        if (className != null) {
            jobInfo.setTaskDefineId(className);
        }

        //定义参数
        params.put("fcvrnnum", fcvrnnumIds);
        params.put("number",entityNumber);
        params.put("runningtype",rt);
        params.put("repeat",isrept);
        params.put("predtime",starttime);

        // 任务设置参数
        jobInfo.setParams(params);
        // 任务下发
        JobClient.dispatch(jobInfo);

    }

    /**
     * Uses the same record loading and title as runClearImediatly, but creates a business job
     * through the bos dispatch service and returns it. When no record loads, a blank JobInfo is
     * returned without being registered.
     */
    public static JobInfo createJob(Map<String, Object> csetting, List<Object> ids, String entityNumber) {
        List<QFilter> qfFilters = new ArrayList<>(1);
        qfFilters.add(new QFilter("id", QCP.in, ids));
        JobInfo jobInfo = new JobInfo();
        Map<Object, DynamicObject> planDatas = BusinessDataServiceHelper.loadFromCache(entityNumber, "id,fcvrnnum", qfFilters.toArray(new QFilter[0]));

        if(planDatas==null || planDatas.size()==0) {
            return jobInfo;
        }

        List<Object> fcvrnnumIds = new ArrayList<>(planDatas.size());
        StringBuilder nameStr = new StringBuilder();

        for (DynamicObject planData : planDatas.values()) {
            DynamicObject fcvrnnum = planData.getDynamicObject("fcvrnnum");
            fcvrnnumIds.add(fcvrnnum.getPkValue());
            String name = fcvrnnum.getLocaleString("name").getLocaleValue();

            if(!StringUtils.isBlank(nameStr.toString()) && nameStr.toString().split("\\[").length>3 ) {
                continue;
            }
            nameStr.append('[').append(name).append(']');
        }


        //设置任务类、应用信息，应用编号必须正确
        jobInfo.setTaskClassname("kd.mmc.mds.formplugin.basedata.task.ClearMdsPlanDataTask");
        jobInfo.setAppId("mds");

        String className = getTaskId("ClearMdsPlanDataTask");
        if (className != null) {
            jobInfo.setTaskDefineId(className);
        }
        jobInfo.setJobType(JobType.BIZ);
        Map<String, Object> params = new HashMap<>(5);
        SimpleDateFormat systemDataSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = systemDataSdf.format(new Date());
        jobInfo.setNumber("Clear" + now);
        jobInfo.setId("Clear" + now);
        jobInfo.setName(String.format(ResManager.loadKDString("需求计划处理清空设置%1$s%2$s。", "ClearMdsPlanDataUtils_2", "mmc-mds-common"), now, nameStr.toString()));

        Boolean isrept = (Boolean)csetting.get("repeat");
        Integer pred = (Integer)csetting.get("predtime");
        String rt = (String)csetting.get("runningtype");

        //定义参数
        params.put("fcvrnnum", fcvrnnumIds);
        params.put("number",entityNumber);
        params.put("runningtype",rt);
        params.put("repeat",isrept);
        // predtime here is the raw integer from the settings.
        params.put("predtime",pred);

        // 任务设置参数
        jobInfo.setParams(params);

        //设置 orgId、userId、lang 等信息到 jobInfo
        // 获取当前组织
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        // 获取当前用户
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // 获取语言
        jobInfo.setRunByLang(Lang.get());
        // 是否允许并发运行
        jobInfo.setRunConcurrently(true);
        // The job is registered by invoking createJob of JobDispatcher through the bos
        // DispatchService.
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
        // 将jobInfo任务下发
        service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(),
                "createJob", new Object[]{jobInfo});
        return jobInfo;
    }



    /**
     * Returns the primary key, as a string, of the sch_taskdefine whose number equals the given
     * name, or null when none exists.
     */
    public static String getTaskId(String className) {
        // 排班任务定义id(sch_taskdefine) 根据给出的ClassName实时从系统动态查询出来
        DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number",
                new QFilter[]{new QFilter("number", QCP.equals, className)});

        if (taskname == null) {
            return null;
        } else {
            return String.valueOf(taskname.getPkValue());
        }
    }

    // 失效日期为空时结束时间取 2099-12-31，否则取失效日期的下一天
    public static void setLostdate(PlanInfo planInfo, Date lostdate) {
        Calendar lc = Calendar.getInstance();
        if(lostdate==null) {
            // The time of day stays at the current time.
            lc.set(Calendar.YEAR, 2099);
            lc.set(Calendar.MONTH,Calendar.DECEMBER);
            lc.set(Calendar.DAY_OF_MONTH, 31);
        } else {
            // The lost date is moved one day on, so a month's last day rolls to the next month's
            // first.
            lc.setTime(lostdate);
            lc.add(Calendar.DAY_OF_MONTH, 1);
        }
        planInfo.setEndTime(lc);
    }

    /**
     * Builds a schedule for a job that already exists and returns the dispatcher's result as a
     * string. The plan number is Clear plus the job number, so a job from createJob gives
     * ClearClear followed by its timestamp.
     */
    public static String createPlan(Map<String, Object> csetting,JobInfo jobInfo) {
        PlanInfo planInfo = new PlanInfo();
        // 重复设置
        String rt = (String)csetting.get("runningtype");
        Object losd = csetting.get("losedate");
        planInfo.setJobId(jobInfo.getId());
        setLostdate(planInfo,(Date) losd);
        Integer pred = (Integer)csetting.get("predtime");
        // The start time comes from predtime and runningtype, the same way as in
        // runClearImediatly.
        Calendar starttime = CalcuColumns.getStarttime(pred,rt);
        planInfo.setStartTime(starttime);
        planInfo.setNumber("Clear" + jobInfo.getNumber());
        planInfo.setName(jobInfo.getName());

        String repeattype = (String)csetting.get("repeattype");
        Boolean isrept = (Boolean)csetting.get("repeat");
        // A false repeat means a one-off run; otherwise repeattype chooses weekly or monthly
        // repeat, each with period 1.
        if (!isrept){
            planInfo.setRepeatMode(RepeatModeEnum.NONE);
        }else if (CalcuColumns.isWeek(repeattype)){
            planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
            Object daysExp = csetting.get("daysofweek");
            // daysofweek must be a list of strings, joined with commas into the weekday
            // expression; daysofmon feeds the monthly days expression the same way.
            String join = String.join(",", (List<String>) daysExp);
            planInfo.setWeekdaysExp(join);
            planInfo.setPeriod(1);
        }else{
            planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
            Object monthExp = csetting.get("daysofmon");
            String joinm = String.join(",", (List<String>) monthExp);
            planInfo.setDaysExp(joinm);
            planInfo.setPeriod(1);
        }

        // 将planInfo方案注册
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
        // The plan is registered by invoking createPlan of JobDispatcher through the bos
        // DispatchService.
        Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(),
                "createPlan", new Object[]{planInfo});
        return String.valueOf(obj);
    }

}
