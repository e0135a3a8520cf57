/*
 * Checks the daily production schedule arrangement against dpsarrange.json. Every date-sensitive
 * fixture is rewritten relative to today's calendar from DpsArrangeUtil.getCalcDate, so the
 * expected figures hold on any run day. data() runs once and fills the static calc that the
 * assertions also use. Most tests call run() to execute DpsArrangeTask and read the written rows
 * through row() and num(); the last three drive the date utility or a single handler directly. All
 * tests share one loaded database, so the test that changes shared bill dates restores them in a
 * finally block.
 */
package kd.mmc.mds.common.dpsarrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeBaseDataHandler;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeDeliveryDataHandler;
import kd.mmc.mds.common.dpsarrange.pojo.CalcDatePOJO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;
import kd.mmc.mds.common.dpsarrange.util.DpsArrangeUtil;

/**
 * DpsArrangeTask on dpsarrange.json: 17201 a plain item, 17202 a PBOM with the MBOM 17203; set 17401
 * excludes (deliveries, work orders), 17403 includes them and excludes stock orgs, 17402 has a draft DPS bill.
 * The plan rows are dated around the run day.
 */
class DpsArrangeTaskTest {

    /**
     * Milliseconds per day, added to the week start to place dates whole weeks ahead; for example,
     * week + 7 * DAY is the next week's first day.
     */
    private static final long DAY = 86400000L;
    /**
     * Calendar for the real current date, set once in data(); expected values are derived from it
     * so they move with the run day.
     */
    private static CalcDatePOJO calc;

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/dpsarrange.json");
        calc = DpsArrangeUtil.getCalcDate(new Date());
        long week = calc.getCurWeekStart().getTime();
        // Steps the month end back 86399000 ms (23 h 59 min 59 s), so that when the end is held as
        // the last second of its day the date node lands on the first instant of that day.
        Date monthEnd = new Date(calc.getCurMonthEnd().getTime() - 86399000L);
        // Pairs of plan entry id and new date node: 17321 and 17323 land in the current month, and
        // 17322 and 17326 at the next month's start. 17324 and 17328 land in the current week,
        // 17325 in the next week, and 17327 at day 78, inside the twelfth weekly bucket (days 77
        // to 83).
        Object[][] dates = {{17321, monthEnd}, {17322, calc.getNextMonthStart()}, {17323, monthEnd},
            {17324, new Date(week)}, {17325, new Date(week + 7 * DAY)}, {17326, calc.getNextMonthStart()},
            {17327, new Date(week + 78 * DAY)}, {17328, new Date(week)}};
        for (Object[] d : dates) {
            StandInDb.update("update t_mds_fcdatadtlent set fdatenode = ? where fentryid = ?", d[1], d[0]);
        }
        // The audit date for every outbound bill is the later of week start and month start, so
        // the shipments fall in the current week whenever that week reaches into the month period.
        Date shipped = calc.getCurWeekStart().before(calc.getCurMonthStart()) ? calc.getCurMonthStart() : calc.getCurWeekStart();
        for (String bill : new String[] {"saloutbill", "otheroutbill", "materialreqoutbill", "transoutbill", "transdirbill"}) {
            // The table name is built from the bill key, e.g. t_im_saloutbill; the update has no
            // where clause, so every row of each table gets the date.
            StandInDb.update("update t_im_" + bill + " set fauditdate = ?", shipped);
        }
    }

    /**
     * With a null set id no dpsArrangeSetID parameter is passed; the first test shows that this
     * run covers set 17401.
     */
    private static void run(Long setId) {
        Map<String, Object> params = new HashMap<>();
        if (setId != null) {
            params.put("dpsArrangeSetID", setId);
        }
        new DpsArrangeTask().execute(RequestContext.get(), params);
    }

    private static Map<String, Object> row(long set, long item) {
        // Returns the first matching row of the schedule table; an empty result throws
        // IndexOutOfBoundsException and fails the test.
        return StandInDb.query("select * from t_mds_dpstable where fdpsarrangeset = ? and fmitem = ?", set, item).get(0);
    }

    private static int num(Map<String, Object> row, String column) {
        // intValueExact throws when the decimal has a nonzero fraction, so a figure such as 10.5
        // fails instead of being truncated.
        return ((BigDecimal) row.get(column)).intValueExact();
    }

    private static boolean inMonth(long t) {
        // Both month bounds are inclusive.
        return t >= calc.getCurMonthStart().getTime() && t <= calc.getCurMonthEnd().getTime();
    }

    @Test
    void theDefaultSetGetsOneRowPerForecastMaterialWithTheArrangementFigures() {
        run(null);
        assertEquals(2L, ((Number) StandInDb.query("select count(*) n from t_mds_dpstable where fdpsarrangeset = 17401")
            .get(0).get("n")).longValue());
        Map<String, Object> a = row(17401, 17201);
        assertEquals(17151L, ((Number) a.get("fuser")).longValue());
        assertEquals(10, num(a, "favastock"));
        assertEquals(15, num(a, "fprocess"));
        // the sales bill of an excluded business type (1000) is not counted
        boolean weekInMonth = !calc.getCurWeekEnd().before(calc.getCurMonthStart());
        // When the current week ends before the month period starts, none of its deliveries belong
        // to the month and the expected total is 0; otherwise it is 2+5+1+4+6 = 18.
        assertEquals(weekInMonth ? 2 + 5 + 1 + 4 + 6 : 0, num(a, "fweekdelivery") + num(a, "fweekdelivered"));
        // The demand still to send is the 100 forecast less what has already been delivered.
        assertEquals(100 - num(a, "fweekdelivered"), num(a, "fdemandsend"));
        // Displacement sums the week's deliveries (still to come and done), stock 10 and WIP 15;
        // with the week in the month that is 18+10+15 = 43, leaving 57 waiting.
        int displacement = num(a, "fweekdelivery") + num(a, "fweekdelivered") + 10 + 15;
        assertEquals(displacement, num(a, "fdisplacement"));
        assertEquals(100 - displacement, num(a, "fwaitdisplace"));
        long week = calc.getCurWeekStart().getTime();
        // The week plans of 30 and 20 count as predisplacement only when their week starts fall in
        // the current month.
        int predisplace = (inMonth(week) ? 30 : 0) + (inMonth(week + 7 * DAY) ? 20 : 0);
        assertEquals(predisplace, num(a, "fpredisplace"));
        // Month-one gap: 100 - 43 - 50 = 7 when both weeks and the shipments fall in the month.
        assertEquals(100 - displacement - predisplace, num(a, "fmonegap"));
        // Next month: demand of 60 against 50 predisplaced leaves a gap of 10.
        assertEquals(60, num(a, "fmtwodemand"));
        assertEquals(50, num(a, "fmtwopredisplace"));
        assertEquals(10, num(a, "fmtwogap"));
        // Weekly plan entries in fseq order: twelve weeks, the first two holding 30 and 20 and the
        // last holding the 7 dated at day 78.
        List<Map<String, Object>> weeks = StandInDb.query("select fweekplan from t_mds_dpstableentry where fid = ? order by fseq", a.get("fid"));
        assertEquals(12, weeks.size());
        assertEquals(30, num(weeks.get(0), "fweekplan"));
        assertEquals(20, num(weeks.get(1), "fweekplan"));
        assertEquals(7, num(weeks.get(11), "fweekplan"));
        assertEquals(2, StandInDb.query("select fbasedataid from t_mds_dpstable_planorg where fid = ?", a.get("fid")).size());

        // the PBOM counts its MBOM's stock and work orders; its margin is its own stock and WIP less the MBOM's WIP
        Map<String, Object> p = row(17401, 17202);
        assertEquals(4, num(p, "favastock"));
        assertEquals(6, num(p, "fprocess"));
        assertEquals(3 + 5 - 6, num(p, "fbaremargin"));
        assertEquals(weekInMonth ? 3 : 0, num(p, "fweekdelivery") + num(p, "fweekdelivered"));
        assertEquals(17203L, ((Number) StandInDb.query("select fbasedataid from t_mds_dpstable_mbom where fid = ?", p.get("fid"))
            .get(0).get("fbasedataid")).longValue());
        // A finished run leaves status C in the run log, the result text on the set, and no rows
        // in t_bos_datalock.
        assertEquals("C", StandInDb.query("select fcalstatus from t_mds_dpsrunlog where fdpsarrangeset = 17401").get(0).get("fcalstatus"));
        assertEquals("运算成功", StandInDb.query("select fresult from t_mds_dpsarrangeset where fid = 17401").get(0).get("fresult"));
        assertTrue(StandInDb.query("select * from t_bos_datalock").isEmpty());
    }

    @Test
    void includeModesKeepMatchingRowsAndExcludeModesDropEveryListedOne() {
        run(17403L);
        Map<String, Object> a = row(17403, 17201);
        assertEquals(10, num(a, "favastock"));
        // Set 17403 includes the deliveries and work orders that 17401 excludes, so WIP rises from
        // 15 to 70 and the week's deliveries to 1006.
        assertEquals(70, num(a, "fprocess"));
        boolean weekInMonth = !calc.getCurWeekEnd().before(calc.getCurMonthStart());
        assertEquals(weekInMonth ? 1006 : 0, num(a, "fweekdelivery") + num(a, "fweekdelivered"));
    }

    @Test
    void aDraftDpsBillWhoseSetAsksForAnAuditedOneEndsWithTheErrorInTheLog() {
        run(17402L);
        Map<String, Object> log = StandInDb.query("select fcalstatus, ferrormessage from t_mds_dpsrunlog where fdpsarrangeset = 17402").get(0);
        // The run records status D with the error text and writes no schedule rows for the set.
        assertEquals("D", log.get("fcalstatus"));
        assertEquals("日生产计划单据未确认，请检查。", log.get("ferrormessage"));
        assertTrue(StandInDb.query("select fid from t_mds_dpstable where fdpsarrangeset = 17402").isEmpty());
    }

    @Test
    void nextMonthFollowsAMonthWhoseNextStartsOnAWednesday() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // 1 January 2025 is a Wednesday, so the next month period starts on the Monday before it,
        // 30 December, and December closes a day early on Sunday the 29th; the next period runs to
        // Sunday 2 February.
        CalcDatePOJO dec2024 = DpsArrangeUtil.getCalcDate(f.parse("2024-12-10"));
        assertEquals("2024-12-29", f.format(dec2024.getCurMonthEnd()));
        assertEquals("2024-12-30", f.format(dec2024.getNextMonthStart()));
        assertEquals("2025-02-02", f.format(dec2024.getNextMonthEnd()));
    }

    @Test
    void aMissingSetEndsWithTheNotFoundError() {
        // 17499 has no set record, so the task raises the not-found KDBizException instead of
        // logging it.
        KDBizException e = assertThrows(KDBizException.class, () -> run(17499L));
        assertEquals("找不到日生产计划待排产表定义。", e.getMessage());
    }

    @Test
    void anMbomItemHasItselfAsItsMbom() {
        DpsArrangeBO bo = new DpsArrangeBO();
        bo.setDpsarrangeset(17401L);
        bo.setMitem(17203L);
        // Only the base data handler runs: for MBOM item 17203 it finds PBOM 17202, and the MBOM
        // set holds just the item itself.
        new DPSArrangeBaseDataHandler().handlerNext(bo);
        assertEquals(17202L, bo.getPbom());
        assertEquals(Set.of(17203L), bo.getMbomSet());
    }

    @Test
    void aWeekBeforeTheMonthPeriodCountsItsOwnDeliveries() throws Exception {
        Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2020-10-01"); // week 09-28..10-04, period from 10-05
        // Saves the shared audit date so the finally block can put it back for other tests.
        Object old = StandInDb.query("select fauditdate from t_im_materialreqoutbill").get(0).get("fauditdate");
        StandInDb.update("update t_im_materialreqoutbill set fauditdate = ?", day);
        try {
            DpsArrangeBO bo = new DpsArrangeBO();
            bo.setDpsarrangeset(17401L);
            bo.setMitem(17201L);
            bo.setCalcDate(DpsArrangeUtil.getCalcDate(day));
            new DPSArrangeDeliveryDataHandler().handlerNext(bo);
            // The week lies before the month period, so the 1 shipped on that day counts as week
            // delivery and nothing counts as delivered.
            assertEquals(1, bo.getWeekdelivery().intValueExact());
            assertEquals(0, bo.getWeekdelivered().signum());
        } finally {
            StandInDb.update("update t_im_materialreqoutbill set fauditdate = ?", old);
        }
    }
}
