/*
 * Feeds rows of plan, project, customer, mrtype and cabin configuration to calcStockUpStatus and
 * checks the backup fields and cabin configuration it returns, keyed by plan and project joined by
 * '#'. It also checks the system adjust records written for the computed values. Rules come from
 * stockup.json; the second test adds rule 9444 with a filtered rule line.
 */
package kd.mmc.mds.common.stockup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataFiles;

/**
 * Rules apply in falling seq, so the lowest seq wins; a rule matches a row through the ranges of its
 * match elements, a rule without elements matches every row, and a rule line's filter condition narrows
 * either; a saved status or cabin configuration wins over the computed one.
 */
class StockUpStatusHelperTest {

    @Test
    void statusPerBackupFieldByRuleOrderAndRangeKeepingSavedValues() {
        DataFiles.load("src/test/resources/stockup.json");
        // Three rows: 9333 with cabin 0, 9331/9352 with cabin 9412, and 9334 with no customer or
        // mrtype.
        DataSet result = StockUpStatusHelper.calcStockUpStatus(DB.queryDataSet("t", DBRoute.of("scm"),
                "select 9333 planid, 9351 projectid, 77 customer, 8 mrtype, 0 cabinconfig"
                        + " union all select 9331, 9352, 77, 2, 9412 union all select 9334, 9351, null, null, 9412"));

        List<String> rows = new ArrayList<>();
        for (Row r : result) {
            rows.add(r.getString("id") + "|" + r.getLong("backupbom") + "|" + r.getLong("backuphis") + "|"
                    + r.getLong("backupcustmor") + "|" + r.getLong("cabinconfig"));
        }
        rows.sort(null);
        // 9331#9352 comes back with cabin 9411 instead of the 9412 passed in, while 9334#9351
        // keeps 9412. Backup fields no rule sets read as null.
        assertEquals(List.of("9331#9352|503|504|0|9411", "9333#9351|501|504|null|0", "9334#9351|null|504|null|9412"), rows);
        // System-written records (issystem true) hold each computed value per field: backupbom 501
        // and backuphis 504 for 9333, backuphis 504 for 9334.
        assertEquals(List.of("9333#9351|backupbom|501", "9333#9351|backuphis|504", "9334#9351|backuphis|504"),
                QueryServiceHelper.query("mds_adjustrecord", "planid,projectid,field,afteradjstus",
                        new QFilter[]{new QFilter("planid", "in", List.of(9333L, 9334L)), new QFilter("issystem", "=", true)},
                        "planid,field").stream()
                        .map(o -> o.getLong("planid") + "#" + o.getLong("projectid") + "|" + o.getString("field") + "|"
                                + o.getLong("afteradjstus")).collect(Collectors.toList()));
    }

    @Test
    void aRuleLinesFilterConditionKeepsOnlyTheRowsItSelects() {
        DataFiles.load("src/test/resources/stockup.json");
        // Rule 9444 has one line with status 505 and the filter mrtype = 5; its results show up in
        // backupcustmor.
        DataFiles.loadJson("{\"mds_stockstatusrule\": [{\"id\": 9444, \"number\": \"R-CUS\", \"status\": \"C\", \"enable\": \"1\","
                + " \"targetstatus\": \"2\", \"entryentity\": [{\"seq\": 1, \"stockstatus\": 505,"
                + " \"filterconditionval\": \"[{\\\"field\\\":\\\"mrtype\\\",\\\"op\\\":\\\"=\\\",\\\"value\\\":5}]\"}]}]}");
        List<String> rows = new ArrayList<>();
        for (Row r : StockUpStatusHelper.calcStockUpStatus(DB.queryDataSet("t", DBRoute.of("scm"),
                "select 9335 planid, 9351 projectid, 77 customer, 5 mrtype union all select 9336, 9351, 77, 6"))) {
            rows.add(r.getString("id") + "|" + r.getLong("backupcustmor"));
        }
        rows.sort(null);
        // Only the row with mrtype 5 passes the line's filter and gets 505; the mrtype 6 row gets
        // nothing.
        assertEquals(List.of("9335#9351|505", "9336#9351|null"), rows);
    }
}
