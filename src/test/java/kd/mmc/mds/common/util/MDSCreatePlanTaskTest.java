/*
 * Checks MDSCreatePlanTask, which takes a job class, job and plan numbers and names, JSON settings
 * and job params, and writes a job and its schedule plan once CreatePlan is called. getJobid and
 * getPlanid then give the stored ids.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandInDb;

class MDSCreatePlanTaskTest {

    private static MDSCreatePlanTask create(String n, String set) {
        // Each task here runs the snapshot task class, with fastphototype 1 as its job params.
        MDSCreatePlanTask task = new MDSCreatePlanTask(FastPhotoUtils.FASTPHOTOSET_TASK, "JOB-" + n, "job " + n, "PLAN-" + n,
                "plan " + n, JSONObject.parseObject(set), Map.of("fastphototype", "1"));
        task.CreatePlan();
        return task;
    }

    @Test
    void createsTheJobAndAPlanEndingTheDayAfterTheLoseDate() {
        MDSCreatePlanTask task = create("G1", "{\"losedate\":\"2027-03-31 18:30:00\",\"predtime\":3600,\"repeat\":true,"
                + "\"repeattype\":\"0\",\"day1\":true,\"day5\":true,\"day7\":true}");
        Map<String, Object> job = StandInDb.query("select fnumber, ftaskclassname, ftaskdefineid from t_sch_job where fid = ?",
                task.getJobid()).get(0);
        assertEquals("JOB-G1", job.get("fnumber"));
        assertEquals("MDSTASK16B", job.get("ftaskdefineid"));
        Map<String, Object> plan = FastPhotoTest.plan(task.getPlanid());
        assertEquals(task.getJobid(), plan.get("fjobid"));
        assertEquals("ByWeeks", plan.get("frepeatmode"));
        // Flags day1, day5 and day7 become weekday codes 1, 2 and 6; the codes are compared as a
        // set, so the stored order does not matter.
        assertEquals(Set.of("1", "2", "6"), Set.of(((String) plan.get("fweekdaysexp")).split(",")));
        // A lose date at 18:30 ends the plan at midnight of the following day.
        assertEquals(Timestamp.valueOf("2027-04-01 00:00:00").getTime(), ((Date) plan.get("fendtime")).getTime());
    }

    @Test
    void noLoseDateEndsIn2099AndAnUnreadableOneKeepsTheProvisionalEnd() {
        Map<String, Object> plan = FastPhotoTest.plan(create("G2", "{\"losedate\":\"-1\",\"predtime\":0,\"repeat\":true,"
                + "\"repeattype\":\"1\",\"m1\":true,\"m31\":true}").getPlanid());
        assertEquals("ByMonths", plan.get("frepeatmode"));
        assertEquals(Set.of("1", "31"), Set.of(((String) plan.get("fdaysexp")).split(",")));
        // losedate -1 means no lose date, so the plan takes the fixed default end; flags m1 and
        // m31 become days 1 and 31.
        assertEquals(Timestamp.valueOf("2099-12-31 00:00:00").getTime(), ((Date) plan.get("fendtime")).getTime());
        // A lose date in a format that cannot be parsed still leaves the plan with an end time.
        assertNotNull(FastPhotoTest.plan(create("G3", "{\"losedate\":\"31.03.2027\",\"predtime\":0,\"repeat\":false}")
                .getPlanid()).get("fendtime"));
    }
}
