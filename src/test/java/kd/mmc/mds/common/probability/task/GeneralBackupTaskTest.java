/*
 * Drives GeneralBackupTask end to end and checks the general log, the per-step tables and the
 * suggestion bill it leaves. Tasks start through Jobs.start and are waited on with Jobs.await.
 * Helpers read the newest log of a set, the suggestion entries as pipe-joined strings, and row
 * counts per entity by logid. Sets 14001 and 14002 are run more than once, so lastLog takes the
 * highest log id rather than expecting one log per set. The stop test holds the history-use step
 * with a distributed lock while it marks the log D.
 */
package kd.mmc.mds.common.probability.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataFiles;
import kd.mmc.mds.Jobs;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * The general backup of src/test/resources/generalbackup.json: the full chain, the special scheme,
 * the busy refusal and a stop between steps.
 */
class GeneralBackupTaskTest {

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/generalbackup.json");
        // Other data files of the suite bring their own default parameter row.
        DB.execute(DBRoute.of("scm"), "update t_mds_materialparam set fenable = '0' where fmaterialgroup = 0 and fid <> 14631");
    }

    /**
     * Starts the task without waiting, for set setId and org 100. Most tests wrap the call in
     * Jobs.await; the stop test needs the task still running.
     */
    private static TaskInfo start(long setId) {
        return Jobs.start(GeneralBackupTask.class, Map.of("setid", setId, "curorg.id", 100L));
    }

    /**
     * Loads every log of the set and keeps the one with the largest id. Returns null when the set
     * has none.
     */
    private static DynamicObject lastLog(long setId) {
        DynamicObject[] logs = BusinessDataServiceHelper.load("mds_generallog",
                "id,number,calstatus,latest,errmsg_tag,plancount,actypecount,customercount,checktypecount,stocknocount,"
                        + "hisusecalclog,planstarttime,targetsumtime,sugendtime,sumtime",
                new QFilter[]{new QFilter("generalset", "=", setId)});
        DynamicObject last = null;
        for (DynamicObject log : logs) {
            if (last == null || log.getLong("id") > last.getLong("id")) {
                last = log;
            }
        }
        return last;
    }

    /**
     * Each entry reads material|target|forecast|level|method|suggest|reason|mode, in entry
     * sequence. intValue drops any fraction. An empty reason after trim leaves two pipes together,
     * as in "48||G".
     */
    private static List<String> entries(long logId) {
        return QueryServiceHelper.query("mds_generalsuggest",
                "entryentity.material.number as material,entryentity.targetstock as targetstock,entryentity.forecastqty as forecastqty,"
                        + "entryentity.calstocklevel as level,entryentity.calmethod as method,entryentity.suggestqty as suggestqty,"
                        + "entryentity.lastadjreason as reason,entryentity.stockupmode as mode",
                new QFilter[]{new QFilter("logid", "=", logId)}, "entryentity.seq").stream()
                .map(o -> o.getString("material") + "|" + o.getBigDecimal("targetstock").intValue() + "|"
                        + o.getBigDecimal("forecastqty").intValue() + "|" + o.getBigDecimal("level").intValue() + "|"
                        + o.getString("method") + "|" + o.getBigDecimal("suggestqty").intValue() + "|"
                        + o.getString("reason").trim() + "|" + o.getString("mode"))
                .collect(Collectors.toList());
    }

    private static int count(String entity, long logId) {
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("logid", "=", logId)}).size();
    }

    @Test
    void fullRunFillsEveryStepAndTheSuggestion() throws Exception {
        TaskInfo info = Jobs.await(start(14001L));
        assertEquals("计算完成。", info.getProgressDesc());
        DynamicObject log = lastLog(14001L);
        long logId = log.getLong("id");
        assertEquals("C", log.getString("calstatus"));
        assertTrue(log.getBoolean("latest"));
        // The counts are plans, aircraft types, customers, check types and stock numbers, in that
        // order.
        assertEquals(List.of(4, 2, 2, 2, 2), List.of(log.getInt("plancount"), log.getInt("actypecount"),
                log.getInt("customercount"), log.getInt("checktypecount"), log.getInt("stocknocount")));
        assertNotNull(log.getDate("planstarttime"));
        assertNotNull(log.getDate("sugendtime"));
        // The general log links the history-use log it ran. That log must itself have finished
        // with status C.
        long hisUseLogId = log.getLong("hisusecalclog.id");
        assertEquals("C", BusinessDataServiceHelper.loadSingle(hisUseLogId, "mds_hisusecalclog").getString("calstatus"));
        // Plan rows, target rows per customer/check (the B737 check has no history), per material,
        // per equipment, and both forecasts.
        assertEquals(List.of(4, 4, 2, 4, 2, 4), List.of(count("mds_generalplan", logId), count("mds_targetmaterial", logId),
                count("mds_targetmaterial_time", logId), count("mds_targetmaterial_eq", logId),
                count("mds_forecastbytime", logId), count("mds_forecastbyeq", logId)));
        DynamicObject bill = QueryServiceHelper.queryOne("mds_generalsuggest", "billno,billstatus",
                new QFilter[]{new QFilter("logid", "=", logId)});
        // The suggestion bill takes its number from the general log.
        assertEquals(log.getString("number"), bill.getString("billno"));
        // M-SEAL: the target 30 beats the forecast 18 and is raised to the group's low level 35; the
        // newest flagged reason. M-FILTER (default parameters): its target 48 against 17.
        assertEquals(List.of("M-SEAL|30|18|30|1|35|fleet growth|G", "M-FILTER|48|17|48|1|48||G"), entries(logId));
        // Four suggestion entries carry a positive ATA chapter id.
        assertEquals(4, QueryServiceHelper.query("mds_generalsuggest", "entryentity.atachapterno.fbasedataid",
                new QFilter[]{new QFilter("logid", "=", logId), new QFilter("entryentity.atachapterno.fbasedataid", ">", 0L)}).size());

        // A second run reuses the latest history-use log and takes the latest flag over.
        assertEquals("计算完成。", Jobs.await(start(14001L)).getProgressDesc());
        DynamicObject second = lastLog(14001L);
        assertEquals(hisUseLogId, second.getLong("hisusecalclog.id"));
        // The first run's log gives up the latest flag to the second.
        assertFalse(BusinessDataServiceHelper.loadSingle(logId, "mds_generallog").getBoolean("latest"));
    }

    @Test
    void specialSchemeSkipsThePlanAndEquipmentSteps() throws Exception {
        assertEquals("计算完成。", Jobs.await(start(14002L)).getProgressDesc());
        DynamicObject log = lastLog(14002L);
        long logId = log.getLong("id");
        assertEquals("C", log.getString("calstatus"));
        // This scheme records zero plans and writes no plan, equipment or equipment-forecast rows.
        assertEquals(0, log.getInt("plancount"));
        assertEquals(List.of(0, 5, 0, 0), List.of(count("mds_generalplan", logId), count("mds_targetmaterial", logId),
                count("mds_targetmaterial_eq", logId), count("mds_forecastbyeq", logId)));
        // Without the plan and equipment steps, the forecast is 0 and method 3 is used, so each
        // suggestion equals its target, e.g. M-SEAL 36.
        assertEquals(List.of("M-SEAL|36|0|36|3|36|fleet growth|G", "M-FILTER|48|0|48|3|48||G"), entries(logId));
    }

    @Test
    void aSecondRunWhileOneIsRunningIsRefused() throws Exception {
        // Set 14003 is refused as busy, and its own new log is closed with status E and the busy
        // text as the error.
        TaskInfo info = Jobs.await(start(14003L));
        assertEquals("方案正在运算，请等待运算结束。", info.getCustomData().get("busy"));
        DynamicObject log = lastLog(14003L);
        assertEquals("E", log.getString("calstatus"));
        assertEquals("方案正在运算，请等待运算结束。", log.getString("errmsg_tag"));
    }

    @Test
    void aPlanFetchSetOfAnotherEntityFailsTheRun() throws Exception {
        // A plan fetch set on another entity fails the run before any plan rows are written. The
        // log holds the field-mapping error.
        TaskInfo info = Jobs.await(start(14004L));
        assertNotNull(info.getCustomData().get("failed"));
        DynamicObject log = lastLog(14004L);
        assertEquals("E", log.getString("calstatus"));
        assertEquals("不支持的实体字段映射。", log.getString("errmsg_tag"));
        assertEquals(0, count("mds_generalplan", log.getLong("id")));
    }

    @Test
    void aStoppedLogEndsTheRunBeforeItsNextStep() throws Exception {
        // The set recalculates its history use, whose task waits for this lock inside step 1.
        DLock lock = DLock.create("HisUseTask_14101", "test");
        lock.lock();
        TaskInfo info;
        DynamicObject log;
        try {
            // Id of the newest log before the start, so the loop can tell the new log from older
            // ones.
            long before = lastLog(14002L) == null ? 0L : lastLog(14002L).getLong("id");
            info = start(14002L);
            log = lastLog(14002L);
            // Polls every 10 ms, at most 3000 times (about 30 s), until a log newer than before
            // exists in status B.
            for (int i = 0; i < 3000 && (log == null || log.getLong("id") == before || !"B".equals(log.getString("calstatus"))); i++) {
                Thread.sleep(10);
                log = lastLog(14002L);
            }
            // Marking the log D while the task waits at the lock is the stop signal it must see
            // before its next step.
            ProbabilityUtil.updateGeneralLogCalStatus(List.of(log.getPkValue()), "D");
        } finally {
            // Released in finally so the started task is not left waiting on the lock if anything
            // above throws.
            lock.unlock();
        }
        Jobs.await(info);
        long logId = log.getLong("id");
        // The log keeps status D, and no target-material or suggestion rows are written for it.
        assertEquals("D", BusinessDataServiceHelper.loadSingle(logId, "mds_generallog").getString("calstatus"));
        assertEquals(0, count("mds_targetmaterial", logId));
        assertEquals(0, count("mds_generalsuggest", logId));
    }
}
