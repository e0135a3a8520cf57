package kd.mmc.mds.common.plandata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataFiles;

/** Rows of the test entity test_auxrow (src/test/resources/metadata) with a flex aux property. */
class PlanDataAuxpropertyHelperTest {

    @BeforeAll
    static void data() throws Exception {
        DataFiles.load("src/test/resources/auxprop.json");
    }

    private static List<String> auxProp(PlanDataAuxpropertyHelper helper, long rowId) {
        List<String> out = new ArrayList<>();
        for (String[] item : helper.getAuxProp(BusinessDataServiceHelper.loadSingle(rowId, "test_auxrow"))) {
            out.add(String.join("|", item));
        }
        return out;
    }

    @Test
    void auxPropertiesFollowTheMaterialsDimensionsWithNamesValidAtTheRowsDate() {
        PlanDataAuxpropertyHelper helper = new PlanDataAuxpropertyHelper("auxproperty", "material", "test_auxrow");
        assertEquals(List.of("包装单位|BOX|大箱", "批注||red"), auxProp(helper, 9901L));
        // the same flex value on a later row shows the unit's later name
        assertEquals(List.of("包装单位|BOX|纸箱", "批注||red"), auxProp(helper, 9902L));
    }
}
