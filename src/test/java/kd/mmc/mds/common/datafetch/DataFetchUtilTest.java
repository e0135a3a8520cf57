/*
 * Exercises the data-fetch path against rows loaded once from datafetch.json. Scheme 9321 is
 * fetched and compared as sorted pipe-joined strings. It is also saved into mds_stockupstatus and
 * read back with SQL. Mapping 9311 is read through MDSGetBillFieldChangeData.
 */
package kd.mmc.mds.common.datafetch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.deliveryquery.algo.AddIdMapFunctionByAlgo;
import kd.mmc.mds.common.util.MDSGetBillFieldChangeData;

/**
 * A data-fetch scheme unions its enabled sources, named after the destination fields; DataSetSaver
 * writes them. MDSGetBillFieldChangeData reads one source with its source names.
 */
class DataFetchUtilTest {

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/datafetch.json");
    }

    @Test
    void unionsTheEnabledSourcesAlignedOnTheDestinationFields() {
        // The second argument adds a column carrying each row's source entity, as the expected
        // field names show.
        DataSet ds = DataFetchUtil.fetchDataBySetId(9321L, "srcentity");
        assertEquals(Set.of("planid", "projectid", "customer", "mrtype", "srcentity"),
                Set.of(ds.getRowMeta().getFieldNames()));
        List<String> rows = new ArrayList<>();
        for (Row r : ds) {
            rows.add(r.getLong("planid") + "|" + r.getLong("projectid") + "|" + r.getLong("customer") + "|"
                    + r.getLong("mrtype") + "|" + r.getString("srcentity"));
        }
        // Rows are sorted as strings so the check does not depend on the union's order.
        rows.sort(null);
        // Two rows come from the sales out bill; the other out bill row has no customer or mrtype,
        // which reads back as null.
        assertEquals(List.of("9331|9351|77|8|im_saloutbill", "9331|9352|77|2|im_saloutbill",
                "9333|9351|null|null|im_otheroutbill"), rows);
    }

    @Test
    void savesTheRowsIntoTheBillTableWithTheFieldDefaultForNulls() {
        // The fetched set has no id, so a null id column is added and then filled by
        // AddIdMapFunctionByAlgo before saving.
        DataSet ds = DataFetchUtil.fetchDataBySetId(9321L).addNullField("id");
        ds = ds.map(new AddIdMapFunctionByAlgo(ds.getRowMeta(), "id"));
        DataSetSaver saver = new DataSetSaver("mds_stockupstatus");
        // init is called before save.
        saver.init();
        saver.save(ds);
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> r : StandInDb.query("select fplanid, fprojectid, fcustomer, fmrtype"
                + " from t_mds_stockupstatus where fplanid in (9331, 9333) order by fplanid, fprojectid")) {
            rows.add(Arrays.toString(r.values().toArray()));
        }
        // The null customer and mrtype of plan 9333 are stored as 0, the field default.
        assertEquals(List.of("[9331, 9351, 77, 8]", "[9331, 9352, 77, 2]", "[9333, 9351, 0, 0]"), rows);
    }

    @Test
    void readsTheMappedSourceFieldsAndFormulasUnderTheSavedFilter() {
        DataSet ds = new MDSGetBillFieldChangeData().getEntityFieldMappingData(9311L);
        List<String> rows = new ArrayList<>();
        for (Row r : ds) {
            // stripTrailingZeros lets a stored value such as 8.000 compare as "8".
            rows.add(r.getLong("id") + "|" + r.getLong("billentry.material.masterid") + "|"
                    + r.getBigDecimal("tmpexemrtype").stripTrailingZeros().toPlainString());
        }
        rows.sort(null);
        assertEquals(List.of("9331|9351|8", "9331|9352|2"), rows);
    }
}
