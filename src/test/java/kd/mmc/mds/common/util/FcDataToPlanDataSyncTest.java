/*
 * Exercises PlanDataToFcDataTranUtil on plansync.json in both directions: forecast data summed
 * into plan bills per week or per month column, plan quantities written back to forecast details,
 * and a task update of existing plan data. Each test runs a sync for a version and a log id. It
 * then reads that version's plan entry and date entry rows, or the forecast details, and the
 * result written to the sync log.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;

/** Forecast data → plan data sync on plansync.json: V-J1-W is weekly (plan 9421 exists), V-J1-M monthly (no plan yet). */
class FcDataToPlanDataSyncTest {

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/plansync.json");
    }

    /** The plan rows of a version as "seq material qty1 qty2 qty3", and its date columns as "seq fieldkey date". */
    private static List<String> planOf(String version) {
        List<String> out = new ArrayList<>();
        // Plan bills are found through the version number in t_mds_vrds, so rows of other versions
        // never enter the lists.
        String plan = "(select p.fid from t_mds_fcdatats p join t_mds_vrds v on v.fid = p.ffcvrnnum where v.fnumber = ?)";
        for (Map<String, Object> r : StandInDb.query("select fseq, fmaterialid, fqty1, fqty2, fqty3 from t_mds_fcdatatsentry"
                + " where fid in " + plan + " order by fseq", version)) {
            out.add(r.get("fseq") + " " + r.get("fmaterialid") + " " + qty(r.get("fqty1")) + " " + qty(r.get("fqty2")) + " " + qty(r.get("fqty3")));
        }
        for (Map<String, Object> r : StandInDb.query("select fseq, ffieldkey, ftargetdate from t_mds_dateentry"
                + " where fid in " + plan + " order by fseq", version)) {
            out.add(r.get("fseq") + " " + r.get("ffieldkey") + " " + r.get("ftargetdate").toString().substring(0, 10));
        }
        return out;
    }

    private static String qty(Object v) {
        // Drops the scale so 15.000 prints as 15; toPlainString makes 10.00 print as 10 instead of
        // the 1E+1 that stripTrailingZeros alone gives.
        return ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    private static Object syncResult(long logid) {
        return StandInDb.query("select fsyncresult from t_mds_syncplanlog where fid = ?", logid).get(0).get("fsyncresult");
    }

    @Test
    void weeklyVersionSumsEachWeekIntoItsColumnAndReplacesTheOldRows() {
        PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask("V-J1-W", 9431L);
        // Material 9491 sums to 15, 7 and 0 over the three weekly columns and 9492 to 0, 2 and 4;
        // the three column dates are seven days apart, and no earlier rows remain.
        assertEquals(List.of("1 9491 15 7 0", "2 9492 0 2 4",
                "1 qty1 2025-03-03", "2 qty2 2025-03-10", "3 qty3 2025-03-17"), planOf("V-J1-W"));
        assertEquals("A", syncResult(9431L));
    }

    @Test
    void monthlyVersionCreatesThePlanAndUsesMonthEnds() {
        PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask("V-J1-M", 9432L);
        // The monthly plan is created, and its two columns are dated on month ends.
        assertEquals(List.of("1 9491 3 3 0", "1 qty1 2025-03-31", "2 qty2 2025-04-30"), planOf("V-J1-M"));
        assertEquals("A", syncResult(9432L));
    }

    @Test
    void planToForecastSyncOfAVersionWithoutGroupWritesThePlanQuantities() {
        PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask("V-J1-P", 9433L);
        List<String> rows = new ArrayList<>();
        // Forecast bill 9413 gets one detail row: material 9491 with quantity 6.
        for (Map<String, Object> r : StandInDb.query("select fmaterialid, fdatenode, ffcqty from t_mds_fcdatadtlent where fid = 9413")) {
            rows.add(r.get("fmaterialid") + " " + r.get("fdatenode").toString().substring(0, 10) + " " + qty(r.get("ffcqty")));
        }
        assertEquals(List.of("9491 2025-03-03 6"), rows);
        assertEquals("A", syncResult(9433L));
    }

    @Test
    void taskUpdateOfAMonthlyVersionPutsDailyQuantitiesIntoTheirMonthColumns() {
        PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask("V-J1-M", 9432L);
        // Updating the freshly synced plan leaves the same rows, so the update fills the same
        // month columns as the sync.
        PlanDataToFcDataTranUtil.updatePlanDataByTask("V-J1-M", new String[] {"fmaterialid", "fdatenode"});
        assertEquals(List.of("1 9491 3 3 0", "1 qty1 2025-03-31", "2 qty2 2025-04-30"), planOf("V-J1-M"));
    }
}
