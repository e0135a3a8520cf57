/*
 * Exercises ClearMdsPlanDataUtils on the bills loaded from fastphoto.json. An immediate clear
 * turns the given bill ids into their versions and removes every bill of those versions. A
 * scheduled clear stores a job whose params hold the versions, plus a schedule plan. The helpers
 * read the head, entry and task tables directly, so each assert checks stored rows rather than
 * returned values.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Activity;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;

/** Clearing the plan data of fastphoto.json: version 161605 has the bills 161615 and 161617, version 161606 the bill 161616. */
class ClearMdsPlanDataTest {

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/fastphoto.json");
    }

    /**
     * Head rows and entry rows are combined with union all and sorted, so a bill with one entry
     * appears twice; the untouched result is 161615, 161615, 161616, 161616, 161617, 161617.
     */
    private static List<Long> bills() {
        List<Long> out = new ArrayList<>();
        for (Map<String, Object> row : StandInDb.query("select fid from t_mds_fcdatats where fid in (161615, 161616, 161617)"
                + " union all select fid from t_mds_fcdatatsentry where fid in (161615, 161616, 161617) order by fid")) {
            out.add(((Number) row.get("fid")).longValue());
        }
        return out;
    }

    /**
     * Counts task records of the clear task class, which tells whether a clear run was recorded.
     */
    private static long tasks() {
        return ((Number) StandInDb.query("select count(*) n from t_sch_task where ftaskclassname like '%ClearMdsPlanDataTask'")
                .get(0).get("n")).longValue();
    }

    @Test
    void clearNowDeletesTheBillsOfTheChosenVersionsOnly() throws Exception {
        Map<String, Object> set = new HashMap<>();
        set.put("repeat", false);
        set.put("runningtype", "0");
        set.put("predtime", 0);
        long before = tasks();
        // 161699 matches no bill, so nothing is deleted and no task is recorded.
        ClearMdsPlanDataUtils.runClearImediatly(set, List.of(161699L), "mds_dpsplandata");
        Activity.awaitQuiet();
        assertEquals(before, tasks());
        assertEquals(List.of(161615L, 161615L, 161616L, 161616L, 161617L, 161617L), bills());

        // Bill 161615 belongs to version 161605, so it goes together with bill 161617 of that
        // version, while bill 161616 of version 161606 stays; one task record is added.
        ClearMdsPlanDataUtils.runClearImediatly(set, List.of(161615L), "mds_dpsplandata");
        Activity.awaitQuiet();
        assertEquals(before + 1, tasks());
        assertEquals(List.of(161616L, 161616L), bills());
    }

    @Test
    void aScheduledClearStoresTheJobWithItsDefinitionAndAMonthlyPlan() {
        Map<String, Object> set = new HashMap<>();
        set.put("repeat", true);
        set.put("runningtype", "1");
        set.put("predtime", 7200);
        set.put("repeattype", "1");
        set.put("daysofmon", List.of("1", "15"));
        JobInfo job = ClearMdsPlanDataUtils.createJob(set, List.of(161616L), "mds_dpsplandata");
        Map<String, Object> row = StandInDb.query("select ftaskdefineid, fparams from t_sch_job where fid = ?", job.getId()).get(0);
        assertEquals("MDSTASK16C", row.get("ftaskdefineid"));
        // The bill id 161616 is stored as its version 161606 under fcvrnnum.
        assertEquals(List.of(161606L), com.alibaba.fastjson.JSON.parseObject((String) row.get("fparams")).getJSONArray("fcvrnnum")
                .toJavaList(Long.class));
        Map<String, Object> plan = FastPhotoTest.plan(ClearMdsPlanDataUtils.createPlan(set, job));
        assertEquals(job.getId(), plan.get("fjobid"));
        assertEquals("ByMonths", plan.get("frepeatmode"));
        assertEquals("1,15", plan.get("fdaysexp"));
    }
}
