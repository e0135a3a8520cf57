/*
 * Checks CalculateDataSetHandler.calculate, which takes a calculation plan id, that plan's entity
 * key, a change way and a quota flag, and writes the outlook into a target forecast bill. Each
 * test reads that bill back through rows. Data is reloaded before every test, so changed periods,
 * changed quota shares and written rows stay within one test. Change way "0" replaces the target's
 * rows: the first test's results no longer hold the loaded 100 of M1 or 1 of M2. Change way "1"
 * keeps those rows and adds to them.
 */
package kd.mmc.mds.common.plancalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.common.util.DateUtil;

/**
 * Outlook calculation on plancalc.json: daily source version PC-SRC-D into the weekly target (mds_data 15403,
 * which holds 100 of M1 on 03-02 and 1 of M2 on 02-02) or the monthly one (15404); quota PC-Q1 splits M1
 * 60/40 to sites A/B all year, PC-Q2 gives M2 to site B in March only.
 */
class CalculateDataSetHandlerTest {

    /**
     * Reloading puts back the target's two original rows and any plan or quota setting a test
     * updated, since calculate overwrites the target.
     */
    @BeforeEach
    void data() {
        DataFiles.load("src/test/resources/plancalc.json");
    }

    /** Other tests read every shipment bill. */
    @AfterAll
    static void dropShipments() {
        StandInDb.update("delete from t_im_saloutbillentry where fid in (15811, 15812)");
        StandInDb.update("delete from t_im_saloutbill where fid in (15811, 15812)");
    }

    /** The target's entries as "material org date qty". */
    private static List<String> rows(long fid) {
        List<String> out = new ArrayList<>();
        // Rows sort by material, then date, then org, so two equal lists mean equal content in a
        // fixed order.
        for (Map<String, Object> r : StandInDb.query("select fmaterialid, fprodorg, fdatenode, ffcqty from t_mds_fcdatadtlent"
                + " where fid = ? order by fmaterialid, fdatenode, fprodorg", fid)) {
            // The date keeps the first ten characters of the stored timestamp. The quantity is
            // stripped of trailing zeros and printed plain: 15.00 gives "15" and 7.50 gives "7.5",
            // and 10 gives "10" rather than the "1E+1" that stripTrailingZeros alone prints.
            out.add(r.get("fmaterialid") + " " + r.get("fprodorg") + " " + r.get("fdatenode").toString().substring(0, 10) + " "
                    + ((BigDecimal) r.get("ffcqty")).stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    void versionSourceIsSummedIntoTheWeeksAndMonthsOfTheTarget() {
        // Days are summed into the weeks of 2026-03-02 and 2026-03-09, on org 0 since quotas are
        // off. The monthly run below gives M1's 15 + 21 = 36 on 2026-03-01, and M2 keeps 7.5 in
        // March and 2.25 in April.
        CalculateDataSetHandler.calculate(15501L, "mds_rplancal", "0", false);
        assertEquals(List.of("15101 0 2026-03-02 15", "15101 0 2026-03-09 21", "15102 0 2026-03-02 7.5", "15102 0 2026-04-13 2.25"),
                rows(15403L));
        CalculateDataSetHandler.calculate(15502L, "mds_rplancal", "0", false);
        assertEquals(List.of("15101 0 2026-03-01 36", "15102 0 2026-03-01 7.5", "15102 0 2026-04-01 2.25"), rows(15404L));
    }

    @Test
    void combinationTakesEachSourceVersionAtItsProportion() {
        // Each shared value is half of the first test's: 15 → 7.5, 21 → 10.5, 7.5 → 3.75, 2.25 →
        // 1.125. The 12 on 2026-03-16, a week PC-SRC-D never fills, must come from the other
        // source version.
        CalculateDataSetHandler.calculate(15503L, "mds_rplancal", "0", false);
        assertEquals(List.of("15101 0 2026-03-02 7.5", "15101 0 2026-03-09 10.5", "15101 0 2026-03-16 12",
                "15102 0 2026-03-02 3.75", "15102 0 2026-04-13 1.125"), rows(15403L));
    }

    @Test
    void setoffSourceReadsTheOpenReportRowsOfItsSettingOnEitherBill() {
        CalculateDataSetHandler.calculate(15509L, "mds_rplancal", "0", false);
        assertEquals(List.of("15101 0 2026-03-02 10"), rows(15403L));
        // a forecast plan names its source in "forecast"; no set-off version: both versions' rows
        CalculateDataSetHandler.calculate(15533L, "mds_forecastcalplan", "0", false);
        assertEquals(List.of("15101 0 2026-03-01 10", "15102 0 2026-03-01 1.5"), rows(15404L));
    }

    @Test
    void deliverySourceMovesSpreadsOrRefusesByMode() {
        // The delivery dates fall in the current year, so the expected weeks come from
        // DateUtil.getTheWeekStart instead of fixed strings.
        CalculateDataSetHandler.calculate(15505L, "mds_rplancal", "0", false);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String w1 = f.format(DateUtil.getTheWeekStart(java.sql.Date.valueOf(year + "-03-03"), 2));
        String w2 = f.format(DateUtil.getTheWeekStart(java.sql.Date.valueOf(year + "-03-12"), 2));
        assertEquals(List.of("15101 0 " + w1 + " 10", "15101 0 " + w2 + " 3", "15102 0 " + w1 + " 5"), rows(15403L));

        // Spreading over three weeks rounds each share to the unit's precision and leaves the
        // remainder to the last week. M1's 13 gives 4, 4 and 13 − 8 = 5, and M2's 5 gives 1.67,
        // 1.67 and 5 − 3.34 = 1.66.
        CalculateDataSetHandler.calculate(15506L, "mds_rplancal", "0", false);
        assertEquals(List.of("15101 0 2026-03-02 4", "15101 0 2026-03-09 4", "15101 0 2026-03-16 5",
                "15102 0 2026-03-02 1.67", "15102 0 2026-03-09 1.67", "15102 0 2026-03-16 1.66"), rows(15403L));

        // Moved into the monthly target, the whole delivery lands on 2026-03-01: 13 of M1 and 5 of
        // M2.
        CalculateDataSetHandler.calculate(15507L, "mds_rplancal", "0", false);
        assertEquals(List.of("15101 0 2026-03-01 13", "15102 0 2026-03-01 5"), rows(15404L));

        KDBizException e = assertThrows(KDBizException.class, () -> CalculateDataSetHandler.calculate(15508L, "mds_rplancal", "0", false));
        assertEquals("历史事件未定义。", e.getMessage());
    }

    @Test
    void spreadingOverZeroPeriodsIsRefusedAndTheTargetKeepsItsRows() {
        // With zero periods the spread has nothing to divide by. The call must fail with this
        // message and leave the rows read beforehand untouched.
        StandInDb.update("update t_mds_rplancal set fperiods = 0 where fid = 15506");
        List<String> before = rows(15403L);
        KDBizException e = assertThrows(KDBizException.class, () -> CalculateDataSetHandler.calculate(15506L, "mds_rplancal", "0", false));
        assertEquals("预测期数有误，请检查期数设置。", e.getMessage());
        assertEquals(before, rows(15403L));
    }

    @Test
    void quotasSplitBySharesOnTheDaysTheyHoldAndTheDummySiteTakesTheRest() {
        // Sets quota 15701's shares to 50, turning PC-Q1's 60/40 into an even split.
        StandInDb.update("update t_mds_quotadataentry set fquotamod = 50 where fid = 15701");
        CalculateDataSetHandler.calculate(15501L, "mds_rplancal", "0", true);
        // PC-Q1 at 50/50: 15 and 21 give 8 and 11 to the first site, the rest to the last; M2 in April has no quota
        assertEquals(List.of("15101 15201 2026-03-02 8", "15101 15202 2026-03-02 7", "15101 15201 2026-03-09 11",
                "15101 15202 2026-03-09 10", "15102 15202 2026-03-02 7.5"), rows(15403L));
        // Plan 15504 splits the same way but places M2's April 2.25, which has no quota, on site
        // 15203 instead of dropping it.
        CalculateDataSetHandler.calculate(15504L, "mds_rplancal", "0", true);
        assertEquals(List.of("15101 15201 2026-03-02 8", "15101 15202 2026-03-02 7", "15101 15201 2026-03-09 11",
                "15101 15202 2026-03-09 10", "15102 15202 2026-03-02 7.5", "15102 15203 2026-04-13 2.25"), rows(15403L));
        // the delivery source brings its units' precision for the split
        CalculateDataSetHandler.calculate(15506L, "mds_rplancal", "0", true);
        // An even split of 4 gives 2 and 2. Splitting 5 gives 2.5, rounded to 3 for the first
        // site, with 2 left for the last. M2 in March goes whole to site 15202.
        assertEquals(List.of("15101 15201 2026-03-02 2", "15101 15202 2026-03-02 2", "15101 15201 2026-03-09 2",
                "15101 15202 2026-03-09 2", "15101 15201 2026-03-16 3", "15101 15202 2026-03-16 2",
                "15102 15202 2026-03-02 1.67", "15102 15202 2026-03-09 1.67", "15102 15202 2026-03-16 1.66"), rows(15403L));
    }

    @Test
    void changeWayOneAddsTheTargetsOwnRowsWithOrWithoutQuotas() {
        // The target's own rows are added: 100 + 15 = 115 of M1 on 2026-03-02, and M2's 1 on
        // 2026-02-02 stays.
        CalculateDataSetHandler.calculate(15501L, "mds_rplancal", "1", false);
        assertEquals(List.of("15101 0 2026-03-02 115", "15101 0 2026-03-09 21", "15102 0 2026-02-02 1",
                "15102 0 2026-03-02 7.5", "15102 0 2026-04-13 2.25"), rows(15403L));
        // Reload, because the previous calculation overwrote the target.
        DataFiles.load("src/test/resources/plancalc.json");
        // The target's own 100 stays on org 0 unsplit, while the calculated rows follow PC-Q1 at
        // 60/40: 15 gives 9 and 6, and 21 gives 12.6, rounded to 13, and 8.
        CalculateDataSetHandler.calculate(15504L, "mds_rplancal", "1", true);
        assertEquals(List.of("15101 0 2026-03-02 100", "15101 15201 2026-03-02 9", "15101 15202 2026-03-02 6",
                "15101 15201 2026-03-09 13", "15101 15202 2026-03-09 8", "15102 0 2026-02-02 1",
                "15102 15202 2026-03-02 7.5", "15102 15203 2026-04-13 2.25"), rows(15403L));
    }

    @Test
    void moreThan150DatesIsRefusedAndTheTargetKeepsItsRows() {
        // Builds 151 M1 rows on consecutive days from 2026-01-01 to replace the source's entries,
        // one date more than the 150 allowed.
        StringBuilder rows = new StringBuilder();
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.JANUARY, 1, 0, 0, 0);
        for (int i = 0; i < 151; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"materialid\": 15101, \"baseunit\": 15001, \"fcqty\": 1, \"datenode\": \"")
                    .append(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime())).append(" 00:00:00\"}");
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        DataFiles.loadJson("{\"mds_data\": [{\"id\": 15401, \"billno\": \"PC-SRC-D\", \"fcvrnnum\": 15301, \"detailentity\": [" + rows + "]}],"
                + "\"mds_vrds\": [{\"id\": 15303, \"number\": \"PC-TGT-W\", \"cytype\": \"0\"}]}");
        KDBizException e = assertThrows(KDBizException.class, () -> CalculateDataSetHandler.calculate(15501L, "mds_rplancal", "0", false));
        assertEquals("分录时间节点超过150列。", e.getMessage());
        assertEquals(List.of("15101 0 2026-03-02 100", "15102 0 2026-02-02 1"), rows(15403L));
    }
}
