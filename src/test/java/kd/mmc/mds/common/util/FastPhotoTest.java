/*
 * Exercises snapshot creation for the plan data in fastphoto.json. FastPhotoUtils either snapshots
 * versions now or stores a job and schedule plan, and FastPhotoCalcTaskUtil.calcFastPhoto copies
 * the plan bills of a version into the _kz tables. Snapshot heads are rows of t_mds_fcdatats_kz
 * whose frule equals fid, numbered by today's yyyyMMdd followed by a counter from 001. The tests
 * share these tables, so they compare against counts and numbers read first.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.host.Activity;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask;

/** Snapshots of the plan data of fastphoto.json: versions 161601 and 161602 have plan bills of two types. */
class FastPhotoTest {

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/fastphoto.json");
    }

    /**
     * Returns 0 when the table is empty, so next() starts today's numbering at 001.
     */
    private static long maxRule() {
        Object max = StandInDb.query("select max(frule) m from t_mds_fcdatats_kz").get(0).get("m");
        return max == null ? 0L : ((Number) max).longValue();
    }

    /** The snapshot heads of a version, oldest first. */
    private static List<Long> snapshots(long version) {
        // Only rows whose frule equals their fid count as heads; numbers only grow, so ordering by
        // fid lists the oldest first.
        List<Long> out = new ArrayList<>();
        for (Map<String, Object> row : StandInDb.query("select fid from t_mds_fcdatats_kz where ffcvrnnum = ? and frule = fid"
                + " order by fid", version)) {
            out.add(((Number) row.get("fid")).longValue());
        }
        return out;
    }

    private static long count(String table, long fid) {
        return ((Number) StandInDb.query("select count(*) n from " + table + " where fid = ?", fid).get(0).get("n")).longValue();
    }

    /** The next snapshot number of today after the greatest one. */
    private static long next(long max) {
        // If the greatest number already carries today's prefix, the next one adds 1 (prefix then
        // 004 gives 005); otherwise numbering restarts at today's prefix followed by 001.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        return String.valueOf(max).startsWith(today) ? max + 1 : Long.parseLong(today + "001");
    }

    private static Set<Long> snap(String type, long version, String coverflag) {
        // Builds the type-to-versions map with a single version and returns the snapshot numbers
        // that calcFastPhoto reports.
        Map<String, Set<String>> fpMap = new HashMap<>();
        fpMap.put(type, Set.of(String.valueOf(version)));
        return FastPhotoCalcTaskUtil.calcFastPhoto(fpMap, coverflag);
    }

    @Test
    void snapshotNowCopiesBothVersionsWithTheirEntriesAndLogsThem() throws Exception {
        // Read before the run: the two new heads must take this number and the next one, in either
        // order.
        long first = next(maxRule());
        FastPhotoUtils.runImediatly(new LinkedHashSet<>(List.of("161601", "161602")));
        Activity.awaitQuiet();
        long a = snapshots(161601L).get(snapshots(161601L).size() - 1);
        long b = snapshots(161602L).get(snapshots(161602L).size() - 1);
        assertEquals(Set.of(first, first + 1), Set.of(a, b));
        assertEquals(2, count("t_mds_fcdatatsentry_kz", a));
        assertEquals(2, count("t_mds_dateentry_kz", a));
        assertEquals(1, count("t_mds_fcdatatsentry_kz", b));
        // The second entry of the first version's snapshot keeps the source material and the value
        // of its 150th quantity column.
        Map<String, Object> entry = StandInDb.query("select fmaterialid, fqty1, fqty150 from t_mds_fcdatatsentry_kz where fid = ?"
                + " and fseq = 2", a).get(0);
        assertEquals(161692L, ((Number) entry.get("fmaterialid")).longValue());
        assertEquals(7, ((Number) entry.get("fqty150")).intValue());
        Map<Long, Long> log = new HashMap<>();
        // The snapshot log links each source version to the head made from it.
        for (Map<String, Object> row : StandInDb.query("select fverid, fbkentryid from t_mds_fastphotologentry"
                + " where fbkentryid in (?, ?)", a, b)) {
            log.put(((Number) row.get("fverid")).longValue(), ((Number) row.get("fbkentryid")).longValue());
        }
        assertEquals(Map.of(161601L, a, 161602L, b), log);
    }

    @Test
    void snapshotsOfOneDayAreNumberedOnAndCoverReplacesTheNewest() {
        // Two snapshots without cover on one day take consecutive numbers, and next() of the first
        // predicts the second, so both carry today's prefix.
        long n1 = snap("1", 161602L, "0").iterator().next();
        long n2 = snap("1", 161602L, "0").iterator().next();
        assertEquals(n1 + 1, n2);
        assertEquals(next(n1), n2);
        int before = snapshots(161602L).size();
        // With cover flag 1 the newest head n2 and its entries are removed and the new head takes
        // n3, the next number; older heads such as n1 stay, so the head count is unchanged.
        long n3 = snap("1", 161602L, "1").iterator().next();
        List<Long> after = snapshots(161602L);
        assertEquals(before, after.size());
        assertEquals(n2 + 1, n3);
        assertTrue(after.contains(n1) && !after.contains(n2) && after.contains(n3), after.toString());
        assertEquals(0, count("t_mds_fcdatatsentry_kz", n2));
        assertEquals(1, count("t_mds_fcdatatsentry_kz", n3));
    }

    @Test
    void validVrdsNamesVersionsWithoutEntriesDateColumnsQtyColumnsOrPlanData() {
        // Only three of the five versions come back, named by number: per the test name, those
        // lacking entries, date columns, quantity columns or plan data.
        assertEquals(Set.of("V-FP-C", "V-FP-D", "V-FP-E"),
                FastPhotoCalcTaskUtil.validVrds(Set.of(161601L, 161602L, 161603L, 161604L, 161607L)));
    }

    @Test
    void scheduledSnapshotStoresAWeeklyOrMonthlyPlanWhoseJobSnapshots() {
        // Weekly repeat (repeattype 0) on weekdays 2 and 4; predtime counts seconds after
        // midnight, so 3600 gives a start of 01:00:00.
        Map<String, Object> set = new HashMap<>();
        set.put("reqtype", new LinkedHashSet<>(List.of("161601")));
        set.put("fastphototype", "0");
        set.put("coverflag", "0");
        set.put("runningtype", "1");
        set.put("predtime", 3600);
        set.put("repeat", true);
        set.put("repeattype", "0");
        set.put("daysofweek", List.of("2", "4"));
        String jobId = FastPhotoUtils.createJob(set);
        Map<String, Object> job = StandInDb.query("select ftaskclassname, ftaskdefineid, fparams from t_sch_job where fid = ?", jobId).get(0);
        // The job stores the snapshot task class and its task definition; its fparams are run as
        // stored at the end of the test.
        assertEquals(FastPhotoUtils.FASTPHOTOSET_TASK, job.get("ftaskclassname"));
        assertEquals("MDSTASK16B", job.get("ftaskdefineid"));

        Map<String, Object> weekly = plan(FastPhotoUtils.createPlan(jobId, set));
        assertEquals("ByWeeks", weekly.get("frepeatmode"));
        assertEquals("2,4", weekly.get("fweekdaysexp"));
        assertEquals(1, ((Number) weekly.get("fperiod")).intValue());
        Calendar end = Calendar.getInstance();
        end.setTime((Date) weekly.get("fendtime"));
        // Without a losedate the plan ends on a fixed far-future day.
        assertEquals(List.of(2099, Calendar.DECEMBER, 31), List.of(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE)));
        Calendar start = Calendar.getInstance();
        start.setTime((Date) weekly.get("fstarttime"));
        assertEquals(List.of(1, 0, 0), List.of(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND)));

        // Switching to monthly replaces the weekday list with days 1 and 15, although daysofweek
        // is still in the settings.
        set.put("repeattype", "1");
        set.put("daysofmon", List.of("1", "15"));
        set.put("losedate", java.sql.Timestamp.valueOf("2027-03-31 00:00:00"));
        Map<String, Object> monthly = plan(FastPhotoUtils.createPlan(jobId, set));
        assertEquals("ByMonths", monthly.get("frepeatmode"));
        assertEquals("1,15", monthly.get("fdaysexp"));
        assertNull(monthly.get("fweekdaysexp"));
        // A losedate at midnight ends the plan one day later.
        assertEquals(java.sql.Timestamp.valueOf("2027-04-01 00:00:00").getTime(), ((Date) monthly.get("fendtime")).getTime());

        set.put("repeat", false);
        assertEquals("NONE", plan(FastPhotoUtils.createPlan(jobId, set)).get("frepeatmode"));

        // the job as the plan runs it, with the params as stored
        int before = snapshots(161601L).size();
        // Running the task with the stored params adds one head to version 161601, so the stored
        // params are enough for the task to run.
        new FastPhotoSetTask().execute(RequestContext.get(), JSON.parseObject((String) job.get("fparams")));
        assertEquals(before + 1, snapshots(161601L).size());
    }

    static Map<String, Object> plan(String planId) {
        return StandInDb.query("select frepeatmode, fweekdaysexp, fdaysexp, fperiod, fstarttime, fendtime, fjobid"
                + " from t_sch_schedule where fid = ?", planId).get(0);
    }

    @Test
    void exactlyFiveHundredHeadsAreAllSnapshotted() {
        // Adds 500 heads without entries to version 161699; each must come back with its own
        // snapshot number.
        for (long fid = 1; fid <= 500; fid++) {
            StandInDb.update("insert into t_mds_fcdatats (fid, fbillno, ffcvrnnum) values (?, ?, ?)", 161900000L + fid,
                    "FP500-" + fid, 161699L);
        }
        assertEquals(500, snap("0", 161699L, "0").size());
    }
}
