/*
 * Covers plan-to-forecast sync and the history roll on data loaded once for the class. Tokens such
 * as $W-1 are turned into dates by dated(), both in the data and in the expected strings. Each
 * test uses its own versions, so test order does not matter. tranPlanDataToFcData writes a plan
 * bill into its version's forecast bill and logs the sync. movePlanData2HisData moves past plan
 * columns into received data, drops received rows beyond the kept history, and returns false when
 * the version has no plan bill.
 */
package kd.mmc.mds.common.plandata;

import static kd.mmc.mds.common.weekroll.WeekrollMainTest.dated;
import static kd.mmc.mds.common.weekroll.WeekrollMainTest.qty;
import static kd.mmc.mds.common.weekroll.WeekrollMainTest.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * Plan → forecast sync (versions 9811 weekly, 9812 without forecast bill, 9813 without plan bill) and the
 * history roll (9814 weekly on Wednesdays, 9815 monthly on month ends, 9816 daily, 9817 without plan bill).
 * Dates as in WeekrollMainTest.
 */
class PlanDataRollTest {

    private static String version(long id, String cytype, String dayofweek) {
        // Versions differ only by id, cycle type and roll day; all name group mds_mdsplandata,
        // matching the bos_entityobject row loaded beside them.
        return String.format("{\"id\": %d, \"number\": \"T-PS-%d\", \"cytype\": \"%s\", \"vertype\": \"0\", \"dayofweek\": \"%s\","
                + " \"group\": \"mds_mdsplandata\"}", id, id, cytype, dayofweek);
    }

    private static String receivedRow(long version, String date, int qty) {
        return String.format("{\"fcvrnnum\": %d, \"material\": 9801, \"qty\": %d, \"targetdate\": \"%s\"}", version, qty, date);
    }

    @BeforeAll
    static void data() {
        // Forecast 9821 holds two 9801 rows for 2025-01-06 (99 and 1) and one for 2024-12-30. Plan
        // 9861 holds two 9801 rows plus a 9802 row, with qty3 as a delivery column.
        DataFiles.loadJson(dated("{\"bos_entityobject\": [{\"id\": \"mds_mdsplandata\", \"number\": \"mds_mdsplandata\"}],"
                + "\"mds_vrds\": [" + String.join(",", version(9811, "1", "Mon"), version(9812, "3", "Mend"), version(9813, "1", "Mon"),
                        version(9814, "1", "Wed"), version(9815, "3", "Mend"), version(9816, "2", ""), version(9817, "2", "")) + "],"
                + "\"mds_data\": [{\"id\": 9821, \"fcvrnnum\": 9811, \"detailentity\": ["
                + "{\"materialid\": 9801, \"datenode\": \"2025-01-06\", \"fcqty\": 99}, {\"materialid\": 9801, \"datenode\": \"2025-01-06\", \"fcqty\": 1},"
                + "{\"materialid\": 9801, \"datenode\": \"2024-12-30\", \"fcqty\": 7}]},"
                + "{\"id\": 9824, \"fcvrnnum\": 9814, \"detailentity\": [{\"materialid\": 9801, \"datenode\": \"$W-2\", \"fcqty\": 1},"
                + "{\"materialid\": 9801, \"datenode\": \"$W-1\", \"fcqty\": 2}, {\"materialid\": 9801, \"datenode\": \"$W0\", \"fcqty\": 3}]}],"
                + "\"mds_plandata\": [{\"id\": 9861, \"fcvrnnum\": 9811, \"entryentity\": [{\"material\": 9801, \"qty1\": 1},"
                + " {\"material\": 9801, \"qty1\": 2, \"qty2\": 4, \"qty3\": 50}, {\"material\": 9802, \"qty1\": 5}],"
                + " \"dateentity\": [{\"fieldkey\": \"qty1\", \"targetdate\": \"2025-01-06\"}, {\"fieldkey\": \"qty2\", \"targetdate\": \"2025-01-13\"},"
                + " {\"fieldkey\": \"qty3\", \"targetdate\": \"2025-01-20\", \"deliverycolumn\": true}]},"
                + "{\"id\": 9862, \"billno\": \"P-9812\", \"fcvrnnum\": 9812, \"billstatus\": \"C\", \"entryentity\": [{\"material\": 9801, \"qty1\": 7}],"
                + " \"dateentity\": [{\"fieldkey\": \"qty1\", \"targetdate\": \"2025-01-31\"}]},"
                + "{\"id\": 9864, \"fcvrnnum\": 9814},"
                + "{\"id\": 9865, \"fcvrnnum\": 9815, \"entryentity\": [{\"material\": 9801, \"qty1\": 10, \"qty2\": 20, \"qty3\": 30}],"
                + " \"dateentity\": [{\"fieldkey\": \"qty1\", \"targetdate\": \"$E-2\"}, {\"fieldkey\": \"qty2\", \"targetdate\": \"$E-1\"},"
                + " {\"fieldkey\": \"qty3\", \"targetdate\": \"$E0\"}]},"
                + "{\"id\": 9866, \"fcvrnnum\": 9816, \"entryentity\": [{\"material\": 9801, \"qty1\": 1, \"qty2\": 2}],"
                + " \"dateentity\": [{\"fieldkey\": \"qty1\", \"targetdate\": \"$T-3\"}, {\"fieldkey\": \"qty2\", \"targetdate\": \"$T0\"}]}],"
                + "\"mds_receivedata\": [" + String.join(",", receivedRow(9814, "$W-1", 9), receivedRow(9814, "$W-9", 6), receivedRow(9814, "$W-11", 4),
                        receivedRow(9815, "$E-9", 6), receivedRow(9815, "$E-12", 4), receivedRow(9816, "$T-9", 6), receivedRow(9816, "$T-12", 4)) + "],"
                + "\"mds_syncplanlog\": [{\"id\": 9891, \"version\": 9813, \"direction\": \"A\", \"syncresult\": \"C\"}]}"));
    }

    /** The forecast rows of a version as "material date qty". */
    private static List<String> forecast(long version) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : StandInDb.query("select b.fmaterialid, b.fdatenode, b.ffcqty from t_mds_fcdatadtlent b"
                + " join t_mds_fcdata a on a.fid = b.fid where a.ffcvrnnum = ? order by b.fmaterialid, b.fdatenode", version)) {
            out.add(r.get("fmaterialid") + " " + r.get("fdatenode").toString().substring(0, 10) + " " + qty(r.get("ffcqty")));
        }
        return out;
    }

    private static List<String> syncLogs(long version) {
        return StandInDb.query("select fdirection, fsyncresult from t_mds_syncplanlog where fversion = ? order by fid", version)
                .stream().map(r -> r.get("fdirection") + " " + r.get("fsyncresult")).toList();
    }

    /** Plan rows summed per material and date column; the first forecast row of a key updated, the rest and stale keys deleted. */
    @Test
    void planSyncInsertsUpdatesAndDeletesForecastRows() {
        MDSHistoryDataHelper.tranPlanDataToFcData(BusinessDataServiceHelper.loadSingle(9861L, "mds_plandata"));
        // For 9801 on 2025-01-06, 1 + 2 = 3 replaces the 99 and the second row goes. 2024-12-30
        // vanishes as a stale key, 9802 gets 0 for 2025-01-13, and the delivery column's 50 is not
        // synced.
        assertEquals(List.of("9801 2025-01-06 3", "9801 2025-01-13 4", "9802 2025-01-06 5", "9802 2025-01-13 0"), forecast(9811L));
        // Every row takes the version's cycle type "1".
        assertEquals(List.of("1"), StandInDb.query("select distinct fcycletyped from t_mds_fcdatadtlent where fid = 9821")
                .stream().map(r -> r.get("fcycletyped")).toList());
        assertEquals(List.of("A A"), syncLogs(9811L));
    }

    @Test
    void planSyncCreatesTheMissingForecastHead() {
        MDSHistoryDataHelper.tranPlanDataToFcData(BusinessDataServiceHelper.loadSingle(9862L, "mds_plandata"));
        // The missing forecast head is created with the version number as its bill number.
        assertEquals("T-PS-9812", StandInDb.query("select fbillno from t_mds_fcdata where ffcvrnnum = 9812").get(0).get("fbillno"));
        assertEquals(List.of("9801 2025-01-31 7"), forecast(9812L));
    }

    @Test
    void planSyncOfAVersionWithoutPlanFailsAndLogsTheError() {
        // Version 9813 has no plan bill, so the task throws and marks log 9891 with result B and
        // the exception in its error info.
        assertThrows(KDBizException.class, () -> PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask("T-PS-9813", 9891L));
        Map<String, Object> log = StandInDb.query("select fsyncresult, ferrorinfo from t_mds_syncplanlog where fid = 9891").get(0);
        assertEquals("B", log.get("fsyncresult"));
        assertTrue(log.get("ferrorinfo").toString().contains("NullPointerException"));
    }

    /** Weekly on Wednesdays, synced from the forecast first: the columns before this week move, a received row of the same day is updated. */
    @Test
    void historyRollMovesExpiredWeeksAndKeepsNineWeeksOfHistory() {
        // $W-2 and $W-1 move to received data, with the existing $W-1 row changing from 9 to 2.
        // $W-9 stays while $W-11 is dropped, and only $W0 remains in the forecast and a single
        // column in the plan.
        assertTrue(MDSHistoryDataHelper.movePlanData2HisData(9814L, true));
        assertEquals(List.of(dated("9801 $W-9 6"), dated("9801 $W-2 1"), dated("9801 $W-1 2")), received(9814L));
        assertEquals(List.of(dated("9801 $W0 3")), forecast(9814L));
        // The sync in direction B is logged before the one in direction A.
        assertEquals(List.of("B A", "A A"), syncLogs(9814L));
        assertEquals(1L, StandInDb.query("select count(*) n from t_mds_dateentry where fid = 9864").get(0).get("n"));
    }

    @Test
    void historyRollOfMonthlyAndDailyVersions() {
        // For the monthly version, $E-2 and $E-1 move with 10 and 20, $E-12 drops out of history,
        // and $E0's 30 stays in the forecast. The daily version behaves the same with $T-3 and
        // $T0.
        assertTrue(MDSHistoryDataHelper.movePlanData2HisData(9815L, false));
        assertEquals(List.of(dated("9801 $E-9 6"), dated("9801 $E-2 10"), dated("9801 $E-1 20")), received(9815L));
        assertEquals(List.of(dated("9801 $E0 30")), forecast(9815L));
        assertTrue(MDSHistoryDataHelper.movePlanData2HisData(9816L, false));
        assertEquals(List.of(dated("9801 $T-9 6"), dated("9801 $T-3 1")), received(9816L));
        assertEquals(List.of(dated("9801 $T0 2")), forecast(9816L));
        // Version 9817 has no plan bill, so nothing is rolled and false is returned.
        assertFalse(MDSHistoryDataHelper.movePlanData2HisData(9817L, false));
    }
}
