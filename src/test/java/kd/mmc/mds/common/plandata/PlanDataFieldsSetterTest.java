/*
 * Checks that PlanDataFieldsSetter takes fields from an enabled, audited setting, with the multi
 * form reading mds_mdsplandata's. Type "2", whose setting is disabled, falls back to material
 * alone, and the alias forms return the matching column names.
 */
package kd.mmc.mds.common.plandata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataFiles;

class PlanDataFieldsSetterTest {

    @Test
    void enabledAuditedSettingGivesItsRowsAndOtherwiseTheFallbacks() {
        DataFiles.load("src/test/resources/data/plandatafieldset.json");
        // the multi form reads the setting of mds_mdsplandata
        assertEquals(List.of("material", "prodorg", "remark"), PlanDataFieldsSetter.getAllFields("mds_mdsplandatamulti"));
        assertEquals(List.of("fmaterialid", "fprodorg"), PlanDataFieldsSetter.getUniqueKeyAlias("1"));
        assertEquals(List.of("fprodorg", "fremark"), PlanDataFieldsSetter.getSyncFieldsAlias("1"));
        // the mds_dpsplandata setting is disabled
        assertEquals(List.of("material"), PlanDataFieldsSetter.getUniqueKey("2"));
        assertEquals(List.of("fmaterialid"), PlanDataFieldsSetter.getUniqueKeyAlias("2"));
    }
}
