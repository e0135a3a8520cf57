/*
 * Tests how a week roll is put on the scheduler. createJob stores a t_sch_job row for the base
 * task with task definition MDSTASK02 and the week roll id in its JSON params, and returns the row
 * id. createPlan stores a t_sch_schedule row that points at that job. Each test reads the rows
 * back through StandInDb to see how the plan settings turn into repeat mode, day expressions and
 * end time.
 */
package kd.mmc.mds.common.weekroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandInDb;

/** WeekrollExecUtil registers a job and its plan through the dispatch service: sch_job and sch_schedule rows. */
class WeekrollExecUtilTest {

    @Test
    void createJobThenCreatePlanStoreTheRowsAndReturnTheirIds() {
        String jobId = WeekrollExecUtil.createJob(7302L, new JSONObject());
        // A lose date of 2030-05-01 10:00:00 gives an end time of 2030-05-02 00:00:00, the start
        // of the following day. Repeattype 0 with day1 gives a ByWeeks plan with weekday
        // expression 2.
        JSONObject set = JSONObject.parseObject("{\"losedate\": \"2030-05-01 10:00:00\", \"predtime\": 3600,"
                + " \"repeat\": true, \"repeattype\": \"0\", \"day1\": true}");
        String planId = WeekrollExecUtil.createPlan(jobId, set);

        Map<String, Object> job = StandInDb.query("select ftaskclassname, ftaskdefineid, fparams from t_sch_job where fid = ?", jobId).get(0);
        assertEquals(WeekrollExecUtil.BASE_TASK, job.get("ftaskclassname"));
        assertEquals("MDSTASK02", job.get("ftaskdefineid"));
        assertEquals(7302L, JSONObject.parseObject((String) job.get("fparams")).getLongValue("weekrollid"));
        Map<String, Object> plan = StandInDb.query(
                "select fjobid, frepeatmode, fweekdaysexp, fendtime from t_sch_schedule where fid = ?", planId).get(0);
        assertEquals(jobId, plan.get("fjobid"));
        assertEquals("ByWeeks", plan.get("frepeatmode"));
        assertEquals("2", plan.get("fweekdaysexp"));
        assertEquals(Timestamp.valueOf("2030-05-02 00:00:00"), plan.get("fendtime"));
    }

    @Test
    void monthlyPlanWithoutEndRepeatsOnTheChosenDaysUntil2099() {
        // A lose date of -1 stores the far end 2099-12-31, and repeattype 1 with m1 and m15 gives
        // a ByMonths plan.
        String planId = WeekrollExecUtil.createPlan(WeekrollExecUtil.createJob(7303L, new JSONObject()), JSONObject.parseObject(
                "{\"losedate\": \"-1\", \"predtime\": 0, \"repeat\": true, \"repeattype\": \"1\", \"m1\": true, \"m15\": true}"));
        Map<String, Object> plan = StandInDb.query("select frepeatmode, fdaysexp, fendtime from t_sch_schedule where fid = ?", planId).get(0);
        assertEquals("ByMonths", plan.get("frepeatmode"));
        // The days are compared as sets, so their order in the comma-separated expression does not
        // matter.
        assertEquals(Set.of("1", "15"), Set.of(((String) plan.get("fdaysexp")).split(",")));
        assertEquals(Timestamp.valueOf("2099-12-31 00:00:00"), plan.get("fendtime"));
    }

    @Test
    void unreadableLoseDateKeepsTheProvisionalEnd() {
        String planId = WeekrollExecUtil.createPlan(WeekrollExecUtil.createJob(7304L, new JSONObject()), JSONObject.parseObject(
                "{\"losedate\": \"01.05.2030\", \"predtime\": 0, \"repeat\": false}"));
        // Only checks that an end time was stored; its value is not asserted.
        assertNotNull(StandInDb.query("select fendtime from t_sch_schedule where fid = ?", planId).get(0).get("fendtime"));
    }
}
