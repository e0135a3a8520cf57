/*
 * Checks ProductFamilyCommons and MdsLoadOfferingUtil on product-family rows, materials and
 * product groups from productfamily.json. The file is reloaded before each test because
 * reloadProductfamily and updatePBOMname write to t_mds_productfamily. The column helper returns
 * one trimmed column of the rows below fid 9535 in fid order, so assertions compare the same rows
 * in a fixed order.
 */
package kd.mmc.mds.common.productfamily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.common.util.MdsLoadOfferingUtil;

/** Product family rows on productfamily.json: groups 9501 line > 9502 family > 9503 series, 9504 an area. */
class ProductFamilyCommonsTest {

    @BeforeEach
    void data() {
        DataFiles.load("src/test/resources/productfamily.json");
    }

    private static List<String> column(String column) {
        List<String> out = new ArrayList<>();
        // The column name is concatenated into the SQL. Rows from 9535 up, such as the PBOM row,
        // are left out.
        for (Map<String, Object> r : StandInDb.query("select " + column + " from t_mds_productfamily where fid < 9535 order by fid")) {
            out.add(String.valueOf(r.get(column)).trim());
        }
        return out;
    }

    private static DynamicObject material(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_material");
    }

    @Test
    void reloadTakesTheFamilyFromTheGroupsCategory() {
        ProductFamilyCommons.reloadProductfamily();
        // a family group gives its name, a series its parent's, an area or no group nothing
        assertEquals(List.of("Family A", "Family A", "", ""), column("fproductfamily"));
        // A material's family is read back through its product group, and a material with none
        // gives the empty string.
        assertEquals("Family A", ProductFamilyCommons.getProductfamily(material(9522L)));
        assertEquals("", ProductFamilyCommons.getProductfamily(material(9523L)));
    }

    @Test
    void pbomNameIsPulledForAnMbomAndPushedFromAPbom() {
        DynamicObject mbom = BusinessDataServiceHelper.loadSingle(9532L, "mds_productfamily");
        // For an MBOM row, the PBOM name P-NAME is pulled into its pbomnameedit field.
        ProductFamilyCommons.updatePBOMname(mbom, "MBOM", material(9525L));
        assertEquals("P-NAME", mbom.getString("pbomnameedit"));

        DynamicObject pbom = BusinessDataServiceHelper.loadSingle(9535L, "mds_productfamily");
        pbom.set("pbomnameedit", "P-NEW");
        // For a PBOM row, its edited name P-NEW is pushed out to the first two listed rows.
        ProductFamilyCommons.updatePBOMname(pbom, "PBOM", material(9525L));
        assertEquals(List.of("P-NEW", "P-NEW", "", ""), column("fpbomnameedit"));
    }

    @Test
    void pbomChecksAndMaterialLookups() {
        DynamicObject pbom = BusinessDataServiceHelper.loadSingle(9535L, "mds_productfamily");
        assertTrue(ProductFamilyCommons.checkPbomnameEditOnly(pbom, "P-NAME"));
        assertFalse(ProductFamilyCommons.checkPbomnameEditOnly(pbom, "P-TWO"));
        assertTrue(ProductFamilyCommons.checkPbomnameEditOnly(BusinessDataServiceHelper.loadSingle(9531L, "mds_productfamily"), "P-TWO"));
        assertTrue(ProductFamilyCommons.checkContainsPbom(9525L));
        // The check accepts the material id as a long or as a string.
        assertFalse(ProductFamilyCommons.checkContainsPbom("9521"));

        DynamicObject m1 = material(9521L);
        assertEquals(9001L, ProductFamilyCommons.getPlanUser(m1).getPkValue());
        assertEquals("A", ProductFamilyCommons.getSupmodel(m1));
        assertEquals("PU01", ProductFamilyCommons.getPlanUserCode(m1));
        assertEquals("Offering 1", ProductFamilyCommons.getOffering(m1));
        // A material without a sup-model gives the empty string, not null.
        assertEquals("", ProductFamilyCommons.getSupmodel(material(9522L)));
    }

    @Test
    void offeringAncestryWalksTheGroupParents() {
        Map<String, DynamicObject> materials = MdsLoadOfferingUtil.loadMaterial(Set.of("FAM-M1", "FAM-M2", "FAM-M4", "NONE"));
        // Numbers with no material, such as "NONE", are left out of the map.
        assertEquals(Set.of("FAM-M1", "FAM-M2", "FAM-M4"), materials.keySet());
        assertEquals("OF-2", materials.get("FAM-M2").getString("offeringcode.number"));
        Map<String, Stack<String>> ancestry = MdsLoadOfferingUtil.loadMaterialRelProductGroup(materials);
        // Copying a Stack lists it from bottom to top, so the series comes first and the line
        // "Phones" last. Keys are group ids as strings.
        assertEquals(List.of("Series A1", "Family A", "Phones"), new ArrayList<>(ancestry.get("9503")));
        assertEquals(List.of("Family A", "Phones"), new ArrayList<>(ancestry.get("9502")));
        assertEquals(2, ancestry.size());
    }
}
