/*
 * Runs the set-off over setoff.json and checks t_mds_fnreport rows, the log status in
 * t_mds_setofflog and the running marks of the settings. Form runs start with
 * FNSetoffExecUtil.exec2, which returns the log id while a pool thread works; the test polls the
 * status until it leaves B. The distributed run calls FNSetoffTask directly for log 11301, with
 * config rows from setoff-distributed.json. Other tests run FNSetoffByMatid.setOffByOneSet2 on one
 * setting after setting log 11301 to the status they need. Tests that change shared rows (the log
 * status, order 11151) set them back or reset them before use.
 */
package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.common.util.MDSJobCache;

/**
 * Set-off on setoff.json: tool 11111 runs setting 11141 (sales orders against the forecast, by
 * material) and 11142 (a delivery notice against the forecast, no dimension).
 */
class FNSetoffRunTest {

    /**
     * Fixed column order; BillFieldChangeTest.lines returns each row as a sorted pipe-joined line,
     * so the expected lists are sorted as text.
     */
    private static final String REPORT = "select fsetid, fmaterialid, fbillno, ffordate, fqty, fsetoffqty, fforecastqty,"
            + " fremainqty, fsalremainqty, fexecqty, ftoolid, fsetoffverid, fmanufactureid from t_mds_fnreport"
            + " where fsetid in (11141, 11142)";

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/setoff.json");
    }

    private static List<String> report() {
        return BillFieldChangeTest.lines(REPORT);
    }

    private static String stat(long logId) {
        // The tests read B as still running, A as finished, C as stopped and D as failed.
        return String.valueOf(StandInDb.query("select fexecstat from t_mds_setofflog where fid = ?", logId).get(0).get("fexecstat"));
    }

    /** Starts a run from the log form and waits for its pool thread to end. */
    private static long runFromForm(long toolId) throws InterruptedException {
        // exec2 returns at once with the log id; the loop polls at most 300 times at 100 ms, about
        // 30 seconds, then returns anyway and the status assertion fails.
        long logId = FNSetoffExecUtil.exec2(List.of(toolId), 0L, null);
        for (int i = 0; i < 300 && "B".equals(stat(logId)); i++) {
            Thread.sleep(100);
        }
        return logId;
    }

    @Test
    void inProcessAndDistributedRunsWriteTheSameReport() throws Exception {
        long logId = runFromForm(11111L);
        assertEquals("A", stat(logId));
        // A finished run leaves the progress at 100.
        assertEquals(100, ((Number) StandInDb.query("select fcalculatepro from t_mds_setofflog where fid = ?", logId)
                .get(0).get("fcalculatepro")).intValue());
        // Kept to compare with the distributed run. For M1 (11101) the forecast of 40 on 10 March
        // first covers SO1's 30, leaving 10 for SO2; SO2's 10 offset and 10 still open show as two
        // rows, the open one with version 0.
        List<String> local = report();
        // SO1+SO2 against 40 of M1: SO2 gets 10 of its 20 and keeps 10 open; M1 of 30 April lies outside
        // the 3-day window. 11142 has no dimension, and DN1 is not offset: its track number's strategy
        // says offset type A.
        assertEquals(List.of(
                "11141|11101|SOF-SO1|2031-03-10 00:00:00.0|30|30|40|10|0|0|11111|11201|11121|",
                "11141|11101|SOF-SO2|2031-03-10 00:00:00.0|25|0|0|10|10|0|11111|0|11121|",
                "11141|11101|SOF-SO2|2031-03-10 00:00:00.0|25|10|40|0|10|0|11111|11201|11121|",
                "11141|11101||2031-04-30 00:00:00.0|6|0|6|6|0|6|11111|11201|11121|",
                "11141|11102|SOF-SO1|2031-03-10 00:00:00.0|20|20|50|30|0|30|11111|11201|11121|",
                "11141|11102||2031-03-10 00:00:00.0|50|0|50|30|0|30|11111|11201|11121|",
                "11141|11102||2031-03-20 00:00:00.0|8|0|8|8|0|8|11111|11201|11121|",
                "11142|11101||2031-03-10 00:00:00.0|40|0|40|40|0|40|11111|11201|11121|",
                "11142|11101||2031-04-30 00:00:00.0|6|0|6|6|0|6|11111|11201|11121|",
                "11142|11102|SOF-DN1|2031-03-20 00:00:00.0|5|0|0|5|5|0|11111|0|11121|",
                "11142|11102||2031-03-10 00:00:00.0|50|0|50|50|0|50|11111|11201|11121|",
                "11142|11102||2031-03-20 00:00:00.0|8|0|8|8|0|8|11111|11201|11121|"), local);
        // The backup table gets one row per report row: 12, as listed above.
        assertEquals(12, ((Number) StandInDb.query("select count(*) c from t_mds_fnreportbk where fsetofflogid = ?", logId)
                .get(0).get("c")).intValue());

        // Adds the sysconfig keys setofflocalmodel and setoffsize; the finally block deletes them
        // so later tests run in-process again.
        DataFiles.load("src/test/resources/setoff-distributed.json");
        try {
            new FNSetoffTask().execute(RequestContext.get(), Map.of("setofflogid", 11301L));
        } finally {
            StandInDb.update("delete from t_mds_sysconfigentry where fkey in ('setofflocalmodel', 'setoffsize')");
        }
        assertEquals("A", stat(11301L));
        // The distributed run must leave exactly the in-process rows, with nothing added or lost.
        assertEquals(local, report());
        // the job cache the batch events counted in is released once they are done
        assertNull(new MDSJobCache("setoff11301").get("finishL"));
    }

    @Test
    void stopMarksTheLogAndClearsTheSettingsSoTheNextCheckEndsTheRun() {
        // Makes log 11301 look running and gives both settings the plan and job ids of a run in
        // progress.
        StandInDb.update("update t_mds_setofflog set fexecstat = 'B' where fid = 11301");
        StandInDb.update("update t_mds_setoffsetting set fplanid = '11301', fjobid = '20310310000000' where fid in (11141, 11142)");
        // Stopping sets the log to C and blanks fplanid and fjobid on every setting it marked.
        SetOffCommonUtil.stoptask(11301L);
        assertEquals("C", stat(11301L));
        for (Map<String, Object> r : StandInDb.query("select fplanid, fjobid from t_mds_setoffsetting where fid in (11141, 11142)")) {
            assertEquals("", String.valueOf(r.get("fplanid")).trim());
            assertEquals("", String.valueOf(r.get("fjobid")).trim());
        }
        // Clears 11141's report rows so anything the next pass wrote would show.
        StandInDb.update("delete from t_mds_fnreport where fsetid = 11141");
        DynamicObject log = BusinessDataServiceHelper.loadSingle(11301L, "mds_setofflog");
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(11111L, "mds_setofftool");
        // On a stopped log the pass returns false and writes no report rows.
        assertFalse(new FNSetoffByMatid().setOffByOneSet2(11141L, log, tool, 1, 0L));
        assertEquals(0, StandInDb.query("select fid from t_mds_fnreport where fsetid = 11141").size());
        // the stopped pass leaves no running mark, or a later run of 11301 would skip the setting
        assertEquals("", String.valueOf(StandInDb.query("select fplanid from t_mds_setoffsetting where fid = 11141")
                .get(0).get("fplanid")).trim());

        // The lock is exclusive per id and entity name: a second getlock fails until closelock.
        // The final closelock releases it for later tests.
        assertTrue(SetOffCommonUtil.getlock(11301L, "mds_setofflog"));
        assertFalse(SetOffCommonUtil.getlock(11301L, "mds_setofflog"));
        SetOffCommonUtil.closelock(11301L, "mds_setofflog");
        assertTrue(SetOffCommonUtil.getlock(11301L, "mds_setofflog"));
        SetOffCommonUtil.closelock(11301L, "mds_setofflog");
    }

    @Test
    void anUnauditedSettingFailsTheRun() throws Exception {
        // Tool 11112 has an unaudited setting: the log ends in D with one failed entry whose
        // detail message matches the like pattern.
        long logId = runFromForm(11112L);
        assertEquals("D", stat(logId));
        assertEquals(1, StandInDb.query("select fentryid from t_mds_setofflogentry where fid = ? and fentryresult = '失败'"
                + " and fentrydetailmsg like '%未审核或已禁用%'", logId).size());
    }

    @Test
    void orderTypeCTakesOnlySupplyUpToTheDemandDate() {
        // Status A keeps the stop check from ending the pass; order type C is restored to A in
        // finally because other tests read order 11151.
        StandInDb.update("update t_mds_setofflog set fexecstat = 'A' where fid = 11301");
        StandInDb.update("update t_mds_setofforder set fordertype = 'C' where fid = 11151");
        try {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(11301L, "mds_setofflog");
            DynamicObject tool = BusinessDataServiceHelper.loadSingle(11111L, "mds_setofftool");
            assertTrue(new FNSetoffByMatid().setOffByOneSet2(11141L, log, tool, 1, 0L));
        } finally {
            StandInDb.update("update t_mds_setofforder set fordertype = 'A' where fid = 11151");
        }
        // SO1 wants M2 on 9 March: the forecast of 10 March is later, so all 20 stay open and the forecast stays whole
        assertEquals(List.of("11141|11102|SOF-SO1|2031-03-09 00:00:00.0|20|0|0|20|20|0|11111|0|11121|",
                "11141|11102||2031-03-10 00:00:00.0|50|0|50|50|0|50|11111|11201|11121|",
                "11141|11102||2031-03-20 00:00:00.0|8|0|8|8|0|8|11111|11201|11121|"),
                report().stream().filter(r -> r.startsWith("11141|11102|")).toList());
    }

    @Test
    void eachDemandEntryTakesOnlyTheMaterialsOfItsOwnStrategies() {
        // Adds entry 11149 with strategy 11122 to the loaded setting in memory only; no save is
        // made, so other tests don't see it.
        DynamicObject set = BusinessDataServiceHelper.loadSingle(11141L, "mds_setoffsetting");
        DynamicObject mto = set.getDynamicObjectCollection("entryentitys").addNew();
        mto.set("id", 11149L);
        mto.getDynamicObjectCollection("manustrategy").addNew()
                .set("fbasedataid", BusinessDataServiceHelper.loadSingle(11122L, "bd_manustrategy"));
        // Maps each demand entry id to the materials of its own strategies.
        Map<Long, Set<Long>> mats = SetOffCommonUtil.getPolicymatidlst(set, 0L);
        // the first entry's MTS gives both materials; it does not leak into the MTO entry, which has none
        assertEquals(Set.of(11101L, 11102L), mats.get(set.getDynamicObjectCollection("entryentitys").get(0).getLong("id")));
        assertEquals(Set.of(), mats.get(11149L));
    }

    @Test
    void theLastBatchAlsoLoadsThePlanMaterialsSupply() {
        // Resets the log to A so the pass runs even if the stop test left it at C.
        StandInDb.update("update t_mds_setofflog set fexecstat = 'A' where fid = 11301");
        DynamicObject log = BusinessDataServiceHelper.loadSingle(11301L, "mds_setofflog");
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(11111L, "mds_setofftool");
        assertTrue(new FNSetoffByMatid().setOffByOneSet2(11144L, log, tool, 1, 0L));
        // M3 (offset type C) takes 7 of the 12 forecast on its plan material P4, an unaudited material outside the batches
        assertEquals(List.of("SOP-SO1|11104|7|7|5|", "|11104|12|0|5|"), BillFieldChangeTest.lines(
                "select fbillno, fmaterialid, fqty, fsetoffqty, fremainqty from t_mds_fnreport where fsetid = 11144"));
    }
}
