package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;

/** Request and provider records built from the mappings of setoff.json, each run under its own set id. */
class BillFieldChangeTest {

    private static final List<Long> MATS = List.of(11101L, 11102L);

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/setoff.json");
    }

    private static List<String> rows(String table, String cols, long setId) {
        return lines("select " + cols + " from " + table + " where fsetid = ?", setId);
    }

    /** The query's rows as sorted "v1|v2|...|" lines, numbers without trailing zeros, text trimmed. */
    static List<String> lines(String sql, Object... params) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : StandInDb.query(sql, params)) {
            StringBuilder sb = new StringBuilder();
            for (Object v : r.values()) {
                sb.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v).trim()).append('|');
            }
            out.add(sb.toString());
        }
        out.sort(null);
        return out;
    }

    @Test
    void salesOrdersGiveTheOpenQuantityAndTheFormulaDate() {
        BillFieldChange.genSetoffSourceRecords(11171L, 11111L, 11401L, 0L, 2, MATS, null, null);
        // SO2 has shipped 5 of 25; SO1/M2 is due before its bill date and SO2 has no due date: both take the bill date.
        assertEquals(List.of(
                "SOF-SO1|11101|2031-03-10 00:00:00.0|30|30|0|2|11121|B|sm_salorder|",
                "SOF-SO1|11102|2031-03-09 00:00:00.0|20|20|0|2|11121|B|sm_salorder|",
                "SOF-SO2|11101|2031-03-10 00:00:00.0|20|25|5|2|11121|B|sm_salorder|"),
                rows("t_mds_requestrecord", "fbillno, fmateriel, frecorddate, fqty, fsetoffqty, faccoutqty, fsxh,"
                        + " fmanustrategy, fdemandoffset, fbilltag", 11401L));
    }

    @Test
    void otherBillsMapByConvertType() {
        // qty by transfer (4), billtypename and trackid constants (3), the date directly (0)
        BillFieldChange.genSetoffSourceRecords(11173L, 11111L, 11402L, 0L, 1, MATS, null, null);
        // the strategy follows the track number, not the material
        assertEquals(List.of("SOF-DN1|11102|2031-03-20 00:00:00.0|5|5|notice|11231|11122|A|"),
                rows("t_mds_requestrecord", "fbillno, fmateriel, frecorddate, fqty, fsetoffqty, fbilltypename, ftrackid,"
                        + " fmanustrategy, fdemandoffset", 11402L));
        // forecast rows: quantity, version and entry from the forecast itself
        BillFieldChange.genSetoffSourceRecords(11172L, 11111L, 11403L, 0L, 1, List.of(11102L), null, null);
        assertEquals(List.of("SOF-FC1|11102|2031-03-10 00:00:00.0|50|11201|mds_data|",
                "SOF-FC1|11102|2031-03-20 00:00:00.0|8|11201|mds_data|"),
                rows("t_mds_providerrecord", "fbillno, fmateriel, frecorddate, fqty, ffcvrnnum, fbilltag", 11403L));
        // a batch filter map without this source's entity gives no records
        BillFieldChange.genSetoffSourceRecords(11172L, 11111L, 11404L, 0L, 1, MATS, null, null, Map.of());
        assertEquals(List.of(), rows("t_mds_providerrecord", "fid", 11404L));
    }

    @Test
    void aMappingWithoutRecordDateIsRefused() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> BillFieldChange.genSetoffSourceRecords(11174L, 11111L, 11405L, 0L, 1, MATS, null, null));
        assertEquals("实体字段映射需要配置目标实体为供方记录表和需方记录表的记录日期字段的映射信息。", e.getMessage());
    }

    @Test
    void aSalesOrderConstantWithAHyphenIsSetAfterTheQuery() {
        BillFieldChange.genSetoffSourceRecords(11175L, 11111L, 11406L, 0L, 1, MATS, null, null);
        assertEquals(List.of("SOF-SO1|SO-CONST|", "SOF-SO1|SO-CONST|", "SOF-SO2|SO-CONST|"),
                rows("t_mds_requestrecord", "fbillno, fbilltypename", 11406L));
    }
}
