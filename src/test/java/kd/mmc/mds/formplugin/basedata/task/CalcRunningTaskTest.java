/*
 * Drives the demand-plan and forecast calculations the way their schedules and run-now actions
 * start them. It then reads the stored bills, statuses and step logs back through StandInDb. Runs
 * started through runImediatly work in the background, so tests wait with Activity.awaitQuiet
 * before asserting. The scheduled path is covered by calling BaseCalcRunningTask.execute directly
 * with the job's parameters. Other tests build job and plan info without saving it, close lost
 * plans, and show stop failures on a recording form view.
 */
package kd.mmc.mds.formplugin.basedata.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Activity;
import kd.bos.host.HostFormView;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.common.impl.ExecuteForecastCalLogRecorder;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.ForecastCalUtil;
import kd.mmc.mds.common.util.PlanExecCommonUtil;

/**
 * The demand-plan and forecast calculations as their schedules start them, on plancalc.json: plan 15501 (weekly
 * target 15403) with planning scheme 15521; forecast plan 15531 (combination) with scheme 15541, and 15532 with
 * scheme 15542, whose delivery source lacks its history event.
 */
class CalcRunningTaskTest {

    @BeforeEach
    void data() {
        DataFiles.load("src/test/resources/plancalc.json");
    }

    /** Other tests read every shipment bill. */
    @AfterAll
    static void dropShipments() {
        // Deletes the entry rows first, then their header rows, for the two shipment bills loaded
        // from plancalc.json.
        StandInDb.update("delete from t_im_saloutbillentry where fid in (15811, 15812)");
        StandInDb.update("delete from t_im_saloutbill where fid in (15811, 15812)");
    }

    private static List<String> query(String sql, Object... params) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : StandInDb.query(sql, params)) {
            // Joins each row's column values with spaces and trims the result, so a row whose only
            // value is an empty string reads as "" and a null reads as "null".
            out.add(String.join(" ", r.values().stream().map(String::valueOf).toArray(String[]::new)).trim());
        }
        return out;
    }

    @Test
    void demandPlanRunNowCalculatesAndLogsItsStepOnTheScheme() throws Exception {
        // Runs task type 1 on plan 15501 with scheme 15521 and no view. awaitQuiet waits for the
        // background run before the rows are read.
        CalcuColumns.runImediatlyNoView(BusinessDataServiceHelper.loadSingle(15501L, "mds_rplancal"), 1, 15521L);
        Activity.awaitQuiet();
        // The calculation wrote 4 detail rows into 15403, the weekly target bill of plan 15501.
        assertEquals(4, query("select fid from t_mds_fcdatadtlent where fid = 15403").size());
        assertEquals(List.of("C"), query("select fcalstatus from t_mds_rplancal where fid = 15501"));
        assertEquals(List.of("B C"), query("select fstatus, fenable from t_mds_planexec where fid = 15521"));
        assertEquals(List.of("1 展望计算 成功"), query("select fentrystepseq, fentrystepname, fentryresult from t_mds_planexeclog where fid = 15521"));
    }

    @Test
    void demandPlanScheduleStoresItsJobAndPlanWhoseTaskThenRuns() {
        HostFormView view = HostFormView.create();
        // Schedules plan 15502. Its job and plan rows are stored, and their ids are set on the
        // bill, whose statuses become A and B.
        CalcuColumns.exec("rn", BusinessDataServiceHelper.loadSingle(15502L, "mds_rplancal"), view, 1);
        assertEquals(List.of("JOB-PC-RP-M A B"), query("select fjobid, fcalstatus, fbillstatus from t_mds_rplancal where fid = 15502"));
        assertEquals(List.of("kd.mmc.mds.formplugin.basedata.task.BaseCalcRunningTask MDSCALC01"),
                query("select ftaskclassname, ftaskdefineid from t_sch_job where fid = 'JOB-PC-RP-M'"));
        assertEquals(List.of("PLAN-PC-RP-M"), query("select s.fnumber from t_sch_schedule s join t_mds_rplancal p on p.fplanid = s.fid where p.fid = 15502"));

        // These are the job's parameters as the scheduler hands them to the task: the bill id and
        // task type 1.
        Map<String, Object> params = new HashMap<>();
        params.put("billno", 15502L);
        params.put("tasktype", 1);
        new BaseCalcRunningTask().execute(RequestContext.get(), params);
        // The task ran the calculation and filled 3 detail rows in target bill 15404.
        assertEquals(3, query("select fid from t_mds_fcdatadtlent where fid = 15404").size());
        assertEquals(List.of("C"), query("select fcalstatus from t_mds_rplancal where fid = 15502"));
    }

    @Test
    void forecastRunNowFinishesOrFailsWithItsErrorOnTheSchemeAndItsLog() throws Exception {
        HostFormView view = HostFormView.create();
        ForecastCalUtil.runImediatly(BusinessDataServiceHelper.loadSingle(15531L, "mds_forecastcalplan"), view, 15541L, 1);
        // The delivery source of 15532 lacks its history event, so this run fails.
        ForecastCalUtil.runImediatly(BusinessDataServiceHelper.loadSingle(15532L, "mds_forecastcalplan"), view, 15542L, 1);
        Activity.awaitQuiet();
        // changeway 1: the combination is added to the target's own rows
        assertEquals(6, query("select fid from t_mds_fcdatadtlent where fid = 15403").size());
        // 15541 finishes with calculation status C and 15542 fails with D. Both schemes end with
        // status B.
        assertEquals(List.of("B C", "B D"), query("select fstatus, fcalstatus from t_mds_forecastcal where fid in (15541, 15542) order by fid"));
        assertEquals(List.of("15541 成功", "15542 错误 历史事件未定义。"),
                query("select fid, fentryresult, fentrydetailmsg from t_mds_forecastcallog order by fid"));
        // the failed step took the error off the plan; mended (15531's combination source), its next run logs no old error
        assertEquals(List.of(""), query("select frunninglog from t_mds_forecastcalplan where fid = 15532"));
        // Switching 15532 to the combination source of 15531, forecast 15601, and saving it
        // removes the cause of the failure.
        DynamicObject bad = BusinessDataServiceHelper.loadSingle(15532L, "mds_forecastcalplan");
        bad.set("sourcetype", "mds_corl");
        bad.set("forecast", 15601L);
        SaveServiceHelper.save(new DynamicObject[] {bad});
        ForecastCalUtil.runImediatly(bad, view, 15542L, 1);
        Activity.awaitQuiet();
        // Only one row remains for 15542, the success; the earlier error row is no longer in its
        // log.
        assertEquals(List.of("15542 成功"), query("select fid, fentryresult, fentrydetailmsg from t_mds_forecastcallog where fid = 15542"));
    }

    @Test
    void aSavedStepStaysTheCurrentOneOfTheSchemesLog() {
        IMDSExecuteLogRecorder recorder = new ExecuteForecastCalLogRecorder(ORM.create(),
                BusinessDataServiceHelper.loadSingle(15541L, "mds_forecastcal"));
        recorder.initMDSRunLog();
        // Step 2 is created with the success flag. updateStepLog then sets the detail message of
        // that same current step.
        recorder.createStepLog(2, "预测运算", System.currentTimeMillis(), BusinessDataServiceHelper.loadSingle(15531L, "mds_forecastcalplan"), true);
        recorder.updateStepLog("entrydetailmsg", "checked");
        assertEquals("2 成功", recorder.getLogIdx() + " " + recorder.getLogEntryStatus());
        assertEquals(List.of("2 成功 checked"), query("select fentrystepseq, fentryresult, fentrydetailmsg from t_mds_forecastcallog where fid = 15541"));
    }

    @Test
    void aFailedTaskWithoutSchemeMarksItsPlanAndRethrows() {
        Map<String, Object> params = new HashMap<>();
        params.put("billno", 15508L);
        // Plan 15508 has no tasktype and no scheme. The failure is stored on the plan as status D
        // with its message, and the exception is thrown again.
        assertThrows(KDBizException.class, () -> new BaseCalcRunningTask().execute(RequestContext.get(), params));
        assertEquals(List.of("D 历史事件未定义。"), query("select fcalstatus, frunninglog_tag from t_mds_rplancal where fid = 15508"));
    }

    @Test
    void timedPlansWaitAndMarkTheirSchemePlanned() {
        DynamicObject fc = BusinessDataServiceHelper.loadSingle(15541L, "mds_forecastcal");
        // The job's params name calculation plan 15531 and scheme 15541.
        JobInfo job = ForecastCalUtil.initJobInfo(fc, 1, "number");
        assertEquals("JOB-PC-FCS " + 15531L + " " + 15541L, job.getId() + " " + job.getParams().get("calplanid") + " " + job.getParams().get("schemeid"));
        PlanInfo plan = ForecastCalUtil.initPlanInfo(job.getId(), fc);
        assertEquals("FORECAST-PC-FCS 1,15", plan.getNumber() + " " + plan.getDaysExp());
        // Building the job and plan marks the in-memory scheme with calculation status A and
        // status B.
        assertEquals("A B", fc.getString("calstatus") + " " + fc.getString("status"));

        DynamicObject exec = BusinessDataServiceHelper.loadSingle(15521L, "mds_planexec");
        job = PlanExecCommonUtil.initJobInfo(exec, 1, "number");
        // The plan-exec job points at demand plan 15501 through billno.
        assertEquals(15501L, job.getParams().get("billno"));
        plan = PlanExecCommonUtil.initPlanInfo(job.getId(), exec);
        // This plan carries a weekdays expression, 2,4, where the forecast plan carried a days
        // expression.
        assertEquals("PLAN-PC-EXEC 2,4", plan.getNumber() + " " + plan.getWeekdaysExp());
        assertEquals("A B", exec.getString("enable") + " " + exec.getString("status"));
    }

    @Test
    void lostPlansAreClosedUnlessStopped() {
        // One call updates both lost plans, but 15511 keeps bill status B while 15510 gets C.
        CalcuColumns.updateLost("mds_rplancal");
        assertEquals(List.of("C C", "E B"), query("select fcalstatus, fbillstatus from t_mds_rplancal where fid in (15510, 15511) order by fid"));
    }

    @Test
    void aStopFailureShowsEachEntryOnce() {
        HostFormView view = HostFormView.create();
        Map<String, String> failure = new java.util.LinkedHashMap<>();
        failure.put("PC-FCS", "运行中");
        failure.put("PC-FCS-BAD", "已终止");
        // Passes one failure map with two entries and a one-element array holding null. Each entry
        // becomes its own tip, number and status joined by a full-width colon, in map order.
        ForecastCalUtil.showStopTip(view, List.of(failure), new DynamicObject[1]);
        assertEquals(List.of("showTipNotification: PC-FCS：运行中", "showTipNotification: PC-FCS-BAD：已终止"), view.calls());
    }
}
