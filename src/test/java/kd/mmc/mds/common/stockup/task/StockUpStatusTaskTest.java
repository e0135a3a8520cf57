/*
 * Runs StockUpStatusTask for a scheme id and checks its progress text and the mds_stockupstatus
 * rows written for that scheme. Scheme 9401's fetch set fills three rows; scheme 9402 is refused
 * with the wrong-target-entity message and nothing is written.
 */
package kd.mmc.mds.common.stockup.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataFiles;
import kd.mmc.mds.Jobs;

/** The scheme's fetch set fills the stock-up list; a fetch set for another entity is refused. */
class StockUpStatusTaskTest {

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/datafetch.json");
        DataFiles.load("src/test/resources/stockup.json");
    }

    private static TaskInfo run(Object schemeId) throws InterruptedException {
        // The id goes in the parameter "stockupscheme.id"; it is typed Object so the tests can
        // pass both the text "9401" and the long 9402L.
        return Jobs.run(StockUpStatusTask.class, Map.of("stockupscheme.id", schemeId));
    }

    @Test
    void fillsTheListFromTheSchemesFetchSet() throws Exception {
        assertEquals("备货清单生成成功。", run("9401").getProgressDesc());
        // Rows are ordered by plan and project; plan 9333 has no customer, which getLong reads as
        // 0. Each row gets status A and creator 1.
        assertEquals(List.of("9331|9351|77|A|1", "9331|9352|77|A|1", "9333|9351|0|A|1"), QueryServiceHelper
                .query("mds_stockupstatus", "planid,projectid,customer,status,creator",
                        new QFilter[]{new QFilter("stockupscheme", "=", 9401L)}, "planid,projectid").stream()
                .map(o -> o.getLong("planid") + "|" + o.getLong("projectid") + "|" + o.getLong("customer") + "|"
                        + o.getString("status") + "|" + o.getLong("creator")).collect(Collectors.toList()));
    }

    @Test
    void refusesASchemeWhoseFetchSetTargetsAnotherEntity() throws Exception {
        assertEquals("备货方案定义目标实体有误。", run(9402L).getProgressDesc());
        // No row may exist for the refused scheme, so the check runs before anything is written.
        assertEquals(0, QueryServiceHelper.query("mds_stockupstatus", "id",
                new QFilter[]{new QFilter("stockupscheme", "=", 9402L)}).size());
    }
}
