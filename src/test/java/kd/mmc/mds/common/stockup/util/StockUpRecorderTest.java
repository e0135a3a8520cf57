/*
 * Drives StockUpRecorder against mds_stockuprecord and mds_adjustrecord. initUpdateRecord creates
 * a record for each plan and project pair, updateRecord sets one field on an existing record, and
 * addAdjustRecord appends a manual reason. Records are found by queryindex, which is plan and
 * project joined by '#'.
 */
package kd.mmc.mds.common.stockup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** One record per plan and project is created once; updates need it; manual reasons pile up. */
class StockUpRecorderTest {

    @Test
    void createsOneRecordPerPlanAndProjectThenUpdatesAndRecordsReasons() {
        String rows = "select 9901 planid, 9911 projectid, 'P-1' plancode union all select 9901, 9912, 'P-1'";
        // The second call repeats both pairs and adds 9902/9911, yet only three records exist
        // afterwards, so a pair that already has a record gets no second one. New records have
        // bill status A.
        StockUpRecorder.initUpdateRecord(DB.queryDataSet("t", DBRoute.of("scm"), rows));
        StockUpRecorder.initUpdateRecord(DB.queryDataSet("t", DBRoute.of("scm"), rows + " union all select 9902, 9911, 'P-2'"));
        QFilter plans = new QFilter("planid", "in", List.of(9901L, 9902L));
        assertEquals(List.of("9901#9911|P-1|A", "9901#9912|P-1|A", "9902#9911|P-2|A"), QueryServiceHelper
                .query("mds_stockuprecord", "queryindex,plancode,billstatus", new QFilter[]{plans}, "queryindex").stream()
                .map(o -> o.getString("queryindex") + "|" + o.getString("plancode") + "|" + o.getString("billstatus"))
                .collect(Collectors.toList()));

        // Returns true when a record for the pair exists; plan 9903 has none, so false and nothing
        // is written.
        assertTrue(StockUpRecorder.updateRecord(9901L, 9912L, "cabinconfig", 9411L));
        assertFalse(StockUpRecorder.updateRecord(9903L, 9912L, "cabinconfig", 9411L));
        assertEquals(9411L, QueryServiceHelper.queryOne("mds_stockuprecord", "cabinconfig",
                new QFilter[]{new QFilter("queryindex", "=", "9901#9912")}).getLong("cabinconfig"));

        // Each call adds a row, so both reasons stay side by side; manual records have issystem
        // false.
        StockUpRecorder.addAdjustRecord("backupbom", null, null, "r1", 9901L, 9911L);
        StockUpRecorder.addAdjustRecord("backupbom", null, null, "r2", 9901L, 9911L);
        assertEquals(List.of("r1|false", "r2|false"), QueryServiceHelper.query("mds_adjustrecord", "adjustreason,issystem",
                new QFilter[]{new QFilter("planid", "=", 9901L)}, "adjustreason").stream()
                .map(o -> o.getString("adjustreason") + "|" + o.getBoolean("issystem")).collect(Collectors.toList()));
    }
}
