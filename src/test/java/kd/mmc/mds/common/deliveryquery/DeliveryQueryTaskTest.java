/*
 * Runs DeliveryQueryTask directly with a setid param. An override of feedbackProgress captures
 * every progress text and still calls the original. The tests then check the rows in
 * t_mds_deliverydata and the result saved on the scheme. Scheme data is loaded once from
 * deliveryquery.json. The manager test reads scheme 5601's query set filtered to one material.
 */
package kd.mmc.mds.common.deliveryquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.common.deliveryquery.task.DeliveryQueryTask;

/** DeliveryQueryTask on the schemes of deliveryquery.json: 5601 maps two source bills, 5602 a bad source. */
class DeliveryQueryTaskTest {

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/deliveryquery.json");
    }

    /** Runs the task for a scheme and returns its progress texts. */
    private static List<String> run(long setid) {
        List<String> progress = new ArrayList<>();
        DeliveryQueryTask task = new DeliveryQueryTask() {
            @Override
            public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
                progress.add(desc);
                super.feedbackProgress(percent, desc, data);
            }
        };
        // The current RequestContext is passed along with a param map holding only setid.
        task.execute(RequestContext.get(), Map.of("setid", setid));
        return progress;
    }

    @Test
    void rebuildsTheSchemeRowsFromBothSourceBills() {
        // A leftover row 5990 is planted for scheme 5601 first. The count of three below shows the
        // task replaces the scheme's earlier rows rather than adding to them.
        StandInDb.update("insert into t_mds_deliverydata (fid, fdeliveryquerysetid, fmateriel) values (?,?,?)", 5990L, 5601L, 1L);
        run(5601L);
        List<Map<String, Object>> rows = StandInDb.query("select fbilltype, fdeliverytype, fmateriel, fstockorg, funit, fqty,"
                + " fdeliverydate, frundate from t_mds_deliverydata where fdeliveryquerysetid = ? order by fbilltype, fmateriel", 5601L);
        // Sorted by bill type and then material, the other out bill row comes first, followed by
        // the two sales out bill rows.
        assertEquals(3, rows.size());
        assertRow(rows.get(0), "im_otheroutbill", "2", 5201L, 5102L, 5001L, "3");
        assertRow(rows.get(1), "im_saloutbill", "1", 5201L, 5101L, 5001L, "10");
        assertRow(rows.get(2), "im_saloutbill", "1", 5202L, 5101L, 5002L, "5");
        // The delivery date must keep its time of day, not only the day.
        assertEquals("2025-03-03 10:00:00.0", rows.get(1).get("fdeliverydate").toString());
        DynamicObject set = BusinessDataServiceHelper.loadSingle(5601L, "mds_deliveryqueryset");
        // A successful run stores result "A"; the failing scheme below stores "B".
        assertEquals("A", set.getString("result"));
        assertNotNull(set.getDate("lastruntime"));
        // The rows' run date must equal the scheme's lastruntime to the millisecond.
        assertEquals(set.getDate("lastruntime").getTime(), ((java.util.Date) rows.get(0).get("frundate")).getTime());
    }

    @Test
    void aSourceWithoutQtyOrWithAFormulaMaterialFailsTheScheme() {
        List<String> progress = run(5602L);
        DynamicObject set = BusinessDataServiceHelper.loadSingle(5602L, "mds_deliveryqueryset");
        assertEquals("B", set.getString("result"));
        assertNotNull(set.getDate("lastruntime"));
        // The last progress text carries the failure. It must name the source DS-BAD and contain
        // both reasons: the quantity field is empty, and the material field supports only
        // source-bill-field mapping. The third assertTrue argument prints the text if the check
        // fails.
        String message = progress.get(progress.size() - 1);
        assertTrue(message.contains("DS-BAD") && message.contains("数量字段为空")
                && message.contains("物料字段目前仅支持“源单字段”映射类型"), message);
        // A failed scheme must leave no rows in t_mds_deliverydata.
        assertEquals(0L, ((Number) StandInDb.query("select count(*) n from t_mds_deliverydata where fdeliveryquerysetid = ?",
                5602L).get(0).get("n")).longValue());
    }

    @Test
    void theManagerReadsOnlyTheAskedMaterials() {
        List<Object> materials = new ArrayList<>();
        // Only material 5202 is asked for, so every row returned must be that material and belong
        // to scheme 5601.
        for (kd.bos.algo.Row row : DeliveryQueryManger.create(5601L).queryDeliverySet(java.util.Set.of(5202L))) {
            materials.add(row.getLong("materiel"));
            assertEquals(5601L, row.getLong("deliveryqueryset"));
        }
        assertEquals(List.of(5202L), materials);
    }

    private static void assertRow(Map<String, Object> row, String billtype, String deliverytype, long material, long org,
            long unit, String qty) {
        assertEquals(billtype, row.get("fbilltype"));
        assertEquals(deliverytype, row.get("fdeliverytype"));
        assertEquals(material, ((Number) row.get("fmateriel")).longValue());
        assertEquals(org, ((Number) row.get("fstockorg")).longValue());
        assertEquals(unit, ((Number) row.get("funit")).longValue());
        // compareTo ignores scale, so a stored 10.000 matches "10".
        assertEquals(0, new BigDecimal(qty).compareTo((BigDecimal) row.get("fqty")));
    }
}
