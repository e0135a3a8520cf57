/*
 * Checks how the order pool fetch merges sales order lines into t_mds_orderpooldata. It runs the
 * fetch both through OrderPoolDataTask with data configuration 17911 and through
 * OrderPoolDataOp.start with collections for results. Both tests share the data loaded once in
 * data().
 */
package kd.mmc.mds.common.orderpool.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;

/**
 * Order pool fetch on orderpool.json: OP-1 has lines 17931 (8 still to deliver, 9 already scheduled) and 17932
 * (new); its pool row for line 17939 has no line any more; OP-2's line rose from 1 to 3; OP-3 is not audited.
 */
class OrderPoolDataTaskTest {

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/orderpool.json");
    }

    private static Map<String, Object> pool(long entryId) {
        List<Map<String, Object>> rows = StandInDb.query("select * from t_mds_orderpooldata where fsalbillentryid = ?", entryId);
        // Returns null when the line has no pool row, so removed or skipped lines can be asserted
        // absent.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static int num(Map<String, Object> row, String column) {
        return ((BigDecimal) row.get(column)).intValueExact();
    }

    @Test
    void theTaskMergesTheSalesOrderLinesIntoThePool() {
        new OrderPoolDataTask().execute(RequestContext.get(), Map.of("dataconf", 17911L));
        Map<String, Object> added = pool(17932);
        assertEquals("OP-1", added.get("fsalbillno"));
        // The pool bill number is the sales bill number followed by more characters, 12 in total.
        assertTrue(((String) added.get("fbillno")).startsWith("OP-1") && ((String) added.get("fbillno")).length() == 12);
        assertEquals(17202L, ((Number) added.get("fmaterial")).longValue());
        assertEquals(5, num(added, "freqqty"));
        assertEquals(5, num(added, "funscheduledproqty"));
        assertEquals(17101L, ((Number) added.get("fproorg")).longValue());
        assertEquals("TN1", added.get("ftracknumber"));
        assertEquals("A", added.get("fcheckstatus"));

        Map<String, Object> changed = pool(17933);
        assertEquals(3, num(changed, "freqqty"));
        // OP-2's line rose to 3 with 1 already scheduled, so 2 remain unscheduled; the org and
        // expected date are refreshed too.
        assertEquals(2, num(changed, "funscheduledproqty"));
        assertEquals(17102L, ((Number) changed.get("fproorg")).longValue());
        assertEquals("2027-01-05 00:00:00.0", changed.get("fexpectedprodeliverydate").toString());

        Map<String, Object> overScheduled = pool(17931);
        assertEquals(9, num(overScheduled, "freqqty"));
        assertEquals(0, num(overScheduled, "funscheduledproqty"));
        assertEquals(9, num(overScheduled, "fscheduledproqty"));
        assertEquals(null, pool(17939));
        assertEquals(null, pool(17934));
    }

    @Test
    void aLineBelowItsScheduledQuantityIsReportedAndAMissingMappingFails() {
        Set<Long> success = new HashSet<>();
        Map<Long, String> errors = new HashMap<>();
        // start fills success with processed ids and errors with messages keyed by id; 17921
        // appears in both, because its line is reported below its scheduled quantity yet still
        // counted.
        new OrderPoolDataOp().start(17911L, null, success, errors);
        assertEquals(Map.of(17921L, "需求数量不能小于排产数量。"), errors);
        assertEquals(Set.of(17921L, 17922L), success);
        // Configuration 17912 has no field mapping, so start throws instead of filling the
        // collections.
        KDBizException e = assertThrows(KDBizException.class, () -> new OrderPoolDataOp().start(17912L, null, success, errors));
        assertEquals("未找到数据源配置对应的实体字段映射。", e.getMessage());
    }
}
